/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption (only the
 * members this app calls). The stand-in client keeps the options but reports on start and
 * requestLocation only.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	/**
	 * Every field is only stored and never read back, so no setting here changes how or when fixes
	 * are made.
	 */
	private LocationMode m_locationMode = LocationMode.Hight_Accuracy;
	private String m_strCoorType;
	private int m_s32ScanSpan;
	private boolean m_bIsNeedAddress;
	private boolean m_bIsOpenGps;
	private boolean m_bIsLocationNotify;
	private boolean m_bIsNeedLocationDescribe;
	private boolean m_bIsNeedLocationPoiList;
	private boolean m_bIsIgnoreKillProcess;
	private boolean m_bIsIgnoreCacheException;
	private boolean m_bIsEnableSimulateGps;

	public void setLocationMode(LocationMode locationMode) {
		m_locationMode = locationMode;
	}

	public void setCoorType(String strCoorType) {
		m_strCoorType = strCoorType;
	}

	public void setScanSpan(int s32ScanSpan) {
		m_s32ScanSpan = s32ScanSpan;
	}

	public void setIsNeedAddress(boolean bIsNeed) {
		m_bIsNeedAddress = bIsNeed;
	}

	public void setOpenGps(boolean bIsOpen) {
		m_bIsOpenGps = bIsOpen;
	}

	public void setLocationNotify(boolean bIsNotify) {
		m_bIsLocationNotify = bIsNotify;
	}

	public void setIsNeedLocationDescribe(boolean bIsNeed) {
		m_bIsNeedLocationDescribe = bIsNeed;
	}

	public void setIsNeedLocationPoiList(boolean bIsNeed) {
		m_bIsNeedLocationPoiList = bIsNeed;
	}

	public void setIgnoreKillProcess(boolean bIsIgnore) {
		m_bIsIgnoreKillProcess = bIsIgnore;
	}

	public void SetIgnoreCacheException(boolean bIsIgnore) {
		m_bIsIgnoreCacheException = bIsIgnore;
	}

	public void setEnableSimulateGps(boolean bIsEnable) {
		m_bIsEnableSimulateGps = bIsEnable;
	}
}
