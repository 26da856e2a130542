/*
 * Gives little-endian reading through the DataInput interface by assembling multi-byte values from
 * single unsigned bytes, least significant first. Single-byte reads and byte arrays pass straight
 * through. Wrapping a stream in this lets the Struct readObject methods read device data with
 * plain readInt calls.
 */
package com.tech.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * DataInput for little-endian data: multi-byte values are read with their bytes reversed.
 * Every read takes exactly its own bytes from the wrapped input, nothing more, so the caller can
 * go on reading the underlying stream right after.
 */
public class ReverseDataInput implements DataInput {

	private DataInput m_in;

	public ReverseDataInput(DataInput in) {
		m_in = in;
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		m_in.readFully(b);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		m_in.readFully(b, off, len);
	}

	@Override
	public int skipBytes(int n) throws IOException {
		return m_in.skipBytes(n);
	}

	@Override
	public boolean readBoolean() throws IOException {
		return m_in.readBoolean();
	}

	@Override
	public byte readByte() throws IOException {
		return m_in.readByte();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		return m_in.readUnsignedByte();
	}

	@Override
	public short readShort() throws IOException {
		// The cast keeps the low 16 bits as a signed value: bytes FF FF give 0xFFFF, then -1.
		return (short) readUnsignedShort();
	}

	@Override
	public int readUnsignedShort() throws IOException {
		// Low byte first: bytes 34 12 give (0x12 << 8) | 0x34 = 0x1234.
		int s32Low = m_in.readUnsignedByte();
		int s32High = m_in.readUnsignedByte();
		return (s32High << 8) | s32Low;
	}

	@Override
	public char readChar() throws IOException {
		return (char) readUnsignedShort();
	}

	@Override
	public int readInt() throws IOException {
		int s32Value = 0;
		for (int i = 0; i < 4; i++) {
			// Byte i lands at bit 8·i: bytes 78 56 34 12 give 0x12345678. The last byte fills the
			// top bits, so the value comes out negative when that byte is 0x80 or more.
			s32Value |= m_in.readUnsignedByte() << (8 * i);
		}
		return s32Value;
	}

	@Override
	public long readLong() throws IOException {
		// The masks stop the low word's sign from filling the top half: words 0xFFFFFFFF then 0
		// give 0x00000000FFFFFFFF.
		long s64Low = readInt() & 0xFFFFFFFFL;
		long s64High = readInt() & 0xFFFFFFFFL;
		return (s64High << 32) | s64Low;
	}

	@Override
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	@Override
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	@Override
	@SuppressWarnings("deprecation")
	public String readLine() throws IOException {
		// Lines are made of single bytes, so no reordering applies and the call passes straight
		// through.
		return m_in.readLine();
	}

	@Override
	public String readUTF() throws IOException {
		// The length prefix is little-endian like everything else read here.
		return DataInputStream.readUTF(this);
	}
}
