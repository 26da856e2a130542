/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClient (only the members this
 * app calls). On start and on requestLocation it reports Android's last known location (GPS,
 * else network), when there is one, with the address the GeoCoder stand-in finds for it, to its
 * listeners on the main thread. It asks no Baidu server.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.geocode.GeoCoder;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context m_context;
	private final List<BDLocationListener> m_listListener = new ArrayList<BDLocationListener>();
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private LocationClientOption m_option;
	private boolean m_bIsStarted;

	public LocationClient(Context context) {
		m_context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		m_listListener.add(listener);
	}

	/**
	 * The option is kept but never read. Unlike the Baidu SDK, no periodic fixes follow the scan
	 * span, and the coordinate type, GPS and address settings change nothing.
	 */
	public void setLocOption(LocationClientOption option) {
		m_option = option;
	}

	public void start() {
		m_bIsStarted = true;
		reportLastLocation();
	}

	public void stop() {
		m_bIsStarted = false;
	}

	public int requestLocation() {
		if (!m_bIsStarted) {
			return 1;
		}
		reportLastLocation();
		return 0;
	}

	private void reportLastLocation() {
		LocationManager locationManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		try {
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			// 无定位权限: 没有定位结果
		}
		// With no last known fix, or no location permission, listeners hear nothing, whereas the
		// Baidu SDK calls back with a failure location type.
		if (location == null) {
			return;
		}
		// 地址: 同 GeoCoder 替身 (Android 的 Geocoder, 否则坐标)
		final BDLocation bdLocation = new BDLocation(location,
				GeoCoder.findAddress(m_context, location.getLatitude(), location.getLongitude()));
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : m_listListener) {
					listener.onReceiveLocation(bdLocation);
				}
			}
		});
	}
}
