/*
 * Robolectric tests of the game collection, driven by the server that AppTest starts. They cover
 * the list that Launcher's More opens, its sort and category spinners, the history view fed by
 * played games, the rating offer on back, the launch box, and CollectionMain's game screen with
 * its Flash Player offer. Answers arrive on other threads, so the helpers idle the main looper
 * until the list shows a new adapter with the loading view gone. The expected titles and counts
 * come from the server's fixed data: five games, two of them puzzles.
 */
package com.eltenex.weirdvoice.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nowistech.game.NowisAdController.NowisAdView2;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class CollectionTest extends AppTest {

	/**
	 * Launcher starts the picture viewer as soon as it is set up. That intent is consumed here, so
	 * follow() later picks up the GameList started by More.
	 */
	private static GameList openGameList() throws Exception {
		Launcher launcher = launch();
		shadowOf(launcher).getNextStartedActivity();
		return openGameList(launcher);
	}

	/**
	 * Kept separate so one test can open the list several times from the same launcher.
	 */
	private static GameList openGameList(Launcher launcher) throws Exception {
		launcher.findViewById(R.id.btn_more).performClick();
		return follow(launcher);
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.collection_gamelistview);
	}

	/**
	 * The titles the list shows once the request sent before has been answered. With no request
	 * before, it waits until the spinners' first selections have been answered too.
	 */
	private static List<String> titlesAfterLoading(GameList gameList, Adapter before) throws Exception {
		// Relies on each answer installing a new adapter object: an identity change plus a hidden
		// loading view means the answer has been shown.
		BooleanSupplier loaded = () -> list(gameList).getAdapter() != before
				&& gameList.findViewById(R.id.view_loading).getVisibility() == View.GONE;
		idleUntil(loaded);
		// Runs only when there was no earlier request. It idles about 500 ms more so the spinners'
		// first selections can send their requests, and the second wait then covers those answers
		// too.
		for (int i = 0; before == null && i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		idleUntil(loaded);
		Adapter adapter = list(gameList).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with a null convertView, so its title is read from that
			// game's own data.
			titles.add(((TextView) adapter.getView(i, null, list(gameList)).findViewById(R.id.title_wdataitem)).getText().toString());
		}
		return titles;
	}

	private static List<String> select(GameList gameList, int spinner, int pos) throws Exception {
		Adapter before = list(gameList).getAdapter();
		Spinner s = (Spinner) gameList.findViewById(spinner);
		// Calls the listener directly, with pos as both position and id, so no real Spinner
		// selection is needed. The loading view must already be visible when it returns.
		s.getOnItemSelectedListener().onItemSelected(s, null, pos, pos);
		assertEquals(View.VISIBLE, gameList.findViewById(R.id.view_loading).getVisibility());
		return titlesAfterLoading(gameList, before);
	}

	private static String category(GameList gameList, int pos) throws Exception {
		Spinner categories = (Spinner) gameList.findViewById(R.id.collection_spinner_category);
		// The category adapter is filled only after an answer arrives, so the test waits for it.
		idleUntil(() -> categories.getAdapter() != null);
		return categories.getAdapter().getItem(pos).toString();
	}

	@Test
	public void listShowsCategoriesAndGamesBySortAndCategory() throws Exception {
		GameList gameList = openGameList();
		assertEquals("All games (5)", category(gameList, 0));
		assertEquals("Puzzle games (2)", category(gameList, 1));
		assertEquals(Arrays.asList("Bubble Pop", "Road Racer", "Moon Jump", "Tile Slide", "Weird Voice Blue"),
				titlesAfterLoading(gameList, null));

		// Sort position 1 reorders all five games. The category chosen next keeps that order
		// (Bubble Pop before Tile Slide), and sort 2 reverses the pair.
		assertEquals(Arrays.asList("Road Racer", "Bubble Pop", "Weird Voice Blue", "Moon Jump", "Tile Slide"),
				select(gameList, R.id.collection_spiner_sort, 1));
		assertEquals(Arrays.asList("Bubble Pop", "Tile Slide"), select(gameList, R.id.collection_spinner_category, 1));
		assertEquals(Arrays.asList("Tile Slide", "Bubble Pop"), select(gameList, R.id.collection_spiner_sort, 2));
	}

	@Test
	public void historyWithNothingPlayedShowsAnEmptyList() throws Exception {
		GameList gameList = openGameList();
		titlesAfterLoading(gameList, null);
		// Sort position 3 is the history. With an empty played list it gives zero rows, but the
		// list view itself stays visible.
		assertEquals(Arrays.asList(), select(gameList, R.id.collection_spiner_sort, 3));
		assertEquals(View.VISIBLE, list(gameList).getVisibility());
	}

	@Test
	@Config(qualifiers = "ja")
	public void categoriesAreNamedInTheDeviceLanguage() throws Exception {
		// The ja qualifier makes the category name come from the device language, while the count
		// suffix stays the same.
		assertEquals("パズル (2)", category(openGameList(), 1));
	}

	@Test
	public void backOffersRatingOnEveryThirdLaunch() throws Exception {
		Launcher launcher = launch();
		shadowOf(launcher).getNextStartedActivity();
		GameList second = openGameList(launcher);
		// The first opening's back press goes straight to onKeyDown and must show no dialog. The
		// second opening, sent through backAndRate, must offer rating and open the app's market
		// page.
		second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		GameList third = openGameList(launcher);
		assertEquals("market://details?id=com.eltenex.weirdvoice.blue", backAndRate(third));
	}

	@Test
	public void pickedGameOpensItsLauncherThenTheGameAndJoinsTheHistory() throws Exception {
		GameList gameList = openGameList();
		titlesAfterLoading(gameList, null);
		// Row 2 in the default order is Moon Jump, game 1202. Its tap stores 1202 and starts
		// CollectionLauncher with Moon Jump's description.
		list(gameList).getAdapter().getView(2, null, list(gameList)).findViewById(R.id.view_wdataitem).performClick();

		CollectionLauncher launcher = follow(gameList);
		assertEquals("Jump from crater to crater and collect the stars.",
				((TextView) launcher.findViewById(R.id.desclay)).getText().toString());
		launcher.findViewById(R.id.btn_play).performClick();
		CollectionMain game = follow(launcher);
		idleUntil(() -> shadowOf((WebView) game.findViewById(R.id.collection_webview)).getLastLoadedUrl() != null);
		// The game URL carries the game_id and game_name_short that the tapped row copied into
		// CollectionLauncher.
		assertEquals("http://www.games-main.example/AndroidGameMP/freebies18/game.php?game_id=1202&game_name_short=moonjump",
				shadowOf((WebView) game.findViewById(R.id.collection_webview)).getLastLoadedUrl());

		// Tapping Bubble Pop (1101) and then Moon Jump again yields "1202,1101": the repeat is not
		// stored, and the history lists the games in first-play order.
		list(gameList).getAdapter().getView(0, null, list(gameList)).findViewById(R.id.view_wdataitem).performClick();
		list(gameList).getAdapter().getView(2, null, list(gameList)).findViewById(R.id.view_wdataitem).performClick();
		assertEquals("1202,1101", gameList.getSharedPreferences("NOWIS_PLAYEDGAME", 0).getString("playedGameString", null));
		assertEquals(Arrays.asList("Moon Jump", "Bubble Pop"), select(gameList, R.id.collection_spiner_sort, 3));
	}

	@Test
	public void gameScreenLoadsTheGameOffersFlashPlayerAndHasHelpAndExit() throws Exception {
		// Main fills CollectionLauncher's statics from its own string resources, so the URL below
		// carries game 1203 even though no list was opened.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		WebView webView = (WebView) main.findViewById(R.id.collection_webview);
		RelativeLayout base = (RelativeLayout) main.findViewById(R.id.base);
		// The last two children of the base layout must both be ad views.
		assertTrue(base.getChildAt(base.getChildCount() - 1) instanceof NowisAdView2);
		assertTrue(base.getChildAt(base.getChildCount() - 2) instanceof NowisAdView2);

		// No Flash Player package is installed in Robolectric by default, so the offer appears at
		// start. Accepting it writes inst.apk to the external files directory and starts a
		// package-install intent for that file.
		AlertDialog flash = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.install_flash_player_title), shadowOf(flash).getTitle().toString());
		flash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(main.getExternalFilesDir(null), "inst.apk");
		assertEquals(apk.getPath(), install.getData().getPath());
		assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("Stand-in for the Flash Player"));

		// Sleeping without idling the main looper loads nothing, so the load happens only once the
		// looper runs.
		Thread.sleep(2500);
		assertNull(shadowOf(webView).getLastLoadedUrl());
		idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
		assertEquals("http://www.games-main.example/AndroidGameMP/freebies18/game.php?game_id=1203&game_name_short=weirdvoiceblue",
				shadowOf(webView).getLastLoadedUrl());
		// The fullscreen loading indicator is visible while progress is below 100, and is hidden
		// once progress reaches 100.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
		assertEquals(View.VISIBLE, main.findViewById(R.id.fullscreen_loading_indicator).getVisibility());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, main.findViewById(R.id.fullscreen_loading_indicator).getVisibility());

		// Menu item FIRST + 1 shows the game description in a dialog, and FIRST finishes the
		// screen.
		shadowOf(main).clickMenuItem(Menu.FIRST + 1);
		assertEquals(main.getString(R.string.game_description),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(main).clickMenuItem(Menu.FIRST);
		assertTrue(main.isFinishing());
	}

	@Test
	public void flashPlayerIsOfferedOnlyWhenMissingAndARefusalIsRecorded() throws Exception {
		Robolectric.buildActivity(CollectionMain.class).setup();
		// Refusing the offer logs action=denyFlash.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("action=denyFlash"));

		PackageInfo flash = new PackageInfo();
		flash.packageName = "com.adobe.flashplayer";
		flash.applicationInfo = new ApplicationInfo();
		flash.applicationInfo.packageName = flash.packageName;
		// Once a package with the name the screen checks is installed, the offer is no longer
		// made. The reset ensures that a null dialog means none was shown this time.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(flash);
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(CollectionMain.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
