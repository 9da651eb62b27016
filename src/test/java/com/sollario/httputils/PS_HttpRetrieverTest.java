/*
 * Covers two cached retrievers. The first reads line by line, serves its cache when offline or
 * when forced, and can have caching switched off; the second is Apache-based and also sends a
 * composed User-Agent. run executes a task, waits for FINISHED and returns the listener events,
 * and offline clears the active network in the shadowed connectivity service.
 */
package com.sollario.httputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;

import com.sollario.droid.vistahub.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PS_HttpRetrieverTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final PS_HttpRetriever.HttpRetrieverListener listener = new PS_HttpRetriever.HttpRetrieverListener() {
		public void finished(String str) { events.add(str); }
		public void cancelled() { events.add("cancelled"); }
	};
	private final PS_ApacheHttpRetriever.ApacheHttpRetrieverListener apache = new PS_ApacheHttpRetriever.ApacheHttpRetrieverListener() {
		public void finished(String str) { events.add(str); }
		public void cancelled() { events.add("cancelled"); }
	};

	@Before
	public void setUp() throws Exception {
		LocalServer.reset();
	}

	private List<String> run(AsyncTask<Object, Integer, String> task) {
		events.clear();
		task.execute();
		LocalServer.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		return events;
	}

	private void offline() {
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void retrieverCachesServesTheCopyOfflineOrForcedAndCancelsOnErrors() {
		String url = "http://feeds.example/golf news.xml";
		// The space in the URL path reaches the server as %20.
		LocalServer.answer("/golf%20news.xml", 200, "a\nb");
		// Every line comes back followed by a newline, so a, newline, b returns as a, newline, b,
		// newline.
		assertEquals(Arrays.asList("a\nb\n"), run(new PS_HttpRetriever(ctx, url, listener)));
		LocalServer.answer("/golf%20news.xml", 200, "new");
		LocalServer.requests().clear();
		// Passing true serves the copy saved by the first fetch without any request, which is why
		// the recorded requests stay empty; passing false fetches again and refreshes the copy.
		assertEquals(Arrays.asList("a\nb\n"), run(new PS_HttpRetriever(ctx, url, true, listener)));
		assertTrue(LocalServer.requests().isEmpty());
		assertEquals(Arrays.asList("new\n"), run(new PS_HttpRetriever(ctx, url, false, listener)));
		LocalServer.answer("/missing.xml", 404, "no");
		assertEquals(Arrays.asList("cancelled"), run(new PS_HttpRetriever(ctx, "http://feeds.example/missing.xml", listener)));
		offline();
		// Offline, the copy from the last good fetch is served. A URL that never cached anything
		// is cancelled, and so is any URL once caching is off.
		assertEquals(Arrays.asList("new\n"), run(new PS_HttpRetriever(ctx, url, listener)));
		assertEquals(Arrays.asList("cancelled"), run(new PS_HttpRetriever(ctx, "http://feeds.example/missing.xml", listener)));
		PS_HttpRetriever noCache = new PS_HttpRetriever(ctx, url, listener);
		noCache.setUseCache(false);
		assertEquals(Arrays.asList("cancelled"), run(noCache));
	}

	@Test
	public void apacheRetrieverCachesAndServesTheCopyOffline() {
		String url = LocalServer.base() + "/apache.xml";
		LocalServer.answer("/apache.xml", 200, "a\nb");
		// This retriever joins lines without separators, so a, newline, b returns as ab.
		assertEquals(Arrays.asList("ab"), run(new PS_ApacheHttpRetriever(ctx, url, "Android Phone", apache)));
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// The agent is the given prefix followed by #-separated fields: the Android release, the
		// app version, the screen width and height in pixels, and the density bucket.
		assertEquals("Android Phone#Android:" + Build.VERSION.RELEASE + "#ExampleApp:v1.0#width:" + dm.widthPixels + "#height:" + dm.heightPixels
				+ "#density:medium#", LocalServer.requestHeader("/apache.xml", "User-Agent"));
		LocalServer.answer("/empty.xml", 200, "");
		// An empty body with a null agent prefix is reported as cancelled.
		assertEquals(Arrays.asList("cancelled"), run(new PS_ApacheHttpRetriever(ctx, LocalServer.base() + "/empty.xml", null, apache)));
		offline();
		assertEquals(Arrays.asList("ab"), run(new PS_ApacheHttpRetriever(ctx, url, "Android Phone", apache)));
		assertEquals(Arrays.asList("cancelled"), run(new PS_ApacheHttpRetriever(ctx, LocalServer.base() + "/empty.xml", null, apache)));
	}
}
