/*
 * Stand-in for the ad service that the screens show their banners and interstitials through. It
 * shows no ad: no banner is added, no interstitial is shown, and the exit interstitial ends the
 * activity that asked for it, as closing a real one does.
 */
package com.utilities;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

public class AdHelper {

	public interface InterstitialInterface {
		void interstitialShow(String actionName);

		void interstitialClose(String actionName);
	}

	Context context;

	AdHelper(Context context) {
		this.context = context;
	}

	public static AdHelper getInstance(Context context) {
		return new AdHelper(context);
	}

	public void addBanner(RelativeLayout adViewHolder) {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void setListener(InterstitialInterface listener) {
	}

	/** Answers whether an interstitial was shown for the action: never, here. */
	public boolean showInterstitalForActionName(String actionName) {
		return false;
	}

	public void showAppStartInterstitial() {
	}

	public void showAppExitInterstitial() {
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}
}
