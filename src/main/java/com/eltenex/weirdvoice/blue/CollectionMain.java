/*
 * Shows a game page in a full-screen landscape WebView between two ad banners, after checking that
 * the Flash Player package is installed. onCreate sets up the window, starts NowisStat and checks
 * for Flash. It then configures the WebView and its two clients, sends a start statistic and
 * starts a thread that loads the game page on the UI thread two seconds later. Finally it adds the
 * banners. When Flash is missing, a dialog either copies a bundled package to app storage and
 * opens the installer, or opens a download page in the browser, depending on the Android version.
 * onPause and onResume call the WebView's methods of the same names through reflection.
 */
package com.eltenex.weirdvoice.blue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nowistech.game.NowisAdController.NowisAdView2;
import com.nowistech.game.NowisAdController.NowisStat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CollectionMain extends Activity {
	WebView mWebView;
	RelativeLayout base;
	NowisAdView2 nowisAdView, nowisAdViewBottom;
	Handler handler;
	/**
	 * Static and shared by every instance: true from onCreate or onResume until onPause.
	 */
	public static boolean isRunning = false;
	/**
	 * Help is Menu.FIRST + 1 and Exit is Menu.FIRST; onOptionsItemSelected tells the two items
	 * apart by these ids.
	 */
	private static final int HELP_MENU_ID = Menu.FIRST + 1;
	private static final int EXIT_MENU_ID = Menu.FIRST;
	private static final int DIALOG_HELP = 1;
	protected int mLayoutCode;
	private LinearLayout mLoadingLayout;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRunning = true;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// requestWindowFeature must come before setContentView, or Android throws when the content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.collectionmain);
		// NowisStat is set up before detectFlashPlayer and the statistics calls below use it.
		NowisStat.getInstance().init(this);
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
			// The hardware acceleration flag exists only from API 11, hence the version check.
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// Only shows a dialog when Flash is missing; onCreate goes on without waiting for the
		// answer.
		this.detectFlashPlayer();

		base = (RelativeLayout) this.findViewById(R.id.base);

		mWebView = (WebView) findViewById(R.id.collection_webview);
		WebSettings webSettings = mWebView.getSettings();
		// File access is off; plugins are on so the page can run Flash, and JavaScript is on for
		// the page's scripts.
		webSettings.setAllowFileAccess(false);
		webSettings.setPluginsEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
			    // Progress runs from 0 to 100; the loading indicator is hidden and the WebView
			    // shown only once the page reports a full load.
			    if (progress >= 100) {
			        mLoadingLayout = (LinearLayout)findViewById(R.id.fullscreen_loading_indicator);
			        mLoadingLayout.setVisibility(View.GONE);
			        view.setVisibility(View.VISIBLE);
			    }
			}			
			@Override
			public void onShowCustomView(View view, int requestedOrientation,
					CustomViewCallback callback) {

				super.onShowCustomView(view, callback);
				// On Android 4.0 and later, a FrameLayout custom view is added to fill base; other
				// versions or view types only get the default handling.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && view instanceof FrameLayout) {
					base.addView(view, 
							new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER));
					base.setVisibility(View.VISIBLE);

					// Only the top banner is raised above the full-size view; the bottom banner
					// keeps its place in the order.
					if( nowisAdView != null )
						base.bringChildToFront(nowisAdView);
				}
			}

		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links open in this same WebView; returning true tells the WebView the app has
				// handled the URL.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
		});
		NowisStat.getInstance().sendStat( NowisStat.action_start_game );
		String s = "launcher_game_id=" + NowisStat.getInstance().getMGameId()
				+ "&running_game_id=" + NowisStat.getInstance().getMGameId()
				+ "&device_id=" + NowisStat.getInstance().getMDeviceId()
				+ "&region=" + NowisStat.getInstance().getMRegionId()
				+ "&channel=" + NowisStat.getInstance().getMChannelId()
				+ "&version=" + NowisStat.getInstance().getMVersion()
				+ "&packageName=" + this.getPackageName()
				+ "&android_os=" + android.os.Build.VERSION.RELEASE
				+ "&build_model=" + android.os.Build.MODEL
				+ "&build_board=" + android.os.Build.BOARD
				+ "&build_brand=" + android.os.Build.BRAND
				+ "&build_CPU_abi=" + android.os.Build.CPU_ABI
				+ "&build_device=" + android.os.Build.DEVICE
				+ "&build_display=" + android.os.Build.DISPLAY
				;
		
		// When NowisStat has no channel id yet, this activity is passed to it as its context.
		if( NowisStat.getInstance().getMChannelId() == null ){
			NowisStat.getInstance().setMContext(CollectionMain.this);
		}
		
		Thread t = new Thread(){
			@Override
			public void run() {
				 try {
					// Waits 2000 ms before loading; an interrupt only ends the wait early, and the
					// load still happens.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				 // The static game id and short name are read after the delay, so they reflect
				 // CollectionLauncher's values at that moment.
				 final String url = "http://www.games-main.example/AndroidGameMP/freebies18/game.php?game_id=" + CollectionLauncher.game_id + "&game_name_short=" + CollectionLauncher.game_name_short;
				 // The WebView is only to be called from the UI thread.
				 mWebView.post(new Runnable() {
					@Override
					public void run() {
						mWebView.loadUrl(url);
					}
				 });
			}
		}; 
		t.start();
		
		
		nowisAdView = new NowisAdView2(this, null, "main_top");		
		// Banners are 320 by 50 density-independent pixels; with a density of 1.5 that gives 480
		// by 75 screen pixels.
		float scale = getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (320 * scale), (int) (50 * scale));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);		
		nowisAdView.setLayoutParams(layoutParams);
		// Banners are added after the WebView, so RelativeLayout draws them on top of it.
		base.addView(nowisAdView);
		
		nowisAdViewBottom = new NowisAdView2(this, null, "main_bottom");
		RelativeLayout.LayoutParams layoutParamsBottom = new RelativeLayout.LayoutParams((int) (320 * scale), (int) (50 * scale));
		layoutParamsBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParamsBottom.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nowisAdViewBottom.setLayoutParams(layoutParamsBottom);
		base.addView(nowisAdViewBottom);
	}
	public void detectFlashPlayer() {
		boolean installed = false;
		try {
			// Throws NameNotFoundException when the package is absent; installed then stays false
			// and the dialog is shown.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					"com.adobe.flashplayer", 0);
			if (ai != null)
				installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (!installed) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.install_flash_player)
					.setTitle(R.string.install_flash_player_title)
					.setIcon(R.drawable.flash_menu_icon)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									NowisStat.getInstance().sendStat( NowisStat.action_installFlash );
									
									// Android 4.0 and later install the bundled package; older
									// versions open a download page in the browser with the game
									// id, SDK level, channel and region.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
										installFlashPlayerFromLocal();
									}else{
										Intent intent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("http://ad.games-main.example/AndroidGameMP/ad/getFlashPlayer.php?game_id=" + NowisStat.getInstance().getMGameId() 
														+ "&sdk_level=" + android.os.Build.VERSION.SDK_INT
														+ "&channel=" + NowisStat.getInstance().getMChannelId()
														+ "&region=" + NowisStat.getInstance().getMRegionId()));
										startActivity(intent);
									}
								}
							})
					.setNegativeButton(R.string.menu_exit, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining only records a statistic; the dialog closes and the game
							// page still loads.
							NowisStat.getInstance().sendStat( NowisStat.action_denyFlash );
						}}).show();

		}
	}

	public void installFlashPlayerFromLocal() {
		AssetManager assetManager = this.getAssets();
		// The app's own folder on external storage, which other apps can't write to before the
		// installer reads the package.
		File dir = getExternalFilesDir(null);
		// If there is no asset manager or no external files folder, nothing happens and no message
		// is shown.
		if (assetManager != null
				&& dir != null) {
			try {
				InputStream in = assetManager.open("inst");
				OutputStream out = null;
				try {
					// Any inst.apk already in the folder is overwritten.
					out = new FileOutputStream(dir.toString() + "/inst.apk");
					byte[] buffer = new byte[1024];
					int read;
					// Copies in 1 KB chunks until read returns -1 at the end of the asset.
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}

					// write the output file
					out.flush();
				} finally {
					// Both streams are closed even when the copy fails; the exception then reaches
					// the outer catch, which shows the toast.
					in.close();
					if (out != null)
						out.close();
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.fromFile(new File(dir.toString()
								+ "/inst.apk")),
						"application/vnd.android.package-archive");
				// The installer is opened only after a full copy; a failure here is also caught
				// and shown as the toast.
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, R.string.install_flash_player_failed, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isRunning = false;
		// Calls the WebView's public no-argument onPause; a lookup or call failure is only
		// printed.
		this.callHiddenWebViewMethod("onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		isRunning = true;
		this.callHiddenWebViewMethod("onResume");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// ***Menu related***//
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Help is added first, so it appears before Exit in the menu.
		menu.add(0, HELP_MENU_ID, 0, R.string.menu_help).setShortcut('1', 'z');
		menu.add(0, EXIT_MENU_ID, 0, R.string.menu_exit).setShortcut('2', 'z');
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case EXIT_MENU_ID:
			this.finish();
			return true;
		case HELP_MENU_ID:
			this.showDialog(DIALOG_HELP);
			return true;
		}
		// Ids not handled here go to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_HELP:
			dialog = new AlertDialog.Builder(CollectionMain.this)
					.setIcon(R.drawable.icon).setTitle(R.string.menu_help)
					.setMessage(CollectionLauncher.desc)
					.setPositiveButton(R.string.alert_ok,

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					})

					.create();
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	// Deal with hidden webview methods...
	private void callHiddenWebViewMethod(String name) {
		if (mWebView != null) {
			try {
				// getMethod finds only public methods with no arguments, so a missing method ends
				// in the NoSuchMethodException branch.
				Method method = WebView.class.getMethod(name);
				method.invoke(mWebView);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
}
