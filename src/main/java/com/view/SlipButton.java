/*
 * Draws a pill-shaped on/off switch and flips it on tap. Touch handling reduces each finger lift
 * to performClick, which toggles the shared checked flag, redraws and notifies the listener;
 * setCheck changes the flag without notifying. That one flag picks the track colour, the knob side
 * and the label side.
 */
package com.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滑动开关
 * A two-state switch: a track (green and "ON" when checked, grey and "OFF" when not) with a knob
 * on the matching side. A tap flips it and tells the listener; setCheck only sets the state.
 */
public class SlipButton extends View {

	private static final int COLOR_ON = Color.rgb(0x2E, 0x7D, 0x32);
	private static final int COLOR_OFF = Color.rgb(0x75, 0x75, 0x75);

	private boolean m_bIsChecked;
	private OnChangedListener m_onChangedListener;
	private Paint m_paint;
	private RectF m_rectF;

	public interface OnChangedListener {
		void OnChanged(View v, boolean checkState);
	}

	public SlipButton(Context context) {
		this(context, null);
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_rectF = new RectF();
		setClickable(true);
	}

	public void SetOnChangedListener(OnChangedListener listener) {
		m_onChangedListener = listener;
	}

	public void setCheck(boolean bIsChecked) {
		m_bIsChecked = bIsChecked;
		invalidate();
	}

	@Override
	protected void onMeasure(int s32WidthSpec, int s32HeightSpec) {
		float fDensity = getResources().getDisplayMetrics().density;
		// Asks for 64 by 30 dp, so at density 2 the wanted size is 128 by 60 pixels, which
		// resolveSize then fits to the parent's limits.
		setMeasuredDimension(resolveSize((int) (64 * fDensity), s32WidthSpec),
				resolveSize((int) (30 * fDensity), s32HeightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float fWidth = getWidth();
		float fHeight = getHeight();
		// Half the height is both the corner radius and the knob radius, so the track ends are
		// full semicircles and the knob fills one end.
		float fRadius = fHeight / 2;
		m_paint.setColor(m_bIsChecked ? COLOR_ON : COLOR_OFF);
		m_rectF.set(0, 0, fWidth, fHeight);
		canvas.drawRoundRect(m_rectF, fRadius, fRadius, m_paint);
		// 滑块：开在右，关在左
		m_paint.setColor(Color.WHITE);
		float fKnobX = m_bIsChecked ? fWidth - fRadius : fRadius;
		canvas.drawCircle(fKnobX, fRadius, fRadius - 3, m_paint);
		m_paint.setTextSize(fHeight * 0.4f);
		m_paint.setTextAlign(Paint.Align.CENTER);
		// The label centres in the span the knob leaves free: at 128 by 60, checked gives x = (128
		// - 60) / 2 = 34, unchecked gives 60 + 34 = 94.
		float fTextX = m_bIsChecked ? (fWidth - fHeight) / 2 : fHeight + (fWidth - fHeight) / 2;
		canvas.drawText(m_bIsChecked ? "ON" : "OFF", fTextX, fRadius + fHeight * 0.14f, m_paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		// Down and move events are consumed so the lift reaches this view; only the lift toggles
		// the state.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		m_bIsChecked = !m_bIsChecked;
		invalidate();
		if (m_onChangedListener != null) {
			m_onChangedListener.OnChanged(this, m_bIsChecked);
		}
		return true;
	}
}
