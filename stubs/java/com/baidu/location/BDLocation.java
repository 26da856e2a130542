/*
 * Stand-in for the Baidu location SDK's com.baidu.location.BDLocation: one fix, made by the
 * stand-in LocationClient from an android.location.Location and the address found for it.
 * Coordinates are those of Android's location (WGS84), not converted to Baidu's coordinate systems.
 */
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BDLocation {

	// 定位结果类型
	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkException = 63;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeNetWorkLocation = 161;
	public static final int TypeServerError = 167;

	private double m_dLatitude;
	private double m_dLongitude;
	private double m_dAltitude;
	private float m_fRadius;
	private float m_fSpeed;
	private float m_fDirection;
	private int m_s32LocType;
	private String m_strTime;
	private String m_strAddrStr;

	public BDLocation(Location location, String strAddrStr) {
		m_dLatitude = location.getLatitude();
		m_dLongitude = location.getLongitude();
		m_dAltitude = location.getAltitude();
		m_fRadius = location.getAccuracy();
		m_fSpeed = location.getSpeed();
		m_fDirection = location.getBearing();
		m_s32LocType = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? TypeGpsLocation
				: TypeNetWorkLocation;
		m_strTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime()));
		m_strAddrStr = strAddrStr;
	}

	public double getLatitude() {
		return m_dLatitude;
	}

	public double getLongitude() {
		return m_dLongitude;
	}

	public double getAltitude() {
		return m_dAltitude;
	}

	public float getRadius() {
		return m_fRadius;
	}

	public float getSpeed() {
		return m_fSpeed;
	}

	public float getDirection() {
		return m_fDirection;
	}

	public int getLocType() {
		return m_s32LocType;
	}

	public String getTime() {
		return m_strTime;
	}

	/**
	 * Always 0 in this stub, while the Baidu SDK reports the number of satellites used for a GPS
	 * fix.
	 */
	public int getSatelliteNumber() {
		return 0;
	}

	public String getAddrStr() {
		return m_strAddrStr;
	}

	public int getOperators() {
		return 0;
	}

	/**
	 * Always null in this stub; the Baidu SDK gives a place description when the option asks for
	 * one.
	 */
	public String getLocationDescribe() {
		return null;
	}

	public List<Poi> getPoiList() {
		return null;
	}
}
