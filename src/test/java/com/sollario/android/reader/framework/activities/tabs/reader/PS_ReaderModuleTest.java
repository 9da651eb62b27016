/*
 * Checks how the reader activity finds and opens an edition. It fetches the publication's edition
 * list, downloads the chosen edition or else the first one, and shows it in the PDF view, with
 * both loaders started once it is open. Error paths are checked by the toast they leave and by
 * whether the activity finishes. An offline run reads everything from the files the retrievers
 * would have cached. The last test checks what back, the archive button and destroy do.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sollario.droid.vistahub.LocalServer;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.httputils.PS_HttpRetrieverV2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.sollario.android.reader.framework.activities.tabs.reader.ReaderFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PS_ReaderModuleTest {

	private static final String FAILED = "Failed to download the print edition. Please try again";

	@Before
	public void setUp() throws Exception {
		serve();
	}

	@Test
	public void opensTheNamedEditionOfThePublicationInThePdfView() throws Exception {
		PS_ReaderModule r = open("E1");
		// The list is requested for the pubGUID P1 from the intent, and the edition from the URL
		// the list gives for E1.
		assertTrue(LocalServer.requests().contains("http://mobile.reader.example/get_android_editions.aspx?pguid=P1"));
		assertTrue(LocalServer.requests().contains("http://mobile.reader.example/E1.pdf"));
		assertSame(r.doc, r.pdfView.getDoc());
		assertEquals(2, r.doc.getPageCount());
		assertEquals(1, r.pdfView.getCurrentPage());
		// The title comes from the edition's publication attribute.
		assertEquals("Golf Weekly", r.getTitle().toString());
	}

	@Test
	public void withoutEditionTheFirstIsOpenedAndAZippedEditionIsUnpacked() throws Exception {
		// With no editionGUID, the first edition of the list, E0, is opened; its zip holds the
		// same two-page PDF.
		PS_ReaderModule r = open(null);
		assertFalse(r.isFinishing());
		assertEquals("E0", r.edition.editionguid);
		assertFalse(LocalServer.requests().toString().contains("E1.pdf"));
		assertEquals(2, r.pdfView.getDoc().getPageCount());
	}

	@Test
	public void missingExtrasFailedListAndFailedEditionAreToldToTheUser() throws Exception {
		// With no extras at all, the reader tells the user a PUBGUID is needed and finishes.
		PS_ReaderModule bare = Robolectric.buildActivity(PS_ReaderModule.class).setup().get();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You must pass a PUBGUID"));
		assertTrue(bare.isFinishing());

		LocalServer.answer("E1.pdf", 404, "");
		PS_ReaderModule noEdition = open("E1");
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
		assertTrue(noEdition.isFinishing());

		ShadowToast.reset();
		LocalServer.answer("get_android_editions.aspx?pguid=P1", 404, "");
		// Built without open, which waits for a loader or for finishing; this test instead waits
		// until the toast appears, and no document is set.
		PS_ReaderModule noList = Robolectric.buildActivity(PS_ReaderModule.class, intent("E1")).setup().get();
		LocalServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
		assertNull(noList.doc);

		ShadowToast.reset();
		LocalServer.answer("get_android_editions.aspx?pguid=P1", 200, "<editions/>");
		// A list with no editions, and no edition named, leaves nothing to open.
		Robolectric.buildActivity(PS_ReaderModule.class, intent(null)).setup();
		LocalServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineTheCachedListEditionAndLinksOpenWithoutMessageAndVideosWaitForNetwork() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		String links = "https://mobile.reader.example/links.aspx?type=";
		// Cache entries are written where each retriever would store the response for that URL;
		// the list key uses http and the link lists use https.
		write(PS_HttpRetrieverV2.generateFileName(c, "http://mobile.reader.example/get_android_editions.aspx?pguid=P1"), LIST);
		write(new File(c.getFilesDir(), "editions/E1.pdf").getPath(), PDF);
		write(PS_HttpRetriever.generateFileName(c, links + "link&eid=E1"), "<links>" + link(1, "https://www.publisher.example/", 10, 20, 30, 10, "rect=\"yes\"") + "</links>");
		write(PS_HttpRetriever.generateFileName(c, links + "video&eid=E1"), "<links>" + link(1, "https://www.youtube.com/watch?v=abc", 50, 50, 10, 10, "") + "</links>");
		// With no active network, everything must come from those files.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PS_ReaderModule r = open("E1");
		// Only the link entry is placed, as its shape and its link; the video entry waits for a
		// network.
		LocalServer.waitFor(() -> annots(r, 1).size() == 2);
		assertEquals(2, r.doc.getPageCount());
		assertNull(ShadowToast.getLatestToast());
		// No request reaches the server at all.
		assertEquals("[]", LocalServer.requests().toString());
	}

	@Test
	public void openArchiveStaysBackLeavesAndClosingEndsBothLoaders() {
		PS_ReaderModule r = open("E1");
		// The archive button, called with no view, must keep the reader open.
		r.openArchive(null);
		assertFalse(r.isFinishing());
		r.onBackPressed();
		assertTrue(r.isFinishing());
		// Destroying the last opened activity through the shared controller ends both loaders.
		controller.destroy();
		assertEquals(true, get(r.linkLoader, "isFinished"));
		assertEquals(true, get(r.atexLoader, "isFinished"));
	}
}
