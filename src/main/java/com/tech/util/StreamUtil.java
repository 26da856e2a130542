/*
 * Converts between Java strings and ints and the fixed-width fields of the device structs. Strings
 * occupy exactly their declared byte count, and ints are written as four bytes, least significant
 * first. The readers take a DataInput, and the writers append to any OutputStream.
 */
package com.tech.util;

import java.io.DataInput;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Fixed-size string fields and little-endian ints of the device structs.
 */
public class StreamUtil {

	/**
	 * Reads exactly s32Len bytes and decodes them as GBK, cut at the first NUL.
	 */
	public static String readStringGbk(DataInput in, int s32Len) throws IOException {
		return readString(in, s32Len, "GBK");
	}

	/**
	 * Reads a char[s32Len] field of a struct (UTF-8, NUL padded).
	 */
	public static String readStringUtf8(DataInput in, int s32Len) throws IOException {
		return readString(in, s32Len, "UTF-8");
	}

	private static String readString(DataInput in, int s32Len, String strCharset) throws IOException {
		byte[] bytes = new byte[s32Len];
		in.readFully(bytes);
		// Counts bytes up to the first NUL, or the whole field when there is none, so the padding
		// never reaches the string. A field of a, b, NUL, NUL gives "ab".
		int s32End = 0;
		while (s32End < s32Len && bytes[s32End] != 0) {
			s32End++;
		}
		return new String(bytes, 0, s32End, Charset.forName(strCharset));
	}

	/**
	 * Writes a char[s32Len] field: UTF-8 bytes, NUL padded. At most s32Len - 1 bytes are kept so
	 * the field always ends with a NUL; null is written as an empty field.
	 */
	public static void writeStringUtf8(OutputStream out, String str, int s32Len) throws IOException {
		byte[] bytesField = new byte[s32Len];
		if (str != null) {
			byte[] bytes = str.getBytes(Charset.forName("UTF-8"));
			System.arraycopy(bytes, 0, bytesField, 0, Math.min(bytes.length, s32Len - 1));
		}
		out.write(bytesField);
	}

	/**
	 * Writes a little-endian s32.
	 */
	public static void writeInt(OutputStream out, int s32Value) throws IOException {
		// Example: 0x01020304 goes out as 04 03 02 01. The right shift keeps the sign bit, but the
		// mask leaves only the low byte of each shifted value.
		out.write(s32Value & 0xFF);
		out.write((s32Value >> 8) & 0xFF);
		out.write((s32Value >> 16) & 0xFF);
		out.write((s32Value >> 24) & 0xFF);
	}
}
