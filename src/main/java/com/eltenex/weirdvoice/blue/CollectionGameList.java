/*
 * Shows a list of games fetched from a web service, filtered by a sort spinner and a category
 * spinner, and asks the user to rate the app on leaving. onCreate requests the category list and
 * the first game list. Each answer comes back through a response handler that posts to one of two
 * Handlers, and those build the spinner adapter or the list adapter on the activity's thread.
 * Spinner choices update mSelectedSort and mSelectedCategory and call loadGameList again, which
 * numbers each request so that late answers to older ones are dropped. A launch counter and a
 * rated flag kept in shared preferences decide whether the back key opens the rating dialog.
 */
package com.eltenex.weirdvoice.blue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.nowistech.game.NowisAdController.NowisHttpClient;
import com.nowistech.game.NowisAdController.NowisResponseHandler;
import com.nowistech.game.NowisAdController.NowisStat;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionGameList extends Activity {
	/**
	 * Raw text of the latest game list answer that passed the request-number check.
	 */
	private String mGameListJson;
	private String mUpdateJson;
	private String mUpdateUrl;
	/**
	 * Written by the category response handler just before loadCategoryHandler is signalled; that
	 * handler reads it back instead of taking it from the message.
	 */
	private String mCategoryJson;
	private Spinner mSpinnerCategory;
	protected ListView mGameItemListView;
	protected CollectionGameItemLazyAdapter mGameItemLazyAdapter;
	/**
	 * Starts as the value the sort listener maps to position 0, so the first load matches the sort
	 * spinner's first entry.
	 */
	private String mSelectedSort = "featured";
	/**
	 * Category spinner position, sent to the server as the pos parameter.
	 */
	private int mSelectedCategory = 0;
	/** Counts the game list requests; only the answer to the latest is shown. */
	private int mGameListRequest = 0;
	/**
	 * Static, so it is shared by every instance: true from onCreate or onResume until onPause.
	 */
	public static boolean isRunning = false;
	private static final int DIALOG_HELP = 1;
	private static final int DIALOG_RECOMMEND = 2;
	private static final int DIALOG_RATEUS = 3;
	protected View mLoadingView;
	
	/**
	 * Static; read from preferences and incremented in onCreate, then checked by onKeyDown when
	 * the back key is pressed.
	 */
	public static int mLaunchCount = 0;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collectiongamelist);
        isRunning = true;
        // Restores the default locale from NowisStat when one is stored; loadCategoryHandler reads
        // Locale.getDefault to choose which category name to show.
        if( NowisStat.getInstance().getMOriginalLocale() != null )
        	Locale.setDefault(NowisStat.getInstance().getMOriginalLocale());
        
		Spinner spinnerSort = (Spinner) findViewById(R.id.collection_spiner_sort);
		spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Only positions 0 to 3 change the sort; any other position keeps the previous
				// value but still reloads.
				if( pos == 0 )	mSelectedSort = "featured";
				if( pos == 1 )	mSelectedSort = "top";
				if( pos == 2 )	mSelectedSort = "latest"; 
				if( pos == 3 )	mSelectedSort = "history"; 
				loadGameList(mSelectedSort, mSelectedCategory);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
		
		mSpinnerCategory = (Spinner) findViewById(R.id.collection_spinner_category);
		mSpinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				mSelectedCategory = pos;
				loadGameList(mSelectedSort, pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
		// Both requests start at once, and their answers may arrive in either order, since the
		// game list does not need the categories.
		loadCategory();
		loadGameList(mSelectedSort, 0);
		// Counts one launch per creation: a stored 2 becomes 3 and is written back, so the back
		// key then offers the rating dialog.
		mLaunchCount = getLaunchCount();
		mLaunchCount ++;
		writeLaunchCount(mLaunchCount);
		
    }
    
    private void loadGameList(String sortBy, int  pos){
		 NowisHttpClient httpClient = new NowisHttpClient();
		 SharedPreferences sP = getSharedPreferences( "NOWIS_PLAYEDGAME", 0);
		 // Empty when nothing has been stored yet; the value is sent as it is.
		 String playedGameString = sP.getString("playedGameString", "");

		 final String urlFile = "/getFreebies18GameList.php";
		 // A null original locale turns into the text null in the lang value through string
		 // concatenation.
		 String data = "launch_game_id=" + NowisStat.getInstance().getMGameId() + "&lang=" + NowisStat.getInstance().getMOriginalLocale() + "&sortBy=" + sortBy + "&playedGameString=" + playedGameString + "&pos=" + pos;
		 Log.d("Nowis", "getFreebies18GameList.php data=" + data);
		 
		 final String url = "http://www.games-main.example/AndroidGameMP/freebies18" + urlFile;
		 final String backupUrl = "http://www.games-backup.example/AndroidGameMP/freebies18" + urlFile;
		 
		 // Example: picking two sorts quickly makes requests 1 and 2; the answer to 1 then carries
		 // arg1 = 1, which loadGameListHandler ignores because the counter is already 2.
		 final int request = ++mGameListRequest;
		 httpClient.setResponseHandler(new NowisResponseHandler(){
				@Override
				public void handle(String received) {
					// arg1 carries this request's number and obj the body. The Handler was built
					// while the activity was constructed, so handleMessage runs on that thread
					// whatever thread calls handle.
					loadGameListHandler.obtainMessage(0, request, 0, received).sendToTarget();
				}
		 });
		 
		 mGameItemListView = (ListView) findViewById(R.id.collection_gamelistview);
		 // The list stays hidden and the loading view shown until an accepted answer arrives.
		 mGameItemListView.setVisibility(View.GONE);
		 
		 mLoadingView = findViewById(R.id.view_loading);
		 mLoadingView.setVisibility(View.VISIBLE);
		 httpClient.sendHttpRequest(url, data, backupUrl, "game");    	
    }
    private void loadCategory(){
		 NowisHttpClient httpClient = new NowisHttpClient();
		 final String urlFile = "/getCategory.php?launch_game_id=" + NowisStat.getInstance().getMGameId();
		 final String url = "http://www.games-main.example/AndroidGameMP/freebies18" + urlFile;
		 final String backupUrl = "http://www.games-backup.example/AndroidGameMP/freebies18" + urlFile;
		 
		 httpClient.setResponseHandler(new NowisResponseHandler(){
				@Override
				public void handle(String received) {
					mCategoryJson = received;
					loadCategoryHandler.sendEmptyMessage(0);
				}
		 });
		 // The game id is already in the query string of urlFile, so no form data is sent.
		 httpClient.sendHttpRequest(url, "", backupUrl, "game");
    }
    private Handler loadGameListHandler = new Handler(){
		 @Override
		    public void handleMessage(Message m){
			 // Drops answers whose number is not the latest one issued, so an older, slower answer
			 // cannot overwrite the list for the current spinner choices.
			 if (m.arg1 != mGameListRequest)
				 return;
			 mGameListJson = (String) m.obj;
			 try {
				 // The loading view is hidden before parsing; if the text is not a JSON array, the
				 // list stays hidden with no loading view shown.
				 mLoadingView = findViewById(R.id.view_loading);
				 mLoadingView.setVisibility(View.GONE);
				JSONArray gameJA = new JSONArray(mGameListJson);
				mGameItemListView = (ListView)findViewById(R.id.collection_gamelistview);
				mGameItemListView.setVisibility(View.VISIBLE);
				// Each accepted answer gets a new adapter, which replaces the previous one
				// entirely.
				mGameItemLazyAdapter = new CollectionGameItemLazyAdapter(CollectionGameList.this, gameJA);
				mGameItemListView.setAdapter(mGameItemLazyAdapter);
				 
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		 }
	 };
	private Handler loadCategoryHandler = new Handler(){
		 @Override
		    public void handleMessage(Message m){
			 try {
				 JSONArray categoryJA = new JSONArray(mCategoryJson);
				 ArrayList<String> spinnerArray = new ArrayList<String>();
				 // English names are the default; only Chinese, Japanese and Korean default
				 // languages choose another key.
				 String key = "en";
				 if( Locale.getDefault().getLanguage().compareToIgnoreCase("zh") == 0 ){
					 key = "zh";
				 } else if( Locale.getDefault().getLanguage().compareToIgnoreCase("ja") == 0 ){
					 key = "ja";
				 } else if( Locale.getDefault().getLanguage().compareToIgnoreCase("ko") == 0 ){
					 key = "ko";
				 } 
				 for(int i=0;i<categoryJA.length();i++){
					 JSONObject categoryJO = categoryJA.getJSONObject(i);
					 // Each category object needs the chosen language key and count, or getString
					 // throws; the catch then leaves the spinner with its previous adapter.
					 // Example: a name of Puzzle with count 12 gives the entry "Puzzle (12)".
					 String categoryName = categoryJO.getString(key);
					 String count = categoryJO.getString("count");
					 String line = categoryName + " (" + count + ")";
					 spinnerArray.add(line);
				 }
				 // The adapter is built only after the loop completes, so a partly parsed list is
				 // never shown.
				 ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
						 CollectionGameList.this, android.R.layout.simple_spinner_item, spinnerArray);
				 mSpinnerCategory.setAdapter(spinnerArrayAdapter);
				 // Replaces the listener set in onCreate with one that does the same work.
				 mSpinnerCategory.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							mSelectedCategory = pos;
							loadGameList(mSelectedSort, pos);
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}});
				 mSpinnerCategory.invalidate();
				 
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		 }
	 };
	 @Override
	    public void onPause() {
	        super.onPause();
	        isRunning = false;
	    }

	    @Override
	    public void onResume() {
	        super.onResume();
	        if( NowisStat.getInstance().getMOriginalLocale() != null )
	        	Locale.setDefault(NowisStat.getInstance().getMOriginalLocale());
	        isRunning = true;
	    }
	    private int getLaunchCount(){
	    	final String PREFS_NAME = "LaunchedFile";
	    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    	// Defaults to 0 before the first write, so the first launch stores 1.
	    	int launchCount = settings.getInt("launchCount", 0);
	    	return launchCount;
	    }
	    
	    private void writeLaunchCount(int launchCount){
	    	final String PREFS_NAME = "LaunchedFile";
	    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putInt("launchCount", launchCount);
	    	// commit writes synchronously, so the new count is stored before onCreate returns.
	    	editor.commit();
	    }

	    private boolean getRated(){
	    	final String PREFS_NAME = "LaunchedFile";
	    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    	// Stays false until the positive button of the rating dialog is pressed.
	    	boolean rated = settings.getBoolean("rated", false);
	    	return rated;
	    }
	    
	    private void setRated(boolean rated){
	    	final String PREFS_NAME = "LaunchedFile";
	    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putBoolean("rated", rated);
	    	editor.commit();
	    }    
	    @Override
	 	public boolean onKeyDown(int keyCode, KeyEvent event) {
	 		if (keyCode == KeyEvent.KEYCODE_BACK) {
	 			Log.d("Nowis", " CollectionGameList.mLaunchCount = " + CollectionGameList.mLaunchCount + " getRated()=" + getRated());
	 			// Example: on launches 3, 6, 9 and so on, if the app is not yet rated, back opens
	 			// the dialog; on launch 4 it goes straight to the normal back handling.
	 			if( (CollectionGameList.mLaunchCount % 3 == 0) && !getRated() ) {
	 				showDialog(DIALOG_RATEUS);
	 				// Returning true consumes the key, so the activity is not closed until the
	 				// user picks a dialog button.
	 				return true;
	 			}
	 
	 		}
	 		return super.onKeyDown(keyCode, event);
	 	}	   
	    @Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog;
			switch (id) {
			case DIALOG_RATEUS:
				dialog = new AlertDialog.Builder(CollectionGameList.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.rate_us_title)
				.setMessage(R.string.rate_us_desc)
				.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						NowisStat.getInstance().sendStat(NowisStat.action_rateus);
						// Marked as rated before leaving, so later back presses skip the dialog.
						setRated(true);
						Intent myIntent = new Intent(Intent.ACTION_VIEW);
						String appName =getPackageName();
						// Opens the store page for this app's own package name.
						myIntent.setData(Uri.parse("market://details?id="+appName));
						startActivity(myIntent);
					};}).setNegativeButton(R.string.menu_exit, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The exit button closes the activity, which the intercepted back key
							// did not do.
							finish();
						}
				}).create();
				break;
			default:
				dialog = null;
			}
			return dialog;
		}
}
