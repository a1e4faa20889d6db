/*
 * Shows a promotional image that LatestAppsParser has already loaded into its static
 * interstitialBitmap. The image is centred at its own bitmap size, and a close button is pinned to
 * its top-right corner. Tapping the image or the background around it opens the store page for the
 * package name saved in shared preferences, while the close button finishes the activity. A local
 * broadcast with the action "finish_interstitial_activity" also finishes it. The bitmap must be
 * set before this activity starts, because its size drives the whole layout.
 */
package com.telvono;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class IntertitialActivity extends Activity implements View.OnClickListener{

	String intertitialPackageName="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_intertitial);
	    // Falls back to this app's own package name when getIntertitialImageName has not stored an
	    // interstitial package.
	    intertitialPackageName= UIApplication.prefs.getString("interstitialAdPackageName", getPackageName());

		RelativeLayout rlRoot = (RelativeLayout)findViewById(R.id.interstitialRoot);
		
	    
	    ImageView intertitalImage=(ImageView)findViewById(R.id.interstitialImage);
	    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) intertitalImage.getLayoutParams();
	    layoutParams.width = LatestAppsParser.interstitialBitmap.getWidth();
	    layoutParams.height = LatestAppsParser.interstitialBitmap.getHeight();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
	    intertitalImage.setLayoutParams(layoutParams);
	    intertitalImage.setImageBitmap(LatestAppsParser.interstitialBitmap);
	    
	    ImageView btnClose=(ImageView)findViewById(R.id.btnClose);
	    RelativeLayout.LayoutParams layoutParamsClose = (RelativeLayout.LayoutParams) btnClose.getLayoutParams();
	    layoutParamsClose.width = layoutParamsClose.height=UIApplication.convertDipToPixels(40.0F, getApplicationContext());
	    // The margins centre the image on the screen, for example a 1080x1920 screen with an
	    // 800x800 bitmap gives left 140 and top 560.
	    int leftIntertitialMargin=(UIApplication.screenWidth-LatestAppsParser.interstitialBitmap.getWidth())/2;
	    int topIntertitialMargin=(UIApplication.screenHeight-LatestAppsParser.interstitialBitmap.getHeight())/2;

	    // Puts the button's right edge on the image's right edge, for example with a 120 px
	    // button: 1080-140-120 = 820, so the button spans 820..940 and the image spans 140..940.
	    layoutParamsClose.setMargins(UIApplication.screenWidth-leftIntertitialMargin-layoutParamsClose.width, topIntertitialMargin, 0, 0);
	    btnClose.setLayoutParams(layoutParamsClose);

	    intertitalImage.setOnClickListener(this);
	    btnClose.setOnClickListener(this);
	    rlRoot.setOnClickListener(this);
	    
	    // Registered here, then unregistered in onStop when the activity is finishing and again in
	    // onDestroy.
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
	  	      new IntentFilter("finish_interstitial_activity"));  
  }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	  @Override
	  public void onStop() {
	    super.onStop();
	    if (isFinishing()) {
	      LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	    }
	  }
	  
	  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() { 
		  @Override
		  public void onReceive(Context context, Intent intent) { 	    
	      if (intent.getAction().equals("finish_interstitial_activity")) {
		        IntertitialActivity.this.finish();
	      }
		  }
		};
		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.interstitialRoot:
			goToMarket();
			break;
		case R.id.interstitialImage:
			goToMarket();
			break;
		case R.id.btnClose:
			finish();
			break;
	
		default:
			break;
		}
	}
	/**
	 * Tries the store app's market scheme first, then the web store URL if no activity handles
	 * that scheme. It shows a toast only when both attempts fail.
	 */
	void goToMarket(){
	      try {
	         startActivity(new Intent(Intent.ACTION_VIEW,
	                Uri.parse("market://details?id="+intertitialPackageName)));
	      } catch (ActivityNotFoundException anfe) {    
	         try{
	        	 Intent intent = new Intent(Intent.ACTION_VIEW, 
	        			 Uri.parse("http://play.google.com/store/apps/details?id="+intertitialPackageName)); 	 	
		         startActivity(intent); 	         
	         }catch (Exception e) {
	        	 Toast.makeText(getApplicationContext(),getString( R.string.rating_error), Toast.LENGTH_SHORT).show();
			}
	      }
	}
}
