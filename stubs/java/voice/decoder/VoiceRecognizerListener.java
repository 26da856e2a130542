/*
 * Stand-in for the sound-wave pairing SDK's voice.decoder.VoiceRecognizerListener.
 */
package voice.decoder;

public interface VoiceRecognizerListener {
	void onRecognizeStart(float fSoundTime);

	void onRecognizeEnd(float fSoundTime, int s32Result, String strHexData);
}
