/*
 * Reads the 144-byte device info block in layout order: four 32-byte string fields through
 * StreamUtil, then four ints. The byte order of the ints is whatever the given DataInput provides.
 */
package com.tech.struct;

import com.tech.util.StreamUtil;

import java.io.DataInput;
import java.io.IOException;

/**
 * Device information (144 bytes, little-endian): char devName[32]; char devId[32];
 * char softVer[32]; char hardVer[32]; s32 channels; s32 alarmIn; s32 alarmOut; s32 hddCount.
 */
public class StructDeviceInfo {

	private String m_strDevName;
	private String m_strDevId;
	private String m_strSoftVer;
	private String m_strHardVer;
	private int m_s32Channels;
	private int m_s32AlarmIn;
	private int m_s32AlarmOut;
	private int m_s32HddCount;

	public static int getSize() {
		return 144;
	}

	/**
	 * s32Size is the payload length; bytes past the struct are skipped.
	 */
	public void readObject(DataInput in, int s32Size) throws IOException {
		// Each string takes exactly its 32-byte field from the input, which keeps the following
		// ints at their layout offsets.
		m_strDevName = StreamUtil.readStringUtf8(in, 32);
		m_strDevId = StreamUtil.readStringUtf8(in, 32);
		m_strSoftVer = StreamUtil.readStringUtf8(in, 32);
		m_strHardVer = StreamUtil.readStringUtf8(in, 32);
		m_s32Channels = in.readInt();
		m_s32AlarmIn = in.readInt();
		m_s32AlarmOut = in.readInt();
		m_s32HddCount = in.readInt();
		// Leaves the input at the end of the payload: with s32Size 160, 16 extra bytes are
		// skipped. With 144 or less nothing is skipped, and 144 bytes have still been read.
		if (s32Size > getSize()) {
			in.skipBytes(s32Size - getSize());
		}
	}
}
