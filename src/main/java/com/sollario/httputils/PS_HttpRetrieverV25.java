package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads/retrieves content from http://, handles basic redirects, and optionally caches the result into the files dir of the app
 */
public class PS_HttpRetrieverV25 extends AsyncTask<Object, Integer, PS_HttpRetrieverV25.DownloadResult> {
	//Input
	private Context context;
	private String urlStr, saveFolderLocation;
	private Boolean useCacheOffline = false, useCacheOnFailedDownload = false, forceUseCache = false;
	private Boolean showLogs = false;
	private HttpURLConnection ucon = null;
	private String redirectBaseUrl = null;
	
	public class DownloadResult {
		public String _result;
		public boolean _fromCache;
		public DownloadResult(String result, boolean fromCache) { _result = result; _fromCache = fromCache; }
	}
	
    //Output
    private HttpRetrieverListenerV25 listener;
	public interface HttpRetrieverListenerV25 {
		public void finished(String content, boolean fromCache);
		public void cancelled();
		public void failed(DownloaderException e);
	}
	
    /**
     * Open a connection and return its contents
     * @param context Activity context
     * @param urlStr The string of the url to open
     * @param saveFolderLocation Location in files dir to store cache copies
     * @param canUseCacheOffline true if cache can be used when network is unavailable
     * @param forceUseCache true if cache can be used instead of hitting the network at all. USE ONLY FOR OFFLINE MODE AND SIMILAR; KINDA EVIL
     * @param canUseCacheOnFailure true if cache can be used if network download fails
     * @param listener HTTPRetrieverListener pointer
     */
	public PS_HttpRetrieverV25(Context context, String urlStr, String saveFolderLocation, Boolean canUseCacheOffline, Boolean forceUseCache, Boolean canUseCacheOnFailure, HttpRetrieverListenerV25 listener){
		super();
		this.context = context;
		// Spaces are encoded once here so every later cache lookup and connect uses the same
		// string; other characters are passed through unchanged.
		this.urlStr = urlStr.replace(" ","%20");
		this.saveFolderLocation = saveFolderLocation;
		this.useCacheOffline = canUseCacheOffline;
		this.forceUseCache = forceUseCache;
		this.useCacheOnFailedDownload = canUseCacheOnFailure; 
		this.listener = listener;
	}
	
	/**
	 * 
	 * @param context Activity context
	 * @param urlStr The string of the url to open
	 * @param listener HTTPRetrieverListener pointer
	 */
	public PS_HttpRetrieverV25(Context context, String urlStr, HttpRetrieverListenerV25 listener) {
		this(context, urlStr, "feeds", true, false, false, listener);
	}

	/**
	 * 
	 * @param context Activity context
	 * @param urlStr The string of the url to open
	 * @param saveFolderLocation Location in files dir to store cache copies
	 * @param listener HTTPRetrieverListener pointer
	 */
	public PS_HttpRetrieverV25(Context context, String urlStr, String saveFolderLocation, HttpRetrieverListenerV25 listener) {
		this(context, urlStr, saveFolderLocation, true, false, false, listener);
	}
	
	/**
     * 
     * @param context Activity context
     * @param urlStr The string of the url to open
     * @param saveFolderLocation Location in files dir to store cache copies
     * @param useOfflineCache true if cache can be used when network is unavailable
     * @param listener HTTPRetrieverListener pointer
     */
    public PS_HttpRetrieverV25(Context context, String urlStr, String saveFolderLocation, Boolean useOfflineCache, HttpRetrieverListenerV25 listener) {
        this(context, urlStr, saveFolderLocation, useOfflineCache, false, false, listener);
    }
	
