/* Stand-in for the Facebook Android SDK 3.x Session: keeps the active session, its state, application id and
 * access token, and saves/restores them in a Bundle. Sign-in is not rebuilt: opening a session opens it at once
 * (keeping the token it holds, if any), or fails once after a test's cancelNextLogin, and reports the new state
 * to the callbacks. */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {

	private static final String SAVED = "com.facebook.sdk.Session.saved";
	private static Session activeSession;
	private static boolean cancelNextLogin;

	private String applicationId;
	private SessionState state = SessionState.CREATED;
	private AccessToken token;
	private final ArrayList<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		/**
		 * An application id left unset stays null here; the SDK reads it from the app's manifest
		 * metadata.
		 */
		public Session build() {
			Session session = new Session();
			session.applicationId = applicationId;
			return session;
		}
	}

	/* What a login would ask for; the stand-in sign-in shows no login screen, so only the callback and application id matter. */
	public static class OpenRequest {
		private String applicationId;
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session == null || bundle == null)
			return;
		Bundle saved = new Bundle();
		saved.putString("applicationId", session.applicationId);
		if (session.token != null) {
			saved.putString("token", session.token.getToken());
			saved.putLong("expires", session.token.expires == null ? 0 : session.token.expires.getTime());
		}
		bundle.putBundle(SAVED, saved);
	}

	/* The caching strategy is not rebuilt: the session comes only from the bundle (null if it holds none). */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		Bundle saved = bundle == null ? null : bundle.getBundle(SAVED);
		if (saved == null)
			return null;
		Session session = new Session();
		session.applicationId = saved.getString("applicationId");
		if (saved.getString("token") != null) {
			long expires = saved.getLong("expires");
			session.token = AccessToken.createFromExistingAccessToken(saved.getString("token"), expires == 0 ? null : new Date(expires), null, null, null);
			session.state = SessionState.CREATED_TOKEN_LOADED;
		}
		if (callback != null)
			session.callbacks.add(callback);
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getAccessToken() {
		return token == null ? null : token.getToken();
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	/* Test hook: the next sign-in ends as one the user backed out of. */
	public static void cancelNextLogin() {
		cancelNextLogin = true;
	}

	public void openForRead(OpenRequest request) {
		if (request == null)
			return;
		if (request.applicationId != null)
			applicationId = request.applicationId;
		if (cancelNextLogin) {
			cancelNextLogin = false;
			if (request.callback != null)
				callbacks.add(request.callback);
			setState(SessionState.CLOSED_LOGIN_FAILED);
			return;
		}
		open(token, request.callback);
	}

	public void open(AccessToken accessToken, StatusCallback callback) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED)
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that is already open or closed.");
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
		token = accessToken;
		setState(SessionState.OPENED);
	}

	/**
	 * Only the held token is dropped; the SDK also clears its token cache and cookies.
	 */
	public void closeAndClearTokenInformation() {
		token = null;
		setState(SessionState.CLOSED);
	}

	/* No login activity is started by the stand-in, so no activity result belongs to it. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Callbacks run at once, inside the call that changed the state; the SDK posts them to the
	 * session's handler instead.
	 */
	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, newState, null);
	}
}
