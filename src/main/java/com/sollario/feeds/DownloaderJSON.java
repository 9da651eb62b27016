/*
 * Downloads one URL with HTTP GET on a background thread, stores the body in an app-private file,
 * then reads that file back and passes its text to a Captcha.DownloadExecuteListener on the UI
 * thread. The URL, file name and context must be set through the setters before execute(), because
 * doInBackground reads those fields and ignores its arguments. Any failure becomes the string
 * "fail", which onPostExecute reports as cancelled.
 */
package com.sollario.feeds;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sollario.captcha.Captcha;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloaderJSON extends AsyncTask<Object, Integer, String> {
	private String fileUrl, fileName;
	private Context context;
	private Captcha.DownloadExecuteListener downloadListener;
	
	protected String doInBackground(Object... args) {
		try {
			// Slashes and dots are stripped so the name is a flat file name: "feeds/news.json" is
			// stored as "feedsnewsjson".
			fileName = fileName.replace("/", "");
			fileName = fileName.replace(".", "");
			context.getFileStreamPath(fileName);
				Long start = System.currentTimeMillis(), stop;
				URL url = new URL(fileUrl);
				HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
				ucon.setRequestMethod("GET");
				ucon.connect();
				int respCode = ucon.getResponseCode();
				// For codes 400 and up the error body is logged, then 404 and 410 raise
				// FileNotFoundException and all others raise IOException; both land in the catch
				// below and yield "fail".
				if (respCode >= 400) {
					try {
						Log.e("Downloader","Error " + respCode + " response: " + convertStreamToString(ucon.getErrorStream()));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (respCode == 404 || respCode == 410) {
						throw new FileNotFoundException(
								url.toString());
					}
					throw new IOException(
							"Server returned HTTP response code: "
									+ respCode + " for URL: "
									+ url.toString());
				}
				InputStream is = ucon.getInputStream();
	    		byte[] buffer = new byte[1024];
	    		int len1 = 0;
	    		FileOutputStream fos = context.openFileOutput(fileName.replace("/", "").replace(".", ""), Context.MODE_PRIVATE);
				// Copies in chunks of up to 1024 bytes until read returns -1 at end of stream;
				// MODE_PRIVATE replaces any earlier file of the same name.
				while ((len1 = is.read(buffer)) > 0) {
				    fos.write(buffer,0,len1);
				}
				fos.close();
				stop = System.currentTimeMillis();
				Log.d(getClass().getSimpleName(), fileName + " : " + Long.toString(stop - start) + "ms");			
				Log.d(getClass().getSimpleName(), "Download complete in " + fileName);
			// The result is the saved file read back, so the listener gets exactly what is now
			// stored.
			return convertStreamToString(context.openFileInput(fileName.replace("/", "").replace(".", "")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "fail";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (downloadListener != null) {
			// An empty body is handled like a failure, so the listener sees cancelled() for both.
			if (result.length() > 0
					&& !result.equals("fail")) {
				downloadListener.finished(result);
			} else {
				downloadListener.cancelled();
			}
		}
		downloadListener = null;
		System.gc();
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String pName) {
		this.fileName = pName;
	}

	public void setContext(Context ctx) {
		this.context = ctx;
	}

	public Captcha.DownloadExecuteListener getDownloadlistener() {
		return downloadListener;
	}

	public void setDownloadlistener(Captcha.DownloadExecuteListener downloadListener) {
		this.downloadListener = downloadListener;
	}
	
	/**
	 * Lines are joined without their terminators, so "a\nb" becomes "ab"; the stream is closed
	 * after the last line.
	 */
	private String convertStreamToString(InputStream is) throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line);
	    }
	    is.close();
	    return sb.toString();
	  }
}
