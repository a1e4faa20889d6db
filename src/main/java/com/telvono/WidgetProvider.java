package com.telvono;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.RemoteViews;

/**
 * The home-screen widget: shows the battery level and opens the settings screen on a tap.
 */
public class WidgetProvider extends AppWidgetProvider {

	// Percent of a full battery, as last broadcast; the settings screen shows it too.
	public static int batteryLevel;
	static Context batteryListenedOn;

	// The battery broadcast reaches only receivers registered at run time, not the widget itself.
	static final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showBatteryLevel(context, intent);
		}
	};

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Context app = context.getApplicationContext();
		Intent battery = null;
		if (batteryListenedOn != app) {
			batteryListenedOn = app;
			// The broadcast is sticky, so registering hands back the current level at once.
			battery = app.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		showBatteryLevel(context, battery);
	}

	static void showBatteryLevel(Context context, Intent battery) {
		if (battery != null) {
			batteryLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		views.setTextViewText(R.id.batteryLevel, batteryLevel + "%");
		Intent settings = new Intent(context, SettingsActivity.class);
		views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, 0, settings, 0));
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), views);
	}
}
