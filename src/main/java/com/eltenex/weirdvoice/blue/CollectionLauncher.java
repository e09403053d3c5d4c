/*
 * Launch box for one game: it shows the static desc and offers Play, which starts CollectionMain
 * for a result, and More, which simply finishes. The three string statics are filled by whoever
 * opens it: the collection adapter before starting this screen, and Main before calling
 * CollectionMain's onCreate. isRunning is true from onCreate or onResume until onPause.
 */
package com.eltenex.weirdvoice.blue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * Launch box of a game picked from the collection list: its description, Play and More.
 */
public class CollectionLauncher extends Activity {
	/**
	 * Static and shared by all instances, so the last value written wins.
	 */
	public static String game_id;
	public static String game_name_short;
	public static String desc;
	public static boolean isRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launchgamebox);
		isRunning = true;

		((TextView) findViewById(R.id.desclay)).setText(desc);

		findViewById(R.id.btn_play).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent gameIntent = new Intent();
				gameIntent.setClass(CollectionLauncher.this, CollectionMain.class);
				startActivityForResult(gameIntent, 0);
			}
		});

		findViewById(R.id.btn_more).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		isRunning = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		isRunning = true;
	}
}
