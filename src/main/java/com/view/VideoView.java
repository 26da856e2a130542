/*
 * Wraps one native video handle opened in the constructor and owns it until destroy zeroes it.
 * Callers set network info and managers, start live or file playback, and may record, snapshot or
 * toggle audio; each command goes straight to the handle. Native status reports are reposted to
 * the main thread, stored, broadcast and shown as text, and size changes forward surface events.
 * onDraw paints the background, an overridable picture area, the channel name and state, and an
 * optional selection border.
 */
package com.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.britenex.MaApplication;
import com.britenex.R;
import com.seldeto.api.NetCore;
import com.tech.struct.StructNetInfo;
import com.tech.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One live channel: drives one VS handle of the native renderer. The renderer is a stand-in, so the
 * view draws a plain frame with the channel name and the play state.
 */
public class VideoView extends View {

	/**
	 * s32Cmd 1 = the view was tapped; s32Num = the index given to setOnClick.
	 */
	public interface ICallBack {
		/**
		 * The view's own click path sends 1 together with the stored index.
		 */
		void onClickView(int s32Cmd, int s32Num);
	}

	// MaVideoActivity listens for this to switch its play/stop icon
	private static final String BROADCAST_FLAG = "com.smartdefense.RealView";
	/**
	 * Extra key whose value is true while playing and false while waiting.
	 */
	private static final String DATA_VIDEO_PLAY = "DATA_VIDEO_PLAY";

	protected long m_s64Handle;
	protected int m_s32Num;
	/**
	 * Last status from the native side, or -1 after a stop; only VIDEO_PLAYING selects the playing
	 * text.
	 */
	protected int m_s32State = -1;
	private boolean m_bIsShowBorder;
	/**
	 * Makes the surface-created call happen once, at the first size change.
	 */
	private boolean m_bIsSurfaceCreated;
	/**
	 * Starts empty so file names built before setNetInfo still form.
	 */
	private String m_strDevId = "";
	private ICallBack m_callBack;
	private Paint m_paint;
	private Handler m_handler = new Handler(Looper.getMainLooper());

