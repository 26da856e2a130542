/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.model.LatLng (only the members this app
 * calls): a point in degrees.
 */
package com.baidu.mapapi.model;

public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double dLatitude, double dLongitude) {
		latitude = dLatitude;
		longitude = dLongitude;
	}
}