	@Override
	protected DownloadResult doInBackground(Object... params) {
	    try
	    {
	        if (showLogs)
	            Log.d(getClass().getSimpleName(), "starting up");
	        
	        // Offline handling is chosen before any cache or network step; with no network the
	        // connect path is never tried.
	        if (PS_HttpUtils.isNetworkAvailable(context))
	        {
	            String result = null;
	            // Forced cache only short-cuts when the network is up; offline falls to the
	            // useCacheOffline branch instead.
	            if (forceUseCache && !this.isCancelled())
	            {
	                result = getFromDisk (context, PS_HttpUtils.normalizeUrl(urlStr), saveFolderLocation);
	                
	                //we found it in the cache
	                if (result != null)
	                {
	                    return new DownloadResult(result, true);
	                }
	                
	                //debug
	                if (showLogs)
	                    Log.e(getClass().getSimpleName(), "forced use of cache but isn't one; downloading anyway...");
	            }                
	            
	            // If cancelled here, result stays null and the failure branch below still runs.
	            if (!this.isCancelled())
	                result = connect (urlStr, saveFolderLocation);
	            
	            if (result == null)
	            {
	                if (showLogs)
	                    Log.e(getClass().getSimpleName(), "content was null");                  

	                if (this.useCacheOnFailedDownload && !this.isCancelled())
	                {
	                    //load from cache
	                    result = getFromDisk (context, PS_HttpUtils.normalizeUrl(urlStr), saveFolderLocation);
	                    
	                    //we found it in the cache
	                    if (result != null)
	                    {
	                        // Falling back to cache reports failed first and then finished with
	                        // the cached text, both on the UI thread, so a listener can see both
	                        // for one request.
	                        fail(new DownloaderException(DownloaderException.ERROR.FAILEDDOWNLOAD_GIVINGCACHE));
	                        return new DownloadResult(result, true);
	                    }
	                    
	                    //cache is null; failure
	                    else
	                    {
	                        // Null means no cache file or a read error; getFromDisk may already
	                        // have reported the read error.
	                        fail(new DownloaderException(DownloaderException.ERROR.FILE_NOTFOUND, null, 0));
	                        return null;
	                    }
	                }
	                //failure
	                else
	                {
	                    fail(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE, null, 0));
	                    return null;
	                }
	            }
	            
	            else
	            {
	                //debug
	                if (showLogs)
	                    Log.d(getClass().getSimpleName(), "returning downloaded content");
	                
	                //save the content to disk
	                if ((this.useCacheOffline || this.useCacheOnFailedDownload) && !this.isCancelled())
	                    saveToDisk (context, result, PS_HttpUtils.normalizeUrl(urlStr)+".new", saveFolderLocation);
	                    
	                return new DownloadResult(result, false);
	            }
	        }
	        else                     
	        {
	            if (useCacheOffline && !this.isCancelled())
	            {
	                //load from cache
	                String result = getFromDisk (context, PS_HttpUtils.normalizeUrl(urlStr), saveFolderLocation);
	                
	                //we found it in the cache
	                if (result != null)
	                {
	                    // Offline with a cache hit also calls failed before finished, so the
	                    // listener knows the content is not fresh.
	                    fail(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_WITHCACHE));
	                    return new DownloadResult(result, true);
	                }
	                
	                //cache is null; failure
	                else
	                    fail(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_NOCACHE));
	            }
	            
	            //network isn't available and we don't want to use cache
	            else
	            {
	                fail(new DownloaderException(DownloaderException.ERROR.NO_NETWORK_NOCACHE));
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        // Any unexpected exception ends in null, so onPostExecute will not call finished.
	        fail(new DownloaderException(DownloaderException.ERROR.EXCEPTION, e, 0));
	        e.printStackTrace();
	    }
	    
	    //complete failure
	    if (showLogs)
            Log.e(getClass().getSimpleName(), "complete Failure");
	    
