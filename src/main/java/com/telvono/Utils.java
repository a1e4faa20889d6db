/*
 * Static helpers convert dp and sp to pixels and load drawable resources at reduced size to fit a
 * screen. decodeSampledBitmapFromRes first reads only the image bounds, derives a subsampling
 * factor with calculateInSampleSize and rounds it up to a power of two, then decodes the pixels.
 * readImage and scaleBitmapToDimension pass the decoded bitmap to calculateFactor for a single
 * uniform scale factor and build the scaled copy through a Matrix. readImage chooses a case from
 * how the bitmap compares with the screen, while scaleBitmapToDimension always uses the default
 * rule.
 */
package com.telvono;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

public class Utils {
	
	public static float dp2px(Resources resources, float dp) {
	    final float scale = resources.getDisplayMetrics().density;
	    // The 0.5 is added but nothing is truncated, so callers must cast to int to get the
	    // rounded pixel count.
	    return  dp * scale + 0.5f;
	}

	public static float sp2px(Resources resources, float sp){
	    final float scale = resources.getDisplayMetrics().scaledDensity;
	    return sp * scale;
	}
	
	
	public static boolean isPowerOfTwo(int n) {
        // Odd numbers and values of 1 or less skip the loop; e.g. 12 halves to 6, then 3, and
        // returns false, while 0 and negatives return false.
        while (((n % 2) == 0) && n > 1)/* As long as n is 
                                          even and n > 1 */
            n /= 2;
        return (n == 1);      
    }
	
	    public static int calculateInSampleSize(
	            BitmapFactory.Options options, int reqWidth, int reqHeight, float rotation) {
	        // Raw height and width of image
	        final int height = options.outHeight;
	        final int width = options.outWidth;
	        int inSampleSize = 1;
	        
	    
	        
	        

	        // An image already within both bounds keeps a sample size of 1.
	        if (height > reqHeight || width > reqWidth) {
	        	
	        	// For a landscape image shown at 90 or 270 degrees, the sides are swapped before
	        	// comparing. For example, 4000 wide by 3000 high against 1080x1920 gives
	        	// ceil(4000/1920)=3 and ceil(3000/1080)=3, so 3.
	        	if (height < width && (rotation == 90f || rotation == 270f)) {	        		
	        		int heightRatio = (int) Math.ceil(((float) width / (float) reqHeight));
	        		int widthRatio = (int) Math.ceil(((float) height / (float) reqWidth));
	        		inSampleSize = heightRatio>widthRatio?heightRatio:widthRatio;	        		
	        	}	        	
	        	
	        	else if (height > width) {
	        		
	        		int heightRatio = (int) Math.ceil(((float) height / (float) reqHeight));
	        		int widthRatio = (int) Math.ceil(((float) width / (float) reqWidth));
	        		inSampleSize = heightRatio>widthRatio?heightRatio:widthRatio;
	        		
	        	} 
	        	else
	        	{
	        		
	        		int heightRatio = (int) Math.ceil(((float) height / (float) reqHeight));
	        		int widthRatio = (int) Math.ceil(((float) width / (float) reqWidth));
	        		inSampleSize = heightRatio>widthRatio?heightRatio:widthRatio;	
	        	}
	        
	        	
	   
	        
	        }	        
	        return inSampleSize;
	    }
	    
	    
	    public static Bitmap decodeSampledBitmapFromRes(Context con,
	            int res, int reqWidth, int reqHeight, float rotation) {
	        
			Log.v("RES to decode", String.valueOf(res));
			// First decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;    
	        // With inJustDecodeBounds set, only outWidth and outHeight are filled in; no pixel
	        // data is allocated.
	        BitmapFactory.decodeResource(con.getResources(), res, options);
	        
	        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, rotation);
	        int scale = options.inSampleSize;
	        // Rounds a non-power-of-two sample size up to the next power of two, e.g. 3 becomes 4
	        // and 5 becomes 8.
	        if((options.outHeight > reqHeight || options.outWidth > reqWidth) && !isPowerOfTwo(scale))
	        	options.inSampleSize = (int) Math.pow(2d, Math.ceil(Math.log(scale)/Math.log(2)));
	        
	        // Decode bitmap with inSampleSize set
	        options.inJustDecodeBounds = false;
	        
