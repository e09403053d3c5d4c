/*
 * Adapts a JSON array of entries to a list: each row shows the entry's "t" string. Tapping a row
 * bumps the persisted launch count and opens WdataDetail with the entry's position, title and "p"
 * paragraph as extras.
 */
package com.eltenex.weirdvoice.blue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WdataItemLazyAdapter extends BaseAdapter 
{    
	Activity mActivity;
	JSONArray mWdataJA;
	
	public WdataItemLazyAdapter(Activity activity, JSONArray wdataJA) {
        mWdataJA = wdataJA;
        mActivity = activity;
        inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
	public int getCount() 
	{
		// A null array gives an empty list instead of throwing.
		if (mWdataJA == null)
			return 0;
		
		return mWdataJA.length();
	}
	
	@Override
	public Object getItem(int pos) 
	{
		// Fixed placeholders for item and id; rows read their data straight from mWdataJA in
		// getView.
		return null;
	}
	
	@Override
	public long getItemId(int pos)
	{
		return 0;
	}

	private LayoutInflater inflater;

	@Override
	public View getView(final int pos, View vi, ViewGroup parent) 
	{
		View rowView = vi;
		
		// A new row is inflated only when no recycled view is offered; a recycled row gets this
		// position's text and listener below.
		if (vi == null)
			rowView = inflater.inflate(R.layout.wdataitem, null);
				
		try {
			final JSONObject wdataJO = mWdataJA.getJSONObject(pos);
			
			//Update TextViews with data from JSONObject
			final String title = wdataJO.getString("t");
			final String paragraph = wdataJO.getString("p");
			
	        TextView titleView = (TextView) rowView.findViewById(R.id.title_wdataitem);
	        RelativeLayout rowLayout = (RelativeLayout) rowView.findViewById(R.id.view_wdataitem);
			
	        titleView.setText(title);
	        
	        rowLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// Increments and stores "launchCount" in the "LaunchedFile" preferences and
					// mirrors it to Launcher.mLaunchCount, which WdataDetail tests on back: a
					// stored 3 becomes 4, and 4 % 3 == 1 allows the rate prompt there.
					String PREFS_NAME = "LaunchedFile";
					SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
					int launchCount = settings.getInt("launchCount", 0);
					launchCount ++;
					Launcher.mLaunchCount = launchCount;

					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("launchCount", launchCount);
					editor.commit();
										
			        Intent i = new Intent();
			        i.setClass(mActivity, WdataDetail.class);
			        // pos becomes WdataDetail's starting index into WdataList.mWdataJA.
			        i.putExtra("pos", pos);
			        i.putExtra("title", title);
			        i.putExtra("paragraph", paragraph);
					mActivity.startActivityForResult(i, 0);

				}});
		} catch (JSONException je) {
			je.printStackTrace();
		}
		
		return rowView;
	}
}
