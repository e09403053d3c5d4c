/*
 * Shows a full-screen image browser: on creation it scans the generated drawable ids for two name
 * prefixes, fills a Gallery strip with the thumbnail ids, and loads the full image at the same
 * list position into a zoomable ImageViewTouch whenever an item is clicked. The initial selection,
 * Next, Prev and setSelectedPicture all go through performItemClick. That call lands in
 * onItemClick and updates photo_id and bitmapOrg, which the Save button later reads. The back key
 * may open a rate-us or recommendation dialog built in onCreateDialog, and the rated flag for it
 * lives in the "LaunchedFile" shared preferences.
 */
package com.eltenex.weirdvoice.blue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.nowistech.game.NowisAdController.NowisStat;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ViewPictureScreen extends Activity implements AdapterView.OnItemClickListener
{
	Drawable image;
	protected static int AD_TIMEOUT = 60000;
	private ImageViewTouch mImageViewTouch;
	/**
	 * Full-size bitmap of the current picture, replaced by every onItemClick and compressed by the
	 * Save button; it is null until the first item click.
	 */
	Bitmap bitmapOrg;
	Bundle bundle;
	Canvas canvas;
	BitmapDrawable bmd;
	/**
	 * Position of the current picture in both id lists; onItemClick sets it, and the Next and Prev
	 * targets and the saved file name are derived from it.
	 */
	int photo_id;
	private Gallery mGallery;
	private Button mSaveButton;
	int velocity = 2;
	private Button mNextButton;
	private Button mPrevButton;
	private Button mMoreButton;
	
	/**
	 * Static, so all instances share it: true from onCreate and onResume until onPause.
	 */
	static boolean isRunning = false;
	/**
	 * Thumbnail drawable ids indexed by Gallery position; onItemClick reads mImageIds with the
	 * same position, so the two lists must line up in count and order.
	 */
	List<Integer> mThumbIds = new ArrayList<Integer>();
	List<Integer> mImageIds = new ArrayList<Integer>();
	
	private static final int DIALOG_HELP = 1;
	private static final int DIALOG_RECOMMEND = 2;
	private static final int DIALOG_RATEUS = 3;
	
	/**
	 * Set to the latest created instance in onCreate and not cleared in this class.
	 */
	public static ViewPictureScreen _instance;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Collect thumbnail and full image resource ids by name prefix
		Field[] fields = R.drawable.class.getFields();
		mThumbIds.clear();
		mImageIds.clear();
		for (Field field : fields) {
			// The thumbnail prefix is tested first, and "thumbnail_ggimage" does not start with
			// "ggimage", so each field goes to at most one list; getInt reads the static int
			// value, and for a static field its object argument is ignored.
			if (field.getName().startsWith("thumbnail_ggimage"))
				try {
					mThumbIds.add(Integer.valueOf(field.getInt(android.R.drawable.class)));
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			else if (field.getName().startsWith("ggimage"))
				try {
					mImageIds.add(Integer.valueOf(field.getInt(android.R.drawable.class)));
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				
		}
		
		isRunning = true;
		_instance = this;
		
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// setContentView triggers onContentChanged, which binds mImageViewTouch before the initial
		// item click below needs it.
		setContentView(R.layout.viewpicture);
		
		photo_id = 1;
		
		mGallery = (Gallery) findViewById(R.id.gallery);
		
		ImageAdapter img = new ImageAdapter(this);
        mGallery.setAdapter(img);

        //setting click event for each item of gallery
        mGallery.setOnItemClickListener(this);
        
        // The listener must be registered before this call, because performItemClick reaches
        // onItemClick only through it; position 1 loads the second picture, so at least two images
        // are needed.
        mGallery.performItemClick(null, photo_id, 0);
        mGallery.setSelection(photo_id);
        
		mNextButton = (Button) findViewById(R.id.Next);
		mNextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps forward: with 5 thumbnails and photo_id 4, (4 + 1) % 5 = 0 returns to the
				// first picture; the modulo needs a non-empty thumbnail list.
				mGallery.setSelection((photo_id + 1) % mThumbIds.size());
				mGallery.performItemClick(null, (photo_id + 1) % mThumbIds.size(), 0);
			}
		});
		
		mPrevButton = (Button) findViewById(R.id.Prev);
		mPrevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding the size before the modulo keeps the index non-negative: with 5
				// thumbnails and photo_id 0, (0 - 1 + 5) % 5 = 4 goes to the last picture, where a
				// bare -1 % 5 would be -1 in Java.
				mGallery.setSelection((photo_id - 1 + mThumbIds.size()) % mThumbIds.size());
				mGallery.performItemClick(null, (photo_id - 1 + mThumbIds.size()) % mThumbIds.size(), 0);
			}
		});
		
		mSaveButton = (Button) findViewById(R.id.Save);
		mSaveButton.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				try 
				{	
					String extStorageState = Environment.getExternalStorageState();
					
					// Writing is attempted only while external storage is mounted; otherwise a
					// toast reports it and no file is written.
					if (extStorageState.equals(Environment.MEDIA_MOUNTED))
					{
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					
						// Re-encodes the shown bitmap as JPEG at quality 40 into memory; with no
						// picture loaded bitmapOrg is null, and the resulting exception ends in
						// the "Not saved" toast.
						bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
						
						String fullpath = Environment.getExternalStorageDirectory() + File.separator + "pictures";
						
						// The name depends only on the position, e.g. photo_id 3 gives
						// pictures/Image_3.jpg under the storage root, so saving the same picture
						// again overwrites the earlier file.
						String fullname = fullpath + File.separator + "Image_"+photo_id+".jpg";

						File dir = new File(fullpath);
						
						// mkdir creates only this one directory level.
						if(!dir.exists() ) dir.mkdir();

						File f = new File(fullname);
												
						// createNewFile returns false rather than failing when the file already
						// exists; the stream below truncates it either way.
						f.createNewFile();
						
						FileOutputStream fo;
						
						fo = new FileOutputStream(f);
						
						try {
							fo.write(bytes.toByteArray());
						} finally {
							// Closing in finally releases the file even if the write throws; that
							// exception still reaches the outer catch.
							fo.close();
						}
						
						// Asks the media scanner to scan the new file so it shows up in gallery
						// apps.
						MediaScannerConnection.scanFile(ViewPictureScreen.this, new String[] { fullname }, null, null);
						
						Toast.makeText(ViewPictureScreen.this, "Saved To " + fullname, Toast.LENGTH_LONG).show();
					}
					else 
					{
						Toast.makeText(ViewPictureScreen.this, "No SDcard is mounted", Toast.LENGTH_LONG).show();
					}
					
				} 
				catch (Exception e) 
				{
					// Any failure, IO errors and a null bitmap included, ends here and is shown
					// with its message instead of ending the screen.
					e.printStackTrace();
					Toast.makeText(ViewPictureScreen.this, "Not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		mMoreButton = (Button) findViewById(R.id.More);
		mMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// Reports the tap through NowisStat before GameList is opened.
				NowisStat.getInstance().sendStat(NowisStat.action_view_more_games);
				i.setClass(ViewPictureScreen.this, GameList.class);
				startActivityForResult(i, 0);
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// Cleared on pause and set again in onResume, so the static flag follows foreground state.
		isRunning = false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		isRunning = true;
	}
	
	private boolean getRated()
    {
    	// Same "LaunchedFile" file that WdataDetail and the list adapter use; mode 0 is
    	// MODE_PRIVATE.
    	String PREFS_NAME = "LaunchedFile";
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// Default is not rated
		boolean rated = settings.getBoolean("rated", false);
		
		return rated;
    }
    
    private void setRated(boolean rated)
    {
    	String PREFS_NAME = "LaunchedFile";
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	// commit writes synchronously, so the flag is stored before the rate-us dialog opens the
    	// store page.
    	SharedPreferences.Editor editor = settings.edit();
        
        // Set rated
        editor.putBoolean("rated", rated);
        
        // Commit changes
        editor.commit();
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		if(keyCode == KeyEvent.KEYCODE_BACK )
		{
			// Offers rating on launch counts 0, 3, 6 and so on, unless already rated or on the
			// "tstore" channel. WdataDetail uses remainder 1 instead. While a dialog shows, the
			// key event is consumed, so the screen stays open under it.
			if (Launcher.mLaunchCount % 3 == 0 && !getRated() && NowisStat.getInstance().getMChannelId().compareToIgnoreCase("tstore") != 0) {
				showDialog(DIALOG_RATEUS);
				return true;
			} else if (Launcher.recTitle != null) {
				showDialog(DIALOG_RECOMMEND);
				return true;
			}
		}		
		// Other keys, and back when neither dialog applies, take the default path, which for back
		// finishes the activity.
		return super.onKeyDown(keyCode, event);
    }
	
    @Override
	protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;
		@SuppressWarnings("deprecation")
		AlertDialog.Builder builder = null;
		
		// showDialog builds each id once per activity and reuses it afterwards, so the
		// recommendation dialog keeps the Launcher values it saw on first display.
		switch (id)
        {
        case DIALOG_HELP:
            builder = new AlertDialog.Builder(this)
	                .setIcon(R.drawable.icon)
	                .setTitle(R.string.menu_help)
	                .setMessage(R.string.help_text)
	                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
	    				
	    				// An empty handler still closes the dialog, since AlertDialog buttons
	    				// dismiss it by default.
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    				}
	    			});
        	dialog = builder.create();
			break;
        case DIALOG_RECOMMEND:
        	// Built from Launcher's static recommendation fields; onKeyDown asks for this case
        	// only when recTitle is non-null.
        	builder = new AlertDialog.Builder(this)
        	.setIcon(new BitmapDrawable(Launcher.recIconBitmap))
        	.setTitle(getResources().getString(R.string.recommend) + ": " + Launcher.recTitle)
        	.setMessage(Launcher.recDesc);
        	
        		builder.setPositiveButton(R.string.free_download, new DialogInterface.OnClickListener() {
			    		 
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    			// Logs the download and the ad click for recGameId, then hands
			    			// recDownloadUrl to whatever app handles ACTION_VIEW; this screen
			    			// itself stays open.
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
			    			// Saved before leaving, so getRated turns true and later back presses
			    			// go straight to the recommendation check.
			    			setRated(true);
			                
			    			Intent intent = new Intent(Intent.ACTION_VIEW);
			    	        String package_name = getPackageName();
			    	        // The market scheme with this app's package name targets its store
			    	        // page.
			    	        intent.setData(Uri.parse("market://details?id=" + package_name));
			    	        startActivity(intent);
			    		}
			    	}
        		);

	    	builder.setNegativeButton(R.string.menu_exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Exiting from the rate prompt records no rating, so the prompt can return on
					// a later matching launch count.
					finish();
				}
			});
	        
	        dialog = builder.create();
	        
	    	break;        
	    	
        default:
        	// Unknown ids produce no dialog.
        	dialog = null;
            break;
        }
		return dialog;
    }
    
    @Override
    public void onContentChanged()
	{
		super.onContentChanged();
		
		// setContentView calls this hook, so the zoom view is looked up as soon as the layout is
		// in place, ahead of the first onItemClick.
		mImageViewTouch = (ImageViewTouch)findViewById(R.id.imageViewTouch);
	}
    
    public void setSelectedPicture(int pos)
	{
		photo_id = pos;
		// The click sets photo_id again and loads the matching bitmap; setSelection then scrolls
		// the strip to it.
		mGallery.performItemClick(null, photo_id, 0);
		mGallery.setSelection(photo_id);
	}
    
	public View makeView() {
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		return imageView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reached from user taps and from every performItemClick in this class; view is null for
		// the latter because they pass null.
		photo_id = position;
		
		// The Gallery position also indexes the full-image list, so mImageIds needs an entry for
		// every thumbnail.
		InputStream is = getResources().openRawResource(mImageIds.get(position));
		bitmapOrg = BitmapFactory.decodeStream(is);
		try {
			// The bitmap is fully decoded by now, so the stream can be closed before the image is
			// shown.
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mImageViewTouch.setImageBitmap(bitmapOrg, null, ImageViewTouch.ZOOM_INVALID, ImageViewTouch.ZOOM_INVALID);
		mImageViewTouch.setImageBitmap(bitmapOrg);
	}
	
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	 /**
	  * Inner class that reads the outer mThumbIds directly, so its count follows that list; item
	  * and id are both just the position.
	  */
	 public class ImageAdapter extends BaseAdapter {
	        private Context mContext;

	        public ImageAdapter(Context c) {
	            mContext = c;
	        }

	        public int getCount() {
	            return mThumbIds.size();
	        }

	        public Object getItem(int position) {
	            return position;
	        }

	        public long getItemId(int position) {
	            return position;
	        }

	        public View getView(int position, View convertView, ViewGroup parent) {
	            ImageView i = null;
				// Reuses a recycled view when the Gallery supplies one and creates and sizes a new
				// ImageView only otherwise; either way this position's thumbnail is set.
				if (convertView == null) {
					i = new ImageView(mContext);

					i.setAdjustViewBounds(true);
					i.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT,
	                	LayoutParams.WRAP_CONTENT));
				} else {
					i = (ImageView) convertView;
				}

	            i.setImageResource(mThumbIds.get(position));

	            return i;
	        }
	    }


}
