/*
 * Holds a peripheral's actions as a list, each DeviceAction giving its status as an int.
 */
package com.tech.struct;

import java.util.List;

/**
 * The actions of a device, each with its status.
 */
public class StructDeviceAction {

	private List<DeviceAction> m_listAction;

	public List<DeviceAction> getActionList() {
		return m_listAction;
	}

	/**
	 * One action and its status.
	 */
	public static class DeviceAction {

		private int m_s32Status;

		public int getIntStatus() {
			return m_s32Status;
		}
	}
}
