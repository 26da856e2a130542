/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap (only the members this app
 * calls): the state of one MapView (centre, zoom, markers, click listener). Changes apply at
 * once (no animation) and redraw the view.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);

		boolean onMapPoiClick(MapPoi mapPoi);
	}

	private final MapView m_mapView;
	final List<MarkerOptions> m_listMarker = new ArrayList<MarkerOptions>();
	LatLng m_center = new LatLng(0, 0);
	float m_fZoom = 12;
	OnMapClickListener m_onMapClickListener;

	BaiduMap(MapView mapView) {
		m_mapView = mapView;
	}

	public void clear() {
		m_listMarker.clear();
		m_mapView.invalidate();
	}

	public void addOverlay(OverlayOptions overlayOptions) {
		// Any overlay other than a marker throws ClassCastException here, while the Baidu SDK also
		// draws polylines, circles and other overlays.
		m_listMarker.add((MarkerOptions) overlayOptions);
		m_mapView.invalidate();
	}

	public void animateMapStatus(MapStatusUpdate mapStatusUpdate) {
		setMapStatus(mapStatusUpdate);
	}

	public void setMapStatus(MapStatusUpdate mapStatusUpdate) {
		if (mapStatusUpdate.m_target != null) {
			m_center = mapStatusUpdate.m_target;
		}
		if (!Float.isNaN(mapStatusUpdate.m_fZoom)) {
			m_fZoom = mapStatusUpdate.m_fZoom;
		}
		m_mapView.invalidate();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		m_onMapClickListener = listener;
	}
}
