/* Stand-in for the Facebook Android SDK 3.x Request: a graph request. The graph is not reached; a request
 * answers with what a test put in for its path (with "?after=cursor" or "?before=cursor" when paging) through
 * setGraphResponse, otherwise (or without an open session) with an error Response. executeAsync delivers the
 * Response on the main looper. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

import java.util.HashMap;

public class Request {

	private static final HashMap<String, JSONObject> graphResponses = new HashMap<String, JSONObject>();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	public interface Callback {
		public void onCompleted(Response response);
	}

	/* Test hook: the answer the graph gives for graphPath (leading '/' ignored); null removes it. */
	public static synchronized void setGraphResponse(String graphPath, JSONObject response) {
		if (response == null)
			graphResponses.remove(key(graphPath));
		else
			graphResponses.put(key(graphPath), response);
	}

	private static String key(String graphPath) {
		return graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
	}

	/* The method is not used; of the parameters only the paging cursors (before, after) choose the answer. */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	/**
	 * Returns nothing, where the SDK's executeAsync returns a RequestAsyncTask.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = execute();
				if (callback != null)
					callback.onCompleted(response);
			}
		});
	}

	private Response execute() {
		if (session == null || !session.isOpened())
			return new Response(null, new FacebookRequestError("An active access token must be used to query information about the current user."));
		String path = key(graphPath);
		for (String cursor : new String[] {"before", "after"})
			if (parameters != null && parameters.getString(cursor) != null)
				path += "?" + cursor + "=" + parameters.getString(cursor);
		JSONObject answer;
		synchronized (Request.class) {
			answer = graphResponses.get(path);
		}
		if (answer == null)
			return new Response(null, new FacebookRequestError("Unknown path components: /" + path));
		return new Response(new GraphObject(answer), null);
	}
}
