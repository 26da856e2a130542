/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdate: a new centre or a new
 * zoom level for the map.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

	// null: centre unchanged
	final LatLng m_target;
	// NaN: zoom unchanged
	final float m_fZoom;

	MapStatusUpdate(LatLng target, float fZoom) {
		m_target = target;
		m_fZoom = fZoom;
	}
}