	        options.inDither = true;
	        options.inPurgeable = true;   
	        options.inInputShareable = true;	               
	        return BitmapFactory.decodeResource(con.getResources(), res, options);
	    }
	
	public static Bitmap readImage(Context context, int resPhoto, int Scrwidth, int Scrheight)
	{		
		// Rotation 0 means the unswapped ratio branches of calculateInSampleSize apply.
		Bitmap bmp= decodeSampledBitmapFromRes(context, resPhoto, Scrwidth, Scrheight,0);		
		Matrix  matrix = new Matrix();
		Log.v("Ekran: ", "Visina "+String.valueOf(Scrheight)+"Sirina "+String.valueOf(Scrwidth));
		Bitmap newbmp=Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),matrix,true);
		float  scaleFactor=0;
		int _Case=0;
		
		// The checks below are independent ifs, so a later match overrides an earlier one. A
		// 480x800 bitmap on a 480x800 screen matches case 3, then case 5, which wins and gives a
		// factor of 1. If nothing matches, _Case stays 0 and calculateFactor uses its default
		// rule.
		if(newbmp.getWidth()==newbmp.getHeight())
		{
		    _Case=1;
		}

		if((newbmp.getWidth()>Scrwidth)&&(newbmp.getHeight()==Scrheight))
		{	
		    _Case=2;
		}
		
		if((newbmp.getWidth()<=Scrwidth)&&(newbmp.getHeight()==Scrheight))
		{
		    _Case=3;
		}

		if((newbmp.getWidth()==Scrwidth)&&(newbmp.getHeight()>Scrheight))
		{
		    _Case=4;
		}
		
		if((newbmp.getWidth()==Scrwidth)&&(newbmp.getHeight()<=Scrheight))
		{
		    _Case=5; 
		}
		scaleFactor=calculateFactor(_Case,newbmp,Scrwidth,Scrheight);
		
		Log.v("Pre skaliranja bitmape","Visina "+String.valueOf(newbmp.getHeight())+"Sirina "+String.valueOf(newbmp.getWidth()));
		matrix.reset();
		matrix.postScale(scaleFactor,scaleFactor);
		Bitmap newbmp1=Bitmap.createBitmap(newbmp,0,0,newbmp.getWidth(),newbmp.getHeight(),matrix,true);
		Log.v("Posle skali bitmape","Visina "+String.valueOf(newbmp1.getHeight())+"Sirina "+String.valueOf(newbmp1.getWidth()));
		matrix.reset();
		
		return newbmp1;
	}
	
	
	/**
	 * Recycles bmpToScale unless it is returned unscaled, so callers must only use the result.
	 */
	public static Bitmap scaleBitmapToDimension(Context context, Bitmap bmpToScale, int Scrwidth, int Scrheight)
	{
			
		Matrix  matrix = new Matrix();

		// Case 0 always reaches the default branch of calculateFactor.
		float  scaleFactor = calculateFactor(0, bmpToScale, Scrwidth, Scrheight);

		matrix.reset();
		matrix.postScale(scaleFactor,scaleFactor);
		Bitmap newbmp1=Bitmap.createBitmap(bmpToScale,0,0,bmpToScale.getWidth(),bmpToScale.getHeight(),matrix,true);
		Log.v("Posle skali. bitmape","Visina "+String.valueOf(newbmp1.getHeight())+"Sirina "+String.valueOf(newbmp1.getWidth()));
		// The source is recycled only when createBitmap produced a distinct object.
		if (newbmp1 != bmpToScale)
			bmpToScale.recycle();
		matrix.reset();
		
		return newbmp1;
	}
	
	
	
	private static float calculateFactor(int c, Bitmap newbmp, int Scrwidth, int Scrheight) {
		
		float scaleFactor;
		
		switch(c)
		{
		   case 1: 
		   {						
			   // A square bitmap is scaled so its side equals the screen width.
			   scaleFactor=((float)Scrwidth/(float)newbmp.getHeight());
			   break;
			 }
		   case 2: 
		   {						
			   scaleFactor=((float)Scrwidth/(float)newbmp.getWidth());
			   break;
		   }
		   case 3:
		   {
			   scaleFactor = 1.0f;
			   break;
		   }	   
		   case 4: 
		   {						
			   // The height is scaled to the screen width, not the screen height.
			   scaleFactor=((float)Scrwidth/(float)newbmp.getHeight());
			   break;
		   }
		   case 5: 
		   {
			   scaleFactor = 1.0f;
			   break;
		   }
		   default:
		   {
			   Log.v("Visina ekrana je", String.valueOf(Scrwidth));
			   // A bitmap wider than the screen is shrunk to fit its width. Otherwise, a height
			   // above the screen width is shrunk to that width. If neither applies, the smaller
			   // ratio is used, which is at least 1 and enlarges the bitmap; e.g. 400x300 with
			   // width 800 gives min(2.0, 2.67) = 2.0, so 800x600.
			   if(newbmp.getWidth() > Scrwidth)
			   {
				   Log.v("GetScaleFactor", "sirina veca od visine bmp i sirine ekrana");              
				   scaleFactor=((float)Scrwidth/(float)newbmp.getWidth());               
			   }
			   else if(newbmp.getHeight() > Scrwidth)
			   {
				   Log.v("GetScaleFac drugi uslov", "visina"+String.valueOf(newbmp.getHeight())+"veca od sirine bmp i visine ekrana"); 
				   Log.v("GetScaleFactor", String.valueOf(Scrwidth/newbmp.getHeight()));
				   scaleFactor=((float)Scrwidth/(float) newbmp.getHeight());               
			   }
			   else
			   {
				   Log.v("GetScaleFactor","ostalo");
				   scaleFactor = Math.min(((float)Scrwidth/(float)newbmp.getWidth()), ((float)Scrwidth/(float)newbmp.getHeight()));
			   }
		   }		    
		}
		
		return scaleFactor;
	}
}
