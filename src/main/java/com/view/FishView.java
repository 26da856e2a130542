/*
 * A VideoView subclass for fish-eye streams. It opens its surface in fish-eye mode and turns touch
 * gestures into NetCore calls on m_s64Handle, while tracking the same drag, rotation and scale in
 * fields that drawFrame uses. A touch that never moves beyond the touch slop and never uses a
 * second finger counts as a tap.
 */
package com.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import com.britenex.R;
import com.seldeto.api.NetCore;

/**
 * Fish-eye live view: a VideoView whose surface is opened in fish-eye mode. One finger drags the
 * picture (VSTransByPoint), two fingers turn it (VSRotateByPoint) and pinch it (VSScaleByFloat).
 */
public class FishView extends VideoView {

	/**
	 * s32What 0 = the view was tapped; s32Num = the index given to setOnClick.
	 */
	public interface ICallBack {
		void onClickView(int s32What, int s32Num);
	}

	private ICallBack m_callBack;
	private ScaleGestureDetector m_scaleDetector;
	private float m_fLastX;
	private float m_fLastY;
	private float m_fDownX;
	private float m_fDownY;
	/**
	 * Becomes true once the touch passes the slop or uses two fingers, and then blocks the tap on
	 * lift.
	 */
	private boolean m_bIsMoved;
	private int m_s32TouchSlop;

	// Only for the placeholder picture: what the gestures did
	private float m_fTransX;
	private float m_fTransY;
	private float m_fAngle;
	/**
	 * Starts at 1 so the first pinch multiplies from the unscaled size.
	 */
	private float m_fScale = 1.0f;
	private float m_fStartAngle;
	private float m_fStartRotate;
	private Paint m_paintLens = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FishView(Context context) {
		super(context);
		m_s32TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		m_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float fScale = detector.getScaleFactor();
				NetCore.VSScaleByFloat(m_s64Handle, fScale);
				// Each factor is relative to the previous scale event, so steps multiply: 1.1 then
				// 1.1 gives 1.21.
				m_fScale *= fScale;
				invalidate();
				return true;
			}
		});
	}

	public void setOnClick(ICallBack callBack, int s32Num) {
		m_callBack = callBack;
		m_s32Num = s32Num;
	}

	@Override
	protected void onClickView() {
		if (m_callBack != null) {
			m_callBack.onClickView(0, m_s32Num);
		}
	}

	@Override
	protected void onSurfaceCreated() {
		NetCore.VSOnNdkSurfaceCreatedFishEye(m_s64Handle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no handle, the gesture is not consumed and no NetCore call is made.
		if (m_s64Handle == 0) {
			return false;
		}
		// Every event goes to the scale detector first, so a pinch is tracked on the same moves
		// that drive rotation.
		m_scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			m_fDownX = m_fLastX = event.getX();
			m_fDownY = m_fLastY = event.getY();
			m_bIsMoved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger starts a rotation; a third finger is ignored here.
			if (event.getPointerCount() == 2) {
				m_bIsMoved = true;
				m_fStartAngle = getAngle(event);
				m_fStartRotate = m_fAngle;
				NetCore.VSRotateByPoint(m_s64Handle, MotionEvent.ACTION_DOWN, m_fStartAngle);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float fAngle = getAngle(event);
				NetCore.VSRotateByPoint(m_s64Handle, MotionEvent.ACTION_MOVE, fAngle);
				// Rotation is the start value plus the change in angle: with 10 degrees before and
				// the finger line moving from 30 to 45, the result is 25.
				m_fAngle = m_fStartRotate + fAngle - m_fStartAngle;
				invalidate();
			} else {
				float fX = event.getX();
				float fY = event.getY();
				// Distance is measured from the down point, so jitter below the slop neither drags
				// the picture nor blocks the tap.
				if (Math.abs(fX - m_fDownX) > m_s32TouchSlop || Math.abs(fY - m_fDownY) > m_s32TouchSlop) {
					m_bIsMoved = true;
				}
				if (m_bIsMoved) {
					// 按移动的距离平移
					NetCore.VSTransByPoint(m_s64Handle, fX - m_fLastX, fY - m_fLastY);
					// Deltas are taken from the previous event, not from the down point.
					m_fTransX += fX - m_fLastX;
					m_fTransY += fY - m_fLastY;
					invalidate();
				}
				// Updated on every move, even below the slop, so the first drag step moves only by
				// the last event's delta.
				m_fLastX = fX;
				m_fLastY = fY;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The count still includes the finger being lifted, so 2 means one finger will remain.
			if (event.getPointerCount() == 2) {
				NetCore.VSRotateByPoint(m_s64Handle, MotionEvent.ACTION_UP, getAngle(event));
				// The finger left on the glass goes on dragging from where it is
				int s32Index = event.getActionIndex() == 0 ? 1 : 0;
				m_fLastX = event.getX(s32Index);
				m_fLastY = event.getY(s32Index);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!m_bIsMoved) {
				performClick();
			}
			break;
		default:
			break;
		}
		return true;
	}

	// 两指连线的角度
	private float getAngle(MotionEvent event) {
		// Gives the angle of the line from finger 0 to finger 1, in degrees between -180 and 180.
		// Because y grows downward, finger 1 straight below finger 0 gives 90.
		double dX = event.getX(1) - event.getX(0);
		double dY = event.getY(1) - event.getY(0);
		return (float) Math.toDegrees(Math.atan2(dY, dX));
	}

	@Override
	protected void drawFrame(Canvas canvas, int s32Width, int s32Height) {
		// The radius is half the shorter side less 8 px, so a 200 by 100 view gives 42.
		float fRadius = Math.min(s32Width, s32Height) / 2.0f - 8;
		canvas.save();
		// Translating, then rotating, then scaling makes the circle turn and scale about its own
		// centre after the drag has moved it.
		canvas.translate(s32Width / 2.0f + m_fTransX, s32Height / 2.0f + m_fTransY);
		canvas.rotate(m_fAngle);
		canvas.scale(m_fScale, m_fScale);
		m_paintLens.setStyle(Paint.Style.FILL);
		m_paintLens.setColor(getResources().getColor(R.color.video_fish_lens));
		canvas.drawCircle(0, 0, fRadius, m_paintLens);
		m_paintLens.setStyle(Paint.Style.STROKE);
		m_paintLens.setStrokeWidth(3);
		m_paintLens.setColor(getResources().getColor(R.color.video_fish_mark));
		// The vertical line makes the rotation visible.
		canvas.drawLine(0, -fRadius, 0, fRadius, m_paintLens);
		canvas.restore();
	}
}
