/*
 * Checks what the reader does when the user taps a link annotation, with one link for each kind of
 * URI: a web page, a mail address, a YouTube video, a Vimeo video, a video object given through an
 * atex URI, and a bare page number. setUp places the six links in a column on page 1 and waits
 * until each has its shape and its link annotation, twelve in all. Each tap returns the next
 * activity the reader started, or null when the reader acted inside itself, as with a web dialog
 * or a page jump.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sollario.android.reader.framework.activities.tabs.reader.tools.PS_ToolManager;
import com.sollario.droid.vistahub.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import soldebex.PDF.PDFViewCtrl;

import static com.sollario.android.reader.framework.activities.tabs.reader.ReaderFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkActionTest {

	private static final String[] URIS = {"https://www.publisher.example/@golf", "mailto:ed@publisher.example",
			"https://www.youtube.com/watch?v=abc", "https://vimeo.com/777", "atex://object?type=OVIDEO&amp;url=http://video.example/v.mp4", "2"};
	private PS_ReaderModule r;

	@Before
	public void setUp() throws Exception {
		serve();
		String links = "";
		// Link i sits at x 10%, y 10i+5%, with a size of 10% by 5%, so the column runs down the
		// page without overlap.
		for (int i = 0; i < URIS.length; i++) links += link(1, URIS[i], 10, 10 * i + 5, 10, 5, "rect=\"yes\"");
		LocalServer.answer("links.aspx?type=link&eid=E1", 200, "<links>" + links + "</links>");
		r = open("E1");
		LocalServer.waitFor(() -> annots(r, 1).size() == 2 * URIS.length);
	}

	/** Taps the middle of link i (10% wide, 5% high at x 10%, y 10i+5% from the top of the 600x800 page). */
	private Intent tapLink(int i) {
		// Worked for i = 0: x is 15% of 600, which is 90. The middle of the link lies 7.5% from
		// the top, 60 points down, so y = 800 - 60 = 740, counted from the bottom of the page.
		tap(r, 90, 800 - 8 * (10 * i + 7.5));
		return shadowOf(r).getNextStartedActivity();
	}

	/**
	 * Searches the view tree depth-first for the first WebView and returns null when there is
	 * none.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) return w;
		}
		return null;
	}

	@Test
	public void tappingAWebLinkOpensItInTheWebDialog() {
		// A web link starts no activity; it loads in a dialog instead.
		assertNull(tapLink(0));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(URIS[0], shadowOf(webView(d.getWindow().getDecorView())).getLastLoadedUrl());
	}

	@Test
	public void eachKindOfUriGetsItsActionAndATapBesideLinksStaysInPanMode() {
		Intent mail = tapLink(1);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"ed@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(URIS[2], tapLink(2).getDataString());
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.google.android.youtube";
		app.activityInfo.name = "Main";
		// Registering a launcher activity for the YouTube package makes the same tap open a
		// vnd.youtube URI instead of the web address.
		shadowOf(r.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.activityInfo.packageName), app);
		assertEquals("vnd.youtube://abc", tapLink(2).getDataString());
		Intent vimeo = tapLink(3);
		assertEquals(Intent.ACTION_VIEW, vimeo.getAction());
		assertEquals(URIS[3], vimeo.getDataString());
		assertEquals("http://video.example/v.mp4", tapLink(4).getDataString());
		// x 500 lies to the right of every link, which all span x 60 to 120. This tap must start
		// nothing, open no dialog and leave the tool in pan mode.
		tap(r, 500, 100);
		assertNull(shadowOf(r).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(PS_ToolManager.e_pan, ((PDFViewCtrl.Tool) get(r.pdfView, "mTool")).getMode());
		// The URI "2" is a page number, so the tap jumps to page 2 without starting an activity.
		assertNull(tapLink(5));
		assertEquals(2, r.pdfView.getCurrentPage());
	}
}
