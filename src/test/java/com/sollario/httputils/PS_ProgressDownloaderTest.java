/*
 * Tests how the progress downloader resumes downloads against the local server. A partial file is
 * continued by a Range request, while a full answer, a 203 or a chunked body still leaves the
 * complete file. Each download sets the target, file path, an If-Range date and a step size of 0,
 * records progress and one outcome, and waits for FINISHED.
 */
package com.sollario.httputils;

import android.os.AsyncTask;

import com.sollario.droid.vistahub.LocalServer;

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

@RunWith(RobolectricTestRunner.class)
public class PS_ProgressDownloaderTest {
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
	private final byte[] full = new byte[3000];
	private File file;

	@Before
	public void setUp() throws Exception {
		LocalServer.reset();
		// A repeating byte pattern, so a range written at the wrong offset shows up as a content
		// mismatch.
		for (int i = 0; i < full.length; i++) full[i] = (byte) (i % 251);
		file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl/issue.pdf");
		file.getParentFile().mkdirs();
	}

	private void download() {
		events.clear();
		PS_ProgressDownloader d = new PS_ProgressDownloader();
		d.set_target(LocalServer.base() + "/issue.pdf");
		d.set_filePath(file.getPath());
		d.set_download(new PS_Download("Wed, 01 May 2013 10:00:00 GMT"));
		d.set_stepSize(0);
		d.setProgressListener(new PS_ProgressDownloader.ProgressListener() {
			public void updateProgress(Integer p) { progress.add(p); }
			public void finished() { events.add("finished"); }
			public void failed(DownloaderException e) { events.add(e.error() + ":" + e.getHttpCode()); }
			public void cancelled() { events.add("cancelled"); }
		});
		d.execute();
		LocalServer.waitFor(() -> d.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void resumesAPartialFileFrom1024BytesBeforeItsEnd() throws Exception {
		Files.write(file.toPath(), Arrays.copyOf(full, 2000));
		// The answer starts at byte 976 because the request backs off 1024 bytes from the 2000
		// already on disk.
		LocalServer.answer("/issue.pdf", 206, Arrays.copyOfRange(full, 976, 3000), "application/pdf");
		download();
		assertEquals(Arrays.asList("finished"), events);
		assertArrayEquals(full, Files.readAllBytes(file.toPath()));
		assertEquals("bytes=976-", LocalServer.requestHeader("/issue.pdf", "Range"));
		assertEquals("Wed, 01 May 2013 10:00:00 GMT", LocalServer.requestHeader("/issue.pdf", "If-Range"));
		// Progress starts at 976 of 3000, about 32 percent, and never passes 100.
		assertTrue(progress.toString(), !progress.isEmpty() && progress.get(progress.size() - 1) <= 100 && progress.get(0) >= 32);
	}

	@Test
	public void aFullAnswerRestartsTheFileAndErrorsAreReported() throws Exception {
		// The 2500 zero bytes on disk must be replaced by the 200 answer, not appended to.
		Files.write(file.toPath(), new byte[2500]);
		LocalServer.answer("/issue.pdf", 200, full, "application/pdf");
		download();
		assertEquals(Arrays.asList("finished"), events);
		assertArrayEquals(full, Files.readAllBytes(file.toPath()));
		// Even with a 203 and a new Last-Modified, the file ends up exactly the full content.
		LocalServer.answer("/issue.pdf", 203, full, "application/pdf", "Last-Modified", "Thu, 02 May 2013 10:00:00 GMT");
		download();
		assertArrayEquals(full, Files.readAllBytes(file.toPath()));
		Files.write(file.toPath(), Arrays.copyOf(full, 2000));
		LocalServer.answer("/issue.pdf", 206, Arrays.copyOfRange(full, 976, 3000), "application/pdf", "Transfer-Encoding", "chunked");
		download();
		assertArrayEquals(full, Files.readAllBytes(file.toPath()));
		LocalServer.answer("/issue.pdf", 404, "");
		download();
		assertEquals(Arrays.asList("REQUEST_404:404"), events);
		LocalServer.answer("/issue.pdf", 500, "");
		download();
		assertEquals(Arrays.asList("REQUEST_OTHERHTTPCODE:500"), events);
		file.delete();
		// The target path is now a directory, so writing fails and is reported as EXCEPTION with
		// code 0.
		new File(file, "part").mkdirs();
		LocalServer.answer("/issue.pdf", 200, full, "application/pdf");
		download();
		assertEquals(Arrays.asList("EXCEPTION:0"), events);
	}
}
