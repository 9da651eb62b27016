/*
 * Checks how the atex loader turns a page's object feed into annotations. Each placed object
 * becomes an image stamp covered by a link whose URI encodes the object. Placed objects are
 * counted in the atex_served preferences each time their page is shown. setUp serves an ad and a
 * link object for page 1, a video for page 2 and one PNG for every image request, then opens
 * edition E1 and waits for page 1's two annotations.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.android.reader.framework.xml.atex.PS_AtexHandler.AtexObject;
import com.sollario.droid.vistahub.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import soldebex.PDF.Annot;
import soldebex.PDF.Annots.Link;
import soldebex.PDF.Annots.RubberStamp;
import soldebex.SDF.Obj;

import static com.sollario.android.reader.framework.activities.tabs.reader.ReaderFixture.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PS_AtexLoaderTest {

	private static final String FEED = "get_pxml.aspx?edid=E1&pnum=";
	private PS_ReaderModule r;

	/**
	 * Every object sits at x 10, y 20, with a size of 30 by 10, in percent of the page. On the
	 * 600x800 page it spans x 60 to 240 and, counted from the bottom, y 560 to 640.
	 */
	private static String object(String type, String file, String url) {
		return "<object type=\"" + type + "\" source=\"http://media.atex.example/img\" file=\"" + file
				+ "\" fileExt=\"png\" xpos=\"10\" ypos=\"20\" width=\"30\" height=\"10\" url=\"" + url + "\"/>";
	}

	@Before
	public void setUp() throws Exception {
		serve();
		LocalServer.answer(FEED + "1", 200, "<objects>" + object("OAD", "cd34", "https://ad.example/")
				+ object("OLINK", "ab12", "https://www.publisher.example/") + "</objects>");
		LocalServer.answer(FEED + "2", 200, "<objects>" + object("OVIDEO", "ef56", "http://video.example/v.mp4") + "</objects>");
		LocalServer.answer("img/", 200, png(), "image/png");
		r = open("E1");
		LocalServer.waitFor(() -> annots(r, 1).size() == 2);
	}

	/**
	 * Returns how many times the object behind this link was counted as served, keyed by the link
	 * URI; the count is 0 before any.
	 */
	private int served(Annot link) {
		SharedPreferences prefs = r.getSharedPreferences("atex_served", Context.MODE_PRIVATE);
		return prefs.getInt(uri(link), 0);
	}

	@Test
	public void aFeedObjectBecomesAnImageStampUnderAnAtexLink() {
		Annot stamp = annots(r, 1).get(0), link = annots(r, 1).get(1);
		assertTrue(stamp instanceof RubberStamp && link instanceof Link);
		assertEquals(1, ((Obj) get(stamp, "mObj")).findObj("AP").getElements().size());
		assertArrayEquals(new double[] {60, 560, 240, 640}, rect(stamp), 1e-9);
		// Unlike the link loader, the atex link is not padded: it takes exactly the stamp's
		// rectangle.
		assertArrayEquals(rect(stamp), rect(link), 0);
		assertArrayEquals(new double[] {0}, entry(link, "BS"), 0);
		AtexObject o = AtexObject.fromString(uri(link));
		assertEquals("OLINK", o.type);
		assertEquals("https://www.publisher.example/", o.url);
		assertEquals(1, o.pnum);
		assertEquals("E1", o.eid);
		// The image URL is the source plus the first two characters of the file name as folders,
		// so ab12 becomes a/b/ab12.png.
		assertTrue(LocalServer.requests().contains("http://media.atex.example/img/a/b/ab12.png"));
	}

	@Test
	public void onlyVideoGalleryAndLinkObjectsArePlacedAndPlacedOnesAreServedAgainOnEachPageChange() {
		Annot olink = annots(r, 1).get(1);
		// Loading already counts each placed object once, including the video on page 2, which is
		// not yet shown.
		LocalServer.waitFor(() -> annots(r, 2).size() == 2 && served(olink) == 1 && served(annots(r, 2).get(1)) == 1);
		Annot video = annots(r, 2).get(1);
		assertEquals("OVIDEO", AtexObject.fromString(uri(video)).type);
		// The ad object cd34 is never fetched, so it is not placed.
		assertFalse(LocalServer.requests().toString().contains("cd34"));
		r.pdfView.setCurrentPage(2);
		assertEquals(2, served(video));
		r.pdfView.setCurrentPage(1);
		assertEquals(2, served(olink));
		assertEquals(2, served(video));
		// Changing pages counts the objects again but does not add their annotations a second
		// time.
		assertEquals(2, annots(r, 1).size());
		assertEquals(2, annots(r, 2).size());
	}
}
