/*
 * Shows a widget tutorial screen with styled text, a screen-fitted tutorial image and two buttons:
 * one browses the publisher's store listing, the other shares this app's store link. On creation,
 * a string resource decides the ad path. Either a background task builds a LatestAppsParser and
 * parses, or AdHelper shows the app-start interstitial at once. After a successful parse, the
 * parser's fbInterstitialOnStart value can trigger that interstitial later. Once layout completes,
 * the tutorial scroll view jumps to its bottom and scrolls back to the top.
 */
package com.telvono;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.utilities.AdHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
	/**
	 * Set to true before the default back handling finishes the activity.
	 */
	boolean backPressed;
	TextView txtTitle, txtTutorialPart1, txtTutorialPart2, txtTutorialPart3, txtMoreApps, txtShare;
	ImageView btnMoreApps, btnShare, widgetPreview;

	DisplayMetrics aboutMetrics;
	/**
	 * Assigned on the background thread in doInBackground and read on the main thread in
	 * onPostExecute; null until the task runs.
	 */
	LatestAppsParser lap;
	/**
	 * Holds text from the latest caught exception; each failure overwrites it.
	 */
	String errorMessage = "";
	/**
	 * Written only in onPostExecute, so it stays false until the task has finished successfully.
	 */
	boolean successfullyParsed;

	/**
	 * Handed to the parser; each onImageLoaded call starts IntertitialActivity on top of this
	 * activity.
	 */
	public LatestAppsParser.ILoadImage listenerILoadImage = new LatestAppsParser.ILoadImage() {
		public void onImageLoaded() {
			Intent intent = new Intent(MainActivity.this, IntertitialActivity.class);
			startActivity(intent);
		}
	};

	 /**
	  * Uses a global layout listener because scroll positions mean nothing until the ScrollView
	  * and its content have been measured.
	  */
	 void startScrollAnimation() {
		final ScrollView svTutorial = (ScrollView) findViewById(R.id.svTutorial);
		ViewTreeObserver vto = svTutorial.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {

				// Jumping to the bottom first gives the animation a distance to cover; ScrollView
				// clamps scrollTo to its content range.
				svTutorial.scrollTo(0, svTutorial.getBottom());

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

					// Animates from the clamped scroll offset down to 0 over 800 ms, for example
					// from 1200 to 0, with each frame applying the interpolated value.
					ValueAnimator realSmoothScrollAnimation = ValueAnimator.ofInt(svTutorial.getScrollY(), 0);
					realSmoothScrollAnimation.setDuration(800);

					realSmoothScrollAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@TargetApi(Build.VERSION_CODES.HONEYCOMB)
						public void onAnimationUpdate(ValueAnimator animation) {

							int scrollTo = (Integer) animation.getAnimatedValue();
							svTutorial.scrollTo(0, scrollTo);
						}
					});

					realSmoothScrollAnimation.start();
				} else {
					// ValueAnimator is unavailable here, so the code waits 500 ms and then uses
					// smoothScrollTo; the 100 ms ticks do nothing.
					new CountDownTimer(500, 100) {
						@Override
						public void onTick(long millisUntilFinished) {
						}

						@Override
						public void onFinish() {
							svTutorial.smoothScrollTo(0, 0);
						}
					}.start();
				}

				// Removing the listener makes the scroll run once; left registered, every later
				// layout pass would restart it. The older API level only offers
				// removeGlobalOnLayoutListener.
				ViewTreeObserver obs = svTutorial.getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					obs.removeOnGlobalLayoutListener(this);
				else
					obs.removeGlobalOnLayoutListener(this);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Matches "yes" in any case; the parse path can still show the interstitial afterwards, in
		// onPostExecute.
		if (getString(R.string.parseXML).equalsIgnoreCase("yes")) {
			new DownloadLatestApps().execute();
		} else {
			AdHelper.getInstance(MainActivity.this).showAppStartInterstitial();
		}

		widgetPreview = (ImageView) findViewById(R.id.widgetPreview);
		btnMoreApps = (ImageView) findViewById(R.id.btnMoreApps);
		btnShare = (ImageView) findViewById(R.id.btnShare);

		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTutorialPart1 = (TextView) findViewById(R.id.txtTutorial1);
		txtTutorialPart2 = (TextView) findViewById(R.id.txtTutorial2);
		txtTutorialPart3 = (TextView) findViewById(R.id.txtTutorial3);

		txtMoreApps = (TextView) findViewById(R.id.txtMoreApps);
		txtShare = (TextView) findViewById(R.id.txtShare);

		txtMoreApps.setText(getString(R.string.more_apps_btn).toUpperCase());
		txtShare.setText(getString(R.string.share_btn).toUpperCase());
		txtTitle.setText(getString(R.string.how_to).toUpperCase());

		ImageView tutorialImage = (ImageView) findViewById(R.id.imgTutorial);

		((UIApplication) getApplicationContext()).setCustomFont(txtTitle, true, true);

		((UIApplication) getApplicationContext()).setCustomFont(txtTutorialPart1, false, true);
		((UIApplication) getApplicationContext()).setCustomFont(txtTutorialPart2, false, true);
		((UIApplication) getApplicationContext()).setCustomFont(txtTutorialPart3, false, true);

		((UIApplication) getApplicationContext()).setCustomFont(txtMoreApps, true, true);
		((UIApplication) getApplicationContext()).setCustomFont(txtShare, true, true);

		// Only message23 goes through Html.fromHtml, so part 2 is the only text with rendered
		// markup. In HTML the line separator collapses to whitespace, so the visible break comes
		// from the br tag.
		String setColorBoldText = "<font color='blue'><b>"+getString(R.string.app_name)+"</b></font>";
		txtTutorialPart1.setText(getString(R.string.widget_tutorial_part1));
		final String message23 = getString(R.string.widget_tutorial_part2)+ "<br/> " + setColorBoldText + System.getProperty("line.separator") + getString(R.string.widget_tutorial_part3);
		txtTutorialPart2.setText(Html.fromHtml(message23));
		// Parts 4 and 5 are joined with no separator between them.
		txtTutorialPart3.setText(getString(R.string.widget_tutorial_part4)+ getString(R.string.widget_tutorial_part5));

		// Only on Honeycomb and later is the preview sized to 40 by 110 dp, centered with 10 dp
		// top and bottom margins; older versions keep the layout's settings.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			LinearLayout.LayoutParams lrrp = new LinearLayout.LayoutParams((int) Utils.dp2px(getResources(), 40), (int) Utils.dp2px(getResources(), 110));
			lrrp.gravity = Gravity.CENTER;
			lrrp.setMargins(0, (int) Utils.dp2px(getResources(), 10), 0, (int) Utils.dp2px(getResources(), 10));
			widgetPreview.setLayoutParams(lrrp);
			widgetPreview.setImageResource(R.drawable.widget_preview);
		}
		// Fit the tutorial image to the screen, with a smaller margin on narrow displays
		aboutMetrics = this.getResources().getDisplayMetrics();

		// Margin in dp, subtracted from both screen dimensions: 20, or 10 when the width is at
		// most 320 px.
		int scaleFactor = 20;

		if (aboutMetrics.widthPixels <= 320)
			scaleFactor = 10;

		// Both branches size the image alike and differ only in the decoder. For example, width
		// 320 and density 1.0 gives 320 - 10 = 310 px.
		if (aboutMetrics.widthPixels <= 320) {
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int) (aboutMetrics.widthPixels - (scaleFactor * aboutMetrics.density)), (int) (aboutMetrics.heightPixels - (scaleFactor * aboutMetrics.density)));
			llp.gravity = Gravity.CENTER_HORIZONTAL;
			tutorialImage.setLayoutParams(llp);
			tutorialImage.setImageBitmap(Utils.decodeSampledBitmapFromRes(getApplicationContext(), R.drawable.widget_tutorial, (int) (aboutMetrics.widthPixels - (scaleFactor * aboutMetrics.density)), (int) (aboutMetrics.heightPixels - (scaleFactor * aboutMetrics.density)), 0));
		} else {
			// For example, width 480 and density 1.5 gives 480 - 20 * 1.5 = 450 px wide; the
			// height is reduced the same way.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int) (aboutMetrics.widthPixels - (scaleFactor * aboutMetrics.density)), (int) (aboutMetrics.heightPixels - (scaleFactor * aboutMetrics.density)));
			llp.gravity = Gravity.CENTER_HORIZONTAL;
			tutorialImage.setLayoutParams(llp);
			tutorialImage.setImageBitmap(Utils.readImage(getApplicationContext(), R.drawable.widget_tutorial, (int) (aboutMetrics.widthPixels - (scaleFactor * aboutMetrics.density)), (int) (aboutMetrics.heightPixels - (scaleFactor * aboutMetrics.density))));
		}

		btnMoreApps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The market URI is tried first; if no activity can handle it, startActivity
				// throws, and the web search URL is tried before falling back to a toast.
				intent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.moreAppsChannelName)));
				try {
					startActivity(intent);
				} catch (Exception e) {
					try {
						intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + getString(R.string.moreAppsChannelName)));
						startActivity(intent);
					} catch (Exception e1) {
						Toast.makeText(getApplicationContext(), getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The link is built from this app's own package name; the chooser gets a null
				// title.
				sendIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName());
				try {
					startActivity(Intent.createChooser(sendIntent, null));
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.share_error), Toast.LENGTH_SHORT).show();
				}

			}
		});

		startScrollAnimation();
	}

	// **** LIFECYCLE  FUNCTIONS ****

	@Override
	protected void onResume() {
		super.onResume();

		// Forwarded on every resume to the AdHelper singleton, and likewise onStop below.
		AdHelper.getInstance(this).onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		AdHelper.getInstance(this).onStop();
	}

	@Override
	public void onBackPressed() {
		backPressed = true;
		super.onBackPressed();
	}

	// **** ASYNC TASK **** 

	class DownloadLatestApps extends AsyncTask<Integer, Integer, Integer> {
		Integer parseResult;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// Built inside the task, so lap is only non-null once doInBackground has started.
			lap = new LatestAppsParser(getApplicationContext(), listenerILoadImage);

			try {
				// Success returns 1 whatever parseXML returns; any exception returns -1.
				parseResult = lap.parseXML(getApplicationContext());

				return 1;
			} catch (Exception e) {
				// Prefers the exception's message; when it is null, the first matching type name
				// in this chain is stored instead.
				if (e.getMessage() != null)
					errorMessage = e.getMessage();
				else if (e instanceof NullPointerException)
					errorMessage = "NullPointerException";
				else if (e instanceof IOException)
					errorMessage = "IOException";
				else if (e instanceof MalformedURLException)
					errorMessage = "MalformedURLException";
				else
					errorMessage = "Exception";

				return -1;
			}
		}

		/**
		 * Returns the title whose key equals the device language ignoring case, else the "en"
		 * entry, which is null if absent, or "Loading..." for a null map. For example, language
		 * "de" with keys DE and en returns the DE value.
		 */
		String getLocalizedAppTitle(HashMap<String, String> appTitles) {
			if (appTitles != null) {
				String phoneSetLanguage = getResources().getConfiguration().locale.getLanguage();

				for (Map.Entry<String, String> entry : appTitles.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();

					if (phoneSetLanguage.equalsIgnoreCase(key))
						return value;
				}

				return appTitles.get("en");
			}

			return "Loading...";
		}

		@Override
		protected void onPostExecute(Integer result) {
			// result is always 1 or -1, as returned by doInBackground.
			if (result == 1) {
				successfullyParsed = true;

				if (lap != null) {
					try {
						// The interstitial shows only when the parser's value equals "yes"
						// ignoring case; null skips it.
						if (lap.fbInterstitialOnStart != null && lap.fbInterstitialOnStart.equalsIgnoreCase("yes"))
							AdHelper.getInstance(MainActivity.this).showAppStartInterstitial();
					} catch (Exception e) {
						// Same message fallback as in doInBackground, then logged instead of
						// rethrown.
						if (e.getMessage() != null)
							errorMessage = e.getMessage();
						else if (e instanceof NullPointerException)
							errorMessage = "NullPointerException";
						else if (e instanceof IOException)
							errorMessage = "IOException";
						else if (e instanceof MalformedURLException)
							errorMessage = "MalformedURLException";
						else
							errorMessage = "Exception";

						Log.e(UIApplication.LOG_TAG, errorMessage);
					}
				} else
					Log.e(UIApplication.LOG_TAG, "Titles list null");

			} else {
				// Logs the message recorded in doInBackground.
				successfullyParsed = false;
				Log.e(UIApplication.LOG_TAG, errorMessage);
			}
		}
	}
}
