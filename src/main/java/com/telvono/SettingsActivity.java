/*
 * Shows a control screen with toggle icons for Wi-Fi, Bluetooth and location, a system brightness
 * slider and an animated battery gauge, and keeps the icons in step with system broadcasts.
 * onCreate picks a layout by API level, sizes the banner area, reads the current radio states,
 * wires the click and slider listeners and registers three receivers that onDestroy unregisters. A
 * background ping feeds a rate prompt whose progress is counted in shared preferences. An optional
 * XML download fills lap, which onBackPressed later consults. Below Honeycomb a text view shows
 * the battery percentage; from Honeycomb on an ArcProgress does.
 */
package com.telvono;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.utilities.AdHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Timer;

public class SettingsActivity extends Activity {
	ImageView btnWifi;
	ImageView btnBlueTooth;
	ImageView btnGPS;
	ImageView btnOptimize;
	ImageView imgBannerShadow;
	TextView txtOptimize;
	WifiManager wifi;
	BluetoothAdapter mBluetoothAdapter;
	LocationManager locationManager;
	SeekBar sbBrightness;
	TextView txtBatteryLevelProgress;
	ArcProgress arcProgress;

	ContentResolver cResolver;
	Window window;
	/**
	 * Last brightness on the 0–255 system scale; stays 0 when the system value cannot be read.
	 */
	int brightness;
	boolean backPressed;

	/**
	 * Assigned on the DownloadLatestApps background thread, so it is null until that task runs and
	 * stays null when the XML flag is off.
	 */
	LatestAppsParser lap;

	public final String GPS_ENABLED_CHANGE_ACTION = LocationManager.PROVIDERS_CHANGED_ACTION;
	String errorMessage = "";
	/**
	 * Set by isLocationEnabled when the location mode setting is missing; once true, location
	 * always reads as off and the location receiver is neither registered nor unregistered.
	 */
	boolean gpsUnavailable;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * Mirror of the "rateCounter" preference; values above 3 stop the rate prompt, and 100 is
	 * written once the user has been sent to the store page.
	 */
	int rateCounter;
	Timer timer;
	/**
	 * Kept so onDestroy can cancel the ping.
	 */
	AsyncTask<Context, Void, Boolean> pingTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences(UIApplication.SHARED_PREFS_NAME, MODE_PRIVATE);
		editor = prefs.edit();

