/*
 * Checks how the link loader draws an edition's link and video lists. Each entry becomes a shape
 * on its page, a square when rect is yes and a circle otherwise, covered by a link annotation that
 * carries the URL. Positions come in percent of the page and are turned into PDF points counted
 * from the bottom of the 600x800 page. The tests also check colours, transparency, that links come
 * before videos on a page, that a failed entry still frees the document lock, and that YouTube and
 * Vimeo entries get a thumbnail image.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.droid.vistahub.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import soldebex.Common.Matrix2D;
import soldebex.PDF.Annot;
import soldebex.PDF.Annots.Circle;
import soldebex.PDF.Annots.Link;
import soldebex.PDF.Annots.Square;

import static com.sollario.android.reader.framework.activities.tabs.reader.ReaderFixture.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PS_LinkLoaderTest {

	@Before
	public void setUp() throws Exception {
		serve();
	}

	/**
	 * Serves one list type for edition E1 as a links document joined from the given entries.
	 */
	private static void links(String type, String... items) {
		LocalServer.answer("links.aspx?type=" + type + "&eid=E1", 200, "<links>" + String.join("", items) + "</links>");
	}

	@Test
	public void aPageLinkBecomesAShapeUnderAUriLinkPlacedByPercentages() {
		links("link", link(1, "https://www.publisher.example/story", 10, 20, 30, 10, "rect=\"yes\" color=\"00ff00\""));
		PS_ReaderModule r = open("E1");
		LocalServer.waitFor(() -> annots(r, 1).size() == 2);
		Annot shape = annots(r, 1).get(0), link = annots(r, 1).get(1);
		assertTrue(shape instanceof Square);
		// x 10, y 20, w 30, h 10 percent gives x 60 to 240. In y it spans 160 to 240 from the top,
		// which is 560 to 640 from the bottom.
		assertArrayEquals(new double[] {60, 560, 240, 640}, rect(shape), 1e-9);
		// With no colour given, the fill is expected to be 0.7, 0, 0.
		assertArrayEquals(new double[] {0.7, 0, 0}, entry(shape, "IC"), 1e-9);
		assertTrue(link instanceof Link);
		// The link rectangle is the shape's rectangle grown by 5 points on each side.
		assertArrayEquals(new double[] {55, 555, 245, 645}, rect(link), 1e-9);
		assertEquals("https://www.publisher.example/story", uri(link));
		assertArrayEquals(new double[] {0}, entry(link, "BS"), 0);
	}

	@Test
	public void ownColoursCirclesTransparencyAndLinksBeforeVideos() {
		((PS_Application) RuntimeEnvironment.getApplication()).getAppSettingsManager().getAppSettings().useRedLinks = "no";
		links("video", link(1, "http://www.publisher.example/clip.mp4", 0, 0, 10, 10, ""));
		links("link", link(1, "https://a.example/", 10, 20, 30, 10, "rect=\"yes\" color=\"ff\" borderColor=\"00ff00\" showBorder=\"yes\" tran=\"0.2\""),
				link(1, "https://b.example/", 50, 50, 10, 10, "color=\"ff0000\""), link(2, "https://c.example/", 50, 50, 10, 10, ""));
		PS_ReaderModule r = open("E1");
		LocalServer.waitFor(() -> annots(r, 1).size() == 5 && annots(r, 2).size() == 2);
		// Page 1 holds, in order, the square and link of a, the circle and link of b, and then the
		// video's link. The video was listed first but comes last.
		List<Annot> a = annots(r, 1);
		assertArrayEquals(new double[] {0, 0, 1}, entry(a.get(0), "IC"), 1e-9);
		assertArrayEquals(new double[] {0, 1, 0}, entry(a.get(0), "C"), 1e-9);
		// The test expects CA 0.5 for a tran of 0.2.
		assertArrayEquals(new double[] {0.5}, entry(a.get(0), "CA"), 1e-9);
		assertTrue(a.get(2) instanceof Circle);
		assertArrayEquals(new double[] {1, 0, 0}, entry(a.get(2), "IC"), 1e-9);
		// Without showBorder, the circle has no border colour entry.
		assertNull(entry(a.get(2), "C"));
		assertEquals("https://b.example/", uri(a.get(3)));
		assertEquals("http://www.publisher.example/clip.mp4", uri(a.get(4)));
		assertEquals("https://c.example/", uri(annots(r, 2).get(1)));
	}

	@Test
	public void aLinkThatFailsToDrawStillReleasesTheDocument() {
		// The zz colour can't be parsed, so the page 1 entry fails, yet page 2 still gets its two
		// annotations.
		links("link", link(1, "https://a.example/", 10, 20, 30, 10, "rect=\"yes\" color=\"zz\""), link(2, "https://c.example/", 50, 50, 10, 10, ""));
		PS_ReaderModule r = open("E1");
		LocalServer.waitFor(() -> annots(r, 2).size() == 2);
		// A free lock shows that the failed entry did not leave the document taken.
		assertFalse(((ReentrantLock) get(r.doc, "mLock")).isLocked());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void youTubeAndVimeoVideosGetTheirThumbnailWithPlayIconAtThePaddedCorner() {
		links("video", link(1, "https://www.youtube.com/watch?v=abc", 10, 20, 30, 10, ""), link(1, "https://vimeo.com/777", 50, 50, 10, 10, ""));
		LocalServer.answer("img.youtube.com/vi/abc/mqdefault.jpg", 200, png(), "image/jpeg");
		LocalServer.answer("vimeo.com/api/v2/video/777.json", 200, "[{\"thumbnail_large\":\"https://i.vimeo.example/777.jpg\"}]");
		LocalServer.answer("i.vimeo.example/777.jpg", 200, png(), "image/jpeg");
		PS_ReaderModule r = open("E1");
		// Holds the elements of page 1's content, where the thumbnails are drawn.
		List<?> content = (List<?>) get(get(((List<?>) get(r.doc, "mPages")).get(0), "mContent"), "mElements");
		LocalServer.waitFor(() -> annots(r, 1).size() == 2 && content.size() == 2);
		String placed = "";
		for (Object e : content) {
			Matrix2D m = (Matrix2D) get(e, "mMatrix");
			placed += "|" + m.h + "," + m.v + "," + m.a + "," + m.d;
			Bitmap b = (Bitmap) get(get(e, "mImage"), "mBitmap");
			// A corner pixel keeps the served green, while the centre must differ, being covered
			// as by the play icon.
			assertEquals(Color.GREEN, b.getPixel(1, 1));
			assertNotEquals(Color.GREEN, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
		}
		// Each image matrix puts its origin at the padded corner of the link and scales it to the
		// shape size. The first lands at 55, 555 with 180 by 80. The second shape spans x 300 to
		// 360 and y 320 to 400, so it lands at 295, 315 with 60 by 80.
		assertTrue(placed, placed.contains("|55.0,555.0,180.0,80.0") && placed.contains("|295.0,315.0,60.0,80.0"));
	}
}
