/*
 * Checks the HTTP poster against the local server for both a form-encoded body and a JSON body. It
 * also checks the order in which the callbacks fire: response code first, then each cookie, then
 * the finished text. post wires the code and completion listeners, runs the task and waits for
 * FINISHED, and listener supplies the finished and cancelled callbacks.
 */
package com.sollario.httputils;

import android.os.AsyncTask;

import com.sollario.droid.vistahub.LocalServer;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PS_HttpPosterTest {
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		LocalServer.reset();
	}

	private List<String> post(PS_HttpPoster p) {
		events.clear();
		p.setResponseCodeListener(code -> events.add("code:" + code));
		p.setCompletionListener((response, cookies) -> {
			for (Cookie c : cookies) events.add("cookie:" + c.getName() + "=" + c.getValue());
		});
		p.execute();
		LocalServer.waitFor(() -> p.getStatus() == AsyncTask.Status.FINISHED);
		return events;
	}

	private PS_HttpPoster.HttpPosterListener listener() {
		return new PS_HttpPoster.HttpPosterListener() {
			public void finished(String str) { events.add("finished:" + str); }
			public void cancelled() { events.add("cancelled"); }
		};
	}

	@Test
	public void postsFormAndJsonBodiesAndReportsCodeAndCookies() throws Exception {
		LocalServer.answer("/login", 200, "{\"ok\":true}", "Set-Cookie", "session=abc; Path=/");
		List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("user", "a b"), new BasicNameValuePair("pass", "x&y"));
		assertEquals(Arrays.asList("code:200", "cookie:session=abc", "finished:{\"ok\":true}"),
				post(new PS_HttpPoster(LocalServer.base() + "/login", form, listener())));
		// Form encoding turns the space into + and the & inside a value into %26, keeping a bare &
		// only between pairs.
		assertEquals("user=a+b&pass=x%26y", LocalServer.requestBody("/login"));

		LocalServer.answer("/register", 403, "denied");
		post(new PS_HttpPoster(LocalServer.base() + "/register", new JSONObject().put("name", "Zo\u00eb \u20ac"), listener()));
		// A 403 still reaches finished with the error body, and because no cookie was set, none is
		// reported.
		assertEquals(Arrays.asList("code:403", "finished:denied"), events);
		// Non-ASCII characters arrive unescaped in the JSON body.
		assertEquals("{\"name\":\"Zo\u00eb \u20ac\"}", LocalServer.requestBody("/register"));
		assertEquals("application/json", LocalServer.requestHeader("/register", "Content-type"));
		assertEquals("application/json", LocalServer.requestHeader("/register", "Accept"));
	}

	@Test
	public void anUnreachableServerIsReportedAsCancelled() {
		// The .invalid domain is reserved and never resolves, so the connection fails and only
		// cancelled is reported.
		assertEquals(Arrays.asList("cancelled"), post(new PS_HttpPoster("http://unreachable.invalid/x", new JSONObject(), listener())));
	}
}
