package com.eltenex.weirdvoice.blue;

import android.os.Bundle;

/**
 * Plays this app's own game in the game screen.
 */
public class Main extends CollectionMain {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CollectionLauncher.game_id = getString(R.string.game_id);
		CollectionLauncher.game_name_short = getString(R.string.game_name_short);
		CollectionLauncher.desc = getString(R.string.game_description);
		super.onCreate(savedInstanceState);
	}
}
