/*
 * Checks the launcher against the sample answers: both tab labels, one cover URL per sample
 * edition in list order, and that both covers receive their image.
 */
package com.sollario.droid.vistahub;

import android.widget.ImageView;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.golfermagazine.Golfer_Archive;
import com.sollario.golfermagazine.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsArchiveAndSettingsTabsAndACoverPerEdition() throws Exception {
		Start.serveSample();
		PS_TabHostActivity host = Start.startHost();
		assertEquals("Archive", shadowOf(shadowOf(host.getTabHost()).getSpecByTag(PS_TabHostActivity.ARCHIVE_TAB)).getIndicatorLabel());
		assertEquals("Settings", shadowOf(shadowOf(host.getTabHost()).getSpecByTag("settings")).getIndicatorLabel());

		Golfer_Archive archive = Start.openArchiveTab(host);
		HorizontalListView covers = (HorizontalListView) archive.findViewById(R.id.edition_list);
		assertEquals(2, covers.getAdapter().getCount());
		// Each cover URL carries its edition GUID, in the order of the edition list.
		assertEquals("http://images.example/get_image.aspx?h=250&eid=e-0601", covers.getAdapter().getItem(0));
		assertEquals("http://images.example/get_image.aspx?h=250&eid=e-0501", covers.getAdapter().getItem(1));
		// Images arrive from the get_image.aspx route through background work, hence the wait
		// rather than a direct check.
		LocalServer.waitFor(() -> covers.getChildCount() == 2
				&& ((ImageView) covers.getChildAt(0)).getDrawable() != null && ((ImageView) covers.getChildAt(1)).getDrawable() != null);
	}
}
