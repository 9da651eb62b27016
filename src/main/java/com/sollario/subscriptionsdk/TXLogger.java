package com.sollario.subscriptionsdk;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Diagnostics log of subscription activity, kept in a file in the app's files directory. The
 * settings screen uploads it with a feedback e-mail.
 */
public class TXLogger
{
	private static final String FILE_NAME = "txlog.txt";

	public static File getFile(Context context)
	{
		return new File(context.getFilesDir(), FILE_NAME);
	}

	public static boolean logExists(Context context)
	{
		// File.length() is 0 for a missing file, so a missing or empty log both count as no log.
		return getFile(context).length() > 0;
	}

	/**
	 * Synchronized so that lines written by threads of this process do not interleave; the file is
	 * opened in append mode.
	 */
	public static synchronized void recordActivity(Context context, String activity)
	{
		try
		{
			FileWriter writer = new FileWriter(getFile(context), true);
			// Locale.US keeps the timestamp digits ASCII whatever the device locale is.
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + activity + "\n");
			writer.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
