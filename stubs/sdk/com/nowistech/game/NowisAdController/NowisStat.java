/*
 * Stand-in for the maker's ad/stats SDK (not served by any registry): the members the app calls.
 * It reads the app's identity from the device and logs each stat instead of sending it.
 */
package com.nowistech.game.NowisAdController;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NowisStat {
	public static final String TAG = "NowisStat";

	public static final String action_launch = "launch";
	public static final String action_new = "new";
	public static final String action_refer = "refer";
	public static final String action_daily = "daily";
	public static final String action_alive = "alive";
	public static final String action_download_recommend = "download_recommend";
	public static final String action_download_exit = "download_exit";
	public static final String action_view_more_games = "view_more_games";
	public static final String action_rateus = "rateus";
	public static final String action_start_game = "start_game";
	public static final String action_installFlash = "installFlash";
	public static final String action_denyFlash = "denyFlash";

	private static NowisStat sInstance;

	private String mGameId;
	private String mDeviceId;
	private String mRegionId;
	private String mChannelId;
	private String mVersion;
	private Locale mOriginalLocale;
	private long mTimeSinceFirstLaunch;
	private int mShowAd;
	private Context mContext;
	/** Per ad (game id): how often it was received and clicked. */
	private final Map<String, int[]> mAdRecords = new LinkedHashMap<String, int[]>();

	public static synchronized NowisStat getInstance() {
		if (sInstance == null) {
			sInstance = new NowisStat();
		}
		return sInstance;
	}

	public void init(Context context) {
		setMContext(context);
	}

	public void setMContext(Context context) {
		mContext = context.getApplicationContext();
		String pkg = context.getPackageName();
		int gameIdRes = context.getResources().getIdentifier("game_id", "string", pkg);
		mGameId = gameIdRes == 0 ? "" : context.getString(gameIdRes);
		int channelRes = context.getResources().getIdentifier("channel", "string", pkg);
		mChannelId = channelRes == 0 ? "default" : context.getString(channelRes);
		mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		mOriginalLocale = context.getResources().getConfiguration().locale;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mRegionId = tm == null ? null : tm.getSimCountryIso();
		if (TextUtils.isEmpty(mRegionId)) {
			mRegionId = mOriginalLocale.getCountry().toLowerCase(Locale.US);
		}
		try {
			mVersion = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			mVersion = "";
		}
	}

	public void sendStat(String action) {
		sendStat(action, "");
	}

	public void sendStat(String action, String remark) {
		Log.d(TAG, "action=" + action + " remark=" + remark + " game_id=" + mGameId + " device_id=" + mDeviceId
				+ " region=" + mRegionId + " channel=" + mChannelId + " version=" + mVersion);
	}

	public synchronized void adRecordReceived(String gameId) {
		adRecord(gameId)[0]++;
	}

	public synchronized void adRecordClicked(String gameId) {
		adRecord(gameId)[1]++;
	}

	private int[] adRecord(String gameId) {
		int[] record = mAdRecords.get(gameId);
		if (record == null) {
			record = new int[2];
			mAdRecords.put(gameId, record);
		}
		return record;
	}

	/** Renders the ad records as id:received:clicked, comma separated. */
	public synchronized String getAdRecordString() {
		List<String> records = new ArrayList<String>();
		for (Map.Entry<String, int[]> e : mAdRecords.entrySet()) {
			records.add(e.getKey() + ":" + e.getValue()[0] + ":" + e.getValue()[1]);
		}
		return TextUtils.join(",", records);
	}

	/** The installed packages, comma separated; system apps only when asked for. */
	public String getInstallAppsString(boolean withSystemApps) {
		List<String> names = new ArrayList<String>();
		for (PackageInfo info : mContext.getPackageManager().getInstalledPackages(0)) {
			boolean system = info.applicationInfo != null
					&& (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			if (withSystemApps || !system) {
				names.add(info.packageName);
			}
		}
		return TextUtils.join(",", names);
	}

	public String getMGameId() {
		return mGameId;
	}

	public String getMDeviceId() {
		return mDeviceId;
	}

	public String getMRegionId() {
		return mRegionId;
	}

	public String getMChannelId() {
		return mChannelId;
	}

	public String getMVersion() {
		return mVersion;
	}

	public Locale getMOriginalLocale() {
		return mOriginalLocale;
	}

	public int getMShowAd() {
		return mShowAd;
	}

	public long getMTimeSinceFirstLaunch() {
		return mTimeSinceFirstLaunch;
	}

	public void setMTimeSinceFirstLaunch(long timeSinceFirstLaunch) {
		mTimeSinceFirstLaunch = timeSinceFirstLaunch;
	}
}
