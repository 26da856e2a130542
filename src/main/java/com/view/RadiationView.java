/*
 * Animates rings that grow and fade around a solid inner disc. A runnable posted on the view
 * advances a shared phase by a fixed step each frame and asks for a redraw, and onDraw turns that
 * phase into ring radii and alphas. startRadiate and stopRadiate toggle the flag the runnable
 * checks, and detaching from the window stops the loop as well.
 */
package com.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circles that spread out from the centre and fade, drawn behind the one-key alarm button.
 */
public class RadiationView extends View {
	private static final int CIRCLE_COUNT = 3;
	private static final int FRAME_TIME = 40; // ms
	private static final float STEP = 0.02f; // 每帧扩散的比例

	private Paint m_paint;
	private float m_fPhase; // 0..1
	private boolean m_bIsRadiate;

	private Runnable m_runnableFrame = new Runnable() {
		@Override
		public void run() {
			// Ends the loop when radiation was switched off after this frame was posted.
			if (!m_bIsRadiate) {
				return;
			}
			m_fPhase += STEP;
			// Wraps the phase back into 0..1; at 0.02 per 40 ms frame a full cycle is 50 frames,
			// two seconds.
			if (m_fPhase >= 1) {
				m_fPhase -= 1;
			}
			invalidate();
			postDelayed(this, FRAME_TIME);
		}
	};

	public RadiationView(Context context) {
		this(context, null);
	}

	public RadiationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_paint.setStyle(Paint.Style.FILL);
	}

	public void startRadiate() {
		// Prevents a second post of the same runnable, which would advance the phase twice per
		// frame.
		if (m_bIsRadiate) {
			return;
		}
		m_bIsRadiate = true;
		post(m_runnableFrame);
	}

	public void stopRadiate() {
		m_bIsRadiate = false;
		removeCallbacks(m_runnableFrame);
		m_fPhase = 0;
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		m_bIsRadiate = false;
		removeCallbacks(m_runnableFrame);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float fCx = getWidth() / 2f;
		float fCy = getHeight() / 2f;
		float fMaxRadius = Math.min(fCx, fCy);
		if (fMaxRadius <= 0) {
			return;
		}
		// 外圈按相位错开扩散并逐渐透明, 内圈常亮
		float fInner = fMaxRadius * 0.4f;
		if (m_bIsRadiate) {
			for (int i = 0; i < CIRCLE_COUNT; i++) {
				// Rings sit a third of a cycle apart: at phase 0.9 they are at 0.9, 0.233 and
				// 0.567, and each alpha falls from 160 to 0 as its ring reaches the edge.
				float fPhase = (m_fPhase + (float) i / CIRCLE_COUNT) % 1f;
				float fRadius = fInner + (fMaxRadius - fInner) * fPhase;
				int s32Alpha = (int) (160 * (1 - fPhase));
				m_paint.setColor(Color.argb(s32Alpha, 229, 57, 53));
				canvas.drawCircle(fCx, fCy, fRadius, m_paint);
			}
		}
		m_paint.setColor(Color.argb(255, 229, 57, 53));
		canvas.drawCircle(fCx, fCy, fInner, m_paint);
	}
}
