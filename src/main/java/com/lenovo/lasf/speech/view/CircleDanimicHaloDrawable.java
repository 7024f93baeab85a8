/*
 * Paints a spinning halo ring. When its bounds change, it stamps a strip image 36 times into one
 * cached bitmap, in 5 degree steps over half a turn, with alpha fading at both ends. Each draw
 * then rotates that bitmap by an angle read from the wall clock. The ring therefore moves only
 * when something redraws it often, as the dialog view's 20 ms timer does for the view that holds
 * it.
 */
package com.lenovo.lasf.speech.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import cn.nornetro.app.R;

public class CircleDanimicHaloDrawable extends BitmapDrawable {
    Context mContext;
    private Bitmap mBitmap;
    /**
     * Strip image stamped into the cache; its alpha stays at whatever the loop last set, which is
     * 51 after the 355 degree step.
     */
    private BitmapDrawable lasf_lite_halo_strip;
    @Override
    protected void onBoundsChange(Rect bounds) {
    	super.onBoundsChange(bounds);
    	// lastBounds is null on the first call, so equals returns false and the cache is always
    	// built once; identical bounds afterwards reuse it.
    	if (!bounds.equals(lastBounds)) {
    		if (mBitmap != null && !mBitmap.isRecycled())
    			mBitmap.recycle();
    		mBitmap = Bitmap.createBitmap(getBounds().width(), getBounds().height(), Bitmap.Config.ARGB_8888);
    		Canvas canvas = new Canvas(mBitmap);
             int width = getBounds().width();
             int height = getBounds().height();
             lasf_lite_halo_strip.setBounds(getBounds());
             // Draw the strip every 5 degrees over the lower half, fading in and out at the ends
             for (int i = 180; i< 360; i+=5) {
           	  // Alpha ramps 25, 51, 76 … 229 over 180–220 degrees, is 255 from 225 to 335, then
           	  // falls 204, 153, 102, 51 over 340–355; e.g. i = 200 gives 127, about half opaque.
           	  switch (i) {
		            case 180:
		            	lasf_lite_halo_strip.setAlpha(25);
		                 break;
		            case 185:
		            	lasf_lite_halo_strip.setAlpha(51);
		            	 break;
		            case 190:
		            	lasf_lite_halo_strip.setAlpha(76);
		            	 break;
		            case 195:
		            	lasf_lite_halo_strip.setAlpha(102);
		                 break;
		             case 200:
		            	 lasf_lite_halo_strip.setAlpha(127);
		                 break;
		             case 205:
		            	 lasf_lite_halo_strip.setAlpha(153);
		                 break;
		             case 210:
		            	 lasf_lite_halo_strip.setAlpha(178);
		                 break;
		             case 215:
		            	 lasf_lite_halo_strip.setAlpha(204);
		                 break;
		             case 220:
		            	 lasf_lite_halo_strip.setAlpha(229);
		            	 break;
		             case 340:
		            	 lasf_lite_halo_strip.setAlpha(204);
		            	 break;
		             case 345:
		            	 lasf_lite_halo_strip.setAlpha(153);
		            	 break;
		             case 350:
		            	 lasf_lite_halo_strip.setAlpha(102);
		            	 break;
		             case 355:
		            	 lasf_lite_halo_strip.setAlpha(51);
		            	 break;
		             default:
		            	 lasf_lite_halo_strip.setAlpha(255);
           	  }
           	  	canvas.save();
                 canvas.rotate(i, width / 2, height / 2);
                 lasf_lite_halo_strip.draw(canvas);
                 canvas.restore();
             }
             // A copy: bounds is the drawable's own rect, which the next setBounds changes in place.
             lastBounds = new Rect(bounds);
    	}
    	
    }
    Rect lastBounds;
    public CircleDanimicHaloDrawable(Context context,Resources res) {
        super(res);
        mContext = context;
        lasf_lite_halo_strip = (BitmapDrawable) res.getDrawable(R.drawable.lasf_lite_halo_strip);
    }
  
    @Override
    public void draw(Canvas canvas) {
      	 canvas.save();
           if (mBitmap != null && !mBitmap.isRecycled()) {
        	    // One full turn every 1.8 seconds
        	    float degree = System.currentTimeMillis() / 5L % 360L;
          	  	// The angle grows one degree per 5 ms, modulo 360; until a cache exists nothing at
          	  	// all is drawn, not even the base bitmap.
          	  	canvas.rotate(degree, getBounds().width() / 2, getBounds().height() / 2);
            	canvas.drawBitmap(mBitmap, 0, 0, null);
            }
          canvas.restore();
    }
}