		// The older layout shows the battery as text in txtBatteryLevelProgress; the newer one
		// uses arcProgress, and every later battery update branches on the same API check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setContentView(R.layout.activity_settings_ginger);
		} else {
			setContentView(R.layout.activity_settings);
		}

		// The flag is a string resource compared case-insensitively, so "YES" also starts the
		// download.
		if (getString(R.string.parseXML).equalsIgnoreCase("yes")) {
			new DownloadLatestApps().execute();
		}
		AdHelper.getInstance(SettingsActivity.this).addBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));

		final RelativeLayout rlAdViewHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);
		final RelativeLayout rlContent = (RelativeLayout) findViewById(R.id.rlContent);
		final LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
		ViewTreeObserver vto = rlAdViewHolder.getViewTreeObserver();
		// Runs after the first layout pass and then removes itself. Weights are set in pixels with
		// the weight sum equal to the screen height, so they act as pixel heights: if dp2px gives
		// 150 for 50 dp on a 1920-pixel-high screen, the banner gets 150 and the content 1770.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int bannerHeightinDP = 50;
				// Screens of 6 inches or more get a 90 dp banner slot; smaller ones get 50 dp.
				if (UIApplication.screenInches >= 6.0) {
					bannerHeightinDP = 90;
				} else {
					bannerHeightinDP = 50;
				}
				LinearLayout.LayoutParams lrrp1 = (LinearLayout.LayoutParams) rlAdViewHolder.getLayoutParams();
				lrrp1.weight = Utils.dp2px(getResources(), bannerHeightinDP);
				LinearLayout.LayoutParams lrrp2 = (LinearLayout.LayoutParams) rlContent.getLayoutParams();
				lrrp2.weight = getResources().getDisplayMetrics().heightPixels - Utils.dp2px(getResources(), bannerHeightinDP);
				llMain.setWeightSum(getResources().getDisplayMetrics().heightPixels);
				ViewTreeObserver obs = rlAdViewHolder.getViewTreeObserver();
				// Jelly Bean added removeOnGlobalLayoutListener; older releases only have the
				// removeGlobalOnLayoutListener name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}
			}
		});

		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		txtOptimize = (TextView) findViewById(R.id.txtOptimize);
		btnWifi = (ImageView) findViewById(R.id.btnWifi);
		btnBlueTooth = (ImageView) findViewById(R.id.btnBlueTooth);
		btnGPS = (ImageView) findViewById(R.id.btnGps);
		btnOptimize = (ImageView) findViewById(R.id.btnOptimize);
		txtBatteryLevelProgress = (TextView) findViewById(R.id.batteryLevelProgress);
		arcProgress = (ArcProgress) findViewById(R.id.arc_progress);

		// The ping result arrives later in listener.onTaskCompleted, which drives the rate prompt.
		pingTask = new InternetHelper.PingGoogleTask(listener).execute(getApplicationContext());
		
		// This first isLocationEnabled call can set gpsUnavailable, and that happens before the
		// check that decides whether the location receiver is registered.
		if (btnGPS != null) {
			btnGPS.setImageResource(isLocationEnabled(getApplicationContext()) ? R.drawable.gps_on : R.drawable.gps_off);
		}
		if (wifi != null) {
			btnWifi.setImageResource(wifi.isWifiEnabled() ? R.drawable.wifi_on : R.drawable.wifi_off);
		} else {
			// set wifi icon to wifi_off & disable it
			btnWifi.setImageResource(R.drawable.wifi_off);
			btnWifi.setEnabled(false);
		}
		if (mBluetoothAdapter != null) {
			btnBlueTooth.setImageResource(mBluetoothAdapter.isEnabled() ? R.drawable.bluetooth_on : R.drawable.bluetooth_off);
		} else {
			// set bluetooth icon to bluetooth_off & disable it
			btnBlueTooth.setImageResource(R.drawable.bluetooth_off);
			btnBlueTooth.setEnabled(false);
		}
		sbBrightness = (SeekBar) findViewById(R.id.sbBrightness);

		cResolver = getContentResolver();
		window = getWindow();
		// A maximum of 255 lets slider positions map one to one onto system brightness values.
		sbBrightness.setMax(255);
		sbBrightness.setKeyProgressIncrement(1);

		// Get the current system brightness
		try {
			brightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			// Log an error in case it couldn't be retrieved
			Log.e("Error", "Cannot access system brightness");
			e.printStackTrace();
		}
		// The progress is set before the listener is attached, so the starting value is not
		// written back to system settings.
		sbBrightness.setProgress(brightness);
		sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				brightness = progress;
				Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
				WindowManager.LayoutParams layoutpars = window.getAttributes();
				layoutpars.screenBrightness = brightness / (float) 255;
				window.setAttributes(layoutpars);
			}
		});

		btnWifi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The Wi-Fi icon is not changed here; wifiChangedReceiver updates it when the
				// network state broadcast arrives.
				if (wifi != null) {
					if (wifi.isWifiEnabled()) {
						wifi.setWifiEnabled(false);
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.wifi_connecting), Toast.LENGTH_SHORT).show();
						wifi.setWifiEnabled(true);
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.wifi_detect_error), Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnBlueTooth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Unlike Wi-Fi, the Bluetooth icon is flipped at once, and
				// blueToothChangedReceiver confirms it when the state actually settles.
				if (mBluetoothAdapter != null) {
					if (mBluetoothAdapter.isEnabled()) {
						btnBlueTooth.setImageResource(R.drawable.bluetooth_off);
						mBluetoothAdapter.disable();
					} else {
						btnBlueTooth.setImageResource(R.drawable.bluetooth_on);
						mBluetoothAdapter.enable();
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_detect_error), Toast.LENGTH_SHORT).show();
				}
			}
		});

		btnGPS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Location cannot be toggled from here, so the system settings screen is opened
				// and gpsChangedReceiver updates the icon afterwards.
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});

		btnOptimize.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Request code 5555 is matched in onActivityResult to refresh the battery display.
				startActivityForResult(new Intent(SettingsActivity.this, OptimizeActivity.class), 5555);
			}
		});
		
		// The gauge animates from 0 up to the level read from the sticky battery broadcast.
		startBatteryProgressAnimation(getBatteryLevel());

		IntentFilter wifiIntentFilter = new IntentFilter();
		wifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(wifiChangedReceiver, wifiIntentFilter);

		IntentFilter blueToothIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(blueToothChangedReceiver, blueToothIntentFilter);

		// Registered only when the location setting could be read; onDestroy uses the same flag to
		// decide whether to unregister.
		if (!gpsUnavailable) {
			IntentFilter gpsIntentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
			registerReceiver(gpsChangedReceiver, gpsIntentFilter);
		}
	}

	/**
	 * Passed to LatestAppsParser; when the parser reports a loaded image, IntertitialActivity is
	 * opened.
	 */
	public LatestAppsParser.ILoadImage listenerILoadImage = new LatestAppsParser.ILoadImage() {
		@Override
		public void onImageLoaded() {
			Intent intent = new Intent(SettingsActivity.this, IntertitialActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Counts successful pings only. From 0 the stored counter goes to 1 with no dialog; at 1 the
	 * dialog shows and 2 is stored; at 2, 3 is stored; at 3 the dialog shows and 4 is stored; from
	 * 4 on nothing is written. So the prompt appears on the second and fourth successful pings.
	 */
	public InternetHelper.PingGoogleTask.OnPingGoogleTask listener = new InternetHelper.PingGoogleTask.OnPingGoogleTask() {
		@Override
		public void onTaskCompleted(Boolean result) {
			if (result) {
				rateCounter = prefs.getInt("rateCounter", 0);
				if (rateCounter > 3) {
					return;
				} else if (rateCounter == 1 || rateCounter == 3) {
					displayRateDialog();
				}
				// The increment is committed right after the dialog is shown, before the user
				// answers, so a button press later overwrites it with 100 or 1.
				editor = prefs.edit();
				editor.putInt("rateCounter", ++rateCounter);
				editor.commit();
			}
		}
	};

	void displayRateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.rta_dialog_title);
		builder.setMessage(R.string.rta_dialog_message);
		// Tries the market details URI first and falls back to the web store page when no app
		// handles it; if both fail, the counter goes back to 1 so the next successful ping shows
		// the prompt again.
		builder.setPositiveButton(R.string.rta_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
					startActivity(intent);
					editor.putInt("rateCounter", 100);
					editor.commit();
				} catch (ActivityNotFoundException e) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
								+ getPackageName()));
						startActivity(intent);
						editor.putInt("rateCounter", 100);
						editor.commit();
					} catch (Exception ee) {
						Toast.makeText(getApplicationContext(), getString(R.string.rating_error), Toast.LENGTH_SHORT).show();
						// reset the rate counter to 1 so the dialog will be shown again later
						editor.putInt("rateCounter", 1);
						editor.commit();
					}
				}
			}
		});
		// Cancelling leaves the counter as already incremented, so the count simply goes on.
		builder.setNeutralButton(R.string.rta_dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * The icon shows whether Wi-Fi is connected, not merely enabled, so Wi-Fi that is on but not
	 * yet joined still shows the off icon.
	 */
	private final BroadcastReceiver wifiChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					boolean connected = networkInfo.isConnected();
					btnWifi.setImageResource(connected ? R.drawable.wifi_on : R.drawable.wifi_off);
				}
			}
		}
	};

	private final BroadcastReceiver blueToothChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					// Only the final on and off states change the icon; turning-on, turning-off
					// and the ERROR default leave it as it is.
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					switch (state) {
					case BluetoothAdapter.STATE_OFF:
						btnBlueTooth.setImageResource(R.drawable.bluetooth_off);
						break;
					case BluetoothAdapter.STATE_ON:
						btnBlueTooth.setImageResource(R.drawable.bluetooth_on);
						break;
					}
				}
			}
		}
	};

	private final BroadcastReceiver gpsChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("---------log--------", "GPS Status onReceive");
			if (intent != null && intent.getAction() != null) {
				// GPS_ENABLED_CHANGE_ACTION is the same action as the registered filter, so this
				// branch handles every provider change.
				if (intent.getAction().equals(GPS_ENABLED_CHANGE_ACTION)) {
					Log.d("---------log--------", "GPS Status Changed");
					if (isLocationEnabled(context)) {
						btnGPS.setImageResource(R.drawable.gps_on);
					} else {
						btnGPS.setImageResource(R.drawable.gps_off);
					}
				}
			}
		}
	};

	/**
	 * Calling registerReceiver with a null receiver only returns the last sticky battery broadcast
	 * without registering anything. The level is scaled to a percentage: level 3 of scale 5 gives
	 * 60.0, and a missing extra gives the 50 fallback.
	 */
	public float getBatteryLevel() {
		Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Fall back to 50% when the level or scale is unavailable
		if (level == -1 || scale == -1) {
			return 50.0f;
		}
		return ((float) level / (float) scale) * 100.0f;
	}

	private void startBatteryProgressAnimation(float currentBatteryLevel) {
		// The animation waits 1 s and then runs for 4 s. The overshoot interpolator with tension
		// 0.5 briefly carries the shown value past the target before it settles.
		ProgressBarAnimation progressBarAnimation = new ProgressBarAnimation(0, currentBatteryLevel);
		progressBarAnimation.setInterpolator(new OvershootInterpolator(0.5f));
		progressBarAnimation.setDuration(4000);
		progressBarAnimation.setStartOffset(1000);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			txtBatteryLevelProgress.startAnimation(progressBarAnimation);
		} else {
			arcProgress.startAnimation(progressBarAnimation);
		}
	}

	/**
	 * Animates the displayed battery level from one value to another.
	 */
	private class ProgressBarAnimation extends Animation {
		private float from;
		private float to;

		public ProgressBarAnimation(float from, float to) {
			this.from = from;
			this.to = to;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// interpolatedTime already includes the overshoot. Going from 0 to 80 at 0.5 gives 40;
			// the cast to int truncates, so 79.9 shows as 79.
			float f = from + (to - from) * interpolatedTime;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				txtBatteryLevelProgress.setText(((int) f) + "%");
			} else {
				arcProgress.setProgress((int) f);
			}
		}
	}

	/**
	 * From KitKat on, any location mode other than off counts as enabled, and a missing setting
	 * latches gpsUnavailable so later calls return false without reading. Older releases count
	 * location as on when the allowed-providers string is non-empty.
	 */
	boolean isLocationEnabled(Context context) {
		boolean locationEnabled = false;

		if (!gpsUnavailable) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				try {
					int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
					// Any mode other than LOCATION_MODE_OFF counts as enabled.
					locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
					gpsUnavailable = true;
					locationEnabled = false;
				}
			} else {
				String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
				locationEnabled = !TextUtils.isEmpty(locationProviders);
			}
		}

		return locationEnabled;
	}

	/**
	 * Refreshes the gauge from the shared WidgetProvider.batteryLevel value instead of reading the
	 * battery broadcast again.
	 */
	protected void onResume() {
		super.onResume();
		AdHelper.getInstance(this).onResume();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (txtBatteryLevelProgress != null) {
				txtBatteryLevelProgress.setText(WidgetProvider.batteryLevel + "%");
			}
		} else {
			if (arcProgress != null) {
				arcProgress.setProgress(WidgetProvider.batteryLevel);
			}
		}
	};

	protected void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (txtBatteryLevelProgress != null) {
				txtBatteryLevelProgress.setText(WidgetProvider.batteryLevel + "%");
			}
		} else {
			if (arcProgress != null) {
				arcProgress.setProgress(WidgetProvider.batteryLevel);
			}
		}
	};

	protected void onStop() {
		super.onStop();
		AdHelper.getInstance(SettingsActivity.this).onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from the optimize screen triggers this. The refresh waits 500
		// ms, and the ticks do nothing.
		if (requestCode == 5555 && resultCode == RESULT_OK) {
			new CountDownTimer(500, 100) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						if (txtBatteryLevelProgress != null) {
							txtBatteryLevelProgress.setText(WidgetProvider.batteryLevel + "%");
						}
					} else {
						if (arcProgress != null) {
							arcProgress.setProgress(WidgetProvider.batteryLevel);
						}
					}
				}
			}.start();
		}
	}

	@Override
	public void onBackPressed() {
		backPressed = true;
		if (!getString(R.string.parseXML).equalsIgnoreCase("yes")) {
			AdHelper.getInstance(SettingsActivity.this).showAppExitInterstitial();
		} else {
			// lap is filled in the background and may still be null here; only a loaded parser
			// whose exit flag is "yes" shows the interstitial, and otherwise back works as normal.
			if (getString(R.string.parseXML).equalsIgnoreCase("yes") && lap != null && lap.fbInterstitialOnExit != null && lap.fbInterstitialOnExit.equalsIgnoreCase("yes")) {
				AdHelper.getInstance(SettingsActivity.this).showAppExitInterstitial();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All three receivers were registered in onCreate, with location under the same
		// gpsUnavailable check.
		unregisterReceiver(wifiChangedReceiver);
		unregisterReceiver(blueToothChangedReceiver);
		if (!gpsUnavailable) {
			unregisterReceiver(gpsChangedReceiver);
		}
		if (timer != null) {
			timer.cancel();
		}
		// A ping that ends after the screen is gone must not show the rate dialog on it.
		pingTask.cancel(true);
	}

	/**
	 * Builds the parser and parses off the main thread. It returns 1 on success or -1 on any
	 * exception, and records the exception's message in errorMessage, or a type label when the
	 * message is null.
	 */
	class DownloadLatestApps extends AsyncTask<Integer, Integer, Integer> {
		Integer parseResult;

		@Override
		protected Integer doInBackground(Integer... params) {
			lap = new LatestAppsParser(getApplicationContext(), listenerILoadImage);
			try {
				parseResult = lap.parseXML(SettingsActivity.this.getApplicationContext());
			} catch (Exception e) {
				if (e.getMessage() != null) {
					errorMessage = e.getMessage();
				} else if (e instanceof NullPointerException) {
					errorMessage = "NullPointerException";
				} else if (e instanceof IOException) {
					errorMessage = "IOException";
				} else if (e instanceof MalformedURLException) {
					errorMessage = "MalformedURLException";
				} else {
					errorMessage = "Exception";
				}
				return -1;
			}
			return 1;
		}
	}
}
