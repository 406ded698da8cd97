package com.lanrinor.junglemonkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the text-ad settings from the ad server (R.string.ad_url) and stores them in the
 * default preferences; a failed fetch leaves the stored ones as they were.
 */
public class DownloadAd {
	private static final String[] keys = {"adv_txt_showtextad", "adv_txt", "adv_txt_desc", "adv_txt_marketid"};

	private Context context;

	public DownloadAd(Context context) {
		this.context = context;
	}

	public void startSynchronization() {
		try {
			InputStream in = new URL(context.getString(R.string.ad_url)).openStream();
			JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			SharedPreferences.Editor ep = PreferenceManager.getDefaultSharedPreferences(context).edit();
			for (String key : keys) {
				ep.putString(key, json.getString(key));
			}
			ep.commit();
		} catch (Exception e) {
			Log.v("d", "ad sync failed: " + e);
		}
	}
}
