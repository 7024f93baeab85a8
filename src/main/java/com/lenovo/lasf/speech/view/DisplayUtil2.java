/*
 * Converts between pixels and density-independent pixels using the screen's dpi, which is read
 * once and cached in a static field.
 */
package com.lenovo.lasf.speech.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtil2 {
	
	private static int densityDpi=-1;
	
	public static float px2dp(Context context,float pxValue){
		initDensity(context);
		// At density 480, px2dp(30) = 30*160/480 = 10 and dp2px(10) = 30.
		return pxValue*160.0f/densityDpi;
	}

	public static float dp2px(Context context,float dpValue){
		initDensity(context);
		return dpValue*(densityDpi/160.0f);
	}
	
	public static int getDensityDpi(Context context) {
		initDensity(context);
		return densityDpi;
	}
	
	private static void initDensity(Context context) {
		// -1 means not read yet; whichever Context is passed first decides the cached value.
		if(-1 == densityDpi) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			densityDpi = dm.densityDpi;
		}
	}
}
