/*
 * Stand-in for the sound-wave pairing SDK's voice.decoder.VoiceRecognizer (only the members this
 * app calls). It does not listen to the microphone: start reports the start of recognition to
 * the listener, stop reports its end with result -1 (nothing recognised) and the seconds it ran.
 * A start while running and a stop while stopped do nothing.
 */
package voice.decoder;

import android.os.SystemClock;

public class VoiceRecognizer {

	private static final int RESULT_NONE = -1;

	private final int m_s32SampleRate;
	private int[] m_arrayFreqs;
	private VoiceRecognizerListener m_listener;
	private boolean m_bIsRunning;
	private long m_s64StartTime;

	public VoiceRecognizer(int s32SampleRate) {
		m_s32SampleRate = s32SampleRate;
	}

	/**
	 * The frequencies are kept but never used, like the sample rate, because no sound is analysed.
	 */
	public void setFreqs(int[] arrayFreqs) {
		m_arrayFreqs = arrayFreqs;
	}

	public void setListener(VoiceRecognizerListener listener) {
		m_listener = listener;
	}

	public void start() {
		if (m_bIsRunning) {
			return;
		}
		m_bIsRunning = true;
		m_s64StartTime = SystemClock.elapsedRealtime();
		m_listener.onRecognizeStart(0);
	}

	public void stop() {
		if (!m_bIsRunning) {
			return;
		}
		m_bIsRunning = false;
		float fSoundTime = (SystemClock.elapsedRealtime() - m_s64StartTime) / 1000f;
		m_listener.onRecognizeEnd(fSoundTime, RESULT_NONE, "");
	}
}
