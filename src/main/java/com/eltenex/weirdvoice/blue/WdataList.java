/*
 * Reads the asset wdata.json fully into memory, parses it into the static mWdataJA and gives that
 * array to a WdataItemLazyAdapter on the list view. The array is replaced on every onCreate and
 * outlives the activity instance. isRunning follows the same foreground rule as the other screens:
 * true on create and resume, false on pause.
 */
package com.eltenex.weirdvoice.blue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the titles of the bundled entries (asset wdata.json, an array of {"t": title, "p": HTML}).
 */
public class WdataList extends Activity {
	public static JSONArray mWdataJA;
	public static boolean isRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wdatalist);
		isRunning = true;

		try {
			InputStream is = getAssets().open("wdata.json");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// Copies the stream in 4096-byte chunks until read returns -1, so an asset of any size
			// is read whole before decoding.
			while ((read = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			is.close();
			// Decodes as UTF-8 explicitly, so titles with non-ASCII text don't depend on the
			// platform default charset.
			mWdataJA = new JSONArray(bytes.toString("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ListView listView = (ListView) findViewById(R.id.wdata_listview);
		listView.setAdapter(new WdataItemLazyAdapter(this, mWdataJA));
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
