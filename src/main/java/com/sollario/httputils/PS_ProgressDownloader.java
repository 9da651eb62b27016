/*
 * Downloads a URL into a file on a background task, resuming a partial file with a Range request
 * and reporting progress, completion, failure or cancellation to a listener. Callers set the
 * target, file path, download record and listener before executing; the record's stored
 * last-modified value is sent as If-Range and compared with the response. A 200 answer or a
 * changed Last-Modified header drops the partial file so writing restarts at offset zero;
 * otherwise writing resumes at the overlap offset. Failures go to listener.failed and return null,
 * so onPostExecute skips finished.
 */
package com.sollario.httputils;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class PS_ProgressDownloader extends AsyncTask<String, Integer, Boolean> {

	private PS_Download _download;
	private String _filePath, _target;
	private ProgressListener _progressListener;
	/**
	 * Number of 1024-byte reads between progress updates; an update is published once the counter
	 * passes this value, so every _stepSize+1 reads.
	 */
	private int _stepSize = 500;
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		if (_progressListener != null)
			_progressListener.cancelled();
		
		// Clearing the listener after the terminal callback keeps any later callback from reaching
		// it.
		_progressListener = null;
	}
	
	@Override
	protected Boolean doInBackground(String... sUrl) {

		try {
			
			File file = new File(_filePath);
			//create the containing folder, not the file itself
			File parentDir = file.getParentFile();
			if (parentDir != null)
				parentDir.mkdirs();

			URL url = new URL(_target);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();

			//check if file already exists
			int overlap = 0;
			// The last 1024 bytes already on disk are requested again: a 5000-byte file gives
			// overlap 3976 and "bytes=3976-", while a 600-byte file resumes at 600.
			if(file.exists()) {
				if (file.length() >= 1024)
					overlap = (int) file.length()-1024;
				else
					overlap = (int) file.length();
				
				connection.setRequestProperty("Range", "bytes=" + overlap + "-");
				connection.setRequestProperty("If-Range",_download.get_lastModified());
			}
			
			if (this.isCancelled())
				return null;
			
			connection.connect();
			// Read before the status check so it can be compared with the stored value once a 200
			// or error answer has been ruled out.
			String lastModified = connection.getHeaderField("Last-Modified");

			int response = connection.getResponseCode();
			
			//full response; discard the partial file
			if (response == HttpURLConnection.HTTP_OK)
			{
				if (file.exists())
				{
					file.delete();
					overlap = 0;
				}
			}
			
			//fail response
			else if (response >= 400)
			{
				// The HTTP code is carried in the exception so listeners can tell which 4xx or 5xx
				// answer ended the download.
				DownloaderException dlException = new DownloaderException(null, null, response);
				if (response == HttpURLConnection.HTTP_NOT_FOUND)
					dlException.setError(DownloaderException.ERROR.REQUEST_404);
				else if (response == HttpURLConnection.HTTP_BAD_REQUEST)
					dlException.setError(DownloaderException.ERROR.REQUEST_BAD_REQUEST);
				else if (response == HttpURLConnection.HTTP_UNAUTHORIZED)
					dlException.setError(DownloaderException.ERROR.REQUEST_UNAUTHORIZED);
				else if (response == HttpURLConnection.HTTP_FORBIDDEN)
					dlException.setError(DownloaderException.ERROR.REQUEST_FORBIDDEN);
				else if (response == HttpURLConnection.HTTP_UNAVAILABLE)
					dlException.setError(DownloaderException.ERROR.REQUEST_SERVICE_UNAVAILABLE);
				else if (response == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
					dlException.setError(DownloaderException.ERROR.REQUEST_TIMEOUT);
				else
				{
					dlException.setError(DownloaderException.ERROR.REQUEST_OTHERHTTPCODE);
					dlException.setHttpCode(response);
				}
					
				_progressListener.failed(dlException);			
				return null;
			}

			// A changed Last-Modified drops the partial file, and writing restarts at 0.
			if (!this.isCancelled())
				if (lastModified != null && !lastModified.equalsIgnoreCase(_download.get_lastModified()))
					if (file.exists())
					{
						file.delete();
						overlap = 0;
					}

			if (this.isCancelled())
				return null;
			
			//download
			BufferedInputStream input = new BufferedInputStream(connection.getInputStream(), 8192);

			// getContentLength is -1 when unknown; total is then -1 too and the body is read to
			// its end.
			int total = connection.getContentLength() == -1 ? -1 : overlap+connection.getContentLength();
			int count;
			int currentStep = 0;
			byte data[] = new byte[1024];
			int partialSize = overlap;
			RandomAccessFile raf;
			
			raf = new RandomAccessFile(_filePath, "rw");
			// Seeking to the overlap makes the resent bytes overwrite the tail of the file instead
			// of being appended twice.
			raf.seek(partialSize);


			while ((count = input.read(data)) != -1) {

				raf.write(data, 0, count);
				partialSize += count;

				// Stops once the expected total is written, even if the stream has not yet
				// reported its end.
				if (partialSize >= total && total != -1)
					break;

				currentStep++;
				if (currentStep > _stepSize) {
					// Converts bytes written to a percentage: total 10000 gives 0.01 per byte, so
					// 2500 bytes publishes 25.
					float prog = 100f / total;
					int progress = (int) (prog * partialSize);
					publishProgress(progress);
					currentStep = 0;
				}

				// On cancellation the loop ends and the file and stream are still closed below.
				if (this.isCancelled())
					break;
			}

			raf.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			_progressListener.failed(new DownloaderException(DownloaderException.ERROR.EXCEPTION, e, 0));
			// The listener has already had failed, so null keeps onPostExecute from calling
			// finished.
			return null;
		}

		return true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);

		// Updates queued before cancellation are dropped rather than passed on.
		if (!this.isCancelled() && _progressListener != null)
			_progressListener.updateProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// A null result marks a failure or early return, and the listener is cleared after the
		// call either way.
		if (_progressListener != null && result != null)
			_progressListener.finished();
		
		_progressListener = null;

	}

	public interface ProgressListener {

		public void updateProgress(Integer progress);
		public void finished();
		public void failed (DownloaderException dlException);
		public void cancelled();
	}

	public void setProgressListener(ProgressListener progressListener) {
		_progressListener = progressListener;
	}

	public PS_Download get_download() {
		return _download;
	}

	public void set_download(PS_Download download) {
		_download = download;
	}

	public void set_stepSize(int progressInterval) {
		_stepSize = progressInterval;
	}

	public String get_filePath() {
		return _filePath;
	}

	public void set_filePath(String filePath) {
		_filePath = filePath;
	}
	
	public String get_target() {
		return _target;
	}

	public void set_target(String target) {
		_target = target;
	}
	
}
