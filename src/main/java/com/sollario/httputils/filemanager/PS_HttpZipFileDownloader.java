package com.sollario.httputils.filemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.DownloaderException.ERROR;
import com.sollario.httputils.PS_HttpUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Download a file over HTTP can run on a seperate thread
 *
 */
public class PS_HttpZipFileDownloader extends AsyncTask<String, Integer, String>  {
	private String _saveToLocation;
	private PS_DownloadZipFileProgressListener progressListener;
	private Context context;
	private boolean allowToReturnCacheIfOffline=false;
	
	public PS_HttpZipFileDownloader(Context ctx,String fileSaveLocation, boolean isAllowToReturnCacheWhenOffline, PS_DownloadZipFileProgressListener  listener){
	    context = ctx;
	    _saveToLocation=fileSaveLocation;
	    allowToReturnCacheIfOffline=isAllowToReturnCacheWhenOffline;
	    progressListener=listener;
    }
	
	/**
	 * call this method to commence the threaded task
	 * @param zipDownloadURL - the URL of the zip file to be downloaded
	 */
	public void downloadNow(String zipDownloadURL) {
	    // AsyncTask allows execute to be called only once per instance, so each download needs a
	    // new downloader.
	    execute(zipDownloadURL);
    }
    
	
	 @Override
     protected void onPreExecute() {
             super.onPreExecute();            }
  
         
     
