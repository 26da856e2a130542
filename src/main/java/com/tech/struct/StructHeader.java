/*
 * Reads the fixed packet header so that a caller can dispatch on the command and read exactly the
 * payload length next.
 */
package com.tech.struct;

import java.io.DataInput;
import java.io.IOException;

/**
 * Header of a binary packet (12 bytes, little-endian): u16 magic 0xAA55, u16 reserved,
 * u32 command, u32 length of the payload that follows.
 */
public class StructHeader {

	private int m_s32Magic;
	private int m_s32Reserved;
	private int m_s32Command;
	private int m_s32Length;

	public void readObject(DataInput in) throws IOException {
		// Fields are read in layout order, so the byte order comes from the given DataInput:
		// through ReverseDataInput, bytes 55 AA give 0xAA55.
		m_s32Magic = in.readUnsignedShort();
		m_s32Reserved = in.readUnsignedShort();
		m_s32Command = in.readInt();
		m_s32Length = in.readInt();
	}

	public int getCommand() {
		return m_s32Command;
	}

	public int getLength() {
		return m_s32Length;
	}
}
