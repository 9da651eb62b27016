/*
 * Runs the archive tab inside the tab host against the sample answers from Start plus a tips feed.
 * It checks the header strip, the feed rows, cover taps, timestamp-based feed caching, offline and
 * error handling, the tiled background and the registration prompt. Each test first marks
 * registration as done, and the last test removes that flag to get the prompt. Rows and header
 * items are reached through laid-out children, so row() forces a layout and tap() sends touch
 * events.
 */
package com.sollario.droid.vistahub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.golfermagazine.Golfer_Archive;
import com.sollario.golfermagazine.Golfer_Captcha;
import com.sollario.golfermagazine.GolferCaptchaTest;
import com.sollario.golfermagazine.Golfer_SubsDialog;
import com.sollario.golfermagazine.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

	/**
	 * The escaped markup in Intro is dropped when shown, so the row reads "Grip first".
	 */
	static final String TIPS = "<feed><items><item><url>http://www.publisher.example/slice</url><assets><url>http://images.example/tip.png</url></assets>"
			+ "<properties><Name>Fix your slice</Name><Intro>Grip &lt;b&gt;first&lt;/b&gt;</Intro></properties></item></items></feed>";
	private PS_TabHostActivity host;
	private Golfer_Archive archive;

	@Before
	public void setUp() throws Exception {
		Start.serveSample();
		// Tests that answer tips.xml again replace this answer, which the RSS and failure tests
		// rely on.
		LocalServer.answer("tips.xml", 200, TIPS);
		host = Start.startHost();
		// Without this flag, opening the archive asks for registration.
		prefs().edit().putBoolean("captchaRegistered", true).commit();
	}

	private SharedPreferences prefs() {
		return host.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Opens the tab and waits until the first feed has at least one row.
	 */
	private Golfer_Archive open() {
		archive = Start.openArchiveTab(host);
		LocalServer.waitFor(() -> feed().getAdapter().getCount() > 0);
		return archive;
	}

	private ListView feed() {
		return (ListView) archive.findViewById(R.id.feed_list);
	}

	private HorizontalListView headers() {
		return (HorizontalListView) archive.findViewById(R.id.header_list);
	}

	/**
	 * Measures and lays out the list at a fixed 480 by 600 so its children exist; before a layout,
	 * getChildAt finds nothing.
	 */
	private View row(int i) {
		ListView list = feed();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 600);
		return list.getChildAt(i);
	}

	/**
	 * Sends a down and then an up event 50 ms apart at the centre of child i, offset by the row's
	 * scroll so the point lands on the child as drawn.
	 */
	private void tap(ViewGroup row, int i) {
		View child = row.getChildAt(i);
		float x = child.getLeft() + child.getWidth() / 2f - row.getScrollX(), y = child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void archiveShowsHeadersFirstFeedAndOpensAnItem() throws Exception {
		open();
		assertEquals("News", text(headers().getChildAt(0), R.id.header_text));
		assertEquals("Tips", text(headers().getChildAt(1), R.id.header_text));
		View row = row(0);
		assertEquals("Open week at the club", text(row, R.id.feed_title));
		assertEquals("Mon, 02 Jun 2014 09:00:00 GMT", text(row, R.id.feed_pub_date));
		feed().performItemClick(row, 0, 0);
		Intent browser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.publisher.example/open-week", browser.getDataString());
	}

	@Test
	public void coverTapCancelsTheFeedDownloadAndLaunchesThatEdition() throws Exception {
		// Queuing AsyncTask work in a list lets the test run each task by hand, so a cover can be
		// tapped while the feed download is still pending.
		List<Runnable> tasks = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		archive = Start.openArchiveTab(host);
		// Runs queued tasks and idles the main looper until the header strip has children.
		while (headers().getChildCount() == 0) {
			tasks.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		HorizontalListView covers = (HorizontalListView) archive.findViewById(R.id.edition_list);
		tap(covers, 1);
		while (!tasks.isEmpty()) tasks.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		Intent launched = shadowOf(host).getNextStartedActivity();
		assertEquals(Golfer_SubsDialog.class.getName(), launched.getComponent().getClassName());
		assertEquals("e-0501", launched.getStringExtra("eguid"));
		// The feed stays empty and news.xml is never requested, so the cover tap cancelled the
		// queued download as well as starting the dialog for that edition.
		assertEquals(0, feed().getAdapter().getCount());
		assertFalse(LocalServer.requests().toString().contains("news.xml"));
	}

	private int color(View header) {
		return ((ColorDrawable) header.getBackground()).getColor();
	}

	private int count(String part) {
		int n = 0;
		for (String url : LocalServer.requests()) if (url.contains(part)) n++;
		return n;
	}

	@Test
	public void headerTapLoadsItsFeedMovesTheHighlightAndRecentFeedsComeFromTheCache() throws Exception {
		open();
		// The selected header uses header_pressed and the others header_background; news rows hide
		// feed_icon.
		int pressed = archive.getResources().getColor(R.color.header_pressed);
		assertEquals(pressed, color(headers().getChildAt(0)));
		assertEquals(View.GONE, row(0).findViewById(R.id.feed_icon).getVisibility());
		tap(headers(), 1);
		LocalServer.waitFor(() -> text(row(0), R.id.feed_title).equals("Fix your slice"));
		assertEquals(pressed, color(headers().getChildAt(1)));
		assertEquals(archive.getResources().getColor(R.color.header_background), color(headers().getChildAt(0)));
		View row = row(0);
		assertEquals("Grip first", text(row, R.id.feed_intro));
		assertEquals(View.VISIBLE, row.findViewById(R.id.feed_icon).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.feed_pub_date).getVisibility());
		// Fetching the tips feed stores timestamp_1 as the download time in milliseconds.
		assertTrue(prefs().getLong("timestamp_1", 0) > System.currentTimeMillis() - 60000);
		feed().performItemClick(row, 0, 0);
		assertEquals("http://www.publisher.example/slice", shadowOf(host).getNextStartedActivity().getDataString());

		tap(headers(), 0);
		LocalServer.waitFor(() -> text(row(0), R.id.feed_title).equals("Open week at the club"));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.feed_pub_date).getVisibility());
		// Returning to the news header reuses the cached feed, so news.xml has still been fetched
		// only once.
		assertEquals(1, count("news.xml"));
		// Backdating timestamp_0 by eleven minutes makes the next open fetch news.xml again.
		prefs().edit().putLong("timestamp_0", System.currentTimeMillis() - 11 * 60 * 1000).commit();
		open();
		assertEquals(2, count("news.xml"));
	}

	@Test
	public void rssItemWithoutADateShowsWithTheDateHidden() throws Exception {
		LocalServer.answer("tips.xml", 200, "<rss><channel><item><title>Putting drills</title><description>Ten minutes</description></item></channel></rss>");
		open();
		tap(headers(), 1);
		LocalServer.waitFor(() -> text(row(0), R.id.feed_title).equals("Putting drills"));
		assertEquals(View.GONE, row(0).findViewById(R.id.feed_pub_date).getVisibility());
	}

	private List<String> messages(int from) {
		List<String> texts = new ArrayList<String>();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Collects the messages of dialogs shown from index from onward; each must be an
		// AlertDialog or the cast fails.
		for (Dialog d : shown.subList(from, shown.size())) texts.add(shadowOf((AlertDialog) d).getMessage().toString());
		return texts;
	}

	@Test
	public void offlineWithoutCacheShowsTheRetryOverlayWhoseButtonReloadsTheSelectedFeed() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		archive = Start.openArchiveTab(host);
		View overlay = archive.findViewById(R.id.feed_internetoverlay);
		// The retry button is the second child of the overlay's first child.
		View retry = ((ViewGroup) ((ViewGroup) overlay).getChildAt(0)).getChildAt(1);
		LocalServer.waitFor(() -> overlay.getVisibility() == View.VISIBLE);
		assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(cm).setActiveNetworkInfo(online);
		retry.performClick();
		LocalServer.waitFor(() -> feed().getAdapter().getCount() == 1);
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		shadowOf(cm).setActiveNetworkInfo(null);
		// Tapping an item while offline shows a toast and starts no activity.
		feed().performItemClick(row(0), 0, 0);
		assertEquals("No internet connection - Feed items can not be downloaded", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host).getNextStartedActivity());
		tap(headers(), 1);
		// Switching offline to an uncached header empties the list, and retry then loads that
		// header's feed rather than the first one.
		LocalServer.waitFor(() -> overlay.getVisibility() == View.VISIBLE && feed().getAdapter().getCount() == 0);
		shadowOf(cm).setActiveNetworkInfo(online);
		retry.performClick();
		LocalServer.waitFor(() -> feed().getAdapter().getCount() == 1);
		assertEquals("Fix your slice", text(row(0), R.id.feed_title));
		assertEquals(View.INVISIBLE, overlay.getVisibility());
	}

	@Test
	public void failedAndUnparsableFeedsShowTheirMessages() throws Exception {
		open();
		// Each case pairs an HTTP status for tips.xml with its expected message, and the 200 case
		// fails while parsing the broken body.
		String[][] cases = {{"503", "Sorry, but the feed could not be downloaded.\nPlease try again."},
				{"404", "Sorry, but the feed is temporarily unavailable."},
				{"408", "Sorry, but the connection to the feed timedout.\nPlease try again."},
				{"200", "Sorry, but the feed could not be downloaded.\nPlease try again"}};
		for (String[] c : cases) {
			LocalServer.answer("tips.xml", Integer.parseInt(c[0]), "<rss><item>");
			int from = ShadowDialog.getShownDialogs().size();
			// The first failure is reached by tapping the tips header, and later ones through
			// retry_connection, which reloads the selected feed.
			if (from == 0) tap(headers(), 1);
			else archive.retry_connection(null);
			LocalServer.waitFor(() -> messages(from).contains(c[1]));
		}
		// Every one of these alerts carries the same title.
		assertEquals("Could not download feed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void backgroundTileIsUsedWhenTheSettingsAskForIt() throws Exception {
		// There is no background until useBackgroundImage is "yes" and the tile exists under
		// resources in the files directory.
		assertNull(open().findViewById(R.id.archive_root).getBackground());
		PS_AppSettings settings = ((PS_Application) host.getApplication()).getAppSettingsManager().getAppSettings();
		settings.useBackgroundImage = "yes";
		settings.backgroundTileImage = "background_tile.png";
		File tile = new File(host.getFilesDir(), "resources/background_tile.png");
		tile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(tile)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BitmapDrawable bg = (BitmapDrawable) open().findViewById(R.id.archive_root).getBackground();
		assertEquals(Shader.TileMode.REPEAT, bg.getTileModeX());
		assertEquals(Shader.TileMode.REPEAT, bg.getTileModeY());
		// The tile repeats in both directions, and its bitmap is 125 pixels wide although the file
		// holds a 40-pixel square.
		assertEquals(125, bg.getBitmap().getWidth());
	}

	@Test
	public void archiveAsksForRegistrationUntilOneIsSaved() throws Exception {
		prefs().edit().remove("captchaRegistered").commit();
		archive = Start.openArchiveTab(host);
		Intent ask = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(Golfer_Captcha.class.getName(), ask.getComponent().getClassName());
		LocalServer.answer("golfer/register.aspx", 200, "{\"status\":200}");
		Golfer_Captcha captcha = GolferCaptchaTest.filledGolfer(ask);
		assertTrue(GolferCaptchaTest.submit(captcha));
		// The captcha's result is handed to the archive by hand; receiving it saves
		// captchaRegistered, and after that opening the tab asks nothing.
		shadowOf(archive).receiveResult(ask, shadowOf(captcha).getResultCode(), shadowOf(captcha).getResultIntent());
		assertTrue(prefs().getBoolean("captchaRegistered", false));
		Start.openArchiveTab(host);
		assertNull(shadowOf(host).getNextStartedActivityForResult());
	}
}
