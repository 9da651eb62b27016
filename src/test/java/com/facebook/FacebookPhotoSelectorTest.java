/*
 * Drives the photo picker dialog through a stubbed Graph API. setUp queues album and photo
 * responses, logs in, opens the dialog and keeps the instance handed to onDialog; the tests then
 * click through its album list and photo grid. The listener writes each outcome into events, a
 * cancel as "cancel" and a pick as the photo id, so the assertions check both what was reported
 * and in which order. Each UI step is followed by idling the main looper, because the album and
 * photo loads only reach the adapters once posted work has run.
 */
package com.facebook;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.android.R;
import com.sollario.droid.vistahub.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookPhotoSelectorTest {
	/**
	 * Outcomes in the order the listener reported them; the tests expect it to stay empty until
	 * the dialog ends.
	 */
	private final List<String> events = new ArrayList<String>();
	private Activity activity;
	private FacebookPhotoSelector selector;

	@Before
	public void setUp() throws Exception {
		LocalServer.reset();
		Session.setActiveSession(null);
		// The second album has no id, so clicking it must leave the dialog on the album page.
		Request.setGraphResponse("me/albums", new JSONObject("{\"data\":[{\"id\":\"a1\",\"name\":\"Open 2013\",\"count\":2,\"cover_photo\":\"c1\"},{\"name\":\"No id\"}]}"));
		Request.setGraphResponse("a1/photos", new JSONObject("{\"data\":[{\"id\":\"p1\",\"picture\":\"http://img.example/p1.jpg\"},{\"id\":\"p2\",\"picture\":\"http://img.example/p2.jpg\"}]}"));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FacebookWrapper fb = new FacebookWrapper("12345");
		// Logging in first, with a no-op callback, gives the dialog an open session before it
		// loads the albums.
		fb.logIn(activity, loggedIn -> {});
		fb.openSelectPhotoDialog(activity, 400, 600, 3, new FacebookPhotoSelector.FacebookPhotoSelectorListener() {
			public void onCancel() { events.add("cancel"); }
			public void onComplete(JSONObject photo) { events.add(photo.optString("id")); }
			public void onDialog(FacebookPhotoSelector s) { selector = s; }
		});
		idle();
	}

	private void idle() {
		shadowOf(activity.getMainLooper()).idle();
	}

	private ListView albums() {
		return (ListView) selector.findViewById(R.id.album_list);
	}

	private int shown() {
		return ((ViewFlipper) selector.findViewById(R.id.photo_flipper)).getDisplayedChild();
	}

	@Test
	public void listsAlbumsThenPhotosAndReturnsThePickedPhoto() throws Exception {
		// The dialog was opened with 400 and 600, and its window is expected to be 600 wide and
		// 400 high.
		assertEquals(600, selector.getWindow().getAttributes().width);
		assertEquals(400, selector.getWindow().getAttributes().height);
		assertEquals(2, albums().getAdapter().getCount());
		View row = albums().getAdapter().getView(0, null, albums());
		assertEquals("Open 2013", ((TextView) row.findViewById(R.id.facebooksdk_album_name)).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(R.id.facebooksdk_album_count)).getText().toString());
		// Row 1 is the album without an id, so the flipper must stay on child 0.
		albums().performItemClick(null, 1, 0);
		idle();
		assertEquals(0, shown());
		albums().performItemClick(null, 0, 0);
		idle();
		assertEquals(1, shown());
		GridView grid = (GridView) selector.findViewById(R.id.photo_grid);
		assertEquals(2, grid.getAdapter().getCount());
		// The next button carries its paging cursor in its tag. With tag c2 the dialog requests
		// a1/photos?after=c2 and replaces the two photos with the single p3.
		Request.setGraphResponse("a1/photos?after=c2", new JSONObject("{\"data\":[{\"id\":\"p3\"}]}"));
		View next = new View(activity);
		next.setTag("c2");
		selector.nextButtonClicked(next);
		idle();
		assertEquals(1, shown());
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("p3"), events);
		assertFalse(selector.isShowing());
	}

	@Test
	public void backGoesToTheAlbumsThenCancels() {
		albums().performItemClick(null, 0, 0);
		idle();
		// The first back press returns to the albums and empties the grid without reporting
		// anything; only the second press cancels.
		selector.onBackPressed();
		assertEquals(0, shown());
		assertEquals(0, ((GridView) selector.findViewById(R.id.photo_grid)).getAdapter().getCount());
		assertEquals(0, events.size());
		selector.onBackPressed();
		assertEquals(Arrays.asList("cancel"), events);
		assertFalse(selector.isShowing());
	}
}
