/*
 * Stand-in for the sound-wave pairing SDK's voice.encoder.VoicePlayerListener.
 */
package voice.encoder;

public interface VoicePlayerListener {
	void onPlayStart(VoicePlayer player);

	void onPlayEnd(VoicePlayer player);
}
