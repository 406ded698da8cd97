// Stand-in for the ad SDK's app-event callback (Google Play services ads, not served here).
package com.google.android.gms.ads.doubleclick;

public interface AppEventListener {
	void onAppEvent(String name, String data);
}
