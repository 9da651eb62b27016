/*
 * Builds a small zip in the app's files directory and runs PS_UnZipper on it, recording its
 * listener calls as strings. Each test then reads the extracted files or the recorded events.
 * unzip() waits until a "done" or "error:" event arrives, so every assertion runs after the
 * unzipper has finished or failed.
 */
package com.sollario.httputils.filemanager;

import com.sollario.droid.vistahub.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PS_UnZipperTest {
	/**
	 * A thread-safe list, because waitFor polls it while the unzipper's listener adds to it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private File dir, out;

	@Before
	public void setUp() {
		dir = RuntimeEnvironment.getApplication().getFilesDir();
		out = new File(dir, "out");
	}

	private void zip(String... namesAndTexts) throws Exception {
		// The archive is always dir/ed.zip, which is where unzip() points the unzipper with base
		// name "ed" and directory dir. Arguments alternate name, text, so an odd count throws at
		// namesAndTexts[i + 1].
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, "ed.zip")))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				z.putNextEntry(new ZipEntry(namesAndTexts[i]));
				z.write(namesAndTexts[i + 1].getBytes());
			}
		}
	}

	private void unzip() {
		events.clear();
		new PS_UnZipper("ed", dir.getPath(), out.getPath(), new PS_UnZipper.PS_UnZipListener() {
			public void progressBarMax(int total) { events.add("max:" + total); }
			public void progressBarUpdate(int progress) {}
			public void finishedSuccessfully() { events.add("done"); }
			public void unZipError(Exception e) { events.add("error:" + e.getMessage()); }
		}).unzip();
		// Any recorded event starting with "error:" ends the wait, so a failure returns as quickly
		// as a success.
		LocalServer.waitFor(() -> events.contains("done") || events.toString().contains("error:"));
	}

	@Test
	public void extractsEveryEntryIntoTheDestination() throws Exception {
		zip("page1.pdf", "one", "links/links1.xml", "<links/>");
		unzip();
		assertTrue(events.contains("done"));
		assertEquals("one", new String(Files.readAllBytes(new File(out, "page1.pdf").toPath())));
		assertEquals("<links/>", new String(Files.readAllBytes(new File(out, "links/links1.xml").toPath())));
	}

	@Test
	public void rejectsAnEntryOutsideTheDestinationAndReportsErrors() throws Exception {
		zip("../evil.txt", "x", "later.txt", "y");
		unzip();
		// The error is the first event, so nothing, not even the max count, is reported before the
		// bad entry is rejected.
		assertTrue(events.toString(), events.get(0).startsWith("error:Zip entry is outside"));
		assertFalse(new File(dir, "evil.txt").exists());
		// "later.txt" is missing, which shows extraction stops at the first rejected entry instead
		// of skipping it.
		assertFalse(new File(out, "later.txt").exists());
		new File(dir, "ed.zip").delete();
		unzip();
		// With the archive deleted, the unzipper reports exactly one event, an error, and no max
		// count first.
		assertTrue(events.toString(), events.size() == 1 && events.get(0).startsWith("error:"));
	}
}
