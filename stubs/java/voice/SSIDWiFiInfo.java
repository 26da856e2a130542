/*
 * Stand-in for the sound-wave pairing SDK's voice.SSIDWiFiInfo: a network name and password
 * decoded from a sound-wave message (DataDecoder.decodeSSIDWiFi).
 */
package voice;

public class SSIDWiFiInfo {

	public String ssid;
	public String pwd;
}
