/*
 * Runs the whole app under Robolectric and prints each screen it opens. First it starts an HTTP
 * server over the www folder under stubs.dir and queues a sticky battery broadcast and a
 * brightness setting. It then opens the launcher's screen, closes any screen that one starts next,
 * creates the widget, follows the widget's tap to the settings screen and opens the screen its
 * optimize button starts. Every screen goes through open, which runs the main looper and passes
 * the window to print. print walks the view tree and writes visible text, gauge values and images
 * to standard output. AsyncTasks run inline, so what is printed already holds the loaded data.
 */
package com.telvono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import example.content.ContentServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, the way a phone's launcher and home screen do, with the
 * content-server stand-in serving, and prints what each screen that opens shows. Run it with
 * mvn test -Dtest=AppStart (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// If stubs.dir is unset, the parent is null and new File resolves www against the working
		// directory instead.
		HttpServer server = ContentServer.start(new File(System.getProperty("stubs.dir"), "www"));
		// Background work runs in turn on the main thread, so that each screen is printed once it is filled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		// A phone always holds the sticky battery broadcast,
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 85).putExtra(BatteryManager.EXTRA_SCALE, 100));

		// and a screen brightness setting.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);

		// The package manager resolves the manifest's launcher activity, and open loads the class
		// named in that intent's component.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity main = open(launch);
		// Whatever the main screen started, during setup or in its six idle seconds, is opened as
		// an interstitial and closed with its close button. The printed flag shows whether the
		// close finished it.
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next != null) {
			Activity interstitial = open(next);
			interstitial.findViewById(R.id.btnClose).performClick();
			System.out.println("(closed: " + interstitial.isFinishing() + ")");
		}

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget runs the provider's update for a new widget id, and getViewFor inflates the
		// RemoteViews it applied. The printed level comes from the broadcast above: 85 * 100 / 100
		// gives 85%.
		View widget = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget_layout));
		System.out.println("== Home-screen widget");
		print(widget);
		// The tap fires the PendingIntent that WidgetProvider set on widgetRoot, and the
		// application shadow records the settings screen it starts.
		widget.performClick();
		Activity settings = open(shadowOf(app).getNextStartedActivity());
		settings.findViewById(R.id.btnOptimize).performClick();
		// The optimize button starts its screen for a result, so the intent is read from the
		// for-result queue.
		open(shadowOf(settings).getNextStartedActivityForResult().intent);
		server.stop(0);
	}

	/**
	 * Builds the activity named by the intent's component through setup, then prints its window,
	 * the newest showing dialog and the latest toast. An intent without a component makes
	 * getComponent return null and throws here.
	 */
	static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Long enough for the screens' timers and animations to end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		System.out.println("== " + screen.getSimpleName());
		print(activity.getWindow().getDecorView());
		// The latest dialog may belong to an earlier screen, so isShowing decides whether it is
		// printed.
		Dialog dialog = ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- dialog");
			print(dialog.getWindow().getDecorView());
		}
		// The latest toast is not tied to this screen, so one shown earlier is printed again here.
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
		}
		return activity;
	}

	/**
	 * Depth first: a view that isn't VISIBLE is skipped along with all its children. Each visible
	 * view gives at most one line, chosen in order: non-empty text, gauge value, drawable resource
	 * name, then bitmap size.
	 */
	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ArcProgress) {
			System.out.println("  (arc) " + ((ArcProgress) view).progress + "%");
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() > 0) {
			System.out.println("  [" + view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()) + "]");
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			BitmapDrawable image = (BitmapDrawable) ((ImageView) view).getDrawable();
			System.out.println("  [image " + image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight() + "]");
		}
		// An adapter's rows are built fresh with a null convertView, so rows off the screen are
		// printed too and the list's own children are not walked.
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
