/*
 * Drives the edition picker in mode 2 with two edition ids against canned LocalServer answers. It
 * checks that a found edition's row reads "name - date" and that a failed lookup leaves its row at
 * the loading text and raises a toast. It also checks that clicking any row returns that row's id,
 * and that mode 1 finishes at once as cancelled.
 */
package com.sollario.android.reader.framework.activities.tabs.settings;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sollario.android.reader.framework.activities.picker.PS_Picker;
import com.sollario.droid.vistahub.LocalServer;
import com.sollario.droid.vistahub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SingleEditionsAdapterTest {

	/**
	 * Reads the text of the laid-out child at position i, so it only works for rows the list has
	 * already created.
	 */
	private static String row(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.picker_list_item_tv)).getText().toString();
	}

	@Test
	public void pickerRowsReadNameAndDateAndAFailedRowSaysSo() throws Exception {
		LocalServer.reset();
		// One id answers with a name and a date, and the other gets a 404 with an empty body.
		LocalServer.answer("get_android_edition.aspx?eid=e-0501", 200, "{\"Name\":\"May 2014\",\"Date\":\"01/05/2014\"}");
		LocalServer.answer("get_android_edition.aspx?eid=e-gone", 404, "");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PS_Picker.class)
				.putExtra("mode", 2).putExtra("strings", new String[] {"e-0501", "e-gone"});
		PS_Picker picker = Robolectric.buildActivity(PS_Picker.class, intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.ps_picker_list);
		// waitFor polls until the first row is filled and some toast has appeared, without
		// assuming which lookup finishes first.
		LocalServer.waitFor(() -> row(list, 0).equals("May 2014 - 01/05/2014") && ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Failed to retrieve product information", ShadowToast.getTextOfLatestToast());
		assertEquals("Loading...", row(list, 1));
		// Clicking the failed row still picks it: the result is OK, with that id under the PICKED
		// extra.
		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("e-gone", shadowOf(picker).getResultIntent().getStringExtra(PS_Picker.PICKED));

		// Reusing the same intent with mode set to 1 gives a picker that finishes during setup
		// with a cancelled result.
		PS_Picker other = Robolectric.buildActivity(PS_Picker.class, intent.putExtra("mode", 1)).setup().get();
		assertTrue(other.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
	}
}
