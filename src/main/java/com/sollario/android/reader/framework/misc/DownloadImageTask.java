package com.sollario.android.reader.framework.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes one image (the URL passed to execute) and hands the Bitmap to the listener
 * on the main thread; the bitmap is null when the download or decoding fails.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	private BitmapDownloadedListener listener;

	public DownloadImageTask(BitmapDownloadedListener listener) {
		this.listener = listener;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			// Only the first URL passed to execute is used.
			InputStream in = new URL(urls[0]).openStream();
			// decodeStream returns null for data it cannot decode, so the listener can get null
			// without any exception.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Runs on the main thread for both a bitmap and null.
		listener.finished(bitmap);
	}

	public interface BitmapDownloadedListener {
		void finished(Bitmap bitmap);
	}
}
