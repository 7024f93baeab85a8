/*
 * Background drawable that draws its own bitmap state first and then a center image on top, with
 * both sized to the same bounds.
 */
package com.lenovo.lasf.speech.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import cn.nornetro.app.R;

public class RecognizingStaticDrawable extends BitmapDrawable {
	
	Context mContext;
	private BitmapDrawable lasf_lite_center;

	public RecognizingStaticDrawable(Context context,Resources res) {
		super(res);
		mContext = context;
		lasf_lite_center = (BitmapDrawable) res
				.getDrawable(R.drawable.lasf_lite_center);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Keeps the center image matched to this drawable's bounds, so draw needs no sizing of its
		// own.
		lasf_lite_center.setBounds(bounds);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		lasf_lite_center.draw(canvas);
	}
}
