/*
 * Tests ViewPictureScreen as the launcher opens it: a three-picture gallery, Prev and Next
 * wrapping at the ends, Save to external storage, More to the game list, and back offering rating
 * and then the recommendation. shownPicture checks that the zoom view shows the viewer's
 * bitmapOrg. It then returns the drawable id at photo_id, so every assertion checks both the
 * picture drawn and the index.
 */
package com.eltenex.weirdvoice.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class PictureViewerTest extends AppTest {

	private static int shownPicture(ViewPictureScreen viewer) {
		assertEquals(viewer.bitmapOrg, ((IBitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageViewTouch)).getDrawable()).getBitmap());
		return viewer.mImageIds.get(viewer.photo_id);
	}

	@Test
	public void viewerShowsStepsWrapsSavesAndOpensMoreGames() throws Exception {
		ViewPictureScreen viewer = follow(launch());
		assertEquals(3, ((Gallery) viewer.findViewById(R.id.gallery)).getAdapter().getCount());
		// The viewer starts on the second of the three pictures.
		assertEquals(R.drawable.ggimage2, shownPicture(viewer));

		Gallery gallery = (Gallery) viewer.findViewById(R.id.gallery);
		gallery.performItemClick(null, 0, 0);
		assertEquals(R.drawable.ggimage1, shownPicture(viewer));
		viewer.findViewById(R.id.Prev).performClick();
		// From the first picture, Prev wraps to the last, and Next from the last wraps back to the
		// first.
		assertEquals(R.drawable.ggimage3, shownPicture(viewer));
		viewer.findViewById(R.id.Next).performClick();
		assertEquals(R.drawable.ggimage1, shownPicture(viewer));
		viewer.findViewById(R.id.Next).performClick();
		assertEquals(R.drawable.ggimage2, shownPicture(viewer));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage mounted, Save writes pictures/Image_1.jpg, toasts its path and passes the
		// path to the media scanner. With storage removed, only the toast below appears.
		viewer.findViewById(R.id.Save).performClick();
		File saved = new File(Environment.getExternalStorageDirectory(), "pictures/Image_1.jpg");
		assertTrue(saved.length() > 0);
		assertEquals("Saved To " + saved.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		viewer.findViewById(R.id.Save).performClick();
		assertEquals("No SDcard is mounted", ShadowToast.getTextOfLatestToast());

		viewer.findViewById(R.id.More).performClick();
		assertEquals(GameList.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backOffersRatingOnEveryThirdLaunchThenTheRecommendation() throws Exception {
		// Starting at 2, the launch makes the count 3, at which the viewer's back offers rating.
		// The wait ensures a recommendation is loaded for the second back.
		RuntimeEnvironment.getApplication().getSharedPreferences("LaunchedFile", 0).edit().putInt("launchCount", 2).commit();
		Launcher launcher = launch();
		ViewPictureScreen viewer = follow(launcher);
		idleUntil(() -> launcher.findViewById(R.id.rec_lay).getVisibility() == View.VISIBLE);

		assertEquals("market://details?id=com.eltenex.weirdvoice.blue", backAndRate(viewer));
		// Accepting the rating stores "rated", and the next back then offers the recommendation
		// instead.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("LaunchedFile", 0).getBoolean("rated", false));

		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog recommend = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(viewer.getString(R.string.recommend) + ": Bubble Pop", shadowOf(recommend).getTitle().toString());
		// Accepting the recommendation opens its market page; declining finishes the viewer.
		recommend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(viewer).getNextStartedActivity();
		assertEquals("market://details?id=com.example.bubblepop", download.getDataString());
		recommend.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(viewer.isFinishing());
	}
}
