/*
 * Caches the device's display size, density and diagonal, plus the app's private shared
 * preferences and one shared editor, in static fields when the process starts, then loads the
 * title and body typefaces. Other code can read these statics only after onCreate has run.
 * setCustomFont applies the loaded typefaces, so it depends on loadCustomFont having completed.
 */
package com.telvono;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;

public class UIApplication extends Application{
	
	public static String SHARED_PREFS_NAME = "shared_prefs";
	public static String LOG_TAG="tagic";
	public static int screenWidth;
	public static int screenHeight;
    public static float screenDensity;
    public static double screenInches;
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor editor;
	
	Typeface customTitle;
	Typeface customRest;
	String FONT_FROM_ASSET;
	
	
	 public static String DEFAULT_FB_INTERSTITIAL_ON_START = "yes";
     public static String DEFAULT_FB_INTERSTITIAL_ON_EXIT = "yes";
	@Override
	public void onCreate() {
		super.onCreate();
		// Gets the package name prepended, e.g. package "com.telvono" gives "com.telvono_tagic".
		LOG_TAG=getPackageName()+"_"+LOG_TAG;
		prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDensity = dm.density;
        // Physical diagonal in inches, derived from the window manager's default display metrics
        // rather than the resource metrics read above.
        screenInches = getScreenSizeInInch(getApplicationContext());
        loadCustomFont();

	
	}
	
	public static int convertDipToPixels(float dips, Context ctx) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dips * ctx.getResources().getDisplayMetrics().density + 0.5f);
    } 
	
	double getScreenSizeInInch(Context con){
        WindowManager wm = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm); // get the screen resolution in pixels
        int width = dm.widthPixels;                        
        int height = dm.heightPixels;

        int dens = dm.densityDpi;
        // Pixels divided by dots per inch gives inches per side; the diagonal then follows from
        // Pythagoras, e.g. 1080x1920 at 480 dpi gives 2.25 and 4.0, so about 4.59 inches.
        double wi = (double) width / (double) dens;
        double hi = (double) height / (double) dens;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        return Math.sqrt(x+y);
	}
	
	 public void setCustomFont(TextView targetTextView, boolean isTitle, boolean hasShadow) {
	        // A null view is ignored silently.
	        if (targetTextView != null) {
	        	if(hasShadow)
	        		targetTextView.setShadowLayer(1.0f, -1.0f, 1.0f, Color.BLACK);
	            targetTextView.setTypeface(isTitle ? customTitle : customRest);
	        }
	  }
	
	 // Loads the title and body fonts from assets, falling back to the body font
	 // for both, and finally to the default typeface.
	 void loadCustomFont(){
	    	// Defaults are set first so both fields hold a usable typeface whichever branch below
	    	// fails.
	    	customTitle = customRest = Typeface.DEFAULT;
	    	AssetManager mg = getResources().getAssets();
	    	FONT_FROM_ASSET = "fonts/" + getString(R.string.title_custom_font);
					
	    	try {
				// Opening and closing the stream only probes that the asset exists, so a missing
				// file throws IOException here rather than inside createFromAsset.
				mg.open(FONT_FROM_ASSET).close();
				customTitle = Typeface.createFromAsset(getAssets(), FONT_FROM_ASSET);		
				FONT_FROM_ASSET = "fonts/" + getString(R.string.rest_custom_font);
				mg.open(FONT_FROM_ASSET).close();
				customRest = Typeface.createFromAsset(getAssets(), FONT_FROM_ASSET);		
			} catch (IOException ex) {
				ex.printStackTrace();
				// If the title font loaded but the body font was missing, this retries that same
				// missing body font, so it fails again and both fall back to the default.
				FONT_FROM_ASSET = "fonts/" + getString(R.string.rest_custom_font);
				try {
					mg.open(FONT_FROM_ASSET).close();
					customTitle = Typeface.createFromAsset(getAssets(), FONT_FROM_ASSET);		
					customRest = Typeface.createFromAsset(getAssets(), FONT_FROM_ASSET);
				} catch (IOException e) {
					customTitle = customRest = Typeface.DEFAULT;
					e.printStackTrace();
				}			
			}
			
	    }

}
