/* Stand-in for the Facebook Android SDK 3.x widget.WebDialog: a dialog with a WebView showing the Facebook
 * feed dialog page. When the page redirects to fbconnect://success the parameters go to the listener (error
 * code 4201 or backing out = cancelled, an error = FacebookException). */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	private static final String REDIRECT_URI = "fbconnect://success";

	private final String url;
	private OnCompleteListener listener;

	public interface OnCompleteListener {
		public void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Uri.Builder uri = Uri.parse("https://m.facebook.com/dialog/feed").buildUpon();
		private OnCompleteListener listener;

		/**
		 * Any session is taken without a check in this stub, unlike the Facebook SDK, which throws
		 * FacebookException when the session is not open.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			uri.appendQueryParameter("app_id", session.getApplicationId());
			if (session.getAccessToken() != null)
				uri.appendQueryParameter("access_token", session.getAccessToken());
			uri.appendQueryParameter("redirect_uri", REDIRECT_URI).appendQueryParameter("display", "touch");
			if (parameters != null)
				for (String key : parameters.keySet())
					if (parameters.get(key) != null)
						uri.appendQueryParameter(key, String.valueOf(parameters.get(key)));
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, uri.build().toString(), listener);
		}
	}

	private WebDialog(Context context, String url, OnCompleteListener listener) {
		super(context);
		this.url = url;
		this.listener = listener;
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookOperationCanceledException("User canceled the dialog."));
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		// Page load errors reach no listener in this stub, while the Facebook SDK passes them to
		// the listener as an error.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String redirect) {
				if (!redirect.startsWith(REDIRECT_URI))
					return false;
				// The dialog answers in the query or the fragment of the redirect
				Uri answer = Uri.parse("x://x?" + redirect.substring(REDIRECT_URI.length()).replaceAll("^[/?#]+", "").replace('#', '&'));
				Bundle values = new Bundle();
				for (String name : answer.getQueryParameterNames())
					values.putString(name, answer.getQueryParameter(name));
				String error = values.getString("error_message", values.getString("error"));
				if ("4201".equals(values.getString("error_code")))
					complete(null, new FacebookOperationCanceledException("User canceled the dialog."));
				else if (error != null || values.containsKey("error_code"))
					complete(null, new FacebookException(error != null ? error : "Error code " + values.getString("error_code")));
				else
					complete(values, null);
				dismiss();
				return true;
			}
		});
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(url);
	}

	private void complete(Bundle values, FacebookException error) {
		OnCompleteListener l = listener;
		listener = null;
		if (l != null)
			l.onComplete(values, error);
	}
}
