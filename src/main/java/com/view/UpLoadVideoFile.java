/*
 * Opens the native upload handle on construction and registers itself for its callbacks. start
 * passes only the file path, so the address and alarm data reach the native side through the two
 * setters. Each callback is reposted to the main thread and routed by kind to the listener; on the
 * end report the handle is closed and zeroed, so one instance carries one upload.
 */
package com.view;

import android.os.Handler;
import android.os.Looper;

import com.britenex.R;
import com.seldeto.api.NetCore;
import com.tech.struct.StructNetInfo;
import com.tech.struct.StructTransAlarmVideo;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Uploads an alarm video file through one UL handle of the native library: to the address of
 * setNetInfo, filed under SetTransAlarmVideo's account and alarm number. The listener hears of
 * the start, each percent and the end on the main thread. The handle is closed when the upload
 * ends.
 */
public class UpLoadVideoFile {

	public interface OnUpLoadListener {
		void startUpLoad();

		void processUpLoad(int s32Position);

		void endUpLoad();
	}

	private long m_s64Handle;
	private OnUpLoadListener m_onUpLoadListener;
	private Handler m_handler = new Handler(Looper.getMainLooper());

	public UpLoadVideoFile() {
		m_s64Handle = NetCore.ULOpenHandle();
		NetCore.ULSetCallBack(m_s64Handle, this);
	}

	public void setOnUpLoadListener(OnUpLoadListener listener) {
		m_onUpLoadListener = listener;
	}

	public void setNetInfo(StructNetInfo stNetInfo) {
		try {
			// The struct is serialised and handed over as a byte array together with its length.
			ByteArrayOutputStream baos = stNetInfo.getByteArrayOutputStream();
			NetCore.ULSetNetInfo(m_s64Handle, baos.toByteArray(), baos.size());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void SetTransAlarmVideo(StructTransAlarmVideo stTransAlarmVideo) {
		try {
			ByteArrayOutputStream baos = stTransAlarmVideo.getByteArrayOutputStream();
			NetCore.ULSetTransAlarmVideo(m_s64Handle, baos.toByteArray(), baos.size());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void start(String strPath) {
		LogUtil.d("start upload " + strPath);
		NetCore.ULStart(m_s64Handle, strPath);
	}

	/**
	 * Called by the native library on its own thread: s32What NET_CORE_CALLBACK_UP_START, _PER
	 * (s32Arg = percent) or _END (s32Arg 0 = sent, -1 = failed). Keep the name and signature.
	 */
	public void ULCallBack(final int s32What, final int s32Arg) {
		// Queues each report on the main looper, so the listener runs on the UI thread and sees
		// reports in arrival order.
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				switch (s32What) {
				case NetCore.NET_CORE_CALLBACK_UP_START:
					m_onUpLoadListener.startUpLoad();
					break;
				case NetCore.NET_CORE_CALLBACK_UP_PER:
					m_onUpLoadListener.processUpLoad(s32Arg);
					break;
				case NetCore.NET_CORE_CALLBACK_UP_END:
					// The handle is closed before the listener hears the result, so after the end
					// report this instance holds a zero handle.
					NetCore.ULCloseHandle(m_s64Handle);
					m_s64Handle = 0;
					// Only an end code of 0 counts as success; any other code, such as -1, shows
					// the failure tip instead of calling the listener.
					if (s32Arg == 0) {
						m_onUpLoadListener.endUpLoad();
					} else {
						// The listener has no failure call: only the tip tells of it
						LogUtil.e("upload failed " + s32Arg);
						ToastUtil.showTips(R.string.recorder_video_upload_video_fail);
					}
					break;
				default:
					break;
				}
			}
		});
	}
}
