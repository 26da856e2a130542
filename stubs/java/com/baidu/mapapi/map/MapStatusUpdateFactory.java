/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdateFactory (only the members
 * this app calls).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdateFactory {

	// Centres the map on the bounds (the zoom stays)
	public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
		return new MapStatusUpdate(bounds.getCenter(), Float.NaN);
	}

	public static MapStatusUpdate zoomTo(float fZoom) {
		return new MapStatusUpdate(null, fZoom);
	}
}
