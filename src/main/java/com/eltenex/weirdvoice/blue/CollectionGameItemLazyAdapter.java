/*
 * Turns each game in a JSONArray into a list row that shows its "title" and, when tapped, opens
 * that game's launch box. The activity and the array are handed to WdataItemLazyAdapter, and
 * getView reads them back as the inherited mActivity and mWdataJA. A tap copies the game's id,
 * short name and description into CollectionLauncher's static fields. It then appends the id to
 * the comma-separated "playedGameString" in the "NOWIS_PLAYEDGAME" preferences, and only after
 * that starts CollectionLauncher, whose onCreate reads desc.
 */
package com.eltenex.weirdvoice.blue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the titles of a JSONArray of games in the entry rows. Tapping a row adds the game to the
 * played list and opens CollectionLauncher for it.
 */
public class CollectionGameItemLazyAdapter extends WdataItemLazyAdapter
{
	public CollectionGameItemLazyAdapter(Activity activity, JSONArray gameJA) {
		super(activity, gameJA);
	}

	@Override
	public View getView(final int pos, View vi, ViewGroup parent)
	{
		View rowView = vi;

		// A recycled row is reused as it is, so its old title and click listener stay until they
		// are overwritten below.
		if (vi == null)
			rowView = mActivity.getLayoutInflater().inflate(R.layout.wdataitem, null);

		try {
			// If any of the four keys is missing, JSONException skips the rest of the try block.
			// The row then keeps whatever title and listener it had, and is still returned.
			final JSONObject gameJO = mWdataJA.getJSONObject(pos);
			final String gameId = gameJO.getString("game_id");
			final String nameShort = gameJO.getString("game_name_short");
			final String desc = gameJO.getString("desc");

			TextView titleView = (TextView) rowView.findViewById(R.id.title_wdataitem);
			RelativeLayout rowLayout = (RelativeLayout) rowView.findViewById(R.id.view_wdataitem);

			titleView.setText(gameJO.getString("title"));

			rowLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// These statics are the only channel to CollectionLauncher, so they must be
					// set before the start below.
					CollectionLauncher.game_id = gameId;
					CollectionLauncher.game_name_short = nameShort;
					CollectionLauncher.desc = desc;

					// The played games, a comma list that CollectionGameList sends for History.
					SharedPreferences settings = mActivity.getSharedPreferences("NOWIS_PLAYEDGAME", 0);
					String played = settings.getString("playedGameString", "");
					// Duplicates are skipped. With "1202" stored, tapping 1101 gives "1202,1101",
					// and tapping 1202 again changes nothing. An empty string splits to [""], so
					// the first id is stored alone, with no leading comma.
					if (!Arrays.asList(played.split(",")).contains(gameId)) {
						played = TextUtils.isEmpty(played) ? gameId : played + "," + gameId;
						settings.edit().putString("playedGameString", played).commit();
					}

					Intent i = new Intent();
					i.setClass(mActivity, CollectionLauncher.class);
					mActivity.startActivityForResult(i, 0);
				}});
		} catch (JSONException je) {
			je.printStackTrace();
		}

		return rowView;
	}
}
