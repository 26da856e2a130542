/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.search.geocode.GeoCoder (only the members
 * this app calls). reverseGeoCode looks the point up on a worker thread through Android's own
 * Geocoder when the platform has one, and answers the listener on the main thread with the first
 * address line found, else with the coordinates as text, unless destroy came first. It asks no
 * Baidu server.
 */
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.util.List;
import java.util.Locale;

public class GeoCoder {

	private OnGetGeoCoderResultListener m_listener;
	private final Handler m_handler = new Handler(Looper.getMainLooper());

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		m_listener = listener;
	}

	// An answer still pending reaches no listener after this
	public void destroy() {
		m_listener = null;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final LatLng location = option.m_location;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The result always keeps error NO_ERROR, even when the lookup failed and only the
				// coordinates text came back, whereas the Baidu SDK reports failures through that
				// field.
				final ReverseGeoCodeResult result = new ReverseGeoCodeResult(location,
						findAddress(SDKInitializer.getContext(), location.latitude, location.longitude));
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						if (m_listener != null) {
							m_listener.onGetReverseGeoCodeResult(result);
						}
					}
				});
			}
		}).start();
		return true;
	}

	// Also for the location stand-in (BDLocation's address)
	public static String findAddress(Context context, double dLatitude, double dLongitude) {
		if (Geocoder.isPresent()) {
			try {
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				List<Address> listAddress = geocoder.getFromLocation(dLatitude, dLongitude, 1);
				if (listAddress != null && !listAddress.isEmpty()
						&& listAddress.get(0).getMaxAddressLineIndex() >= 0) {
					return listAddress.get(0).getAddressLine(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return String.format(Locale.US, "%.6f, %.6f", dLatitude, dLongitude);
	}
}