     @Override
     protected String doInBackground(String... downloadURL) {
             if(PS_HttpUtils.isNetworkAvailable(context)){
	             try {
	            	 SharedPreferences sharedPrefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);	    
	                     URL url = new URL(downloadURL[0]);
	
	                     HttpURLConnection connection = (HttpURLConnection)url.openConnection();
	                     File file = new File(_saveToLocation);
	                     int seek=0;
	                     // Resuming starts 1024 bytes before the end of the partial file, or from
	                     // zero when the file is shorter than that. For example, a 10000 byte file
	                     // asks for "bytes=8976-". The int cast limits this to files under 2 GB.
	                     if (file != null && file.exists()) {
	                             // resume slightly before the end of the partial file
	                             if (file.length()>=1024)
	                                     seek=(int)file.length()-1024;
	                             else
	                                     seek=(int)file.length();
	                             connection.setRequestProperty("Range", "bytes="+seek+"-");
	                             // If-Range tells the server to send the whole file with 200
	                             // rather than 206 when the stored Last-Modified no longer
	                             // matches. On the first run the stored value is empty.
	                             connection.setRequestProperty("If-Range", sharedPrefs.getString("lastModified", ""));
	                                   
	                     }
	                     
	                       connection.connect();
	
	                        for (String key : connection.getHeaderFields().keySet())
	                                Log.d(this.getClass().getSimpleName(), key + " : "+connection.getHeaderField(key));
	
	                        
	                     
	                     String lastModified = connection.getHeaderField("Last-Modified");
	                     int code = connection.getResponseCode();
	
	                     switch(code)
	                     {
	                     case HttpURLConnection.HTTP_OK:
	                             Log.d(this.getClass().getSimpleName(), "Response: HTTP_OK");
	                             
	                             // A 200 response carries the whole file, so any partial copy is
	                             // removed and the write restarts at offset zero.
	                             if (file != null && file.exists()) {
	                            	 file.delete();
	                            	 seek=0;
	                             }
	                             
	                             break;
	                     case HttpURLConnection.HTTP_PARTIAL:
	                             Log.d(this.getClass().getSimpleName(), "Response: HTTP_PARTIAL");
	                             break;
	                     case HttpURLConnection.HTTP_BAD_REQUEST:
	                    	 progressListener.failed(new DownloaderException(ERROR.REQUEST_BAD_REQUEST));
	                    	 return null;
	                     case HttpURLConnection.HTTP_FORBIDDEN:
	                     	 progressListener.failed(new DownloaderException(ERROR.REQUEST_FORBIDDEN));
	                     	 return null;
	                     case HttpURLConnection.HTTP_UNAUTHORIZED:
	                     	 progressListener.failed(new DownloaderException(ERROR.REQUEST_UNAUTHORIZED));
	                    	 return null;	                    	 
	                     case HttpURLConnection.HTTP_NOT_FOUND:
	                     	 progressListener.failed(new DownloaderException(ERROR.REQUEST_404));
	                    	 return null;
	                     case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
	                     case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
	                     	 progressListener.failed(new DownloaderException(ERROR.REQUEST_TIMEOUT));
	                    	 return null;	                    	 
	                     }
	                     
	                     // Any other 4xx or 5xx status that the switch did not handle is reported
	                     // with its code. Redirects and other codes below 400 go on to the
	                     // download.
	                     if (code>=400) {
	                    	 progressListener.failed(new DownloaderException(ERROR.REQUEST_OTHERHTTPCODE, null, code));
	                    	 return null;
	                     }
	                     
	             
	                     // A Last-Modified that differs from the stored value means the server
	                     // copy changed, so the partial file is dropped and the write restarts at
	                     // zero.
	                     if (file != null && lastModified != null && !lastModified.equalsIgnoreCase(sharedPrefs.getString("lastModified", "")) &&
	                                     file.exists()) {
	                             file.delete();
	                             seek=0;
	                     }
	                      
	                     
	                     BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream(),8192);
	                     // Content-Length counts only the bytes sent in this response, so the
	                     // offset is added to get the full file size. For example, a 5000 byte
	                     // remainder fetched from offset 3096 gives 8096. If the server sends no
	                     // length, getContentLength is -1 and the body is read to its end.
	                     int contentLength=connection.getContentLength();
	                     int lengthFile=contentLength + seek;
	             		 SharedPreferences.Editor editor = sharedPrefs.edit();
	             		 // The new Last-Modified is saved before any bytes are written, so an
	             		 // interrupted download is resumed later against this version of the file.
	             		 editor.putString("lastModified", lastModified);
	             		 editor.commit();
	
	             		Log.d(this.getClass().getSimpleName(), "new download seek: " + seek + "; lengthFile: " + lengthFile);
	             		 
	             		byte[] data =new byte[1024];
	                     long total = seek;
	                     int count = 0;
	                     RandomAccessFile outFile = new RandomAccessFile(_saveToLocation,"rw");
	
	                     outFile.seek(seek);
	                     while((count= inputStream.read(data,0,1024)) != -1)
	                     {
	                     	outFile.write(data, 0, count);
	                             total+=count;
	                             // The loop stops once the expected length is reached, so the last
	                             // chunk is written but no progress is published for 100%.
	                             if (contentLength>=0 && total>=lengthFile)
	                                     break;
	                             // Progress is a percentage of the full file. For example, 4048 of
	                             // 8096 bytes gives 50. Without a length no percentage is known.
	                             if (contentLength>=0)
	                             	publishProgress((int)((total*100)/lengthFile));
	                             if (this.isCancelled())
	                                     break;                                
	                     } 
	                     // On an exception the streams are not closed here. The failure is
	                     // reported through the listener, and onPostExecute gets null.
	                     outFile.close();
	                     inputStream.close();
	                     return _saveToLocation;
	                 
	                } catch (Exception e) {
	                	 e.printStackTrace();
	                	 progressListener.failed(new DownloaderException(ERROR.EXCEPTION, e, 0));
	                }
            } else {
            	// When offline with cache allowed, nothing is reported as failed. finished
            	// fires from onPostExecute, so the caller uses whatever file is already present.
            	if (!allowToReturnCacheIfOffline)
            	{
            		progressListener.failed(new DownloaderException(ERROR.NO_NETWORK_NOCACHE));
            	}
            	else
            		return _saveToLocation;
            }
            return null;
           
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (!this.isCancelled()) 
            {
            	if (progressListener != null)
            	{
            		progressListener.updateProgress(progress[0]);
            	}
            } else {
                    Log.d(this.getClass().getSimpleName(), "Cancelled");
            }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
       
        // A null result is a failure the listener has already been told of.
        if (progressListener != null && result != null)
    	{
        	progressListener.finished();
        }
    }
    
    /**
     * Listener that is used to update ui (can be on background thread!) 
     *
     */
    public interface PS_DownloadZipFileProgressListener {
    	
    	public void updateProgress(Integer progress);
    	public void finished();
    	public void failed(DownloaderException excep);
    	    	
    }
    
    public void setSaveToFilePath(String path)
    {
    	_saveToLocation=path;
    }
    
    public void setContext(Context ctx)
    {
    	context=ctx;
    }
}
