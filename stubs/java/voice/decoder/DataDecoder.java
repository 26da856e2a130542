/*
 * Stand-in for the sound-wave pairing SDK's voice.decoder.DataDecoder (only the members this app
 * calls). It reads the form voice.encoder.DataEncoder writes, given as the bytes of the hex text:
 * the info type digit, then the data in hex (type 3: UTF-8 string; type 1: network name, byte 00,
 * password). s32Result is the recognizer's result (0 = recognised) and is not needed here.
 */
package voice.decoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import voice.SSIDWiFiInfo;

public class DataDecoder {

	// -1 for no data
	public static int decodeInfoType(byte[] bytesData) {
		if (bytesData.length == 0) {
			return -1;
		}
		return Character.digit(bytesData[0], 16);
	}

	public static String decodeString(int s32Result, byte[] bytesData) {
		return new String(fromHex(bytesData, 1, bytesData.length), StandardCharsets.UTF_8);
	}

	public static SSIDWiFiInfo decodeSSIDWiFi(int s32Result, byte[] bytesData) {
		byte[] bytesInfo = fromHex(bytesData, 1, bytesData.length);
		int s32Split = 0;
		while (s32Split < bytesInfo.length && bytesInfo[s32Split] != 0) {
			s32Split++;
		}
		SSIDWiFiInfo info = new SSIDWiFiInfo();
		info.ssid = new String(bytesInfo, 0, s32Split, StandardCharsets.UTF_8);
		info.pwd = s32Split < bytesInfo.length
				? new String(bytesInfo, s32Split + 1, bytesInfo.length - s32Split - 1, StandardCharsets.UTF_8)
				: "";
		return info;
	}

	// Hex digits from s32Start to s32End, two per byte; an odd last digit is dropped
	private static byte[] fromHex(byte[] bytesHex, int s32Start, int s32End) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = s32Start; i + 1 < s32End; i += 2) {
			baos.write((Character.digit(bytesHex[i], 16) << 4) | Character.digit(bytesHex[i + 1], 16));
		}
		return baos.toByteArray();
	}
}
