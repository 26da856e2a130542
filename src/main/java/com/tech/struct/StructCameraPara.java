/*
 * Carries the 28-byte camera image parameter block. readObject takes the seven ints in layout
 * order from whatever DataInput it is given, so a little-endian source must be wrapped, for
 * example in ReverseDataInput. getByteArrayOutputStream writes the same fields in the same order
 * through StreamUtil.
 */
package com.tech.struct;

import com.tech.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

/**
 * Camera image parameters (28 bytes, little-endian): s32 brightness; s32 contrast;
 * s32 saturation; s32 hue; s32 mirror; s32 flip; s32 ch.
 */
public class StructCameraPara {

	private int m_s32Brightness;
	private int m_s32Contrast;
	private int m_s32Saturation;
	private int m_s32Hue;
	private int m_s32Mirror;
	private int m_s32Flip;
	private int m_s32Ch;

	/**
	 * Seven ints of 4 bytes each make 28; it must change together with the field list.
	 */
	public static int getSize() {
		return 28;
	}

	public void readObject(DataInput in) throws IOException {
		m_s32Brightness = in.readInt();
		m_s32Contrast = in.readInt();
		m_s32Saturation = in.readInt();
		m_s32Hue = in.readInt();
		m_s32Mirror = in.readInt();
		m_s32Flip = in.readInt();
		m_s32Ch = in.readInt();
	}

	/**
	 * Builds a new stream on each call, so the result reflects the fields at that moment.
	 */
	public ByteArrayOutputStream getByteArrayOutputStream() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamUtil.writeInt(baos, m_s32Brightness);
		StreamUtil.writeInt(baos, m_s32Contrast);
		StreamUtil.writeInt(baos, m_s32Saturation);
		StreamUtil.writeInt(baos, m_s32Hue);
		StreamUtil.writeInt(baos, m_s32Mirror);
		StreamUtil.writeInt(baos, m_s32Flip);
		StreamUtil.writeInt(baos, m_s32Ch);
		return baos;
	}
}
