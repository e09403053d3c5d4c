/*
 * Tests the entries list (WdataVideo) and WdataDetail on the three entries in wdata.json. They
 * cover a list tap counting a launch and opening that entry, forward and rewind stopping at the
 * ends, the top ad view widening, and the rating offer on back. openEntry calls launch() first, so
 * Launcher's launch counting and server data are in place before the list is built.
 */
package com.eltenex.weirdvoice.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WdataTest extends AppTest {

	/** Opens the entry after the launcher has started, as the launcher of bin type 4 would. */
	private static WdataDetail openEntry(int pos) throws Exception {
		launch();
		WdataVideo list = Robolectric.buildActivity(WdataVideo.class).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.wdata_listview);
		ListAdapter adapter = listView.getAdapter();
		// wdata.json holds three entries, and the first is titled "Blue sky".
		assertEquals(3, adapter.getCount());
		assertEquals("Blue sky", ((TextView) adapter.getView(0, null, listView).findViewById(R.id.title_wdataitem)).getText().toString());
		adapter.getView(pos, null, listView).findViewById(R.id.view_wdataitem).performClick();
		return follow(list);
	}

	private static void assertShows(WdataDetail detail, String title, String paragraph) {
		assertEquals(title, ((TextView) detail.findViewById(R.id.wdata_title)).getText().toString());
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.wdata_webview)).getLastLoadDataWithBaseURL().data.contains(paragraph));
	}

	@Test
	public void listTapCountsALaunchAndOpensThatEntry() throws Exception {
		WdataDetail detail = openEntry(1);
		// One launch comes from launch() and one from the list tap.
		assertEquals(2, Launcher.mLaunchCount);
		assertShows(detail, "Deep sea", "<i>darker</i>");
	}

	@Test
	public void detailStepsThroughTheEntriesStopsAtTheEndsAndWidensTheAd() throws Exception {
		WdataDetail detail = openEntry(1);
		// From entry 1, forward reaches Ice, the last entry, and a second forward stays there.
		// Three rewinds from Ice stop at Blue sky, entry 0.
		detail.findViewById(R.id.forward).performClick();
		assertShows(detail, "Ice", "few air bubbles");
		detail.findViewById(R.id.forward).performClick();
		assertShows(detail, "Ice", "few air bubbles");
		detail.findViewById(R.id.rewind).performClick();
		detail.findViewById(R.id.rewind).performClick();
		detail.findViewById(R.id.rewind).performClick();
		assertShows(detail, "Blue sky", "<b>blue</b>");

		ViewGroup.LayoutParams ad = detail.findViewById(R.id.wdatadetail_top).getLayoutParams();
		// Waits until the top view's LayoutParams object is replaced. The new one is full width
		// and 50 dp high in pixels; at density 1.5 that is (int) 75.0 = 75.
		idleUntil(() -> detail.findViewById(R.id.wdatadetail_top).getLayoutParams() != ad);
		ViewGroup.LayoutParams wide = detail.findViewById(R.id.wdatadetail_top).getLayoutParams();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, wide.width);
		assertEquals((int) (50 * detail.getResources().getDisplayMetrics().density), wide.height);
	}

	@Test
	public void backOffersRatingOnLaunchCountsOneModThree() throws Exception {
		// Starting at 2, launch() makes the count 3 and the tap makes it 4. 4 mod 3 = 1, so back
		// on the entry offers rating.
		RuntimeEnvironment.getApplication().getSharedPreferences("LaunchedFile", 0).edit().putInt("launchCount", 2).commit();
		assertEquals("market://details?id=com.eltenex.weirdvoice.blue", backAndRate(openEntry(0)));
	}
}
