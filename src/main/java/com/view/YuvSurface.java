/*
 * Keeps a reusable bitmap and pixel array sized to the latest frame, plus a surface callback that
 * tracks whether drawing is possible. refresh converts into the array, copies it into the bitmap,
 * then locks the surface, paints black, stretches the bitmap over the whole view and posts it.
 */
package com.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows I420 frames: each refresh converts the frame to RGB and draws it, scaled to the view, on
 * the surface's canvas. A frame that comes while there is no surface is dropped.
 */
public class YuvSurface extends SurfaceView {

	private Bitmap m_bitmap;
	private int[] m_arrayArgb;
	private Rect m_rectDst = new Rect();
	/**
	 * Set and cleared by the holder callback; refresh reads it before doing any work.
	 */
	private boolean m_bIsSurfaceCreated;

	// Built from the layout
	public YuvSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				m_bIsSurfaceCreated = true;
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int s32Format, int s32Width, int s32Height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				m_bIsSurfaceCreated = false;
			}
		});
	}

	public void refresh(byte[] bytesYuv, int s32Width, int s32Height) {
		if (!m_bIsSurfaceCreated) {
			return;
		}
		// Buffers are rebuilt only when the frame size changes, so a steady stream reuses them.
		if (m_bitmap == null || m_bitmap.getWidth() != s32Width || m_bitmap.getHeight() != s32Height) {
			m_bitmap = Bitmap.createBitmap(s32Width, s32Height, Bitmap.Config.ARGB_8888);
			m_arrayArgb = new int[s32Width * s32Height];
		}
		i420ToArgb(bytesYuv, m_arrayArgb, s32Width, s32Height);
		m_bitmap.setPixels(m_arrayArgb, 0, s32Width, 0, 0, s32Width, s32Height);

		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		// lockCanvas can return null while the surface is going away; the converted frame is then
		// not shown.
		if (canvas == null) {
			return;
		}
		m_rectDst.set(0, 0, getWidth(), getHeight());
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(m_bitmap, null, m_rectDst, null);
		holder.unlockCanvasAndPost(canvas);
	}

	/**
	 * BT.601 studio range: Y plane, then U and V planes of a quarter size each.
	 */
	private static void i420ToArgb(byte[] bytesYuv, int[] arrayArgb, int s32Width, int s32Height) {
		int s32SizeY = s32Width * s32Height;
		int s32PosV = s32SizeY + s32SizeY / 4;
		for (int y = 0; y < s32Height; y++) {
			for (int x = 0; x < s32Width; x++) {
				// Each U and V sample covers a 2x2 block of pixels.
				int s32PosUv = (y / 2) * (s32Width / 2) + x / 2;
				int c = (bytesYuv[y * s32Width + x] & 0xFF) - 16;
				int d = (bytesYuv[s32SizeY + s32PosUv] & 0xFF) - 128;
				int e = (bytesYuv[s32PosV + s32PosUv] & 0xFF) - 128;
				// Fixed-point factors scaled by 256 with +128 for rounding: Y 235 with neutral
				// chroma gives (298 * 219 + 128) >> 8 = 255 for all three channels.
				int r = clamp((298 * c + 409 * e + 128) >> 8);
				int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
				int b = clamp((298 * c + 516 * d + 128) >> 8);
				// Alpha is forced opaque; the clamped channels fit in eight bits each.
				arrayArgb[y * s32Width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
	}

	private static int clamp(int s32Value) {
		return s32Value < 0 ? 0 : (s32Value > 255 ? 255 : s32Value);
	}
}
