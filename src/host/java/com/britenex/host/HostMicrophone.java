/*
 * onSetupApplicationState installs a source factory that ShadowAudioRecord calls per recorder;
 * every read turns its request into a sample count and hands it to take, which sleeps for the time
 * those samples span and then reports the full requested size. take sleeps through SystemClock, so
 * the SystemClock shadow decides whether this waits in real time or moves the clock.
 */
package com.britenex.host;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;

/**
 * The host's microphone (a Robolectric plugin, named in META-INF/services): before each run it
 * gives ShadowAudioRecord a source whose reads of silence take the time that their recorder needs
 * to fill them, as on a phone, instead of returning at once.
 */
public class HostMicrophone implements TestEnvironmentLifecyclePlugin {

	@Override
	public void onSetupApplicationState() {
		ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] ab, int s32Offset, int s32Size, boolean bBlocking) {
				// Byte reads are counted in samples: 3200 bytes of 16-bit PCM are 1600 samples.
				return take(audioRecord, s32Size / bytesPerSample(audioRecord), s32Size);
			}

			@Override
			public int readInShortArray(short[] as16, int s32Offset, int s32Size, boolean bBlocking) {
				return take(audioRecord, s32Size, s32Size);
			}

			@Override
			public int readInFloatArray(float[] af, int s32Offset, int s32Size, boolean bBlocking) {
				return take(audioRecord, s32Size, s32Size);
			}

			@Override
			public int readInDirectBuffer(ByteBuffer buffer, int s32Size, boolean bBlocking) {
				int s32Ret = ShadowAudioRecord.AudioRecordSource.super.readInDirectBuffer(buffer, s32Size, bBlocking);
				return take(audioRecord, s32Ret / bytesPerSample(audioRecord), s32Ret);
			}
		});
	}

	private static int bytesPerSample(AudioRecord audioRecord) {
		switch (audioRecord.getAudioFormat()) {
		case AudioFormat.ENCODING_PCM_8BIT:
			return 1;
		case AudioFormat.ENCODING_PCM_FLOAT:
			return 4;
		// Every encoding other than 8-bit and float counts as 2 bytes per sample.
		default:
			return 2;
		}
	}

	// s32Samples 个采样 (各声道合计) 按录音的采样率到来
	private static int take(AudioRecord audioRecord, int s32Samples, int s32Ret) {
		// Example: 3200 samples at 16000 Hz stereo sleep 3200*1000/32000 = 100 ms; the division
		// rounds down, so 10 samples at 16000 Hz mono do not sleep at all.
		SystemClock.sleep(s32Samples * 1000L / (audioRecord.getSampleRate() * audioRecord.getChannelCount()));
		return s32Ret;
	}
}
