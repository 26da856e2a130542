/*
 * Gives access to one peripheral's action status record through getDevStatus.
 */
package com.tech.struct;

/**
 * A peripheral device and the status of its actions.
 */
public class StructDevice {

	private StructDeviceAction m_stDevStatus;

	public StructDeviceAction getDevStatus() {
		return m_stDevStatus;
	}
}
