/*
 * Shared setup for the launcher tests, plus a runnable start that prints and draws what the
 * launcher shows. serveSample resets LocalServer and routes the edition list, the feed list, one
 * news feed and a cover image. startHost builds the tab host and waits for its settings tab, and
 * openArchiveTab builds the Archive tab's activity as the host's child. Other tests call these in
 * that order and add their own routes after serveSample, because its reset clears every route.
 */
package com.sollario.droid.vistahub;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.golfermagazine.Golfer_Archive;
import com.sollario.golfermagazine.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: `mvn -q test -Dtest=Start` builds the launcher under Robolectric against sample
 * answers from {@link LocalServer}, does the tab host's part for the Archive tab, prints the texts
 * on screen and writes target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Two editions, so the archive is expected to show two covers; their GUIDs are the e-0601 and
	 * e-0501 the other tests use.
	 */
	static final String EDITIONS = "<editions previewPages=\"2\" on=\"yes\">"
			+ "<edition editionguid=\"e-0601\" name=\"June 2014\" date=\"01/06/2014\" pages=\"2\" url=\"http://mobile.reader.example/e-0601.pdf\" publication=\"National Club Golfer\"/>"
			+ "<edition editionguid=\"e-0501\" name=\"May 2014\" date=\"01/05/2014\" pages=\"2\" url=\"http://mobile.reader.example/e-0501.pdf\" publication=\"National Club Golfer\"/>"
			+ "</editions>";
	/**
	 * Lists two feeds, but only news.xml gets a route, so a request for tips.xml matches nothing
	 * and gets a 404.
	 */
	static final String HEADERS = "<feeds><feed><title>News</title><url>http://feeds.publisher.example/news.xml</url></feed>"
			+ "<feed><title>Tips</title><url>http://feeds.publisher.example/tips.xml</url></feed></feeds>";
	static final String NEWS = "<rss><channel><item><title>Open week at the club</title><description>Tee times are out.</description>"
			+ "<pubDate>Mon, 02 Jun 2014 09:00:00 GMT</pubDate><link>http://www.publisher.example/open-week</link></item></channel></rss>";

	/** Serves the sample edition list, header feed and first feed. */
	static void serveSample() throws Exception {
		// Reset comes first: it waits for queued downloads, then clears earlier routes and the
		// log.
		LocalServer.reset();
		LocalServer.answer("get_android_editions.aspx", 200, EDITIONS);
		LocalServer.answer("headers.xml", 200, HEADERS);
		LocalServer.answer("news.xml", 200, NEWS);
		// One 120 by 160 solid-colour PNG answers every get_image.aspx URL, whatever edition the
		// URL names.
		Bitmap cover = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		cover.eraseColor(Color.rgb(30, 90, 50));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		cover.compress(Bitmap.CompressFormat.PNG, 100, png);
		LocalServer.answer("get_image.aspx", 200, png.toByteArray(), "image/png");
	}

	/** Builds the launcher and waits until its tabs are up. */
	static PS_TabHostActivity startHost() {
		final PS_TabHostActivity host = Robolectric.buildActivity(PS_TabHostActivity.class).setup().get();
		// setup alone does not bring the tabs up, so the wait polls until the settings spec
		// exists.
		LocalServer.waitFor(() -> shadowOf(host.getTabHost()).getSpecByTag("settings") != null);
		return host;
	}

	/** The tab host's part: builds the Archive tab's activity from the tab's intent, as its child. */
	static Golfer_Archive openArchiveTab(PS_TabHostActivity host) {
		TabHost.TabSpec spec = shadowOf(host.getTabHost()).getSpecByTag(PS_TabHostActivity.ARCHIVE_TAB);
		Intent intent = shadowOf(spec).getContentAsIntent();
		ActivityController<Golfer_Archive> controller = Robolectric.buildActivity(Golfer_Archive.class, intent);
		// The parent is set before setup, so the child already sees the host as its parent while
		// it is created.
		shadowOf(controller.get()).setParent(host);
		return controller.setup().get();
	}

	@Test
	public void start() throws Exception {
		serveSample();
		PS_TabHostActivity host = startHost();
		Golfer_Archive archive = openArchiveTab(host);
		LocalServer.waitFor(() -> LocalServer.requests().toString().contains("news.xml"));
		HorizontalListView covers = (HorizontalListView) archive.findViewById(R.id.edition_list);
		// Waits until both covers are laid out and the second has its image, so the screenshots
		// show loaded covers.
		LocalServer.waitFor(() -> covers.getChildCount() == 2 && ((ImageView) covers.getChildAt(1)).getDrawable() != null);
		System.out.println("== Tabs ==");
		for (String tag : new String[] {PS_TabHostActivity.ARCHIVE_TAB, "settings"}) {
			System.out.println("  " + shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getIndicatorLabel());
		}
		System.out.println("== Tab host ==");
		printTexts(host.getWindow().getDecorView());
		System.out.println("== Archive tab ==");
		printTexts(archive.getWindow().getDecorView());
		screenshot(host.getWindow().getDecorView(), "start-tabhost.png");
		screenshot(archive.getWindow().getDecorView(), "start-archive.png");
	}

	private static void printTexts(View view) {
		// Skips an invisible view together with its whole subtree, and prints no empty texts.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}

	private static void screenshot(View view, String name) throws Exception {
		// Measured and laid out at a fixed 480 by 800 so the picture does not depend on a window
		// size; the PNG goes into the target directory, which must already exist.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target", name);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
