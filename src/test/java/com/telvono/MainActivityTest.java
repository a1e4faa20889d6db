/*
 * Tests the launcher screen and the sizing helpers in Utils and UIApplication on Robolectric's
 * default device. Every test starts from the launch intent resolved from the manifest, with
 * AsyncTasks running inline. The checks cover the tutorial's text, spans and fonts, the more-apps
 * and share buttons, and the fitted tutorial image. They also cover the arithmetic of bitmap
 * sampling, scaling and unit conversion. The expected numbers rest on a screen 320 px wide at
 * density 1 and on the drawables' pixel sizes given in readImageScalesByItsCases.
 */
package com.telvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity activity;

	@Before
	public void startFromLauncher() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Resolving through the package manager also checks that the manifest makes MainActivity
		// the launcher entry.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.telvono");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	@Test
	public void tutorialShowsTitleAndPartsInTheAppFonts() {
		TextView title = activity.findViewById(R.id.txtTitle);
		assertEquals("HOW TO ADD THE WIDGET", title.getText().toString());
		Spanned part2 = (Spanned) ((TextView) activity.findViewById(R.id.txtTutorial2)).getText();
		// The spans are read at the first character of the app name inside the second part.
		int name = part2.toString().indexOf("Battery Widget");
		assertTrue(part2.toString().startsWith("Scroll the list of widgets down to"));
		assertEquals(Typeface.BOLD, part2.getSpans(name, name + 1, StyleSpan.class)[0].getStyle());
		assertEquals(Color.BLUE, part2.getSpans(name, name + 1, ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals("Drag it to a free place on the home screen and let go. Tap the widget at any time to open the quick settings.",
				((TextView) activity.findViewById(R.id.txtTutorial3)).getText().toString());

		UIApplication app = (UIApplication) activity.getApplication();
		// The shadow reports the asset path a typeface was loaded from as its family name.
		assertEquals("fonts/DejaVuSans-Bold.ttf", shadowOf(app.customTitle).getFontDescription().getFamilyName());
		assertEquals("fonts/DejaVuSans.ttf", shadowOf(app.customRest).getFontDescription().getFamilyName());
		assertEquals(app.customTitle, title.getTypeface());
		assertEquals(app.customRest, ((TextView) activity.findViewById(R.id.txtTutorial1)).getTypeface());
	}

	@Test
	public void moreAppsOpensTheMarketSearchThenTheWebThenToasts() {
		// From here, starting an intent no activity resolves throws. With no store app and no
		// browser, the click starts nothing and toasts.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.btnMoreApps).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Could not open the app store.", ShadowToast.getTextOfLatestToast());

		Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/search?q=pub:Telvono"));
		// With only the web handler registered, the click opens the web search.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		activity.findViewById(R.id.btnMoreApps).performClick();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

		Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://search?q=pub:Telvono"));
		// Once the market handler exists as well, the click opens the market search, so the market
		// link is tried before the web one.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
		activity.findViewById(R.id.btnMoreApps).performClick();
		assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void shareSendsTheStoreLinkThroughAChooser() {
		activity.findViewById(R.id.btnShare).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the send intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://play.google.com/store/apps/details?id=com.telvono", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void tutorialImageIsFittedToTheScreen() {
		// The default screen is 320 px wide at density 1, so a 10 px margin is taken.
		ImageView tutorial = activity.findViewById(R.id.imgTutorial);
		// The view is 310 px wide, while its bitmap is 240 x 320, half the 480 x 640 source. The
		// view's width and the bitmap's size are therefore set apart.
		assertEquals(310, tutorial.getLayoutParams().width);
		Bitmap shown = ((android.graphics.drawable.BitmapDrawable) tutorial.getDrawable()).getBitmap();
		assertEquals(240, shown.getWidth());
		assertEquals(320, shown.getHeight());
	}

	@Test
	public void sampleSizeAndPowersOfTwo() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 4000;
		options.outHeight = 3000;
		// A 4000 x 3000 image aimed at 1080 x 1920 gives 4 at rotation 0 and 3 at 90, and a target
		// equal to the image gives 1. A 1000 x 2000 image into 400 x 700 gives 3, so results need
		// not be powers of two.
		assertEquals(4, Utils.calculateInSampleSize(options, 1080, 1920, 0));
		assertEquals(3, Utils.calculateInSampleSize(options, 1080, 1920, 90));
		assertEquals(1, Utils.calculateInSampleSize(options, 4000, 3000, 0));
		options.outWidth = 1000;
		options.outHeight = 2000;
		assertEquals(3, Utils.calculateInSampleSize(options, 400, 700, 0));

		// 1 counts as a power of two; 0 and negatives do not.
		assertTrue(Utils.isPowerOfTwo(8));
		assertTrue(Utils.isPowerOfTwo(1));
		assertFalse(Utils.isPowerOfTwo(12));
		assertFalse(Utils.isPowerOfTwo(0));
		assertFalse(Utils.isPowerOfTwo(-4));
	}

	@Test
	public void readImageScalesByItsCases() {
		// widget_tutorial is 480x640, close is 64x64, widget_preview is 80x220.
		Bitmap sampled = Utils.readImage(activity, R.drawable.widget_tutorial, 240, 320);
		assertEquals(240, sampled.getWidth());
		assertEquals(320, sampled.getHeight());
		// The 64 x 64 image asked for 128 x 300 comes out 128 high.
		Bitmap square = Utils.readImage(activity, R.drawable.close, 128, 300);
		assertEquals(128, square.getHeight());
		// The 80 x 220 image asked for 300 x 400 comes out 300 high, the requested width. Its
		// width keeps the ratio: 80 * 300 / 220 = 109.09, kept as 109.
		Bitmap other = Utils.readImage(activity, R.drawable.widget_preview, 300, 400);
		assertEquals(300, other.getHeight());
		assertEquals(109, other.getWidth());
		Bitmap fits = BitmapFactory.decodeResource(activity.getResources(), R.drawable.close);
		// A bitmap already at the target size comes back unrecycled.
		assertFalse(Utils.scaleBitmapToDimension(activity, fits, 64, 64).isRecycled());
	}

	@Test
	public void dpToPixelsRounds() {
		// At density 1, 10 dp gives 10.5, not 10. convertDipToPixels turns 4.6 into 5, and 14 sp
		// stays 14.
		assertEquals(10.5f, Utils.dp2px(activity.getResources(), 10), 0.001f);
		assertEquals(5, UIApplication.convertDipToPixels(4.6f, activity));
		assertEquals(14f, Utils.sp2px(activity.getResources(), 14), 0.001f);
	}
}
