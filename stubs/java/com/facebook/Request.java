/* Stand-in for the Facebook Android SDK 3.x Request: a graph request. The graph is not reached; a request
 * answers with what a test put in for its path through setGraphResponse, otherwise (or without an open
 * session) with an error Response. executeAsync delivers the Response on the main looper. */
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

	/* Parameters and method are not used: the stand-in graph answers per path. */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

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
		JSONObject answer;
		synchronized (Request.class) {
			answer = graphResponses.get(key(graphPath));
		}
		if (answer == null)
			return new Response(null, new FacebookRequestError("Unknown path components: /" + key(graphPath)));
		return new Response(new GraphObject(answer), null);
	}
}
