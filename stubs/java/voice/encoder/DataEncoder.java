/*
 * Stand-in for the sound-wave pairing SDK's voice.encoder.DataEncoder (only the members this app
 * calls). A message is a string of hex digits: the info type digit, then the UTF-8 bytes of the
 * data in hex. Type 3 = a plain string (encodeString); type 1 = network name, byte 00, password.
 * voice.decoder.DataDecoder reads the same form back.
 */
package voice.encoder;

import java.nio.charset.StandardCharsets;

public class DataEncoder {

	private static final int INFO_TYPE_STRING = 3;

	public static String encodeString(String strData) {
		return Integer.toHexString(INFO_TYPE_STRING) + toHex(strData.getBytes(StandardCharsets.UTF_8));
	}

	private static String toHex(byte[] bytesData) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytesData) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
