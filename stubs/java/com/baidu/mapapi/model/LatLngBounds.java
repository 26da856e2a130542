/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.model.LatLngBounds (only the members this app
 * calls): the smallest box around the points given to its Builder.
 */
package com.baidu.mapapi.model;

public class LatLngBounds {

	public final LatLng northeast;
	public final LatLng southwest;

	private LatLngBounds(LatLng latLngNortheast, LatLng latLngSouthwest) {
		northeast = latLngNortheast;
		southwest = latLngSouthwest;
	}

	public LatLng getCenter() {
		return new LatLng((northeast.latitude + southwest.latitude) / 2,
				(northeast.longitude + southwest.longitude) / 2);
	}

	public static final class Builder {

		private double m_dNorth = -90;
		private double m_dSouth = 90;
		private double m_dEast = -180;
		private double m_dWest = 180;

		public Builder include(LatLng latLng) {
			m_dNorth = Math.max(m_dNorth, latLng.latitude);
			m_dSouth = Math.min(m_dSouth, latLng.latitude);
			m_dEast = Math.max(m_dEast, latLng.longitude);
			m_dWest = Math.min(m_dWest, latLng.longitude);
			return this;
		}

		public LatLngBounds build() {
			return new LatLngBounds(new LatLng(m_dNorth, m_dEast), new LatLng(m_dSouth, m_dWest));
		}
	}
}
