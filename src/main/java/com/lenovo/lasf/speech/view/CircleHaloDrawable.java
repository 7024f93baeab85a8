package com.lenovo.lasf.speech.view;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import cn.nornetro.app.R;

/**
 * Still ring of 72 full-alpha halo strip copies, one every 5 degrees: CircleDarkDrawable's ring
 * drawn with the halo strip.
 */
public class CircleHaloDrawable extends CircleDarkDrawable {

    public CircleHaloDrawable(Resources res) {
        super(null, res);
        mStrip = (BitmapDrawable) res.getDrawable(R.drawable.lasf_lite_halo_strip);
    }
}
