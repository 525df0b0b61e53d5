/*
 * Each test gets a fresh activity and loader aimed at one AdService, which the class starts on a
 * free port with ads from interads.tsv. setUp also resets HeliInitAd's static cache and rate,
 * which would otherwise carry over from one test to the next. Loads go through load(), which waits
 * for either callback. Installed apps are set through Robolectric's shadow package manager,
 * started intents are read from the activity's shadow, and clicks are read from the server's own
 * count.
 */
package com.example.heliinteradlib;

import static com.example.heliinteradlib.HeliInitAdExample.adLoader;
import static com.example.heliinteradlib.HeliInitAdExample.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adservice.AdService;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Loading, showing, rotating, refusing and clicking ads, through HeliInitAd as the example joins
 * it, against the ad server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HeliInitAdTest {

	/**
	 * The plain endpoint returns the first ad whose package differs from the one sent, so
	 * FLASHLIGHT has to be the first line of interads.tsv with a package other than APP.
	 */
	private static final String APP = "app.lockscreen.letter";
	private static final String FLASHLIGHT = "com.example.flashlight";
	private static AdService adService;

	private final HeliInitAdExample.Listener listener = new HeliInitAdExample.Listener();
	private Activity activity;
	private SharedPreferences prefs;
	private HeliInitAd heliInitAd;

	@BeforeClass
	public static void startAdService() throws Exception {
		adService = new AdService(0, Path.of("stubs/adservice/interads.tsv"));
	}

	@AfterClass
	public static void stopAdService() {
		adService.stop();
	}

	@Before
	public void setUp() {
		// 5 is only a starting rate; the first test expects a load to replace it with the fetched
		// ad's refresh_rate of 2.
		HeliInitAd.arrAdInter = new ArrayList<InterItems>();
		HeliInitAd.REFRESH_RATE = 5;
		activity = Robolectric.setupActivity(Activity.class);
		prefs = activity.getSharedPreferences("heli_inter_prefs", Activity.MODE_PRIVATE);
		heliInitAd = adLoader(activity, adService.url(), listener);
	}

	private void load() throws InterruptedException {
		int ended = listener.ended;
		heliInitAd.HeliLoadAd(activity, APP);
		// Collects garbage while waiting, as a busy app would: a load must not lose its image.
		idleUntil(() -> {
			System.gc();
			return listener.ended > ended;
		});
	}

	private void install(String packagename) {
		PackageInfo info = new PackageInfo();
		info.packageName = packagename;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	@Test
	public void firstLoadFetchesAnAdForAnotherAppAndCachesIt() throws Exception {
		load();

		assertEquals("loading..", listener.ready);
		assertSame(HeliInitAd.arrAdInter, listener.loaded);
		InterItems ad = listener.loaded.get(0);
		assertEquals(FLASHLIGHT, ad.getBanner_package());
		assertEquals(adService.url() + "/inter_adservice/img/flashlight.png", ad.getApp_img());
		assertEquals(64, ad.getApp_bmp().getWidth());
		assertEquals(2, HeliInitAd.REFRESH_RATE);
		assertEquals(1, prefs.getInt("heli_key_" + FLASHLIGHT, -1));
	}

	@Test
	public void cachedAdComesBackUnderItsRefreshRateThenRotates() throws Exception {
		// Trace with rate 2: the first load stores count 1, the second is expected to reuse the
		// cached object and store 2, and the third has to rotate to the random endpoint.
		load();
		InterItems first = listener.loaded.get(0);
		load();
		assertSame(first, listener.loaded.get(0));
		assertEquals(2, prefs.getInt("heli_key_" + FLASHLIGHT, -1));

		ArrayList<InterItems> held = listener.loaded;
		load();
		assertEquals("loading in random..", listener.ready);
		// held still holds first, so rotation is expected to assign a new list to arrAdInter
		// rather than clear the old one in place.
		assertSame(first, held.get(0));
		InterItems random = listener.loaded.get(0);
		assertNotEquals(FLASHLIGHT, random.getBanner_package());
		assertEquals(64, random.getApp_bmp().getWidth());
		assertEquals(List.of(random), HeliInitAd.arrAdInter);
		assertEquals(0, prefs.getInt("heli_key_" + random.getBanner_package(), -1));
	}

	@Test
	public void rotationSkipsInstalledAppsAndStopsWhenAllAre() throws Exception {
		load();
		install(FLASHLIGHT);
		install("com.example.calculator");

		// With FLASHLIGHT and the calculator installed, rotation is expected to land on APP's own
		// ad; once APP is installed too, no ad is left and the error callback carries the message
		// instead.
		load();
		assertEquals("loading in random..", listener.ready);
		assertEquals(APP, listener.loaded.get(0).getBanner_package());

		install(APP);
		load();
		assertEquals("No ad for an app that is not installed", listener.error);
	}

	@Test
	public void refusalReachesTheListenerFromEitherFetch() throws Exception {
		// single.tsv lists only ads for APP, as the expected refusal shows: the server sends that
		// message only when every ad's package equals the one asked for.
		AdService single = new AdService(0, Path.of("stubs/adservice/single.tsv"));
		try {
			heliInitAd = adLoader(activity, single.url(), listener);
			load();
			assertEquals("No ad for an app other than " + APP, listener.error);
			assertTrue(HeliInitAd.arrAdInter.isEmpty());

			// A cached APP ad with count 5, matching the rate from setUp, is expected to send the
			// next load straight to the random endpoint, which refuses the same way.
			InterItems cached = new InterItems();
			cached.setBanner_package(APP);
			HeliInitAd.arrAdInter.add(cached);
			prefs.edit().putInt("heli_key_" + APP, 5).commit();
			// Cleared so the next assertion can pass only on this load's error, not the first
			// one's.
			listener.error = null;
			load();
			assertEquals("loading in random..", listener.ready);
			assertEquals("No ad for an app other than " + APP, listener.error);
			assertNull(listener.loaded);
		} finally {
			single.stop();
		}
	}

	@Test
	public void clickIsReportedAndOpensTheStore() throws Exception {
		heliInitAd.AdClickNative(FLASHLIGHT);
		assertEquals("market://details?id=" + FLASHLIGHT, shadowOf(activity).getNextStartedActivity().getDataString());
		idleUntil(() -> adService.clicks(FLASHLIGHT) == 1);
		assertEquals(1, adService.clicks(FLASHLIGHT));

		String web = "https://play.google.com/store/apps/details?id=" + FLASHLIGHT;
		shadowOf(activity.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		heliInitAd.AdClickNative(FLASHLIGHT);
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
