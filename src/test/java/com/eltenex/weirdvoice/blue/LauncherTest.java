/*
 * Robolectric tests of Launcher: the stats it logs under "NowisStat" at start, its launch counter
 * in the "LaunchedFile" preferences, and the recommendation filled in from the server. They also
 * cover the search field's icon tap, the Play and More buttons, the keep-alive ping and the
 * network-gated notification ad. Launcher starts the picture viewer when it is set up, so most
 * tests consume that intent first.
 */
package com.eltenex.weirdvoice.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class LauncherTest extends AppTest {

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void startSendsLaunchStatsShowsTheLauncherAndOpensThePictureViewer() throws Exception {
		context().getSharedPreferences("ReferralParamsFile", 0).edit().putString("referrer", "utm_source=friend").commit();
		Launcher launcher = launch();

		assertTrue(logged("action=launch"));
		assertTrue(logged("action=new"));
		// The trailing space makes this match remark=1 exactly, not remark=10 and so on.
		assertTrue(logged("action=daily remark=1 "));
		assertEquals("12345 downloads", ((TextView) launcher.findViewById(R.id.download)).getText().toString());
		assertEquals(launcher.getString(R.string.game_description),
				((TextView) launcher.findViewById(R.id.desclay)).getText().toString());
		assertEquals(ViewPictureScreen.class.getName(),
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		// A fresh start leaves the counter at 1, and each further launch adds one.
		assertEquals(1, context().getSharedPreferences("LaunchedFile", 0).getInt("launchCount", 0));
		idleUntil(() -> logged("action=refer remark=utm_source=friend"));
	}

	@Test
	public void laterStartTheSameDaySendsNeitherNewNorDaily() throws Exception {
		// The first launch in a fresh app sends new and daily. After the log is cleared, only the
		// second launch's stats are checked, and it sends neither.
		launch();
		ShadowLog.clear();
		launch();

		assertTrue(logged("action=launch"));
		assertFalse(logged("action=new"));
		assertFalse(logged("action=daily"));
		assertEquals(2, Launcher.mLaunchCount);
	}

	@Test
	public void recommendationShowsAndItsTapOpensTheDownload() throws Exception {
		Launcher launcher = launch();
		shadowOf(launcher).getNextStartedActivity();
		// The recommendation block stays hidden until the server's answer is applied.
		idleUntil(() -> launcher.findViewById(R.id.rec_lay).getVisibility() == View.VISIBLE);

		assertEquals("Bubble Pop", ((TextView) launcher.findViewById(R.id.title_rec)).getText().toString());
		assertEquals(4f, ((RatingBar) launcher.findViewById(R.id.rating_rec)).getRating(), 0f);
		assertEquals("52000 downloads", ((TextView) launcher.findViewById(R.id.download_rec)).getText().toString());
		assertNotNull(((ImageView) launcher.findViewById(R.id.icon_rec)).getDrawable());

		launcher.findViewById(R.id.view_recommend).performClick();
		Intent download = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("market://details?id=com.example.bubblepop", download.getDataString());
		// The tap logs the recommended game's id, 1101, and opens its market page.
		assertTrue(logged("action=download_recommend remark=1101"));
	}

	@Test
	public void searchIconOpensTheSearchPageOnlyWithKeywords() throws Exception {
		Launcher launcher = launch();
		shadowOf(launcher).getNextStartedActivity();
		EditText search = (EditText) launcher.findViewById(R.id.searchTxt);

		// Near the right edge is where the field reacts to a tap. With no text it starts nothing;
		// with text, a tap at x = 10 starts nothing either.
		tap(search, search.getWidth() - 10);
		assertNull(shadowOf(launcher).getNextStartedActivity());

		search.setText("moon jump");
		tap(search, 10);
		assertNull(shadowOf(launcher).getNextStartedActivity());

		tap(search, search.getWidth() - 10);
		Intent page = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The keywords arrive form-encoded ("moon jump" becomes "moon+jump"), followed by the
		// device id and the app's game id, region, channel and package name.
		assertTrue(page.getDataString(), page.getDataString().startsWith(
				"http://ad.games-portal.example/AndroidGameMP/ad/searchkeywords.php?keywords=moon+jump&device_id="));
		assertTrue(page.getDataString().endsWith("&game_id=1203&region=us&channel=default&packageName=com.eltenex.weirdvoice.blue"));
	}

	/**
	 * Sends only an ACTION_UP at x, y 5, with equal down and event times; the field reacts to the
	 * up event alone.
	 */
	private static void tap(View view, int x) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
	}

	@Test
	public void launchBoxPlayOpensTheGameScreenAndMoreTheGameList() throws Exception {
		Launcher launcher = launch();
		shadowOf(launcher).getNextStartedActivity();

		launcher.findViewById(R.id.btn_play).performClick();
		// Play also counts a launch, raising the counter from 1 to 2.
		assertEquals(ViewPictureScreen.class.getName(),
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, context().getSharedPreferences("LaunchedFile", 0).getInt("launchCount", 0));

		launcher.findViewById(R.id.btn_more).performClick();
		assertEquals(GameList.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertTrue(logged("action=view_more_games"));
	}

	@Test
	public void keepAliveNamesTheScreenInFront() throws Exception {
		// keepAliveRunning is static and survives earlier tests, so it is reset here to let this
		// launcher start its own ping.
		Launcher.keepAliveRunning = false;
		ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class);
		Field keepAliveTime = Launcher.class.getDeclaredField("mKeepAliveTime");
		keepAliveTime.setAccessible(true);
		// The private interval is cut to 100 ms before setup so the alive log appears quickly. It
		// is set back to 60 s afterwards.
		keepAliveTime.setInt(controller.get(), 100);
		try {
			controller.setup();
			idleUntil(() -> logged("action=alive remark=Launcher"));
		} finally {
			keepAliveTime.setInt(controller.get(), 60 * 1000);
		}
	}

	@Test
	public void notificationAdIsCreatedOnlyOnANetwork() throws Exception {
		launch();
		assertTrue(logged("notification ad created"));

		ShadowLog.clear();
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the launch skip creating the notification ad.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		assertFalse(logged("notification ad created"));
	}
}
