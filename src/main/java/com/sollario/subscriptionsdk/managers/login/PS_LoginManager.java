package com.sollario.subscriptionsdk.managers.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.api.API_Helper;

/**
 * Subscriber login against the server. The user id the server gives is kept in the preferences
 * until logout; access for it is asked of the server each time.
 */
public class PS_LoginManager
{
	private static final String PREFS = "ps_subscription_login";
	private static final String KEY_USER_ID = "user_id";

	private Context mContext;
	private String mUserId;

	public interface LoginListener
	{
		public void success();
		public void failure();
	}

	public PS_LoginManager(Context context)
	{
		// Keeps the application context rather than the activity.
		mContext = context.getApplicationContext();
		// Takes up the login kept from an earlier run
		mUserId = prefs().getString(KEY_USER_ID, null);
	}

	private SharedPreferences prefs()
	{
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void login(String email, String password, final LoginListener listener)
	{
		API_Helper.login(mContext, email, password, new API_Helper.LoginAnswerListener()
		{
			@Override
			public void onSuccess(String userId)
			{
				mUserId = userId;
				// commit writes before returning, so the login is kept for the next run.
				prefs().edit().putString(KEY_USER_ID, userId).commit();
				TXLogger.recordActivity(mContext, "Logged in: " + userId);
				listener.success();
			}

			@Override
			public void onFail()
			{
				listener.failure();
			}
		});
	}

	public boolean isLoggedIn()
	{
		// Only a stored id counts here; the server is asked for access separately.
		return mUserId != null;
	}

	public String getUserId()
	{
		return mUserId;
	}

	public void logout()
	{
		mUserId = null;
		// Also removed from the preferences, or the constructor would take it up again on the next
		// run.
		prefs().edit().remove(KEY_USER_ID).commit();
	}
}
