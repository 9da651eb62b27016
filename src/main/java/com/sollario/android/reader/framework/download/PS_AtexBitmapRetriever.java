package com.sollario.android.reader.framework.download;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one Atex image to a file under the cache directory ("atex/") and hands its path to the
 * listener. A file already downloaded for the same URL is reused without a request.
 */
public class PS_AtexBitmapRetriever extends AsyncTask<Void, Void, String> {

	private Context context;
	private String url, fileExt;
	private AtexBitmapRetrieverListener listener;

	public PS_AtexBitmapRetriever(Context context, String url, String fileExt, AtexBitmapRetrieverListener listener) {
		this.context = context;
		this.url = url;
		this.fileExt = fileExt;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		File dir = new File(context.getCacheDir(), "atex");
		dir.mkdirs();
		File file = new File(dir, url.replaceAll("[^A-Za-z0-9]", "_") + "." + fileExt);
		// A zero-length file is not reused and is downloaded again.
		if (file.exists() && file.length() > 0)
			return file.getAbsolutePath();
		File part = new File(dir, file.getName() + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			// Any status other than 200, including a redirect, gives null and so cancelled().
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			out.close();
			in.close();
			// Renamed only when complete, so a broken download is never taken from the cache.
			return part.renameTo(file) ? file.getAbsolutePath() : null;
		} catch (Exception e) {
			e.printStackTrace();
			part.delete();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String fileName) {
		// cancelled() is also how a failed download is reported.
		if (fileName != null)
			listener.finished(fileName);
		else
			listener.cancelled();
	}

	public interface AtexBitmapRetrieverListener {
		void finished(String fileName);
		void cancelled();
	}
}
