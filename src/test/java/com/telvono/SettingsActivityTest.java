/*
 * Drives the settings screen under Robolectric, opening it the way a user does, by tapping a
 * placed home-screen widget. It then checks the toggle icons, brightness slider, battery arc, rate
 * dialog and exit path against broadcasts and system settings that the tests change. Each test
 * starts from phone(), which makes AsyncTask work run inline and seeds an 85% battery and
 * brightness 100. openFromWidget builds the activity from the intent the widget click started,
 * then drains the main looper. Rate tests set the rateCounter preference before opening, and start
 * the server rule only when the reachability check should succeed.
 */
package com.telvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * JUnit rule that stops the served folder after each test, but only in tests that called
	 * start.
	 */
	@Rule
	public StandInServer server = new StandInServer();
	Application app;
	/**
	 * Shadow of the app's AppWidgetManager, used to place widgets and get their views.
	 */
	ShadowAppWidgetManager widgets;

	@Before
	public void phone() {
		// Runs each AsyncTask's background work at once on the calling thread, so its results are
		// posted before the looper is idled; one test swaps this for a queue.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Sticky, so a receiver registered later still gets this 85-of-100 level at once; the
		// widget and arc tests expect 85.
		app.sendStickyBroadcast(battery(85, 100));
		// Seeds the system brightness that the slider is expected to start at.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
	}

	/**
	 * Builds a battery-changed intent; the tests expect level over scale as a percent, e.g. 40 of
	 * 200 shows 20%.
	 */
	static Intent battery(int level, int scale) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale);
	}

	/**
	 * Reads which drawable resource an ImageView button shows; the view must be an ImageView whose
	 * drawable was set from a resource.
	 */
	static int icon(View button) {
		return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
	}

	/** Places the widget and taps it, the way the settings screen is opened. */
	ActivityController<SettingsActivity> openFromWidget() {
		// Clicking the widget's view only records the started intent on the application shadow;
		// the next line builds the activity from it.
		widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget_layout)).performClick();
		// setup runs create, start, resume and visible with the widget's intent, so the activity
		// sees what the widget sent.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		// Drains posted work, such as receiver callbacks and results from inline AsyncTasks.
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	@Test
	public void widgetShowsTheBatteryLevelAndOpensSettings() {
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
		assertEquals("85%", ((TextView) widgets.getViewFor(id).findViewById(R.id.batteryLevel)).getText().toString());
		// 40 of 200 is 20%, which both the static field and the widget text must show once the
		// looper delivers the broadcast.
		app.sendBroadcast(battery(40, 200));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(20, WidgetProvider.batteryLevel);
		assertEquals("20%", ((TextView) widgets.getViewFor(id).findViewById(R.id.batteryLevel)).getText().toString());

		widgets.getViewFor(id).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wifiButtonSwitchesTheRadioAndFollowsTheNetwork() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Starts with Wi-Fi off so the first icon and the effect of the first tap are known.
		wifi.setWifiEnabled(false);
		Activity settings = openFromWidget().get();
		View button = settings.findViewById(R.id.btnWifi);
		assertEquals(R.drawable.wifi_off, icon(button));

		// Each tap flips the radio; the turning-on tap also shows a toast.
		button.performClick();
		assertTrue(wifi.isWifiEnabled());
		assertEquals("Turning Wi-Fi on…", ShadowToast.getTextOfLatestToast());
		button.performClick();
		assertFalse(wifi.isWifiEnabled());

		// The icon follows connection broadcasts, not the radio flag: after the second tap left
		// Wi-Fi off, a CONNECTED broadcast still shows wifi_on.
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.wifi_on, icon(button));
		NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.wifi_off, icon(button));
	}

	@Test
	public void bluetoothButtonSwitchesTheAdapterAndFollowsItsState() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Enabled before opening so the first icon is the on one.
		adapter.enable();
		Activity settings = openFromWidget().get();
		View button = settings.findViewById(R.id.btnBlueTooth);
		assertEquals(R.drawable.bluetooth_on, icon(button));

		// A tap turns the adapter off and changes the icon at once, without waiting for a state
		// broadcast.
		button.performClick();
		assertFalse(adapter.isEnabled());
		assertEquals(R.drawable.bluetooth_off, icon(button));

		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.bluetooth_on, icon(button));
		// The test expects a turning-off state to leave the on icon in place.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.bluetooth_on, icon(button));
	}

	@Test
	public void gpsButtonFollowsTheLocationModeAndOpensItsSettings() {
		// High-accuracy mode before opening gives the gps_on icon.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		Activity settings = openFromWidget().get();
		View button = settings.findViewById(R.id.btnGps);
		assertEquals(R.drawable.gps_on, icon(button));

		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		// The new mode shows on the button once this providers-changed broadcast is delivered.
		app.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.gps_off, icon(button));

		// Tapping opens the system location settings instead of switching location itself.
		button.performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
	}

	@Test
	public void brightnessSliderWritesTheSystemAndTheWindow() throws Exception {
		Activity settings = openFromWidget().get();
		SeekBar slider = settings.findViewById(R.id.sbBrightness);
		assertEquals(100, slider.getProgress());
		// 128 is stored as is in system settings, while the window gets it scaled to 0..1: 128/255
		// is about 0.502.
		slider.setProgress(128);
		assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(0.502f, settings.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void batteryArcFollowsTheLevel() {
		ActivityController<SettingsActivity> controller = openFromWidget();
		SettingsActivity settings = controller.get();
		// Lets main-looper work delayed up to six seconds run, after which the arc has reached the
		// 85% seeded in phone().
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(85, settings.arcProgress.progress);

		app.sendBroadcast(battery(42, 100));
		shadowOf(Looper.getMainLooper()).idle();
		// Pausing and resuming makes the arc show the 42% that was just broadcast.
		controller.pause().resume();
		assertEquals(42, settings.arcProgress.progress);

		app.sendBroadcast(battery(30, 100));
		shadowOf(Looper.getMainLooper()).idle();
		// The optimize button starts OptimizeActivity for a result with request code 5555.
		settings.findViewById(R.id.btnOptimize).performClick();
		ShadowActivity.IntentForResult optimizer = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(OptimizeActivity.class.getName(), optimizer.intent.getComponent().getClassName());
		assertEquals(5555, optimizer.requestCode);
		// After an OK result the arc still shows 42 at first, and moves to the later 30% only
		// after 500 ms of looper time.
		shadowOf(settings).receiveResult(optimizer.intent, Activity.RESULT_OK, null);
		assertEquals(42, settings.arcProgress.progress);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(30, settings.arcProgress.progress);
	}

	/**
	 * Seeds rateCounter, opens the screen, and returns the stored counter afterwards, or -1 if the
	 * key is gone.
	 */
	int rateCounterAfterOpening(int counter) {
		UIApplication.editor.putInt("rateCounter", counter).commit();
		openFromWidget();
		return UIApplication.prefs.getInt("rateCounter", -1);
	}

	@Test
	public void rateDialogShowsOnTheSecondAndFourthAnsweredCheck() throws Exception {
		// The server is up, so the reachability check gets an answer and counting proceeds.
		server.start(StandInServer.WWW);
		for (int counter = 0; counter <= 4; counter++) {
			// Expected counters: 0→1, 1→2, 2→3, 3→4, but 4 stays 4; the dialog shows only when
			// opening from 1 or 3.
			assertEquals(counter > 3 ? counter : counter + 1, rateCounterAfterOpening(counter));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("counter " + counter, counter == 1 || counter == 3, dialog != null && dialog.isShowing());
			if (dialog != null) {
				// Dismissed so that a dialog left from this round reads as not showing in the
				// next.
				dialog.dismiss();
			}
		}
	}

	@Test
	public void rateDialogOkOpensTheMarketPage() throws Exception {
		server.start(StandInServer.WWW);
		// Counter 1 is one of the values that brings up the dialog.
		rateCounterAfterOpening(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.telvono", shadowOf(app).getNextStartedActivity().getDataString());
		// Accepting stores 100 as the counter.
		assertEquals(100, UIApplication.prefs.getInt("rateCounter", -1));
	}

	@Test
	public void reachabilityCheckEndingAfterLeavingShowsNoDialog() throws Exception {
		server.start(StandInServer.WWW);
		UIApplication.editor.putInt("rateCounter", 1).commit();
		List<Runnable> queued = new ArrayList<>();
		// Holds background work in a list instead of running it, so the check can finish after the
		// activity is gone.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		ActivityController<SettingsActivity> settings = openFromWidget();
		settings.get().onBackPressed();
		settings.pause().stop().destroy();
		// Runs the held check only after back, pause, stop and destroy.
		queued.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, UIApplication.prefs.getInt("rateCounter", -1));
	}

	@Test
	public void failedReachabilityCheckChangesNothing() {
		// No server is started, so the check gets no answer; the counter stays at 1 and no dialog
		// is shown.
		assertEquals(1, rateCounterAfterOpening(1));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backLeavesThroughTheExitAd() throws Exception {
		server.start(StandInServer.WWW);
		SettingsActivity settings = openFromWidget().get();
		// With the server running, the test expects lap's fbInterstitialOnExit to be yes.
		assertEquals("yes", settings.lap.fbInterstitialOnExit);
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
	}
}
