/*
 * Shows one text entry full-screen in portrait, with a title in a TextView and an HTML body in a
 * WebView, both first taken from the launching intent's "title", "paragraph" and "pos" extras. The
 * forward and rewind buttons step mPos through the static WdataList.mWdataJA array, read the "t"
 * and "p" keys of the entry there, and redraw through displayData. The back key can open a rate-us
 * or recommendation dialog depending on Launcher.mLaunchCount and the "rated" flag in the
 * "LaunchedFile" preferences. Ten seconds after creation, a background thread has the top ad view
 * resized on the main thread.
 */
package com.eltenex.weirdvoice.blue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nowistech.game.NowisAdController.NowisAdView2;
import com.nowistech.game.NowisAdController.NowisStat;

import org.json.JSONException;
import org.json.JSONObject;

public class WdataDetail extends Activity {
	/**
	 * Created on the main thread in onCreate, so runnables posted to it from delayMoveAd run on
	 * the UI thread, where views may be changed.
	 */
	Handler mHandler;
	
	/**
	 * Public static foreground flag: set in onCreate and onResume, cleared in onPause.
	 */
	public static boolean isRunning = false;
	
	private static final int DIALOG_HELP = 1;
	private static final int DIALOG_RECOMMEND = 2;
	private static final int DIALOG_RATEUS = 3;

	/**
	 * Index of the shown entry in WdataList.mWdataJA; it is 0 when no extras or no "pos" arrive,
	 * since getInt defaults to 0.
	 */
	int mPos;
	String mTitle;
	String mParagraph;
			
    ImageView mBtnForward;		//go to next spot
    ImageView mBtnRewind;		//go to previous spot
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation and window feature are requested before setContentView; requestWindowFeature
        // throws once content is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                          WindowManager.LayoutParams.FLAG_FULLSCREEN);        

        setContentView(R.layout.wdatadetail);
        isRunning = true;

        mHandler = new Handler();
		
        Bundle bundle = this.getIntent().getExtras();
        // Without extras, mTitle and mParagraph stay null and mPos stays 0.
        if (bundle != null) {
        	mTitle = bundle.getString("title");
        }
        if (bundle != null) {
	    	mParagraph = bundle.getString("paragraph");
        }
        if (bundle != null) {
	        mPos = bundle.getInt("pos");	//current item position. 
        }
        
        // Shows the passed entry at once; the buttons below change it later only through mPos.
        displayData();
        
