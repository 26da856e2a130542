/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView (only the members this app
 * calls): a plain View with no map tiles. It draws each marker's icon where it lies relative to
 * the centre and its position as text; a tap reports the point under the finger to the map's
 * click listener. Scale: 360 / (256 * 2^zoom) degrees per pixel on both axes.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

public class MapView extends View {

	private final BaiduMap m_baiduMap;
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean m_bIsPaused;

	// Built from the layout
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_baiduMap = new BaiduMap(this);
		m_paint.setTextSize(14 * getResources().getDisplayMetrics().density);
	}

	public BaiduMap getMap() {
		return m_baiduMap;
	}

	// The real map draws on its own surface; this one draws in the window, so there is no
	// surface to order
	public void setZOrderMediaOverlay(boolean bIsMediaOverlay) {
	}

	// Custom map styles: the stand-in has one plain style
	public static void setMapCustomEnable(boolean bIsEnable) {
	}

	public void onResume() {
		m_bIsPaused = false;
		invalidate();
	}

	public void onPause() {
		m_bIsPaused = true;
	}

	public void onDestroy() {
		m_baiduMap.m_listMarker.clear();
		m_baiduMap.m_onMapClickListener = null;
	}

	/**
	 * The scale is linear in latitude too, unlike the Mercator map the Baidu SDK draws, so far
	 * from the equator marker spacing differs; at zoom 12 one pixel is 360 / (256 * 4096), about
	 * 0.000343 degrees.
	 */
	private double getDegreePerPixel() {
		return 360.0 / (256 * Math.pow(2, m_baiduMap.m_fZoom));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE0));
		if (m_bIsPaused) {
			return;
		}
		double dDegree = getDegreePerPixel();
		float fLine = m_paint.getTextSize() * 1.4f;
		float fTextY = fLine;
		m_paint.setColor(Color.rgb(0x21, 0x21, 0x21));
		canvas.drawText(String.format(Locale.US, "Zoom %.0f", m_baiduMap.m_fZoom), 8, fTextY, m_paint);
		for (MarkerOptions marker : m_baiduMap.m_listMarker) {
			float x = (float) (getWidth() / 2 + (marker.m_position.longitude - m_baiduMap.m_center.longitude) / dDegree);
			float y = (float) (getHeight() / 2 - (marker.m_position.latitude - m_baiduMap.m_center.latitude) / dDegree);
			if (marker.m_icon != null && marker.m_icon.m_bitmap != null) {
				// The icon's bottom centre is the point
				canvas.drawBitmap(marker.m_icon.m_bitmap, x - marker.m_icon.m_bitmap.getWidth() / 2,
						y - marker.m_icon.m_bitmap.getHeight(), null);
			}
			fTextY += fLine;
			canvas.drawText(String.format(Locale.US, "Marker %.6f, %.6f", marker.m_position.latitude,
					marker.m_position.longitude), 8, fTextY, m_paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every lifted finger counts as a click, even after a drag, and there is no panning or
		// pinch zoom as on the Baidu map.
		if (event.getAction() == MotionEvent.ACTION_UP && !m_bIsPaused
				&& m_baiduMap.m_onMapClickListener != null) {
			double dDegree = getDegreePerPixel();
			LatLng latLng = new LatLng(
					m_baiduMap.m_center.latitude - (event.getY() - getHeight() / 2) * dDegree,
					m_baiduMap.m_center.longitude + (event.getX() - getWidth() / 2) * dDegree);
			m_baiduMap.m_onMapClickListener.onMapClick(latLng);
		}
		return true;
	}
}
