/*
 * Launches the app's launcher activity under Robolectric and checks the splash screen's behaviour:
 * its title, one music play, the optional ad dialog, and MainActivity starting exactly 1500 ms
 * after the last step. Each test first sets the active network on the shadow ConnectivityManager.
 * On Wi-Fi, AsyncTasks wait in a paused executor until launchOnWifi runs them, while a local
 * HttpServer serves the ad JSON. Tests launch, optionally click through clickAndIdle, then call
 * assertMainOpensAfterSplash, which measures from the shared stepStart.
 */
package com.lanrinor.junglemonkey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * AsyncTasks queue here and run only on runAll, so a test can see whether a sync was queued
	 * before anything runs.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private ActivityController<? extends Activity> controller;
	private HttpServer adServer;
	private long stepStart; // layout passes move the clock too: the 1500 ms count from here

	@Before
	public void setUp() {
		// Robolectric decodes no audio: the host gives music1's length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.music1), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// This must happen before any launch, or the activity's tasks would go to the default
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown() {
		if (adServer != null) adServer.stop(0);
	}

	/**
	 * A null networkType leaves no active network at all. The class comes from the launch intent,
	 * so the tests also confirm that the launcher activity is a SplashScreen.
	 */
	private SplashScreen launch(Integer networkType) throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(networkType == null ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
		// This is taken before setup, because setup's layout passes already advance the clock.
		stepStart = SystemClock.uptimeMillis();
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup();
		return (SplashScreen) controller.get();
	}

	/** On Wi-Fi, the ad server answering this flag (none listening for null). */
	private SplashScreen launchOnWifi(String flag) throws Exception {
		if (flag != null) {
			// The JSON uses single quotes, which org.json's parser accepts.
			byte[] body = ("{'adv_txt_showtextad':'" + flag + "','adv_txt':'Banana Run','adv_txt_desc':'Try it','adv_txt_marketid':'com.example.banana'}").getBytes();
			// The server is kept in a field so that tearDown can stop it, and the fixed port is
			// free again for the next launchOnWifi.
			adServer = HttpServer.create(new InetSocketAddress("localhost", 8321), 0);
			adServer.createContext("/ad.json", exchange -> {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			adServer.start();
		}
		SplashScreen splash = launch(ConnectivityManager.TYPE_WIFI);
		// This runs the queued sync on the test thread; clickAndIdle then idles the main looper so
		// that anything the sync posted, such as the dialog, appears.
		background.runAll();
		return clickAndIdle(splash, null);
	}

	private SplashScreen clickAndIdle(SplashScreen splash, AlertDialog dialog) {
		stepStart = SystemClock.uptimeMillis();
		if (dialog != null) dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		return splash;
	}

	private void assertMainOpensAfterSplash(SplashScreen splash) {
		// With stepStart at 100 and the clock at 130, this idles 1469 ms to 1599, one millisecond
		// short of the splash delay; the next idle reaches 1600, where the start must appear.
		ShadowLooper.idleMainLooper(stepStart + 1499 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// A single child under content shows that MainActivity set its layout.
		assertEquals(1, ((ViewGroup) main.findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void launcherShowsSplashPlaysMusicOnceAndOpensMainWithoutNetwork() throws Exception {
		SplashScreen splash = launch(null);
		assertEquals(app.getString(R.string.app_name), ((TextView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
		assertTrue(splash.musicPlayer.isPlaying());
		assertFalse(splash.musicPlayer.isLooping());
		assertEquals(0.5f, shadowOf(splash.musicPlayer).getLeftVolume(), 0);
		assertMainOpensAfterSplash(splash);
	}

	@Test
	public void mobileNetworkSkipsTheAdSync() throws Exception {
		SplashScreen splash = launch(ConnectivityManager.TYPE_MOBILE);
		assertFalse(background.hasQueuedTasks());
		assertMainOpensAfterSplash(splash);
	}

	@Test
	public void backKeyIsIgnoredAndNoInterstitialShows() throws Exception {
		SplashScreen splash = launch(null);
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(splash.isFinishing());
		// Calling this with no interstitial loaded must return without throwing.
		splash.displayInterstitial();
	}

	@Test
	public void adDialogOkOpensTheMarketAndResumingOpensMain() throws Exception {
		SplashScreen splash = launchOnWifi("1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Banana Run", shadowOf(dialog).getTitle());
		assertEquals("Try it", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent market = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.banana", market.getDataString());
		stepStart = SystemClock.uptimeMillis();
		// Returning from the market through pause and resume restarts the 1500 ms wait, so
		// stepStart is reset just before it.
		controller.pause().resume();
		assertMainOpensAfterSplash(splash);
	}

	@Test
	public void adDialogCancelOrBackOpensMain() throws Exception {
		assertMainOpensAfterSplash(clickAndIdle(launchOnWifi("1"), ShadowAlertDialog.getLatestAlertDialog()));
		// This stops the first server so the second launch can bind the same port.
		tearDown();
		SplashScreen splash = launchOnWifi("1");
		ShadowAlertDialog.getLatestAlertDialog().cancel(); // the back key or a tap outside
		assertMainOpensAfterSplash(clickAndIdle(splash, null));
	}

	@Test
	public void flagOtherThanOneOrFailedSyncOpensMainWithoutDialog() throws Exception {
		// With "0" the server answers a flag other than "1"; with null no server listens, so the
		// fetch fails.
		for (String flag : new String[] {"0", null}) {
			tearDown();
			assertMainOpensAfterSplash(launchOnWifi(flag));
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
	}
}
