/*
 * Runs the JSON feed downloader against the local test server and checks what its listener
 * receives and what it leaves on disk. Each download records the listener calls in a shared list
 * and waits for FINISHED before the test reads that list.
 */
package com.sollario.feeds;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.captcha.Captcha;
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

@RunWith(RobolectricTestRunner.class)
public class DownloaderJSONTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * A thread-safe list, so listener calls made off the test thread and reads on the test thread
	 * don't conflict.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		LocalServer.reset();
	}

	private void download(String path) {
		events.clear();
		DownloaderJSON d = new DownloaderJSON();
		d.setContext(ctx);
		d.setFileUrl(LocalServer.base() + path);
		d.setFileName("feeds/countries.json");
		d.setDownloadlistener(new Captcha.DownloadExecuteListener() {
			public void cancelled() { events.add("cancelled"); }
			public void finished(String json) { events.add(json); }
		});
		d.execute();
		LocalServer.waitFor(() -> d.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void savesTheFileAndHandsBackItsText() {
		LocalServer.answer("/countries.json", 200, "[\"UK\",\n\"Ireland\"]");
		download("/countries.json");
		// The newline inside the served body is gone from the returned text. The stored name drops
		// the slash and the dot, so feeds/countries.json becomes feedscountriesjson.
		assertEquals(Arrays.asList("[\"UK\",\"Ireland\"]"), events);
		assertTrue(ctx.getFileStreamPath("feedscountriesjson").exists());
		LocalServer.answer("/gone.json", 404, "not here");
		download("/gone.json");
		assertEquals(Arrays.asList("cancelled"), events);
	}
}
