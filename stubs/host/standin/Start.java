/*
 * The app's start in its host: Robolectric runs Launcher as the launcher icon would, with the
 * stand-in server up, and this prints what the launcher shows and which screen it opened.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.eltenex.weirdvoice.blue.Launcher;
import com.eltenex.weirdvoice.blue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		View rec = launcher.findViewById(R.id.rec_lay);
		for (int i = 0; i < 100 && rec.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Launcher shows:");
		System.out.println("  downloads:      " + text(launcher, R.id.download));
		System.out.println("  launch box:     " + text(launcher, R.id.desclay));
		if (rec.getVisibility() == View.VISIBLE) {
			System.out.println("  recommendation: " + text(launcher, R.id.title_rec) + ", "
					+ ((RatingBar) launcher.findViewById(R.id.rating_rec)).getRating() + " stars, "
					+ text(launcher, R.id.download_rec));
		}
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		System.out.println("Opened screen: " + opened.getComponent().getClassName());
	}

	private static CharSequence text(Launcher launcher, int id) {
		return ((TextView) launcher.findViewById(id)).getText();
	}
}