	public VideoView(Context context) {
		super(context);
		m_s64Handle = NetCore.VSOpenHandle();
		NetCore.VSSetCallBack(m_s64Handle, this);
		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setClickable(true);
		// A click becomes an onClickView call, which subclasses may override.
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickView();
			}
		});
	}

	protected void onClickView() {
		if (m_callBack != null) {
			m_callBack.onClickView(1, m_s32Num);
		}
	}

	/**
	 * s32Num is zero-based: it comes back unchanged on clicks and is shown plus one in the channel
	 * name and in file names.
	 */
	public void setOnClick(ICallBack callBack, int s32Num) {
		m_callBack = callBack;
		m_s32Num = s32Num;
	}

	public void setNetInfo(StructNetInfo stNetInfo) {
		// The id is kept for file names before the bytes go to the native side.
		m_strDevId = stNetInfo.getId();
		try {
			ByteArrayOutputStream baos = stNetInfo.getByteArrayOutputStream();
			NetCore.VSSetNetInfo(m_s64Handle, baos.toByteArray(), baos.size());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setNetManage(long s64Manage) {
		NetCore.VSSetNetManage(m_s64Handle, s64Manage);
	}

	public void setNetManageAll(long s64ManageAll) {
		NetCore.VSSetNetManageAll(m_s64Handle, s64ManageAll);
	}

	public void setShowBorder(boolean bIsShow) {
		m_bIsShowBorder = bIsShow;
		invalidate();
	}

	public boolean isPlay() {
		return m_s64Handle != 0 && NetCore.VSIsPlay(m_s64Handle);
	}

	// 子码流
	public void startRealPlay() {
		NetCore.VSStartPlayReal(m_s64Handle);
		invalidate();
	}

	// 主码流
	public void startRealPlayMain() {
		NetCore.VSStartPlayRealMain(m_s64Handle);
		invalidate();
	}

	public void stopPlayReal() {
		// The recording file is closed before its stream goes away
		if (isRecord()) {
			stopRecord();
		}
		NetCore.VSStopPlayReal(m_s64Handle);
		// Forgets the last report, so a later start shows waiting until a new PLAYING report
		// comes.
		m_s32State = -1;
		invalidate();
	}

	public void startPlayLocalFile(String strPath) {
		NetCore.VSStartPlayLocalFile(m_s64Handle, strPath);
		invalidate();
	}

	public void stopPlayLocalFile() {
		NetCore.VSStopPlayLocalFile(m_s64Handle);
		m_s32State = -1;
		invalidate();
	}

	public void openAudio() {
		NetCore.VSStartAudio(m_s64Handle);
	}

	public void closeAudio() {
		NetCore.VSStopAudio(m_s64Handle);
	}

	/**
	 * Written straight into MaApplication.getPicPath(), which the callers scan right after.
	 */
	public void shotScreen() {
		String strPath = MaApplication.getPicPath() + getFileName() + ".jpg";
		NetCore.VSShotScreenJpeg(m_s64Handle, strPath);
		LogUtil.d("shotScreen " + strPath);
	}

	public boolean isRecord() {
		return m_s64Handle != 0 && NetCore.VSIsRecord(m_s64Handle);
	}

	public void startRecord() {
		// stopPlayReal ends any recording first, and while recording runs the state text reads
		// recording.
		String strPath = MaApplication.getLocalVideoPath() + "/" + getFileName() + ".mp4";
		NetCore.VSStartRecordVideo(m_s64Handle, strPath);
		LogUtil.d("startRecord " + strPath);
		invalidate();
	}

	public void stopRecord() {
		NetCore.VSStopRecordVideo(m_s64Handle);
		invalidate();
	}

	public void destroy() {
		// Repeat calls do nothing once the handle is zero, and callbacks already queued then
		// return early.
		if (m_s64Handle != 0) {
			NetCore.VSCloseHandle(m_s64Handle);
			m_s64Handle = 0;
		}
	}

	// 设备ID_通道_时间
	private String getFileName() {
		String strTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		// For channel index 0 the name is the device id, then 1, then the 14-digit time, joined by
		// underscores.
		return m_strDevId + "_" + (m_s32Num + 1) + "_" + strTime;
	}

	/**
	 * Called by the native renderer from its own thread with NetCore.VIDEO_PLAYING or
	 * NetCore.VIDEO_WAIT; the work is posted to the main thread.
	 */
	public void VSCallBack(final int s32What, final int s32Arg) {
		m_handler.post(new Runnable() {

			@Override
			public void run() {
				if (m_s64Handle == 0) {
					return;
				}
				// Other codes are ignored, leaving the state, broadcast and picture unchanged.
				if (s32What == NetCore.VIDEO_PLAYING || s32What == NetCore.VIDEO_WAIT) {
					m_s32State = s32What;
					Intent intent = new Intent(BROADCAST_FLAG);
					intent.putExtra(DATA_VIDEO_PLAY, s32What == NetCore.VIDEO_PLAYING);
					// Sent on every report, so repeated PLAYING reports re-send the same value.
					getContext().sendBroadcast(intent);
					invalidate();
				}
			}
		});
	}

	/**
	 * Stand-in for the GL surface: the native side gets the surface calls at the same points.
	 */
	protected void onSurfaceCreated() {
		NetCore.VSOnNdkSurfaceCreated(m_s64Handle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (m_s64Handle == 0) {
			return;
		}
		// The first size change with an open handle counts as surface creation; later ones only
		// pass the new size.
		if (!m_bIsSurfaceCreated) {
			onSurfaceCreated();
			m_bIsSurfaceCreated = true;
		}
		NetCore.VSOnNdkSurfaceChanged(m_s64Handle, w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_s64Handle != 0) {
			// Gives the native side its per-frame call on each redraw while the handle is open.
			NetCore.VSOnNdkDrawFrame(m_s64Handle);
		}
		int s32Width = getWidth();
		int s32Height = getHeight();
		canvas.drawColor(getResources().getColor(R.color.video_bg));
		drawFrame(canvas, s32Width, s32Height);

		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setColor(Color.WHITE);
		m_paint.setTextAlign(Paint.Align.CENTER);
		m_paint.setTextSize(getResources().getDimension(R.dimen.video_text_size));
		String strName = getResources().getString(R.string.video_ch_name, m_s32Num + 1);
		// The name sits one text height above the centre and the state one below it.
		canvas.drawText(strName, s32Width / 2, s32Height / 2 - m_paint.getTextSize(), m_paint);
		canvas.drawText(getStateText(), s32Width / 2, s32Height / 2 + m_paint.getTextSize(), m_paint);

		if (m_bIsShowBorder) {
			m_paint.setStyle(Paint.Style.STROKE);
			m_paint.setStrokeWidth(4);
			m_paint.setColor(getResources().getColor(R.color.video_border));
			// Inset by half the 4-pixel stroke so the whole border stays inside the view.
			canvas.drawRect(2, 2, s32Width - 2, s32Height - 2, m_paint);
		}
	}

	/**
	 * The picture area of the placeholder; FishView draws its lens here.
	 */
	protected void drawFrame(Canvas canvas, int s32Width, int s32Height) {
	}

	private String getStateText() {
		int s32Res;
		// Checked in order: stopped, then recording, then playing only after a PLAYING report,
		// else waiting.
		if (!isPlay()) {
			s32Res = R.string.video_state_stop;
		} else if (isRecord()) {
			s32Res = R.string.video_state_record;
		} else if (m_s32State == NetCore.VIDEO_PLAYING) {
			s32Res = R.string.video_state_playing;
		} else {
			s32Res = R.string.video_state_wait;
		}
		return getResources().getString(s32Res);
	}
}
