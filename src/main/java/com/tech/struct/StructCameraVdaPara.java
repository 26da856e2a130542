/*
 * Carries the 20-byte motion detection parameter block. readObject reads five ints in layout order
 * from the given DataInput, which sets their byte order. getByteArrayOutputStream writes them back
 * in the same order with StreamUtil.
 */
package com.tech.struct;

import com.tech.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

/**
 * Camera motion detection parameters (20 bytes, little-endian): s32 enable; s32 sensitivity;
 * s32 alarmOut; s32 record; s32 ch.
 */
public class StructCameraVdaPara {

	private int m_s32Enable;
	private int m_s32Sensitivity;
	private int m_s32AlarmOut;
	private int m_s32Record;
	private int m_s32Ch;

	/**
	 * Five ints of 4 bytes each make 20; it must change together with the fields.
	 */
	public static int getSize() {
		return 20;
	}

	public void readObject(DataInput in) throws IOException {
		m_s32Enable = in.readInt();
		m_s32Sensitivity = in.readInt();
		m_s32AlarmOut = in.readInt();
		m_s32Record = in.readInt();
		m_s32Ch = in.readInt();
	}

	public ByteArrayOutputStream getByteArrayOutputStream() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamUtil.writeInt(baos, m_s32Enable);
		StreamUtil.writeInt(baos, m_s32Sensitivity);
		StreamUtil.writeInt(baos, m_s32AlarmOut);
		StreamUtil.writeInt(baos, m_s32Record);
		StreamUtil.writeInt(baos, m_s32Ch);
		return baos;
	}
}
