/*
 * Exercises the V2 feed retriever in several cases: fetching and keeping a copy, and serving that
 * copy when offline, when forced or after a failure. It also covers mapping HTTP errors to
 * DownloaderException kinds with their codes, following 301 redirects, and cancelling mid-request.
 * Each run executes one task, waits for FINISHED and returns the events, and failures are also
 * kept in errors so their text can be checked.
 */
package com.sollario.httputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.sollario.droid.vistahub.LocalServer;
import com.sollario.httputils.DownloaderException.ERROR;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PS_HttpRetrieverV2Test {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final List<DownloaderException> errors = new CopyOnWriteArrayList<DownloaderException>();
	private String url;
	private final PS_HttpRetrieverV2.HttpRetrieverListenerV2 listener = new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
		public void failed(DownloaderException ex) { errors.add(ex); events.add(ex.error() + ":" + ex.getHttpCode()); }
		public void finished(String ret) { events.add("finished:" + ret); }
		public void cancelled() { events.add("cancelled"); }
	};

	@Before
	public void setUp() throws Exception {
		LocalServer.reset();
		url = LocalServer.base() + "/feeds/news list.xml";
	}

	private List<String> run(PS_HttpRetrieverV2 r) {
		events.clear();
		r.execute();
		LocalServer.waitFor(() -> r.getStatus() == AsyncTask.Status.FINISHED);
		return events;
	}

	private void cache(String text) throws Exception {
		// Writes the file the retriever reads for this URL, encoding the space first so the
		// generated name matches the one the retriever uses.
		File f = new File(PS_HttpRetrieverV2.generateFileName(ctx, url.replace(" ", "%20")));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	private void offline() {
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void fetchesTheFeedAndKeepsACopyForOffline() {
		LocalServer.answer("/feeds/news%20list.xml", 200, "<editions/>");
		assertEquals(Arrays.asList("finished:<editions/>"), run(new PS_HttpRetrieverV2(ctx, url, listener)));
		assertEquals("<editions/>", new PS_HttpRetrieverV2(ctx, url, listener).getCachedCopy());
		offline();
		// Offline, the failure comes first with code 0, and then the saved copy is delivered.
		assertEquals(Arrays.asList("NO_NETWORK_WITHCACHE:0", "finished:<editions/>"), run(new PS_HttpRetrieverV2(ctx, url, listener)));
		assertEquals(Arrays.asList("NO_NETWORK_NOCACHE:0"), run(new PS_HttpRetrieverV2(ctx, url, false, listener)));
	}

	@Test
	public void forcedAndFailureCacheServeTheCopy() throws Exception {
		LocalServer.answer("/feeds/", 503, "down");
		// No copy exists yet, so the 503 is the only event.
		assertEquals(Arrays.asList("REQUEST_SERVICE_UNAVAILABLE:503"), run(new PS_HttpRetrieverV2(ctx, url, true, false, true, listener)));
		cache("old");
		assertEquals(Arrays.asList("REQUEST_SERVICE_UNAVAILABLE:503", "finished:old"), run(new PS_HttpRetrieverV2(ctx, url, true, false, true, listener)));
		LocalServer.requests().clear();
		// This flag combination serves the copy without contacting the server.
		assertEquals(Arrays.asList("finished:old"), run(new PS_HttpRetrieverV2(ctx, url, true, true, false, listener)));
		assertTrue(LocalServer.requests().isEmpty());
	}

	@Test
	public void eachHttpErrorIsMappedAndCarriesItsCode() {
		// Codes and expected kinds are paired by index, and 500 stands for any code without its
		// own kind.
		int[] codes = {400, 401, 403, 404, 408, 503, 500};
		ERROR[] kinds = {ERROR.REQUEST_BAD_REQUEST, ERROR.REQUEST_UNAUTHORIZED, ERROR.REQUEST_FORBIDDEN, ERROR.REQUEST_404,
				ERROR.REQUEST_TIMEOUT, ERROR.REQUEST_SERVICE_UNAVAILABLE, ERROR.REQUEST_OTHERHTTPCODE};
		for (int i = 0; i < codes.length; i++) {
			LocalServer.answer("/feeds/", codes[i], "");
			assertEquals(Arrays.asList(kinds[i] + ":" + codes[i]), run(new PS_HttpRetrieverV2(ctx, url, listener)));
		}
		assertEquals("DownloaderException Data - error: REQUEST_OTHERHTTPCODE. httpCode: 500\nException: null - Exception Message: isNull",
				errors.get(errors.size() - 1).toString());
		errors.clear();
		// A string with no scheme fails before any request, so its code is 0 and the message comes
		// from the URL parser.
		assertEquals(Arrays.asList("MALFORMED_URL:0"), run(new PS_HttpRetrieverV2(ctx, "nonsense", listener)));
		assertTrue(errors.get(0).toString().endsWith("Exception Message: no protocol: nonsense"));
	}

	@Test
	public void followsA301WithAndWithoutTheRedirectBase() {
		LocalServer.answer("/feeds/", 301, "", "Location", LocalServer.base() + "/moved/a.xml");
		LocalServer.answer("/moved/a.xml", 200, "moved");
		LocalServer.answer("/base/moved/b.xml", 200, "based");
		assertEquals(Arrays.asList("finished:moved"), run(new PS_HttpRetrieverV2(ctx, url, listener)));
		// A Location that is only a path is joined to the redirect base, which gives
		// /base/moved/b.xml on the local server.
		LocalServer.answer("/feeds/", 301, "", "Location", "/moved/b.xml");
		PS_HttpRetrieverV2 r = new PS_HttpRetrieverV2(ctx, url, listener);
		r.setRedirectBaseUrl(LocalServer.base() + "/base");
		assertEquals(Arrays.asList("finished:based"), run(r));
	}

	@Test
	public void cancellingAFetchInProgressReportsOnlyCancelled() throws Exception {
		ProxySelector shared = ProxySelector.getDefault();
		// A loopback socket with a backlog of one accepts the proxied connection but never
		// replies, so the request hangs until it is cancelled.
		try (ServerSocket stalling = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ProxySelector.setDefault(LocalServer.through(stalling.getLocalSocketAddress()));
			PS_HttpRetrieverV2 r = new PS_HttpRetrieverV2(ctx, url, listener);
			r.execute();
			Socket peer = stalling.accept(); // it never answers
			// Closing the listening socket stops any further connection, while the accepted one
			// stays open.
			stalling.close();
			// Gives the task time to block on the read before it is cancelled.
			Thread.sleep(300);
			r.cancelDownload();
			LocalServer.waitFor(() -> r.getStatus() == AsyncTask.Status.FINISHED);
			peer.close();
		} finally {
			// The default proxy selector is JVM-wide, so it must be restored here or later tests
			// would be routed to the closed socket.
			ProxySelector.setDefault(shared);
		}
		// Cancelling must not also report a failure.
		assertEquals(Arrays.asList("cancelled"), events);
	}
}
