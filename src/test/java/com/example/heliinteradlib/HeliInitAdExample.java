/*
 * Drives HeliInitAd as an app would, inside a Robolectric activity: adLoader aims the loader's
 * three endpoint fields at the adservice base, and run calls HeliLoadAd loads times. After each
 * call, idleUntil turns the paused main looper until Listener counts one more ended load. If any
 * load delivered ads, run clicks the first and prints the intent the activity was asked to start.
 * HeliInitAdTest reuses all three helpers.
 */
package com.example.heliinteradlib;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library as an app uses it, with Robolectric as the Android host:
 * mvn -q test -Dtest=HeliInitAdExample -Dadservice=http://127.0.0.1:PORT -Dpackagename=PKG [-Dloads=N]
 */
@RunWith(RobolectricTestRunner.class)
public class HeliInitAdExample {

	/** Prints each callback, keeps the last of each, and counts the loads that ended. */
	static class Listener implements HeliInitAd.HeliInterAdListener {
		volatile String ready, error;
		volatile ArrayList<InterItems> loaded;
		volatile int ended;

		@Override
		public void onInterAdReady(String message) {
			System.out.println("ready: " + message);
			ready = message;
		}

		@Override
		public void onInterAdLoaded(ArrayList<InterItems> interads) {
			InterItems ad = interads.get(0);
			System.out.println("loaded: " + ad.getBanner_package() + " " + ad.getApp_img() + " "
					+ ad.getApp_bmp().getWidth() + "x" + ad.getApp_bmp().getHeight());
			loaded = interads;
			// Loaded and error both raise ended while ready does not, so a caller waits for either
			// outcome by comparing ended with its value from before the call.
			ended++;
		}

		@Override
		public void onInterAdError(String message) {
			System.out.println("error: " + message);
			error = message;
			ended++;
		}
	}

	/** An ad loader of the activity's, pointed at the ad server under adservice. */
	static HeliInitAd adLoader(Activity activity, String adservice, Listener listener) {
		HeliInitAd heliInitAd = new HeliInitAd(activity);
		heliInitAd.APIHBANNER = adservice + "/inter_adservice/interad.php";
		heliInitAd.APIHBANNER_RANDOM = adservice + "/inter_adservice/interad_random.php";
		heliInitAd.APIHCLICKCOUNT = adservice + "/inter_adservice/updateclickcount_native.php";
		heliInitAd.setHeliInterAdListener(listener);
		return heliInitAd;
	}

	/** Runs the paused main looper until done holds or ten seconds pass. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10_000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// The paused looper runs posted tasks only when idled; each pass advances it 100 ms,
			// and the real 20 ms sleep gives background work time to post its result.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	@Test
	public void run() throws InterruptedException {
		String packagename = System.getProperty("packagename", "app.lockscreen.letter");
		int loads = Integer.parseInt(System.getProperty("loads", "1"));
		Activity activity = Robolectric.setupActivity(Activity.class);
		Listener listener = new Listener();
		HeliInitAd heliInitAd = adLoader(activity, System.getProperty("adservice", "http://127.0.0.1:8080"), listener);
		for (int i = 1; i <= loads; i++) {
			// Copied into an effectively final local so the lambda can compare against the count
			// from before this call.
			int ended = listener.ended;
			heliInitAd.HeliLoadAd(activity, packagename);
			idleUntil(() -> listener.ended > ended);
		}
		// loaded keeps the last successful list, so this runs even when the final load failed.
		if (listener.loaded != null) {
			heliInitAd.AdClickNative(listener.loaded.get(0).getBanner_package());
			System.out.println("started: " + shadowOf(activity).getNextStartedActivity().toUri(0));
			Thread.sleep(1000); // lets the click report reach the server before the JVM ends
		}
	}
}