		return null;
	}
	
	private String connect (String urlStr, String saveFolder) {
		try {
			
			if (showLogs)
			    Log.d(getClass().getSimpleName(), "connecting to URL: " + urlStr);
			
			URL url = new URL(urlStr);
			
			if (this.isCancelled())
				return null;
			
			ucon = (HttpURLConnection) url.openConnection();
			ucon.setRequestMethod("GET");
			// Redirects (301, 302, 303, 307, 308) are followed by hand so the Location can be
			// joined to redirectBaseUrl.
			ucon.setInstanceFollowRedirects(false);
			ucon.connect();
			int rcode = ucon.getResponseCode();
			
			if (showLogs)
			    Log.d(getClass().getSimpleName(), "response code: " + rcode);
            
			if ((rcode >= 301 && rcode <= 303) || rcode == 307 || rcode == 308){
				String redirect = ucon.getHeaderField("Location");
				if (this.redirectBaseUrl != null){
					redirect =  this.redirectBaseUrl + redirect.replace(" ","%20");
					// Each redirect recurses with no depth limit, and the cache folder passed is
					// the field, not the saveFolder argument.
					return connect(redirect, saveFolderLocation);
				}else{
					return connect(redirect.replace(" ","%20"), saveFolderLocation);
				}
			}
			else if (rcode >= 400)
			{
				// The error starts with a null kind and the raw status; every branch below sets
				// the kind before the listener sees it.
				DownloaderException dlException = new DownloaderException(null, null, rcode);
				if (rcode == HttpURLConnection.HTTP_NOT_FOUND)
					dlException.setError(DownloaderException.ERROR.REQUEST_404);
				else if (rcode == HttpURLConnection.HTTP_BAD_REQUEST)
					dlException.setError(DownloaderException.ERROR.REQUEST_BAD_REQUEST);
				else if (rcode == HttpURLConnection.HTTP_UNAUTHORIZED)
					dlException.setError(DownloaderException.ERROR.REQUEST_UNAUTHORIZED);
				else if (rcode == HttpURLConnection.HTTP_FORBIDDEN)
					dlException.setError(DownloaderException.ERROR.REQUEST_FORBIDDEN);
				else if (rcode == HttpURLConnection.HTTP_UNAVAILABLE)
					dlException.setError(DownloaderException.ERROR.REQUEST_SERVICE_UNAVAILABLE);
				else if (rcode == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
					dlException.setError(DownloaderException.ERROR.REQUEST_TIMEOUT);
				else
					dlException.setError(DownloaderException.ERROR.REQUEST_OTHERHTTPCODE);
				
				// The listener is told here and null is returned, so doInBackground will also
				// report BADDOWNLOAD_NOCACHE or a cache error for the same request.
				fail(dlException);			
				return null;
			}
			else
			{
				if (this.isCancelled())
					return null;
				
				BufferedInputStream bin = new BufferedInputStream(ucon.getInputStream());
			    ByteArrayOutputStream bout = new ByteArrayOutputStream(); 
			    byte[] buffer = new byte[8192]; 
	
			    int length = bin.read(buffer); 
			    while (length != -1) { 
			        bout.write(buffer, 0, length); 
			        length = bin.read(buffer); 
			    } 
			    bin.close();	
			    ucon.disconnect();
			    // Bytes are decoded with the platform default charset; the whole body is held in
			    // memory first.
			    return new String(bout.toByteArray());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			fail(new DownloaderException(DownloaderException.ERROR.MALFORMED_URL));
		} catch (IOException e) {
			// Disconnecting in cancelDownload makes the read throw, so a cancelled task reports no
			// IO failure.
			if (!this.isCancelled())
				fail(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION));
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Hands a failure found on the worker thread to the listener on the UI thread, where
	 * onPostExecute also calls finished.
	 */
	private void fail(final DownloaderException e) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.failed(e);
			}
		});
	}

	@Override
	protected void onPostExecute(DownloadResult results) {
		super.onPostExecute(results);

		// An empty body is dropped silently: neither finished nor failed is called for it.
		if (results != null && results._result.length()>0)
		    listener.finished(results._result, results._fromCache);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Runs instead of onPostExecute once cancel has been called.
		listener.cancelled();
	}
	
	public void cancelDownload()
	{
		// Disconnecting aborts a blocking read in connect; cancel(true) alone only sets the flag
		// and interrupts the thread.
		if (ucon != null)
			ucon.disconnect();
		
		this.cancel(true);
	}
	
	private void saveToDisk (Context context, String text, String filename, String saveFolder) {
		//check if dir exists
		File saveDir = new File (context.getFilesDir()+(!saveFolder.equals("") ? "/"+saveFolder : ""));
		if (!saveDir.exists())
			saveDir.mkdirs();
		
		//try to save
		File saveFile = new File (saveDir, filename);
		try {
			saveFile.createNewFile();
			if (showLogs)
			    Log.d(getClass().getSimpleName(), "Saving to: " + saveFile.getAbsolutePath());
			FileOutputStream fos = new FileOutputStream (saveFile);
			fos.write(text.getBytes());
			fos.close();
		} catch (IOException e) {
			fail(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION, e, 0));
			e.printStackTrace();
		}
		
	}
	
	private String getFromDisk (Context context, String filename, String saveFolder) {
		File loadDir = new File (context.getFilesDir()+(!saveFolder.equals("") ? "/"+saveFolder : ""));
		// Reading creates the folder as a side effect.
		if (!loadDir.exists())
			loadDir.mkdirs();
		
		//try to load
		File loadFile = new File (loadDir, filename);
		if (loadFile.exists())
		{
			if (showLogs)
			    Log.d(getClass().getSimpleName(), "Loading: " + loadFile.getAbsolutePath());
			
			String result = "";
			try {
				FileInputStream fis = new FileInputStream(loadFile);
				// available() on a local file gives its size, so one array holds the whole file;
				// the loop reads until end of stream, or stops at once for an empty file.
				byte fileContent[] = new byte[fis.available()];
				
				while (fis.read(fileContent) > 0)
				{
				}
				fis.close();
				// Returns "" for an empty file, which callers treat as a hit but onPostExecute
				// never delivers.
				result += new String(fileContent);
				
				return result;
			}
			catch (FileNotFoundException e)
			{
				if (listener != null)
					fail(new DownloaderException(DownloaderException.ERROR.FILE_NOTFOUND));					
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				if (listener != null)
					fail(new DownloaderException(DownloaderException.ERROR.IOEXCEPTION, e, 0));					
				e.printStackTrace();
			}
		}
		return null;
	}
	
	//get cached content
	
	public String getFromDiskUsingUrl (Context context, String urlStr, String saveFolder)
	{
		return getFromDisk (context, PS_HttpUtils.normalizeUrl(urlStr), saveFolder);
	}
	
	/**
	 * Swap this .new download to be inserted into cache
	 * @param context 
	 * @param urlStr string urlStr of the content
	 * @param folder Folder/location to where the cached content is located
	 * @param fromCache true if this content was from cache; nothing is swapped then
	 */
	public void fileParsedCorrectly (Context context, String urlStr, String folder, boolean fromCache) {
		// Cached content has no .new file, so there is nothing to swap.
		if (fromCache)
			return;
		
		if (showLogs)
		    Log.d(getClass().getSimpleName(), "informed of good parse - switching files over...");
		
		//load and swap
		String filename = PS_HttpUtils.normalizeUrl(urlStr);
		    
		File saveDir = new File (context.getFilesDir()+(!folder.equals("") ? "/"+folder : ""));
		    
		if (saveDir.exists())
		{
			//first delete current cache file
			File oldCacheFile = new File (saveDir, filename);	
			// The old cache is deleted before the rename; if the rename then fails, there is no
			// cache file left for this URL.
			if (oldCacheFile.exists())
			    oldCacheFile.delete();
			
			//next swap newly downloaded to cache
			File newFile = new File (saveDir, filename+".new");
			if (newFile.exists())
			{
				boolean renamedLastFileOk = newFile.renameTo(oldCacheFile);
				if (renamedLastFileOk)
				{
					if (showLogs)
					    Log.d(getClass().getSimpleName(), "switched newly downloaded to backup");
				}
				else
				{
					if (showLogs)
					    Log.e(getClass().getSimpleName(), "could not swap newly downloaded file to backup!");
				}
			}
		}
	}

	/**
	 * Delete this .new download and optionally hand the cached version to the listener
	 * @param context 
	 * @param urlStr string urlStr of the content
	 * @param folder Folder/location to where the cached content is located
	 * @param giveCached send the cached version to the listener, if this new download did not parse correctly
	 */
	public void fileDidNotParse (Context context, String urlStr, String folder, boolean giveCached) {
		//debug
		if (showLogs)
		    Log.d(getClass().getSimpleName(), "getting cached copy because of bad parse");
		
		File saveDir = new File (context.getFilesDir()+(!folder.equals("") ? "/"+folder : ""));
		if (saveDir.exists())
		{
		    if (giveCached)
		    {
    			//load from cache
    			String result = getFromDisk (context, PS_HttpUtils.normalizeUrl(urlStr), folder);
    			
    			//we found it in the cache
    			if (result != null)
    				listener.finished(result, true);
    			
    			else
    				listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
		    }
		    else
		        listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
		}
		else
		    listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
		
		//kill the file
		File badFile = new File (saveDir, PS_HttpUtils.normalizeUrl(urlStr)+".new");
		if (badFile.exists())
		{
			if (showLogs)
			    Log.d(getClass().getSimpleName(), "Bad file deleted");
			badFile.delete();
		}
	}

	public void fileBackupDidNotParse (Context context, String urlStr, String folder, boolean deleteBackupFile)
	{
		//let listener know
		listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
		
		if (deleteBackupFile)
		{
			File saveDir = new File (context.getFilesDir()+(!folder.equals("") ? "/"+folder : ""));
			if (saveDir.exists())
			{
				//kill the file
				File badFile = new File (saveDir, PS_HttpUtils.normalizeUrl(urlStr));
				// This deletes the cache copy itself, not the .new file.
				if (badFile.exists())
					badFile.delete();
			}
		}
	}
	
	/**
	 * Delete this .new download
	 * @param context 
	 * @param urlStr string urlStr of the content
	 * @param folder /Folder/location to where the cached content is located
	 * @param fromCache true if this content was from cache, otherwise false
	 * @param returnCachedIfFalse return cached version to listener if this download didn't parse correctly
	 */
	public void fileDidNotParse (Context context, String urlStr, String folder, boolean fromCache, boolean returnCachedIfFalse, boolean deleteCacheOnFailure) {
		//load from cache
		if (!fromCache)
		{
			//debug
			if (showLogs)
			    Log.d(getClass().getSimpleName(), "getting cached copy because of bad parse");
			
			File saveDir = new File (context.getFilesDir()+(!folder.equals("") ? "/"+folder : ""));
			if (saveDir.exists())
			{
				if (returnCachedIfFalse)
				{
				    //load from cache
					String result = getFromDisk (context, PS_HttpUtils.normalizeUrl(urlStr), folder);
					
					//we found it in the cache
					if (result != null)
						listener.finished(result, true);
					
					else
						listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
				}
				else
					listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
			}
			else
				listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
			
			//kill the file
			File badFile = new File (saveDir, PS_HttpUtils.normalizeUrl(urlStr)+".new");
			if (badFile.exists())
			{
				if (showLogs)
				    Log.d(getClass().getSimpleName(), "Bad file deleted");
				badFile.delete();
			}
		}
		else
		{
			listener.failed(new DownloaderException(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE));
			if (deleteCacheOnFailure)
			{
				File saveDir = new File (context.getFilesDir()+(!folder.equals("") ? "/"+folder : ""));
				if (saveDir.exists())
				{
					File badFile = new File (saveDir, PS_HttpUtils.normalizeUrl(urlStr));
					if (badFile.exists())
						badFile.delete();
				}
			}
		}
	}
	
	public void setRedirectBaseUrl (String baseUrl){
		this.redirectBaseUrl = baseUrl;
	}
	
	public void setShowLogs (Boolean setShowLogs){
		this.showLogs = setShowLogs;
	}
	
}
