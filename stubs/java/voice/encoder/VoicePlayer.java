/*
 * Stand-in for the sound-wave pairing SDK's voice.encoder.VoicePlayer (only the members this app
 * calls). play sends a message of hex digits (DataEncoder's form) as a row of 50 ms sine tones
 * on the music stream, on its own thread, and reports start and end to the listener. Tones, by
 * index into setFreqs' table (19 entries): 0 = start, 1..16 = digit 0..f, 17 = the digit before
 * once more, 18 = end. Other characters are skipped.
 */
package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;

public class VoicePlayer {

	private static final int SAMPLE_RATE = 16000;
	private static final int TONE_SAMPLES = SAMPLE_RATE * 50 / 1000;
	private static final int TONE_START = 0;
	private static final int TONE_REPEAT = 17;
	private static final int TONE_END = 18;

	private int[] m_arrayFreqs;
	private VoicePlayerListener m_listener;

	public void setFreqs(int[] arrayFreqs) {
		m_arrayFreqs = arrayFreqs;
	}

	public void setListener(VoicePlayerListener listener) {
		m_listener = listener;
	}

	public void play(final String strData) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				m_listener.onPlayStart(VoicePlayer.this);
				byte[] bytesPcm = makeTones(strData);
				AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bytesPcm.length,
						AudioTrack.MODE_STATIC);
				audioTrack.write(bytesPcm, 0, bytesPcm.length);
				audioTrack.play();
				// 2 bytes a sample
				SystemClock.sleep(bytesPcm.length / 2 * 1000L / SAMPLE_RATE);
				audioTrack.stop();
				audioTrack.release();
				m_listener.onPlayEnd(VoicePlayer.this);
			}
		}).start();
	}

	// 16-bit little-endian mono PCM
	private byte[] makeTones(String strData) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		addTone(baos, m_arrayFreqs[TONE_START]);
		int s32Last = -1;
		for (int i = 0; i < strData.length(); i++) {
			int s32Digit = Character.digit(strData.charAt(i), 16);
			if (s32Digit < 0) {
				continue;
			}
			addTone(baos, m_arrayFreqs[s32Digit == s32Last ? TONE_REPEAT : s32Digit + 1]);
			s32Last = s32Digit;
		}
		addTone(baos, m_arrayFreqs[TONE_END]);
		return baos.toByteArray();
	}

	private static void addTone(ByteArrayOutputStream baos, int s32Freq) {
		for (int i = 0; i < TONE_SAMPLES; i++) {
			short s16Sample = (short) (Math.sin(2 * Math.PI * s32Freq * i / SAMPLE_RATE) * 16000);
			baos.write(s16Sample & 0xFF);
			baos.write((s16Sample >> 8) & 0xFF);
		}
	}
}
