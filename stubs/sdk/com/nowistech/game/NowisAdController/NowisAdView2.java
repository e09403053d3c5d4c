/*
 * Stand-in for the maker's ad view (ad services are not rebuilt): a visible "Ad" placeholder.
 */
package com.nowistech.game.NowisAdController;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class NowisAdView2 extends TextView {

	public NowisAdView2(Context context, AttributeSet attrs) {
		this(context, attrs, "");
	}

	public NowisAdView2(Context context, AttributeSet attrs, String placement) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
		setTag(placement);
	}
}
