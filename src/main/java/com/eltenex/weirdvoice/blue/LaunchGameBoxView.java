/*
 * A compound view that inflates a layout holding a play button, a "more" button and a description,
 * and wires each button to start another screen of the app. The play button adds one to a launch
 * counter kept in the "LaunchedFile" preferences, which Launcher also updates. It then picks its
 * target activity from the game_bin_type string resource, using the same mapping as
 * Launcher.startMain. The more button sends a stat and opens GameList. Both click handlers cast
 * the view's context to Activity, so the view must be inflated inside an Activity.
 */
package com.eltenex.weirdvoice.blue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nowistech.game.NowisAdController.NowisStat;

public class LaunchGameBoxView extends LinearLayout {

	private String mGameId;
	private String mGameNameShort;

	private Context mContext;
	private Handler mHandler;

	Button m_playbtn;
	Button m_morebtn;
	TextView m_desc;

	public LaunchGameBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// The Handler binds to the looper of the thread running this constructor, which is the
		// main thread when the view is inflated from XML.
		mHandler = new Handler();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the inflated children directly to this LinearLayout, which
		// is why findViewById below can find the buttons.
		inflater.inflate(R.layout.launchgamebox, this);

		m_playbtn = (Button) findViewById(R.id.btn_play);
		m_morebtn = (Button) findViewById(R.id.btn_more);
		m_desc = (TextView) findViewById(R.id.desclay);
		m_desc.setText(getResources().getString(R.string.game_description));

		// Read once here and captured by the play listener, so a click uses the value from
		// construction time.
		String bintype = getResources().getString(R.string.game_bin_type);

		m_playbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d("GameLauncher", "m_playbtn.setOnClickListener");
				String PREFS_NAME = "LaunchedFile";
				// Same file and key as Launcher.startMain, so both paths add to one count; a
				// stored 4 becomes 5 here.
				SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
				int launchCount = settings.getInt("launchCount", 0);
				launchCount++;
				Launcher.mLaunchCount = launchCount;
				// Commit the edits!
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("launchCount", launchCount);
				editor.commit();

				Intent gameIntent = new Intent();

				// Since && binds tighter than ||, this reads as null or "0". "3" to "7" pick other
				// screens and anything else falls to Main; for example "4" gives WdataVideo and
				// "2" gives Main.
				if (bintype == null || bintype != null
						&& bintype.compareTo("0") == 0) {
					gameIntent.setClass(mContext, Main.class);
				} else if (bintype.compareTo("3") == 0) {
					gameIntent.setClass(mContext, ViewPictureScreen.class);
				} else if (bintype.compareTo("4") == 0) {
					gameIntent.setClass(mContext, WdataVideo.class);
				} else if (bintype.compareTo("5") == 0) {
					gameIntent.setClass(mContext, CollectionGameList.class);
				} else if (bintype.compareTo("6") == 0) {
					gameIntent.setClass(mContext, GalleryList.class);
				} else if (bintype.compareTo("7") == 0) {
					gameIntent.setClass(mContext, AirMain.class);
				} else {
					gameIntent.setClass(mContext, Main.class);
				}
				((Activity) mContext).startActivityForResult(gameIntent, 0);
			}
		});

		m_morebtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent moreIntent = new Intent();
				NowisStat.getInstance().sendStat(NowisStat.action_view_more_games);
				moreIntent.setClass(mContext, GameList.class);
				((Activity) mContext).startActivityForResult(moreIntent, 0);
			}
		});
	}

	public void init(String game_id, String name_short) {
		mGameId = game_id;
		mGameNameShort = name_short;
	}

}
