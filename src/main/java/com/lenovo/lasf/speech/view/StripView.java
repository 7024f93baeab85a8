/*
 * View whose only content is a CircleHaloDrawable background.
 */
package com.lenovo.lasf.speech.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class StripView extends View {

	public StripView(Context context) {
		super(context);
	}

	public StripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this attribute constructor installs the halo; a view built from code has no
		// background.
		Drawable background = new CircleHaloDrawable(getResources());
		setBackgroundDrawable(background);
	}

}
