/*
 * Wraps a Facebook SDK Session so screens can log in, log out, share a link through a feed dialog,
 * pick photos and query albums. The session is kept in facebookSession and mirrored into the SDK's
 * global active session, so each entry point first reuses that field, then the global one, and
 * only then builds a new session for appID. Share and photo-picking calls that find no open
 * session go through setupFacebook, which reopens from a token in SharedPreferences or falls back
 * to an interactive logIn, and then resumes the request in a completion callback. Login results
 * reach the session only if the hosting Activity forwards them through onComplete, and sessions
 * survive recreation through saveInstanceState and restoreSession.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Date;

public class FacebookWrapper {

	private String appID;
	/**
	 * Shared by every method and replaced by status callbacks; it is null until a method creates
	 * or adopts a session.
	 */
	private Session facebookSession;
	
	/**
	 * Preference file and keys that hold a raw access token and its expiry in epoch milliseconds;
	 * setupFacebook reads them and discardCredentials removes them.
	 */
	private final static String FB_PREFS_FILE = "fb_prefs";
	private final static String FB_ACCESS_TOKEN = "fb_access_token";
	private final static String FB_ACCESS_EXPIRY = "fb_access_expires";
	
	private static String TAG = "FacebookWrapper";
	
	/**
	 * Adopts a session another component has already made active, so a new wrapper sees an
	 * existing login.
	 */
	public FacebookWrapper(String appID) {
		Log.d(getClass().getSimpleName(), "Constructor run");
		this.appID = appID;
		
		if(Session.getActiveSession() != null) {
			facebookSession = Session.getActiveSession();
		}
	}
	
	/**
	 * Receives a single login verdict; several methods may call it synchronously before they
	 * return.
	 */
	public interface FacebookListener {
		public void finished(boolean isLoggedIn);
	}
	
	/**
	 * Reports without prompting the user: a session that already exists is reported by isOpened,
	 * and a fresh one is opened only when a cached token was loaded into it, otherwise false is
	 * reported at once.
	 */
	public void isLoggedIn(Context context, final FacebookListener completionListener){
		Session session;
		
		if(facebookSession == null){
			session = new Session.Builder(context).setApplicationId(appID).build();
			Session.setActiveSession(session);
			facebookSession = session;
			
			Log.d(TAG, "Session state after creating for loggedIn: "+facebookSession.getState().name());
			
			// A cached token lets the session be reopened without user interaction
			if (facebookSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				// The context must be an Activity here; a Context of another kind throws
				// ClassCastException, and this method does not catch it.
				facebookSession.openForRead(new Session.OpenRequest((Activity) context).setCallback(new Session.StatusCallback() {
					
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						completionListener.finished(facebookSession.isOpened());
					}
				}));
			} else {
				completionListener.finished(false);
			}
		} else {
			completionListener.finished(facebookSession.isOpened());
		}
	}
	
	/**
	 * Returns before clearing finishes, because the stored token and the session's token cache are
	 * wiped on a background thread.
	 */
	public void discardCredentials(Context context) {
		Log.d(TAG, "Discarding Facebook credentials");
		
		if (facebookSession == null){
			Session session = new Session.Builder(context).setApplicationId(appID).build();
			Session.setActiveSession(session);
			facebookSession = session;
		}
		
		try {
			new Thread(new Runnable() {
	
				@Override
				public void run() {
					try {
						Log.d(TAG, "Discarding Facebook credentials using runnable");
						SharedPreferences mPrefs = context.getSharedPreferences(FB_PREFS_FILE, Context.MODE_PRIVATE);
			            SharedPreferences.Editor editor = mPrefs.edit();
			            
						editor.remove(FB_ACCESS_TOKEN);
				        editor.remove(FB_ACCESS_EXPIRY);
				        // commit writes synchronously, which is acceptable here because this
				        // already runs off the calling thread.
				        editor.commit();
				        
				        // Closing with token clearing also drops the SDK's own cached token, so a
				        // later isLoggedIn builds a session in a state other than
				        // CREATED_TOKEN_LOADED and reports false.
				        facebookSession.closeAndClearTokenInformation();
				        
				        Log.d(TAG, "Session state after discarding credentials: "+facebookSession.getState().name());
				        
						// The closed session stays active, so logIn's isClosed branch replaces it
						// with a new one rather than trying to reopen it.
						Session.setActiveSession(facebookSession);
						
						Log.d(TAG, "Discarded Facebook credentials");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}).start();
		}
		catch (Exception e) {
			// Only a failure to start the thread lands here; errors inside run are caught by the
			// inner handler.
			e.printStackTrace();
		}
	}
	
	public void logIn(final Context context, final FacebookListener fbl){
		logIn(context, fbl, true);
	}
	
	/**
	 * Resolves a usable session first: an open one ends the call with true, and a closed one is
	 * discarded, since a closed Session cannot be opened again.
	 */
	public void logIn(final Context context, final FacebookListener fbl, boolean wVR){
		Log.d(TAG, "Logging in");
		
		try {
			
			if (facebookSession == null) {
				Log.d(TAG, "Creating new session");

				if (Session.getActiveSession() != null) {
					Log.d(TAG, "Getting session from Singleton");
					
					facebookSession = Session.getActiveSession();
				}
				else {
					Log.d(TAG, "Creating new session from scratch");
					
					Session session = new Session.Builder(context).setApplicationId(appID).build();
					Session.setActiveSession(session);
					facebookSession = session;
				}
			}
			else {
				Log.d(TAG, "Session not null");
				if (facebookSession.isClosed()) {
					Session session = new Session.Builder(context).setApplicationId(appID).build();
					Session.setActiveSession(session);
					facebookSession = session;
				}
				else if (facebookSession.isOpened()) {
					Log.d(TAG, "Session already opened");
					fbl.finished(true);
					return;
				}
			}
			
			Log.d(TAG, "Session state for current Session: "+facebookSession.getState().name());

			
			// A Context that is not an Activity throws here; the outer catch then reports false to
			// the listener.
			Session.OpenRequest openRequest = new Session.OpenRequest((Activity) context);
			
			
			// Intermediate states such as OPENING report nothing; only OPENED (true) or any closed
			// state (false) reaches the listener, and each report also adopts the returned session
			// as field and global active session.
			Session.StatusCallback callback = new Session.StatusCallback() {
				
	            @Override
	            public void call(Session session, SessionState state, Exception exception) {
	            	Log.d(TAG, "Session state for login request: "+state.name());
	            	
	            	if(session != null){
	            		facebookSession = session;
	            		Session.setActiveSession(session);
	            		if (state == SessionState.OPENED) {
			            	fbl.finished(true);
	            		} else if (state.isClosed()) {
			            	fbl.finished(false);
	            		}
	            	}
	            }
	        };
	        
			if(openRequest != null){
				openRequest.setApplicationId(facebookSession.getApplicationId());
				
				openRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
				
				// Read permissions covering the status and photo access that the photo selector
				// and album requests rely on.
				openRequest.setPermissions(Arrays.asList("user_status", "user_photos"));
				
				// Suppressing single sign-on makes the SDK use its web login dialog instead of an
				// installed Facebook app.
				openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
				
				openRequest.setCallback(callback);
				
	
				// A session that is neither open nor closed is in a created state and can accept
				// openForRead; the result arrives later through callback once the Activity
				// forwards onComplete.
				if(!facebookSession.isOpened() && !facebookSession.isClosed()){
				
					Log.d(TAG, "Session not open, sending open request");
					facebookSession.openForRead(openRequest);
				}
				else if(facebookSession.isOpened()) {
					Log.d(TAG, "Session already opened (after openRequest)");
					fbl.finished(true);
				}
				
				}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			fbl.finished(false);
		}
	}
	
	
	/**
	 * Signals that a session is ready, carrying no result; on failure it is simply not called.
	 */
	public interface FaceBookOnCompletionListener {
		public void finished();
	}
	
	/**
	 * Callers in this class invoke it only when the session is null or not open, because an
	 * already open session leads to no callback at all.
	 */
	private void setupFacebook(Context context, FaceBookOnCompletionListener completionListener){
		try{
			
			Log.d(TAG, "Setting up facebook");
			
			if(facebookSession == null) {
				if (Session.getActiveSession() != null) {
					facebookSession = Session.getActiveSession();
				}
				else {
					Log.d(TAG, "facebook session is null, creating");
					Session session = new Session.Builder(context).setApplicationId(appID).build();
					Session.setActiveSession(session);
					facebookSession = session;
				}
			}
			
			if(!facebookSession.isOpened()) {
				SharedPreferences mPrefs = context.getSharedPreferences(FB_PREFS_FILE, Context.MODE_PRIVATE);
		        String access_token = mPrefs.getString(FB_ACCESS_TOKEN, null);
		        // A missing expiry reads as 0, which is treated the same as a missing token.
		        long expires = mPrefs.getLong(FB_ACCESS_EXPIRY, 0);
		        
		        // Without a stored token fall back to an interactive login
		        if (access_token == null || access_token.equals("") || expires == 0) {
					
		        	Log.d(TAG, "Tooken is null, creating as normal using login");
		        	// The listener is dropped on a failed login, so a pending share or photo
		        	// dialog silently never happens.
		        	logIn(context, new FacebookListener() {
						
						@Override
						public void finished(boolean isLoggedIn) {
							if(isLoggedIn) {
								if(completionListener != null){
									completionListener.finished();
								}
							}
						}
					});	
					return;
				}
				
				Log.d(TAG, "creating from access token");
				// The stored millisecond value becomes the token's expiry Date; the three nulls
				// pass no last-refresh date, source or permission list.
				AccessToken token = AccessToken.createFromExistingAccessToken(access_token, new Date(expires), null, null, null);
	        	
	        	// completionListener runs only when the callback reports OPENED; other states just
	        	// log, and any exception is only printed.
	        	facebookSession.open(token, new Session.StatusCallback() {

					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if(exception != null){
							exception.printStackTrace();
						}
						Log.d(TAG, "Facebook Session: "+state.name()+", AccessToken: "+ session.getAccessToken());

		            	if(state == SessionState.OPENED && completionListener != null){
		            		completionListener.finished();
		            	}
					}
				});
	        	
	        	Session.setActiveSession(facebookSession);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String getAccessToken(){
		// Returns an empty string rather than null when no session exists yet.
		String accessToken = "";
		if(facebookSession != null)
			accessToken = facebookSession.getAccessToken();
		return accessToken;
	}
	
	public void share(Context context, String link, String thumb, String name, String description){
		// These overloads default caption to an empty string, and to true for the final flag.
		share(context,link,thumb,name,"",description, true);
	}
	public void share(Context context, String link, String thumb, String name, String description, boolean wVR){
		share(context,link,thumb,name,"",description, wVR);
	}
	
	public void share(Context context, String link, String thumb, String name, String caption, String description){
		share(context, link, thumb, name, caption, description, true);
	}
	
	/**
	 * Caption and description are run through Html.fromHtml so markup in them is reduced to plain
	 * text, while link, thumb and name go to the dialog unchanged. Without an open session the
	 * share waits until setupFacebook signals readiness.
	 */
	public void share(final Context context, final String link, final String thumb, final String name, final String caption, final String description, boolean wVR) {
		try {
			
			if (facebookSession == null) {
				FaceBookOnCompletionListener completionListener = new FaceBookOnCompletionListener() {
					
					@Override
					public void finished() {
						doShare(context,
						link,
						thumb,
						name,
						Html.fromHtml(caption).toString(),
						Html.fromHtml(description).toString());	
					}
				};
				
				setupFacebook(context, completionListener);
				
			}
			else if (!facebookSession.isOpened()) {
				FaceBookOnCompletionListener completionListener = new FaceBookOnCompletionListener() {
					
					@Override
					public void finished() {
						doShare(context,
								link,
								thumb,
								name,
								Html.fromHtml(caption).toString(),
								Html.fromHtml(description).toString());	
					}
				};
				
				setupFacebook(context, completionListener);
			}
			else {
				doShare(context, link, thumb, name, Html.fromHtml(caption).toString(),
						Html.fromHtml(description).toString());	
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Keys in the Bundle are the feed dialog's parameter names; the dialog posts with the given
	 * session.
	 */
	protected void doShare(Context context, String link, String thumb, String name, String caption, String description) {
		try {
			
			Log.d(TAG, "Doing actual share to Facebook");
			
			// A null session throws NullPointerException on this check, which the catch below
			// prints.
			if(!facebookSession.isOpened()){
				Log.e(TAG, "Session not setup... somehow");
			}
			else {
				
				Bundle params = new Bundle();
				params.putString("link", link);
				params.putString("picture", thumb);
				params.putString("name", name);
				params.putString("caption", caption);
				params.putString("description", description);
				
				WebDialog feedDialog = new WebDialog.FeedDialogBuilder(context, facebookSession, params)
	        	.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error == null) {
							final String postId = values.getString("post_id");
							// A dialog closed without posting returns no post_id, so no toast is
							// shown.
							if (postId != null) {
								Toast.makeText(context, "Posted to Facebook successfully", Toast.LENGTH_SHORT).show();
							}
				        }
				        else {
				            // A user cancellation is kept silent; any other error shows a failure
				            // toast.
				            if (error instanceof FacebookOperationCanceledException) {
				            } else {
				            	Toast.makeText(context, "Posting to Facebook failed", Toast.LENGTH_SHORT).show();
				            }
				        }
					}
					        
				}).build();
				
	        	feedDialog.show();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Follows the same deferral as share: the selector opens right away only if the session is
	 * already open, otherwise once setupFacebook reports readiness.
	 */
	public void openSelectPhotoDialog(Context context, int height, int width, int numColumns, FacebookPhotoSelector.FacebookPhotoSelectorListener listener){
		try {
			
			if (facebookSession == null) {
				
				FaceBookOnCompletionListener completionListener = new FaceBookOnCompletionListener() {
					
					@Override
					public void finished() {
						actuallyOpenSelectPhotoDialog(context, height, width, numColumns, listener);	
					}
				};
				
				setupFacebook(context, completionListener);
				
			}
			else if (!facebookSession.isOpened()) {
				
				FaceBookOnCompletionListener completionListener = new FaceBookOnCompletionListener() {
					
					@Override
					public void finished() {
						actuallyOpenSelectPhotoDialog(context, height, width, numColumns, listener);	
					}
				};
				
				setupFacebook(context, completionListener);
				
			}
			else {
				actuallyOpenSelectPhotoDialog(context, height, width, numColumns, listener);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void actuallyOpenSelectPhotoDialog(Context context, int height, int width, int numColumns, FacebookPhotoSelector.FacebookPhotoSelectorListener listener){
		
		FacebookPhotoSelector dialog = new FacebookPhotoSelector(context, this, height, width, numColumns, listener);
		// The listener receives the dialog before it is shown, so it can hold or adjust it first.
		listener.onDialog(dialog);
		dialog.show();
		
	}
	
	
/**
 * Splits Graph API outcomes: onComplete only when the response carries no error, onError with that
 * error otherwise.
 */
public interface FacebookRequestListener {
		
		public abstract void onComplete(Response response);
		
		public abstract void onError(FacebookRequestError error);

	}
	
	/**
	 * Runs a GET on the current user's albums asynchronously with the current session and hands
	 * the result to listener on the SDK's callback.
	 */
	public void getAlbums(final FacebookRequestListener listener){
			Request graphRequest = new Request(facebookSession, "/me/albums", null, HttpMethod.GET, new Request.Callback() {
				
				@Override
				public void onCompleted(Response response) {
					if(response.getError() == null){
						listener.onComplete(response);
					}
					else {
						listener.onError(response.getError());
					}
				}
				
			});
			graphRequest.executeAsync();
	}
	
	/**
	 * A null imageCount asks for 25 photos; before and after are paging cursors and are sent only
	 * when supplied, for example after="x" with imageCount null requests limit=25&after=x on
	 * albumID/photos.
	 */
	public void getAlbumImages(Context _context, String albumID, Integer imageCount, String before, String after, final FacebookRequestListener listener){
		Bundle params = new Bundle();
				
		if(imageCount == null){
			imageCount = 25;
		}
		params.putInt("limit", imageCount);
		if (before != null)
			params.putString("before", before);
		if (after != null)
			params.putString("after", after);
		
		Request graphRequest = new Request(facebookSession,albumID+"/photos",params, HttpMethod.GET, new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				if(response.getError() == null){
					listener.onComplete(response);
				}
				else {
					listener.onError(response.getError());
				}
			}
		});
		graphRequest.executeAsync();
	}
	
	/**
	 * The hosting Activity must forward its onActivityResult here, or an interactive login never
	 * reaches OPENED and logIn's listener is never called.
	 */
	public void onComplete(Activity context, int requestCode, int resultCode, Intent data) {
		
		if(facebookSession != null){
			facebookSession.onActivityResult(context, requestCode, resultCode, data);
		}
	}
	
	public void saveInstanceState(Bundle outState) {
		Log.d(TAG, "Saving facebook session");
		// Stores the session in outState so restoreSession can rebuild it after the Activity is
		// recreated.
		Session.saveSession(facebookSession, outState);
	}
	
	public void restoreSession(Activity activity, Bundle savedInstanceState) {
		try {
			Log.d(TAG, "loading facebook session");
			
			// A null cache strategy and an empty callback are passed; results of the reopen below
			// are handled by its own callback.
			facebookSession = Session.restoreSession(activity, null, new Session.StatusCallback() {
		        @Override
		        public void call(Session session, SessionState state, Exception exception) {
		            
		        }
		    }, savedInstanceState);
			
			
			// A null session means the bundle held none, so setupFacebook rebuilds it from stored
			// preferences or an interactive login.
			if(facebookSession == null){
				setupFacebook(activity, new FaceBookOnCompletionListener() {
					
					@Override
					public void finished() {
						Session.setActiveSession(facebookSession);
					}
				});
			}
			else {
				Session.setActiveSession(facebookSession);
				
				// A restored session carrying a cached token is reopened without prompting, and
				// the callback adopts whichever session it reports.
				if (facebookSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
					facebookSession.openForRead(new Session.OpenRequest(activity).setCallback(new Session.StatusCallback() {
						
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							facebookSession = session;
							Session.setActiveSession(facebookSession);
						}
					}));
				}
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
