/*
 * Stand-in for the maker's notification ad (ad services are not rebuilt): it only logs its creation.
 */
package com.nowistech.game.NowisAdController;

import android.content.Context;
import android.util.Log;

public class NowisNotificationAd {

	public NowisNotificationAd(Context context) {
		Log.d(NowisStat.TAG, "notification ad created for " + context.getPackageName());
	}
}
