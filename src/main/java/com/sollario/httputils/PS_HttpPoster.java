/*
 * Sends one POST on a background thread, with either form-encoded pairs or a JSON object as the
 * body, depending on which constructor was used. doInBackground reads the whole response, passes
 * the status code and the client's cookies to the optional listeners set beforehand, and returns
 * the body. onPostExecute then reports a non-empty body to the HttpPosterListener as finished and
 * an empty one as cancelled.
 */
package com.sollario.httputils;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PS_HttpPoster extends AsyncTask<Object,Integer,String> {
	
	private List<NameValuePair> nameValuePairs;
	private HttpPosterListener listener;
	private String url;
	private JSONObject mJObject;
	/**
	 * Set by the constructor: true means mJObject is sent and nameValuePairs is ignored, false
	 * means the reverse.
	 */
	private boolean jsonMode = false;
	
	private HttpResponseCodeListener _codeListener;
	private HttpCompletionListener _completionListener;
	
		public PS_HttpPoster(String urlStr, List<NameValuePair> nameValuePairs, HttpPosterListener listener){
			url = urlStr;
			this.listener = listener;
			this.nameValuePairs = nameValuePairs;
			jsonMode = false;
		}
		
		public PS_HttpPoster(String urlStr, JSONObject params, HttpPosterListener listener){
			url = urlStr;
			this.listener = listener;
			mJObject = params;
			jsonMode = true;
		}
		
		protected String doInBackground(Object... args) {
			
			// Starts empty so that a failed request returns "", which onPostExecute reports as
			// cancelled.
			String response = "";
			
			HttpClient httpclient = new DefaultHttpClient();
			
		      HttpPost httppost = new HttpPost(url);
		      
		      try {
		    	  if(jsonMode){
		    		  httppost.setHeader("Accept", "application/json");
		    		  httppost.setHeader("Content-type", "application/json");
		    		  // The JSON text is encoded as UTF-8, while the form branch uses
		    		  // UrlEncodedFormEntity's default charset.
		    		  StringEntity entity = new StringEntity(mJObject.toString(), "UTF-8");
		    		  httppost.setEntity(entity);
		    	  }
		    	  else{
		    		 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    	  }
		    	  
		          HttpResponse resp = httpclient.execute(httppost);
		          
		          response = EntityUtils.toString(resp.getEntity());
		          
		          // Both optional listeners run here on the background thread, not the main
		          // thread, and only after the body has been read. They are skipped when the
		          // request throws.
		          if(_codeListener != null)
		        	  _codeListener.responseCode(resp.getStatusLine().getStatusCode());
		          
		          if(_completionListener != null)
		          {
		        	  // The cast holds because the client was built as a DefaultHttpClient. Its
		        	  // cookie store is new for this request, so the list holds only cookies set
		        	  // during this exchange.
		        	  List<Cookie> cookieJar = ((AbstractHttpClient) httpclient).getCookieStore().getCookies();
		        	  _completionListener.finished(response, cookieJar);
		          }
		          
		      } catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		      
		      return response;

		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(result != null){
				if(result.length() > 0){
					if(listener != null)
						listener.finished(result);
				}
				else{
					if(listener != null)
						listener.cancelled();
				}
			}else
				if(listener != null)
					listener.cancelled();
			
			listener = null;
		}
		
		public interface HttpPosterListener
		{
			void finished(String str);
			void cancelled();
		}
		
		public interface HttpResponseCodeListener
		{
			void responseCode(int code);
		}
		
		/**
		 * Only takes effect if set before the task executes, since doInBackground reads the field
		 * once the request completes.
		 */
		public void setResponseCodeListener(HttpResponseCodeListener listener)
		{
			_codeListener = listener;
		}
		
		public interface HttpCompletionListener
		{
			void finished(String response, List<Cookie> cookieJar);
		}
		
		public void setCompletionListener(HttpCompletionListener listener)
		{
			_completionListener = listener;
		}
}
