/*
 * Walks the V25 retriever's two-file cache, where a download lands in a .new file beside the cache
 * path. The parse callbacks then either promote that file, drop it in favour of the old copy, or
 * delete both. setUp derives both paths from the files dir, the eds folder and the normalized URL.
 * The listener marks results served from the cache and any failure delivered off the main thread.
 */
package com.sollario.httputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.sollario.droid.vistahub.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PS_HttpRetrieverV25Test {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private String url;
	private File cache, fresh;
	private final PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
		public void finished(String content, boolean fromCache) { events.add(content + (fromCache ? "(cache)" : "")); }
		public void cancelled() { events.add("cancelled"); }
		// No expected event carries (worker), which shows failures arrive on the main thread.
		public void failed(DownloaderException e) { events.add(e.error().name() + (Looper.myLooper() == Looper.getMainLooper() ? "" : "(worker)")); }
	};

	@Before
	public void setUp() throws Exception {
		LocalServer.reset();
		url = LocalServer.base() + "/list.xml";
		cache = new File(ctx.getFilesDir() + "/eds", PS_HttpUtils.normalizeUrl(url));
		fresh = new File(cache.getPath() + ".new");
	}

	private PS_HttpRetrieverV25 retriever() {
		return new PS_HttpRetrieverV25(ctx, url, "eds", true, false, true, listener);
	}

	private List<String> run(PS_HttpRetrieverV25 r) {
		events.clear();
		r.execute();
		LocalServer.waitFor(() -> r.getStatus() == AsyncTask.Status.FINISHED);
		return events;
	}

	@Test
	public void newDownloadIsSwappedInOnGoodParseAndBadParseFallsBackToTheCopy() throws Exception {
		LocalServer.answer("/list.xml", 200, "v1");
		PS_HttpRetrieverV25 r = retriever();
		assertEquals(Arrays.asList("v1"), run(r));
		assertTrue(fresh.exists());
		assertFalse(cache.exists());
		// Reporting a good parse moves the .new file into the cache path.
		r.fileParsedCorrectly(ctx, url, "eds", false);
		assertFalse(fresh.exists());
		assertEquals("v1", r.getFromDiskUsingUrl(ctx, url, "eds"));

		LocalServer.answer("/list.xml", 404, "");
		// A failed fetch reports the HTTP error first, then the fallback notice, then the cached
		// text flagged as coming from the cache.
		assertEquals(Arrays.asList("REQUEST_404", "FAILEDDOWNLOAD_GIVINGCACHE", "v1(cache)"), run(retriever()));
		LocalServer.answer("/list.xml", 302, "moved", "Location", LocalServer.base() + "/v2.xml");
		LocalServer.answer("/v2.xml", 200, "v2");
		assertEquals(Arrays.asList("v2"), run(retriever()));

		LocalServer.answer("/list.xml", 200, "broken");
		r = retriever();
		run(r);
		// With the last argument true, the .new file stays in place.
		r.fileParsedCorrectly(ctx, url, "eds", true);
		assertTrue(fresh.exists());
		events.clear();
		// A bad parse with a cache present hands back the cached copy and deletes the new file.
		r.fileDidNotParse(ctx, url, "eds", true);
		assertEquals(Arrays.asList("v1(cache)"), events);
		assertFalse(fresh.exists());
		assertTrue(cache.exists());

		events.clear();
		r.fileDidNotParse(ctx, url, "eds", false);
		r.fileBackupDidNotParse(ctx, url, "eds", true);
		assertFalse(cache.exists());
		r.fileDidNotParse(ctx, url, "eds", true);
		// All three calls report BADDOWNLOAD_NOCACHE: the first passes false although a cache
		// exists, the second deletes the cache, and the third finds none.
		assertEquals(Arrays.asList("BADDOWNLOAD_NOCACHE", "BADDOWNLOAD_NOCACHE", "BADDOWNLOAD_NOCACHE"), events);

		assertTrue(cache.createNewFile());
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Offline with an empty cache file, only the failure is reported and no finished call
		// follows.
		assertEquals(Arrays.asList("NO_NETWORK_WITHCACHE"), run(retriever()));
	}
}
