/*
 * Paints a static dark ring. On every bounds change it rebuilds a bitmap by stamping a strip image
 * 72 times in 5 degree steps over a full turn, at the strip's own alpha. Each draw paints the base
 * bitmap and then that cache.
 */
package com.lenovo.lasf.speech.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import cn.nornetro.app.R;

public class CircleDarkDrawable extends BitmapDrawable {
    Context mContext;
    private Bitmap mBitmap;
    protected BitmapDrawable mStrip;
    
    public CircleDarkDrawable(Context context,Resources res) {
        super(res);
        mContext = context;
        mStrip = (BitmapDrawable) res.getDrawable(R.drawable.lasf_lite_dark_strip);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The old cache is recycled before a new one replaces it; unlike the halo, equal bounds
        // still trigger a rebuild.
        if (mBitmap != null && !mBitmap.isRecycled())
            mBitmap.recycle();
        int width = bounds.width();
        int height = bounds.height();
        // The bounds need a positive width and height, since Bitmap.createBitmap rejects zero
        // sizes.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        mStrip.setBounds(getBounds());
        for (int i = 0; i< 360; i+=5) {
        	canvas.save();
        	canvas.rotate(i, width / 2, height / 2);
        	mStrip.draw(canvas);
        	canvas.restore();
        }
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mBitmap != null && !mBitmap.isRecycled())
            canvas.drawBitmap(mBitmap, 0, 0, null);

    }
}
