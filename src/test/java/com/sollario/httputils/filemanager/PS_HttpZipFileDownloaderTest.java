/*
 * Checks the zip downloader's resume and error handling against the local server. download builds
 * a fresh downloader for one file under the files dir, starts it with downloadNow, collects
 * progress and the outcome, and waits for FINISHED. The cacheOffline flag changes what is reported
 * when there is no network.
 */
package com.sollario.httputils.filemanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.sollario.droid.vistahub.LocalServer;
import com.sollario.httputils.DownloaderException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PS_HttpZipFileDownloaderTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
	private final byte[] full = new byte[5000];
	private File file;

	@Before
	public void setUp() throws Exception {
		LocalServer.reset();
		// A repeating byte pattern, so any misplaced range changes the content.
		for (int i = 0; i < full.length; i++) full[i] = (byte) (i % 253);
		file = new File(ctx.getFilesDir(), "edition.zip");
	}

	private void download(boolean cacheOffline) {
		events.clear();
		progress.clear();
		PS_HttpZipFileDownloader d = new PS_HttpZipFileDownloader(ctx, file.getPath(), cacheOffline, new PS_HttpZipFileDownloader.PS_DownloadZipFileProgressListener() {
			public void updateProgress(Integer p) { progress.add(p); }
			public void finished() { events.add("finished"); }
			public void failed(DownloaderException e) { events.add(e.error() + ":" + e.getHttpCode()); }
		});
		d.downloadNow(LocalServer.base() + "/edition.zip");
		LocalServer.waitFor(() -> d.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void downloadsAndResumesAPartialZip() throws Exception {
		LocalServer.answer("/edition.zip", 200, full, "application/zip", "Last-Modified", "LM1");
		download(false);
		assertEquals(Arrays.asList("finished"), events);
		// With no file on disk, the first request asks for the whole file.
		assertEquals(null, LocalServer.requestHeader("/edition.zip", "Range"));
		assertArrayEquals(full, Files.readAllBytes(file.toPath()));
		// The final progress value stays below 100.
		assertTrue(progress.toString(), !progress.isEmpty() && progress.get(progress.size() - 1) < 100);

		Files.write(file.toPath(), Arrays.copyOf(full, 4000));
		// The range starts 1024 bytes before the 4000 on disk, at 2976. If-Range carries LM1, the
		// Last-Modified of the earlier download.
		LocalServer.answer("/edition.zip", 206, Arrays.copyOfRange(full, 2976, 5000), "application/zip", "Last-Modified", "LM1");
		download(false);
		assertArrayEquals(full, Files.readAllBytes(file.toPath()));
		assertEquals("bytes=2976-", LocalServer.requestHeader("/edition.zip", "Range"));
		assertEquals("LM1", LocalServer.requestHeader("/edition.zip", "If-Range"));
		// A resume starting at 2976 of 5000 puts the first progress value at about 59 percent.
		assertTrue(progress.toString(), progress.isEmpty() || progress.get(0) >= 59);
		LocalServer.answer("/edition.zip", 203, full, "application/zip", "Last-Modified", "LM2");
		download(false);
		assertArrayEquals(full, Files.readAllBytes(file.toPath()));

		// With a zero-filled partial file and a 200 answer, the whole file is written again.
		Files.write(file.toPath(), new byte[4000]);
		LocalServer.answer("/edition.zip", 200, full, "application/zip");
		download(false);
		assertArrayEquals(full, Files.readAllBytes(file.toPath()));

		file.delete();
		// A chunked answer with no file on disk still completes.
		LocalServer.answer("/edition.zip", 200, full, "application/zip", "Transfer-Encoding", "chunked");
		download(false);
		assertEquals(Arrays.asList("finished"), events);
		assertArrayEquals(full, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void httpErrorsAndOfflineAreReported() {
		int[] codes = {400, 401, 403, 404, 408, 504, 500};
		// Codes and kinds are paired by index. 504 maps to the same timeout kind as 408, and only
		// the unmapped 500 keeps its code.
		String[] kinds = {"REQUEST_BAD_REQUEST:0", "REQUEST_UNAUTHORIZED:0", "REQUEST_FORBIDDEN:0", "REQUEST_404:0",
				"REQUEST_TIMEOUT:0", "REQUEST_TIMEOUT:0", "REQUEST_OTHERHTTPCODE:500"};
		for (int i = 0; i < codes.length; i++) {
			LocalServer.answer("/edition.zip", codes[i], "");
			download(false);
			assertEquals(Arrays.asList(kinds[i]), events);
		}
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		download(false);
		assertEquals(Arrays.asList("NO_NETWORK_NOCACHE:0"), events);
		// With cacheOffline set, no network is reported as finished even though no file is
		// written.
		download(true);
		assertEquals(Arrays.asList("finished"), events);
		assertTrue(!file.exists());
	}
}
