/*
 * Holds one native talkback handle opened at construction and registers itself to receive that
 * handle's callbacks. Callers pass the network info, start and stop playback and toggle silence;
 * destroy closes the handle and zeroes it, after which the other calls do nothing or report false.
 * Native status reports move to the main thread, where a talking flag makes one tip appear when
 * the channel opens and one when it closes.
 */
package com.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.britenex.R;
import com.seldeto.api.NetCore;
import com.tech.struct.StructNetInfo;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Two-way talk with one device: drives one TB handle of the native talkback.
 */
public class TalkBack {

	private long m_s64Handle;
	private boolean m_bIsTalking;
	/**
	 * Native callbacks arrive on another thread; this main-looper handler is where the flag
	 * updates and tips run.
	 */
	private Handler m_handler = new Handler(Looper.getMainLooper());

	public TalkBack(Context context) {
		m_s64Handle = NetCore.TBOpenHandle(NetCore.NET_CORE_TAP);
		NetCore.TBSetCallBack(m_s64Handle, this);
	}

	public void setNetInfo(StructNetInfo stNetInfo) {
		try {
			ByteArrayOutputStream baos = stNetInfo.getByteArrayOutputStream();
			NetCore.TBSetNetInfo(m_s64Handle, baos.toByteArray(), baos.size());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isPlay() {
		// A zero handle means destroyed, so the native query is skipped.
		return m_s64Handle != 0 && NetCore.TBIsPlay(m_s64Handle);
	}

	public void play() {
		// Skips a second start while playback is already running.
		if (m_s64Handle != 0 && !isPlay()) {
			NetCore.TBStartPlay(m_s64Handle);
		}
	}

	public void stop() {
		if (isPlay()) {
			NetCore.TBStopPlay(m_s64Handle);
		}
	}

	/**
	 * true while the user holds the talk button
	 */
	public void setSilent(boolean bIsSilent) {
		if (m_s64Handle != 0) {
			NetCore.TBSetSilent(m_s64Handle, bIsSilent);
		}
	}

	public void destroy() {
		if (m_s64Handle != 0) {
			NetCore.TBCloseHandle(m_s64Handle);
			m_s64Handle = 0;
		}
	}

	/**
	 * Called by the native talkback from its own thread: NetCore.VIDEO_PLAYING when the talk
	 * channel is up, NetCore.VIDEO_WAIT when it is down.
	 */
	public void TBCallBack(final int s32What, final int s32Arg) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				LogUtil.d("TBCallBack what = " + s32What + " arg = " + s32Arg);
				// Drops reports that were queued before destroy but run after it.
				if (m_s64Handle == 0) {
					return;
				}
				// WAIT before the first PLAYING is the connecting phase, not an end
				if (s32What == NetCore.VIDEO_PLAYING && !m_bIsTalking) {
					m_bIsTalking = true;
					ToastUtil.showTips(R.string.video_talkback_open);
				} else if (s32What == NetCore.VIDEO_WAIT && m_bIsTalking) {
					m_bIsTalking = false;
					ToastUtil.showTips(R.string.video_talkback_close);
				}
			}
		});
	}
}
