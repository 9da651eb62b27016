/*
 * Fetches a URL's body on a background thread with HttpURLConnection and keeps one file copy per
 * URL under the app's files directory. When forceUseCache is set and a copy exists, doInBackground
 * returns that copy. Otherwise it fetches the body and, if useCache is true, rewrites the copy;
 * offline it reads the copy when useCache is true. onPostExecute passes a non-empty result to the
 * listener and treats null or empty as cancelled.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PS_HttpRetriever extends AsyncTask<Object,Integer,String> {
	private static final String FEED_FILE_LOCATION = "feeds";
	private static String TAG = "PS_HttpRetriever";
	private Boolean useCache = true;
	private Boolean forceUseCache = false;
	private Context context;
	private String urlStr;
	private HttpRetrieverListener listener;
	
		public PS_HttpRetriever(Context c, String url, HttpRetrieverListener listener){
			context = c;
			this.listener = listener;
			// Spaces become %20 here, before the URL is used both for the request and for the
			// cache file name.
			urlStr = url.replace(" ", "%20");
		}
		
		public PS_HttpRetriever(Context c, String url, Boolean force, HttpRetrieverListener listener){
			context = c;
			this.urlStr = url.replace(" ","%20");
			this.forceUseCache = force;
			this.listener = listener;
		}
		
	
		
		/**
		 * A 301 that is still reported after the connection's own redirect handling is followed by
		 * calling connect again with the Location header. Each line is kept with a trailing "\n",
		 * so lines "a" and "b" give "a\nb\n". Status codes of 400 and above make getInputStream
		 * throw, so the method returns null.
		 */
		private String connect(String urlStr){
			
			try {
				URL url = new URL(urlStr);
			
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				ucon.setRequestMethod("GET");
				
				ucon.setInstanceFollowRedirects(true);
				
				ucon.connect();
				int responseCode = ucon.getResponseCode();
				
				
				if(responseCode == HttpURLConnection.HTTP_MOVED_PERM)
				{
					String redirectUrl = ucon.getHeaderField("Location");
					return connect(redirectUrl);
				}
				else
				{
					InputStream is = ucon.getInputStream();			
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String line = null;
					String output = "";
					while ((line = reader.readLine()) != null) {
						output = output + line + "\n";
					}
					is.close();
					
					is.close();
					
					return output;
				}
				
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected String doInBackground(Object... params) {
		
			try{
				if(PS_HttpUtils.isNetworkAvailable(context)){
					if(forceUseCache){
						if(getFromDisk(context,urlStr) !=null){
							return getFromDisk(context,urlStr);
						}
							
					}
					
					String data = connect(urlStr);
					
					// With useCache false, nothing is written and any earlier copy stays as it
					// was. A null body from connect makes the write throw, which ends as a null
					// result.
					if(useCache)
						saveToDisk(context,data,urlStr);
					
					return data;
				
				}
				else if(useCache){
					return getFromDisk(context,urlStr);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			return null;
		}
		public static String generateFileName(Context c, String urlStr)
		{
			String filePath;
			
			filePath = c.getFilesDir() + "/" + FEED_FILE_LOCATION + "//";
			File dir = new File(filePath);
			
			dir.mkdirs();
			
			return filePath + normalizeUrl(urlStr) + ".xml";
		}
		private static void saveToDisk(Context c, String data, String urlStr)
		{
			String finalPath;
			finalPath = generateFileName(c, urlStr);
			
			File file = new File(finalPath);
			
			try {
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				
				fos.write(data.getBytes());
				fos.close();
			} catch (IOException e) {	
				e.printStackTrace();
			}
		}
		
		private static String getFromDisk(Context c,String urlStr){
			String filePath = c.getFilesDir() + "/" + FEED_FILE_LOCATION + "//";
			String finalPath = filePath + normalizeUrl(urlStr) + ".xml";
			String data = null;
			
			File file = new File(finalPath);
			
			if(file.exists())
			{
				data = "";
				try {
					FileInputStream fis = new FileInputStream(file); 
					// The buffer is sized by available(), taken here as the file's full length. If
					// reading fails after the file opens, the method returns "" instead of null.
					byte[] input = new byte[fis.available()];
					while (fis.read(input) > 0) {}
					fis.close();
					
					data =  data + new String(input);
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			
			return data;
		}
	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(result != null){
				if(result.length() > 0){
					listener.finished(result);
				}
				else{
					listener.cancelled();
				}
			}else
				listener.cancelled();
			
			// Dropping the listener after delivery keeps the finished task from holding on to it.
			listener = null;
		}

		public void setUseCache(Boolean useCache) {
			this.useCache = useCache;
		}
		
		public interface HttpRetrieverListener
		{
			void finished(String str);
			void cancelled();
		}
		
		private static String normalizeUrl(String str)
		{	
			return str.replace(".","").replace("/","");
		}
	
}