		mBtnForward = (ImageView)findViewById(R.id.forward);
		mBtnForward.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				displayNext();
			}
		});

		mBtnRewind = (ImageView)findViewById(R.id.rewind);
		mBtnRewind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				displayPrev();
			}
		});
		
		delayMoveAd();
    }
    
    // After 10 seconds, resize the top ad view to full width and 50dp height
    protected void delayMoveAd() {
    	// The wait runs on a new thread so the UI is not blocked; an interrupt only logs and lets
    	// the resize happen early.
    	new Thread() {
			public void run() {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Views may only be changed on the UI thread, hence the post through mHandler
				// rather than touching the layout from this thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						NowisAdView2 nowisAdView = (NowisAdView2)findViewById(R.id.wdatadetail_top);

						final float d = getResources().getDisplayMetrics().density;
					
						// Converts 50 dp to pixels, e.g. density 2.0 gives 100 px; FILL_PARENT
						// spans the full width.
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(50 * d));
						layoutParams.setMargins(0, 0, 0, 0);
						nowisAdView.setLayoutParams(layoutParams);

					}
				});
			}
    	}.start();
    }

    protected void displayData() {
		//Update views with the current title and paragraph
        TextView wdata_title = (TextView)findViewById(R.id.wdata_title);
        wdata_title.setText(mTitle);

        WebView wdata_webview = (WebView)findViewById(R.id.wdata_webview);
        WebSettings webSettings = wdata_webview.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginsEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");               
        wdata_webview.loadDataWithBaseURL("file:///android_asset/", mParagraph, "text/html", "utf-8", null);
    }
    
    protected void displayNext() {
		JSONObject wdataJO;
		
		// Nothing happens while the shared array is missing or empty.
		if (WdataList.mWdataJA == null || WdataList.mWdataJA.length() == 0)
			return;
		
		// The last index is length - 1: with 5 entries, mPos 4 stays put and mPos 3 moves to 4.
		if (mPos >= WdataList.mWdataJA.length() - 1)
			return;
    	
		mPos ++;
		try {
			wdataJO = (JSONObject)WdataList.mWdataJA.get(mPos);
	
			// Only the "t" and "p" keys are read, the same ones the list adapter uses for its rows
			// and extras.
			mTitle = wdataJO.getString("t");
			mParagraph = wdataJO.getString("p");
			
			displayData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    protected void displayPrev() {
		JSONObject wdataJO;
		
		if (WdataList.mWdataJA == null || WdataList.mWdataJA.length() == 0)
			return;
		
		// Stops at the first entry; with mPos 2 a press shows entry 1.
		if (mPos <= 0)
			return;
    	
		mPos --;
		try {
			wdataJO = (JSONObject)WdataList.mWdataJA.get(mPos);
	
			mTitle = wdataJO.getString("t");
			mParagraph = wdataJO.getString("p");
			
			displayData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		if(keyCode == KeyEvent.KEYCODE_BACK )
		{
			// Returning true consumes the key, so the screen stays open under the dialog; with
			// remainder 1 the rate prompt comes on launch counts 1, 4, 7 and so on.
			if (Launcher.mLaunchCount % 3 == 1 && !getRated() && NowisStat.getInstance().getMChannelId().compareToIgnoreCase("tstore") != 0) {
				showDialog(DIALOG_RATEUS);
				return true;
			} else if (Launcher.recTitle != null) {
				showDialog(DIALOG_RECOMMEND);
				return true;
			}
		}		
		return super.onKeyDown(keyCode, event);
    }
    
	private boolean getRated()
    {
    	String PREFS_NAME = "LaunchedFile";
    	// Shares the "LaunchedFile" file and "rated" key with ViewPictureScreen, so rating from
    	// either screen stops both prompts.
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// Default is not rated
		boolean rated = settings.getBoolean("rated", false);
		
		return rated;
    }
    
    private void setRated(boolean rated)
    {
    	String PREFS_NAME = "LaunchedFile";
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	// commit writes synchronously, storing the flag before the store page opens.
    	SharedPreferences.Editor editor = settings.edit();
        
        // Set rated
        editor.putBoolean("rated", rated);
        
        // Commit changes
        editor.commit();
    }
	
    @Override
	protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;
		@SuppressWarnings("deprecation")
		AlertDialog.Builder builder = null;
		
		// showDialog builds each id once per activity and reuses it, so the recommendation dialog
		// keeps the Launcher values it saw first.
		switch (id)
        {
        case DIALOG_HELP:
            builder = new AlertDialog.Builder(this)
	                .setIcon(R.drawable.icon)
	                .setTitle(R.string.menu_help)
	                .setMessage(R.string.help_text)
	                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
	    				
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    				}
	    			});
        	dialog = builder.create();
			break;
        case DIALOG_RECOMMEND:
        	// Filled from Launcher's static recommendation fields; onKeyDown asks for this dialog
        	// only when recTitle is non-null.
        	builder = new AlertDialog.Builder(this)
        	.setIcon(new BitmapDrawable(Launcher.recIconBitmap))
        	.setTitle(getResources().getString(R.string.recommend) + ": " + Launcher.recTitle)
        	.setMessage(Launcher.recDesc);
        	
        		builder.setPositiveButton(R.string.free_download, new DialogInterface.OnClickListener() {
			    		 
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    			// Logs the download and the ad click for recGameId, then opens
			    			// recDownloadUrl in whichever app handles ACTION_VIEW; this screen
			    			// stays open.
			    			NowisStat.getInstance().sendStat(NowisStat.action_download_exit, Launcher.recGameId);
			    			NowisStat.getInstance().adRecordClicked(Launcher.recGameId);

			    			Intent intent = new Intent(Intent.ACTION_VIEW);
			    			intent.setData(Uri.parse(Launcher.recDownloadUrl));
			    			startActivity(intent);
			    		}
			    	}
        		);
        	//Handle exit. if user pressed button exit finish activity
	    	builder.setNegativeButton(R.string.download_freebies18_exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
	        
	        dialog = builder.create();
	        
	    	break;        
	    
        case DIALOG_RATEUS:
        	builder = new AlertDialog.Builder(this);
        	builder.setIcon(R.drawable.icon)
        	.setTitle(R.string.rate_us_title);

			builder.setMessage(R.string.rate_us_desc);
        		
        		builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
			    		 
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    			NowisStat.getInstance().sendStat(NowisStat.action_rateus);
			    			// Saved before leaving, so later back presses skip the rate prompt.
			    			setRated(true);
			                
			    			Intent intent = new Intent(Intent.ACTION_VIEW);
			    	        String package_name = getPackageName();
			    	        intent.setData(Uri.parse("market://details?id=" + package_name));
			    	        startActivity(intent);
			    		}
			    	}
        		);

	    	builder.setNegativeButton(R.string.menu_exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Leaving without rating keeps the flag false, so the prompt can return on a
					// later matching count.
					finish();
				}
			});
	        
	        dialog = builder.create();
	        
	    	break;        
	    	
        default:
        	dialog = null;
            break;
        }
		return dialog;
    }    
    
    @Override
	public void onPause()
	{
		super.onPause();
    	// Cleared on pause and set again in onResume, so the flag follows foreground state.
    	isRunning = false;
	}
    
    @Override
	public void onResume()
	{
		super.onResume();
		
		isRunning = true;
	}
    
}
