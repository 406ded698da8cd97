/*
 * Shows a splash layout, plays a one-shot music clip and, after a 1500 ms delay, opens
 * MainActivity and finishes itself. On Wi-Fi it first runs DownloadAd's synchronization on a
 * background task, then reads text-ad settings from the default shared preferences and may show a
 * dialog. Choosing OK in that dialog opens a store listing and sets a flag, so onResume continues
 * to the main screen when the user returns. Cancel, dismissal or no Wi-Fi go straight to the
 * delayed jump. The back key is swallowed while this screen is up.
 */
package com.lanrinor.junglemonkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.AppEventListener;

import java.util.Random;

public class SplashScreen  extends Activity  implements AppEventListener {
	/**
	 * App events are received but ignored.
	 */
	@Override
	public void onAppEvent(String name, String data) {
	}

	public static final String best_score_key = "score";
	public static final String score_save_name = "score_save";
	
	protected boolean _active = true;
	protected boolean showRequestPage = true;
	protected int _splashTime = 1500; // time to display the splash screen in ms
	
	private InterstitialAd interstitial;
	private DownloadAd dad;
	/**
	 * Set when a dialog button sends the user to the store; onResume reads it to move on once the
	 * user comes back.
	 */
	private boolean isClickDialogAlert = false;
	
	MediaPlayer musicPlayer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		interstitial = new InterstitialAd(this);
		
		// Only a Wi-Fi connection triggers the ad sync; mobile data or no network skips to the
		// timed jump.
		if(isWifiConnected()){			
			dad = new DownloadAd(this);	
			SynchronizedAd sad = new SynchronizedAd();
			sad.execute("");
		}else{
			pageJumper();
		}
	
        // The list holds one track, so nextInt(1) always returns 0 and music1 plays.
        int[] bglist = {R.raw.music1};
        Random r = new Random();
    	musicPlayer=MediaPlayer.create(getApplicationContext(),bglist[r.nextInt(bglist.length)]);
    	musicPlayer.setLooping(false);
    	musicPlayer.seekTo(0);
    	musicPlayer.setVolume(0.5f,0.5f);
    	// The player is released as soon as the clip ends, since it does not loop.
    	musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    		public void onCompletion(MediaPlayer mp) {
    			mp.release();
    		}
    	});
    	musicPlayer.start();
	}

	/**
	 * Returns true only when the active network is Wi-Fi; a missing manager or no active network
	 * gives false.
	 */
	private boolean isWifiConnected() {
		ConnectivityManager connManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connManager != null){
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		if(activeNetwork == null) return false;
		if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) return true;
		}
		return false;
	}
	
	private void showRatingDialog() {
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher)
		.setTitle("Rating")
		.setMessage("Please give us 5 stars rating! You will get different journey!")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent localIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
	        	startActivity(localIntent);
			    isClickDialogAlert = true;
	            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
	            SharedPreferences.Editor ep = prefs.edit();
	            long currenttimemillis = System.currentTimeMillis();
	            // Stores a time 432000000 ms after now, plus a flag marking that the rating page
	            // was opened.
	            ep.putLong("lastchecktime", 432000000 + currenttimemillis );
	            ep.putBoolean("isRatingFiveStar", true);
	            ep.commit();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				pageJumper();
			}
		})
		.setCancelable(false)
		.show();	
	}
	
	/**
	 * Each call posts its own delayed runnable on a new Handler, so the main screen starts
	 * _splashTime ms after whichever call came first.
	 */
	private void pageJumper() {
		showRequestPage = false;
		// open the main screen after the splash delay
		Handler timer = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				Intent intent = new Intent();
				intent.setClass(SplashScreen.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		};
		timer.postDelayed(r, _splashTime);
     }
	 
	 /**
	  * The sync runs off the main thread; onPostExecute then runs on the main thread, so the
	  * preferences are read only after startSynchronization has returned.
	  */
	 private class SynchronizedAd extends AsyncTask<String, Integer, String>{		    
		    protected String doInBackground(String... args) {
		    	dad.startSynchronization();	    	    	
		        return null;
		    }

		    protected void onPostExecute(String result) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
                String showtextad = prefs.getString("adv_txt_showtextad", "");
                String title= prefs.getString("adv_txt", "");
                String desc = prefs.getString("adv_txt_desc", "");
                String marketid = prefs.getString("adv_txt_marketid", "");
	    		
                // The dialog appears only when the stored value is "1" in any case; the empty
                // default skips it and jumps on.
                if(showtextad.equalsIgnoreCase("1")){
	    			//show it                    
		        	new AlertDialog.Builder(SplashScreen.this)
    		    	.setIcon(android.R.drawable.ic_dialog_alert)
    		        .setTitle(title)
		            .setMessage(desc)
		            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + marketid)));
		                    isClickDialogAlert = true;
		                 }
		            })
		            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                   pageJumper();
		                }
		            })
		            .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                // Back or an outside touch cancels the dialog, which must also lead on, or
		                // the splash would stay open.
		                public void onCancel(DialogInterface dialog) {
		                   pageJumper();
		                }
		            }).show();
		        	
            		
		    	}else{
		    		pageJumper();
		    	}
		    }
		    	    
		}

	 /**
	  * Coming back from the store after OK resumes this activity, which is the only path onward
	  * from that button.
	  */
	 protected void onResume() {
		if(isClickDialogAlert){
			pageJumper();
		}
		 super.onResume();
	 }
	 
	 /**
	  * Shows the interstitial only if it has finished loading; otherwise the call does nothing.
	  */
	 public void displayInterstitial() {
		    if (interstitial.isLoaded()) {
		        interstitial.show();
		    }
		 }
	 

	 public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			Log.v("d", "keyCode="+keyCode);
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{				
				// Returning false without calling super skips the default back handling, so back
				// cannot close the splash.
				return false;
			}
			return super.onKeyDown(keyCode, event);
		}
	
}
