/*
 * Tests how MainActivity loads the latest-apps list through LatestAppsParser. Titles, store links
 * and ad flags are read from served XML, and the interstitial ad is chosen, downloaded, saved
 * under the files folder and started. AsyncTasks run inline, and files are served over the
 * StandInServer rule. The root is either its own WWW folder or a temporary folder filled by serve.
 * launch builds the main screen and drains the main looper, so the parse and any screen it starts
 * are done before the assertions run. One test also drives the interstitial screen's taps and its
 * close broadcast.
 */
package com.telvono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LatestAppsTest {
	/**
	 * app and serve build icon links under this prefix, and the assertions compare parsed links
	 * against it.
	 */
	static final String ICONS = "http://content.example/content/LiveWallpapersAndBackgrounds/icons/";
	static final File SERVED_LIST = new File(StandInServer.WWW, "content/LiveWallpapersAndBackgrounds/latest_apps.xml");
	/**
	 * A 300 px wide PNG; serve copies it under each requested icon name, so all served icons are
	 * this one picture.
	 */
	static final File SERVED_IMAGE = new File(StandInServer.WWW, "content/LiveWallpapersAndBackgrounds/icons/clock_widget_interstitial.png");

	/**
	 * Rule fields must be public for JUnit to apply them.
	 */
	@Rule
	public StandInServer server = new StandInServer();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	Application app;

	@Before
	public void phone() {
		// Each AsyncTask runs at once on the calling thread, so the list is parsed while setup
		// runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
	}

	MainActivity launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drains main-thread work posted during setup, such as task results and the start of the
		// interstitial screen.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Serves a list of the given body, and the named files of the served folder as icons. */
	void serve(String attributes, String apps, String... icons) throws Exception {
		File dir = new File(folder.getRoot(), "content/LiveWallpapersAndBackgrounds/icons");
		dir.mkdirs();
		Files.write(new File(dir.getParentFile(), "latest_apps.xml").toPath(),
				("<latestApps " + attributes + ">" + apps + "</latestApps>").getBytes(StandardCharsets.UTF_8));
		for (String icon : icons) {
			Files.copy(SERVED_IMAGE.toPath(), new File(dir, icon).toPath());
		}
		server.start(folder.getRoot());
	}

	/**
	 * One entry whose icon link is ICONS plus the title plus .png, with an English title only;
	 * app("Notes", "com.example.notes") links to icons/Notes.png. That icon is served only if
	 * serve is also given its name.
	 */
	static String app(String title, String packageName) {
		return "<latestApp appIconLink='" + ICONS + title + ".png' marketLink='market://details?id=" + packageName + "'><appTitle en='" + title + "' /></latestApp>";
	}

	@Test
	public void listLeavesOutThisAppAndReadsTitlesLinksAndAdFlags() throws Exception {
		server.start(StandInServer.WWW);
		LatestAppsParser list = launch().lap;
		// Titles are kept as one map per entry from language code to text, in list order.
		assertEquals(2, list.sizeOfLists);
		assertEquals("Uhr-Widget", list.appTitles.get(0).get("de"));
		assertEquals("Clock Widget", list.appTitles.get(0).get("en"));
		assertEquals("Flashlight", list.appTitles.get(1).get("de"));
		assertEquals(ICONS + "clock_widget.png", list.appIconLinks.get(0));
		assertEquals(Arrays.asList("market://details?id=com.telvono.clockwidget", "market://details?id=com.telvono.flashlight"), list.appMarketLinks);
		assertEquals("yes", list.fbInterstitialOnExit);
		// The list asks for the start ad, but its first interstitial takes that place.
		assertEquals("no", list.fbInterstitialOnStart);
	}

	/**
	 * Two entries, neither of them this app, still give a count of one, and the kept entry is the
	 * first. With no interstitial attributes, no screen is started.
	 */
	@Test
	public void listWithoutThisAppDropsItsTrailingEntry() throws Exception {
		serve("fbInterstitialOnStart='no' fbInterstitialOnExit='no'", app("Notes", "com.example.notes") + app("Game", "com.example.game"));
		LatestAppsParser list = launch().lap;
		assertEquals(1, list.sizeOfLists);
		assertEquals("Notes", list.appTitles.get(0).get("en"));
		assertEquals("no", list.fbInterstitialOnStart);
		assertEquals("no", list.fbInterstitialOnExit);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void interstitialComesFromTheServerThenFromTheSavedFile() throws Exception {
		server.start(StandInServer.WWW);
		launch();
		// The advertised package is the id from the market link, stored in the app's preferences.
		assertEquals("com.telvono.clockwidget", UIApplication.prefs.getString("interstitialAdPackageName", null));
		assertEquals(IntertitialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// 300 px, fitted to the 320 px wide screen less 10 dp.
		assertEquals(310, LatestAppsParser.interstitialBitmap.getWidth());
		// The image is saved under the files folder in com.telvono/interstitial with the icon's
		// file name.
		File saved = new File(app.getFilesDir(), "com.telvono/interstitial/clock_widget_interstitial.png");
		assertTrue(saved.exists());

		// The second run serves the same interstitial link from an empty icons folder, so the
		// interstitial can only come from the saved file.
		server.after();
		serve("firstInterstitialIconLink='" + ICONS + "clock_widget_interstitial.png' firstInterstitialMarketLink='market://details?id=com.telvono.clockwidget'", "");
		launch();
		assertEquals(IntertitialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void interstitialTakesTheAlternativeWhenTheFirstAdvertisesThisApp() throws Exception {
		// The first interstitial's link names this app's package, so the alternative is used. Only
		// flashlight.png is served.
		serve("firstInterstitialIconLink='" + ICONS + "battery.png' firstInterstitialMarketLink='market://details?id=com.telvono'"
				+ " firstInterstitialAltIconLink='" + ICONS + "flashlight.png' firstInterstitialAltMarketLink='market://details?id=com.telvono.flashlight'",
				"", "flashlight.png");
		launch();
		assertEquals("com.telvono.flashlight", UIApplication.prefs.getString("interstitialAdPackageName", null));
		assertEquals(IntertitialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void interstitialTapOpensTheAdvertisedAppAndCloses() throws Exception {
		server.start(StandInServer.WWW);
		// The intent that started the interstitial is reused to build that screen directly.
		Intent opened = shadowOf(launch()).getNextStartedActivity();
		IntertitialActivity interstitial = Robolectric.buildActivity(IntertitialActivity.class, opened).setup().get();
		interstitial.findViewById(R.id.interstitialImage).performClick();
		assertEquals("market://details?id=com.telvono.clockwidget", shadowOf(interstitial).getNextStartedActivity().getDataString());

		// From here, starting an intent no activity resolves throws. The background tap first
		// finds no store app and toasts; once a web handler is registered, the same tap opens the
		// store's web page. The image tap above ran before these checks were on.
		shadowOf(app).checkActivities(true);
		interstitial.findViewById(R.id.interstitialRoot).performClick();
		assertEquals("Could not open the app's store page.", ShadowToast.getTextOfLatestToast());
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.telvono.clockwidget"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		interstitial.findViewById(R.id.interstitialRoot).performClick();
		assertEquals(web.getData(), shadowOf(interstitial).getNextStartedActivity().getData());

		interstitial.findViewById(R.id.btnClose).performClick();
		assertTrue(interstitial.isFinishing());
		// A second copy built from the same intent closes once the main looper delivers the local
		// finish_interstitial_activity broadcast.
		IntertitialActivity second = Robolectric.buildActivity(IntertitialActivity.class, opened).setup().get();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("finish_interstitial_activity"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(second.isFinishing());
	}

	@Test
	public void noServerOrNoImageMeansNoInterstitial() throws Exception {
		// Any image load fails the test, so both -1 results come before an image is loaded.
		LatestAppsParser.ILoadImage fail = () -> {
			throw new AssertionError("no interstitial expected");
		};
		// No server is running yet, so parseXML returns -1.
		assertEquals(-1, (int) new LatestAppsParser(app, fail).parseXML(app));
		// A served list whose interstitial image is missing also gives -1, and launch then starts
		// no screen.
		serve("firstInterstitialIconLink='" + ICONS + "missing.png' firstInterstitialMarketLink='market://details?id=com.example.game'", app("Game", "com.example.game"));
		assertEquals(-1, (int) new LatestAppsParser(app, fail).parseXML(app));
		launch();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void imageAndListDownloads() throws Exception {
		server.start(StandInServer.WWW);
		Bitmap image = LatestAppsParser.loadImageFromUrl(ICONS + "clock_widget_interstitial.png");
		assertEquals(300, image.getWidth());
		// A missing file gives null rather than an exception.
		assertNull(LatestAppsParser.loadImageFromUrl(ICONS + "missing.png"));
		File copy = folder.newFile();
		// The saved copy must match the served file byte for byte.
		LatestAppsParser.saveXMLFromServer(app, "http://content.example/content/LiveWallpapersAndBackgrounds/latest_apps.xml", copy);
		assertArrayEquals(Files.readAllBytes(SERVED_LIST.toPath()), Files.readAllBytes(copy.toPath()));
	}
}
