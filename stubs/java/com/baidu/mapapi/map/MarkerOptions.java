/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MarkerOptions (only the members this app
 * calls): a marker's icon and position.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {

	BitmapDescriptor m_icon;
	LatLng m_position;

	public MarkerOptions icon(BitmapDescriptor icon) {
		m_icon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		m_position = position;
		return this;
	}
}
