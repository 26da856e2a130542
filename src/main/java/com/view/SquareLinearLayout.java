/*
 * Forces children to be measured inside a square whose side is the width, shrunk to the height
 * whenever the height is bounded.
 */
package com.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A square LinearLayout: as high as it is wide, or as wide as it is high when the height is the
 * smaller bound.
 */
public class SquareLinearLayout extends LinearLayout {

	public SquareLinearLayout(Context context) {
		super(context);
	}

	public SquareLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The side is the width, or the height when that is smaller (landscape)
		int s32Side = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			s32Side = Math.min(s32Side, MeasureSpec.getSize(heightMeasureSpec));
		}
		// Both dimensions get the same exact spec: a width of 400 with an at-most height of 300
		// yields a 300 by 300 layout.
		int s32Spec = MeasureSpec.makeMeasureSpec(s32Side, MeasureSpec.EXACTLY);
		super.onMeasure(s32Spec, s32Spec);
	}
}
