/*
 * onCreate builds the screen, asks the overridable initData for the device, then creates a
 * VideoView and TalkBack pair and registers for screen on/off and play-state broadcasts. The pair
 * is always built and torn down together through createVideoAndTalk and destroyVideoAndTalk, and
 * m_bIsDestroyVideo records which ran last, so pause, resume, screen events and destroy each act
 * only when the state differs. m_talkbackFragment gets the talkback and every audio change, so
 * both ends show the same audio state.
 */
package com.activity.defense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activity.panel.MaBaseFragmentActivity;
import com.britenex.MaApplication;
import com.britenex.R;
import com.quarevex.defense.MaTalkbackFragment;
import com.seldeto.manage.NetManage;
import com.seldeto.manage.NetManageAll;
import com.tech.struct.StructNetInfo;
import com.tech.util.ButtonUtil;
import com.tech.util.ToastUtil;
import com.tech.util.ViewUtil;
import com.tech.xml.XmlDevice;
import com.view.TalkBack;
import com.view.TalkBackDialog;
import com.view.VideoView;

import java.util.HashMap;

/**
 * Live view of one IP camera (extra HMDATA, as the device list gives it): the picture, its control
 * bar and talkback. m_bIsOpenAudio true means the live audio is on.
 */
public class MaIpcVideoActivity extends MaBaseFragmentActivity {

	/**
	 * Action of the play-state broadcast that ReceiveBroadCast handles; its DATA_VIDEO_PLAY
	 * boolean chooses the stop or the start icon.
	 */
	private final String BROADCAST_FLAG = "com.smartdefense.RealView";
	private final String DATA_VIDEO_PLAY = "DATA_VIDEO_PLAY";

	// 设备数据，可为空(报警视频找不到摄像机时)
	protected HashMap<String, Object> m_hmData;
	protected String m_strDevId;
	protected int m_s32Ch;
	public boolean m_bIsOpenAudio;

	/**
	 * true while playing with startRealPlay and false while playing with startRealPlayMain; every
	 * new view starts at true.
	 */
	private boolean m_bIsSmooth = true;
	/**
	 * Taken from the current configuration, not from the requested orientation; setFullScreenIcon
	 * and onConfigurationChanged refresh it.
	 */
	private boolean m_bIsLandScape;
	/**
	 * true while no pair exists. onCreate's create sets it false, so the onResume that follows
	 * does not build a second pair.
	 */
	private boolean m_bIsDestroyVideo = true;

	private VideoView m_videoView;
	private TalkBack m_talkBack;
	private TalkBackDialog m_dialogWait;
	private MaTalkbackFragment m_talkbackFragment;

	private LinearLayout m_titleBar;
	private FrameLayout m_flCtrl;
	private FrameLayout m_layoutVideo;
	private Button m_btnStop;
	private Button m_btnAudio;
	private Button m_btnRecord;
	private Button m_btnFullScreen;
	private Button m_btnStream;
	private Button m_btnClose;

	private ReceiveBroadCast m_receiveBroadCast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.activity_ma_ipc_video);

		m_titleBar = (LinearLayout) findViewById(R.id.title_bar);
		m_flCtrl = (FrameLayout) findViewById(R.id.fl_ctrl);
		m_layoutVideo = (FrameLayout) findViewById(R.id.layout_video);

		// initData runs after setContentView so overrides can fill the layout's views; on false
		// the screen closes before any listener, video or receiver is set up, which the null check
		// in onDestroy allows for.
		if (!initData()) {
			finish();
			return;
		}

		ViewUtil.setViewListener(this, R.id.tv_back, m_onClickListener);
		Button btnRight = ButtonUtil.setButtonListener(this, R.id.btn_right, m_onClickListener);
		// 设置需要设备数据
		if (m_hmData != null) {
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(R.string.all_setting);
		} else {
			btnRight.setVisibility(View.GONE);
		}

		m_btnStop = ButtonUtil.setButtonListener(this, R.id.btn_stop, m_onClickListener);
		ButtonUtil.setButtonListener(this, R.id.btn_screenshot, m_onClickListener);
		m_btnAudio = ButtonUtil.setButtonListener(this, R.id.btn_audio, m_onClickListener);
		m_btnRecord = ButtonUtil.setButtonListener(this, R.id.btn_record, m_onClickListener);
		m_btnFullScreen = ButtonUtil.setButtonListener(this, R.id.btn_full_screen, m_onClickListener);
		m_btnStream = ButtonUtil.setButtonListener(this, R.id.tv_video_stream, m_onClickListener);
		m_btnClose = ButtonUtil.setButtonListener(this, R.id.btn_close, m_onClickListener);
		// Shown with ll_talkback when talkback starts
		m_btnClose.setVisibility(View.GONE);
		ViewUtil.setViewListener(this, R.id.iv_close, m_onClickListener);
		// The camera has no PTZ controls here
		findViewById(R.id.btn_ptz).setVisibility(View.GONE);

		m_dialogWait = new TalkBackDialog(this);
		m_dialogWait.setText(R.string.vedio_start_talkback);
		findViewById(R.id.btn_talk).setOnTouchListener(m_onTouchListener);

		// The fragment exists before createVideoAndTalk, which hands it the talkback and the audio
		// state; it is attached only afterwards.
		m_talkbackFragment = new MaTalkbackFragment();
		createVideoAndTalk();
		getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragmentCtrl, m_talkbackFragment).commitAllowingStateLoss();

		// Registered last, so only after a successful setup; onDestroy unregisters it.
		registerReceiver();
	}

	/**
	 * Fills m_hmData, m_strDevId, m_s32Ch and the title. false finishes the screen.
	 */
	protected boolean initData() {
		// The extra is cast without a check to a String-keyed map; DevId becomes the target, and
		// channel 0 is always used here.
		m_hmData = (HashMap<String, Object>) getIntent().getSerializableExtra("HMDATA");
		if (m_hmData == null) {
			return false;
		}
		m_strDevId = (String) m_hmData.get("DevId");
		m_s32Ch = 0;
		((TextView) findViewById(R.id.tv_title)).setText((String) m_hmData.get("DevAlias"));
		return true;
	}

	private void registerReceiver() {
		m_receiveBroadCast = new ReceiveBroadCast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_FLAG);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		// From Android 13 the export flag is passed; RECEIVER_NOT_EXPORTED still lets the system's
		// screen on/off broadcasts in, while BROADCAST_FLAG is accepted only from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(m_receiveBroadCast, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(m_receiveBroadCast, intentFilter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause or a screen-off has torn the pair down, resume rebuilds it; the first
		// resume after onCreate finds it already built.
		if (m_bIsDestroyVideo && m_strDevId != null) {
			createVideoAndTalk();
		}
	}

	@Override
	protected void onPause() {
		if (!m_bIsDestroyVideo) {
			destroyVideoAndTalk();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// null when initData failed, because registration was never reached.
		if (m_receiveBroadCast != null) {
			unregisterReceiver(m_receiveBroadCast);
		}
		if (!m_bIsDestroyVideo) {
			destroyVideoAndTalk();
		}
		super.onDestroy();
	}

	private void createVideoAndTalk() {
		createVideoView();
		createTalkBack();
		m_bIsDestroyVideo = false;
	}

	private void destroyVideoAndTalk() {
		destroyVideoView();
		if (m_talkBack != null) {
			m_talkBack.stop();
			m_talkBack.destroy();
		}
		m_bIsDestroyVideo = true;
	}

	private void createVideoView() {
		m_videoView = new VideoView(this);
		StructNetInfo stNetInfo = new StructNetInfo();
		stNetInfo.setDomain(MaApplication.getRegAddress());
		stNetInfo.setPort(MaApplication.getRegPort());
		stNetInfo.setName(MaApplication.getAccount());
		String strP2pId = m_hmData == null ? null : (String) m_hmData.get("P2pId");
		// P2P is used only when the app supports it and the camera's entry has a P2pId; an alarm
		// camera with no list entry always takes type 5.
		boolean bIsP2p = MaApplication.isHaveP2p() && !TextUtils.isEmpty(strP2pId);
		if (bIsP2p) {
			stNetInfo.setDid(strP2pId);
			stNetInfo.setType(MaApplication.getConnectionMode(m_strDevId));
		} else {
			stNetInfo.setType(5);
		}
		stNetInfo.setId(m_strDevId);
		stNetInfo.setCh(m_s32Ch);
		m_videoView.setNetInfo(stNetInfo);
		m_videoView.setNetManage(NetManage.getSingleton().getManage());
		if (bIsP2p) {
			m_videoView.setNetManageAll(NetManageAll.getSingleton().getManageAll());
		}
		// Only command 1 while stopped restarts playback; other commands, or a tap while playing,
		// do nothing.
		m_videoView.setOnClick(new VideoView.ICallBack() {

			@Override
			public void onClickView(int s32Cmd, int s32Num) {
				// 单击开始播放
				if (s32Cmd == 1 && !m_videoView.isPlay()) {
					m_videoView.startRealPlay();
					m_btnStop.setBackgroundResource(R.drawable.video_ctrl_stop);
				}
			}
		}, m_s32Ch);
		m_layoutVideo.addView(m_videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// A new view plays at once, with its audio off
		m_videoView.startRealPlay();
		// Every control is reset to match a fresh view: smooth stream, playing, not recording,
		// audio off, and the fragment is told the same, so no control state survives a rebuild.
		m_bIsSmooth = true;
		m_btnStream.setText(R.string.vedio_smooth);
		m_btnStop.setBackgroundResource(R.drawable.video_ctrl_stop);
		m_btnRecord.setBackgroundResource(R.drawable.video_ctrl_record);
		m_bIsOpenAudio = false;
		m_btnAudio.setBackgroundResource(R.drawable.video_ctrl_close_audio);
		m_talkbackFragment.videoCtrlAudio(m_bIsOpenAudio);
		setFullScreenIcon();
	}

	private void destroyVideoView() {
		if (m_videoView != null) {
			if (m_videoView.isPlay()) {
				m_videoView.stopPlayReal();
			}
			m_videoView.destroy();
			m_layoutVideo.removeView(m_videoView);
			m_videoView = null;
		}
	}

	private void createTalkBack() {
		m_talkBack = new TalkBack(this);
		StructNetInfo stNetInfo = new StructNetInfo();
		stNetInfo.setDomain(MaApplication.getRegAddress());
		stNetInfo.setPort(MaApplication.getRegPort());
		stNetInfo.setName(MaApplication.getAccount());
		stNetInfo.setId(m_strDevId);
		m_talkBack.setNetInfo(stNetInfo);
		// The fragment always drives the current talkback
		m_talkbackFragment.setTalkBack(m_talkBack);
	}

	/**
	 * The argument is the current audio state and the call toggles it, as in MaVideoActivity.
	 */
	public void videoCtrlAudio(boolean bIsOpenAudio) {
		// Does nothing while the view is torn down, so m_bIsOpenAudio and the icon stay as they
		// were. Callers pass m_bIsOpenAudio: with audio on, the call closes it and leaves the flag
		// false.
		if (m_videoView == null) {
			return;
		}
		if (bIsOpenAudio) {
			m_videoView.closeAudio();
			m_btnAudio.setBackgroundResource(R.drawable.video_ctrl_close_audio);
			m_bIsOpenAudio = false;
		} else {
			m_videoView.openAudio();
			m_btnAudio.setBackgroundResource(R.drawable.video_ctrl_open_audio);
			m_bIsOpenAudio = true;
		}
	}

	private View.OnClickListener m_onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every case here returns, so only the picture buttons reach the second switch.
			switch (v.getId()) {
			case R.id.tv_back:
				finish();
				return;
			case R.id.btn_right:
				Intent intent = new Intent(MaIpcVideoActivity.this, MaSettingDevActivity.class);
				intent.putExtra("IT_DEV_ID", m_strDevId);
				// Reached only when m_hmData exists, because btn_right is hidden otherwise;
				// Channels and DevType are stored in the entry as strings.
				intent.putExtra("IT_DEV_CH", XmlDevice.changeStrToS32((String) m_hmData.get("Channels")));
				intent.putExtra("IT_DEV_TYPE", XmlDevice.changeStrToS64((String) m_hmData.get("DevType")));
				intent.putExtra("IT_DEV_DID", (String) m_hmData.get("P2pId"));
				startActivity(intent);
				return;
			case R.id.btn_close:
			case R.id.iv_close:
				m_btnClose.setVisibility(View.GONE);
				findViewById(R.id.ll_talkback).setVisibility(View.GONE);
				// The talkback object stays in place and is replaced only by the next rebuild.
				m_talkBack.stop();
				return;
			case R.id.btn_full_screen:
				if (m_bIsLandScape) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
				return;
			}

			// The rest act on the picture, which is gone between a destroy and the next create
			if (m_videoView == null) {
				return;
			}
			switch (v.getId()) {
			case R.id.btn_stop:
				if (m_videoView.isPlay()) {
					m_videoView.stopPlayReal();
					m_btnStop.setBackgroundResource(R.drawable.video_ctrl_start);
					m_btnRecord.setBackgroundResource(R.drawable.video_ctrl_record);
				} else {
					m_videoView.startRealPlay();
					m_btnStop.setBackgroundResource(R.drawable.video_ctrl_stop);
				}
				break;
			case R.id.btn_screenshot:
				if (m_videoView.isPlay()) {
					m_videoView.shotScreen();
					ToastUtil.showTips(R.string.vedio_shot_screen_succeed);
				}
				break;
			case R.id.btn_audio:
				if (m_videoView.isPlay()) {
					// The toggle runs first, so the fragment is told the new state: from off,
					// audio opens and the fragment gets true.
					videoCtrlAudio(m_bIsOpenAudio);
					m_talkbackFragment.videoCtrlAudio(m_bIsOpenAudio);
				}
				break;
			case R.id.btn_record:
				if (m_videoView.isPlay()) {
					if (m_videoView.isRecord()) {
						m_videoView.stopRecord();
						m_btnRecord.setBackgroundResource(R.drawable.video_ctrl_record);
						ToastUtil.showTips(R.string.vedio_stop_replay_local);
					} else {
						m_videoView.startRecord();
						m_btnRecord.setBackgroundResource(R.drawable.video_ctrl_record_stop);
						ToastUtil.showTips(R.string.vedio_start_replay_local);
					}
				}
				break;
			case R.id.tv_video_stream:
				// 流畅 -> 标清 -> 流畅
				m_videoView.stopPlayReal();
				if (m_bIsSmooth) {
					m_videoView.startRealPlayMain();
					m_btnStream.setText(R.string.vedio_standard);
				} else {
					m_videoView.startRealPlay();
					m_btnStream.setText(R.string.vedio_smooth);
				}
				m_bIsSmooth = !m_bIsSmooth;
				m_btnStop.setBackgroundResource(R.drawable.video_ctrl_stop);
				m_btnRecord.setBackgroundResource(R.drawable.video_ctrl_record);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Held: talkback silenced and live audio closed. Released: both undone.
	 */
	private View.OnTouchListener m_onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				m_talkBack.setSilent(true);
				m_dialogWait.show();
				if (m_bIsOpenAudio) {
					videoCtrlAudio(m_bIsOpenAudio);
					m_talkbackFragment.videoCtrlAudio(m_bIsOpenAudio);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				m_talkBack.setSilent(false);
				m_dialogWait.dismiss();
				// Release opens live audio whenever it is off, so a press that began with audio
				// off ends with it on.
				if (!m_bIsOpenAudio) {
					videoCtrlAudio(m_bIsOpenAudio);
					m_talkbackFragment.videoCtrlAudio(m_bIsOpenAudio);
				}
				break;
			default:
				break;
			}
			// Returning false leaves the event unconsumed, so the button's own press handling
			// still runs.
			return false;
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Runs only for changes the manifest lets the activity handle itself; landscape hides the
		// title and control bars and sets the full-screen window flag, and portrait undoes both.
		m_bIsLandScape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		m_titleBar.setVisibility(m_bIsLandScape ? View.GONE : View.VISIBLE);
		m_flCtrl.setVisibility(m_bIsLandScape ? View.GONE : View.VISIBLE);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if (m_bIsLandScape) {
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		getWindow().setAttributes(params);
		setFullScreenIcon();
		// 全屏按钮锁定方向后交还给传感器
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onConfigurationChanged(newConfig);
	}

	private void setFullScreenIcon() {
		// Reads the orientation from the resources, so the flag is right even when createVideoView
		// calls this before any configuration change.
		m_bIsLandScape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (m_bIsLandScape) {
			m_btnFullScreen.setBackgroundResource(R.drawable.video_ctrl_default_srceen);
		} else {
			m_btnFullScreen.setBackgroundResource(R.drawable.video_ctrl_full_screen);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 横屏时返回键退出全屏
		if (keyCode == KeyEvent.KEYCODE_BACK && m_bIsLandScape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			// Returning true consumes back, so the screen stays open and only turns to portrait.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		super.finish();
		// overridePendingTransition takes effect only when called right after finish or
		// startActivity, so each override follows its call.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	public class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			// Screen-on rebuilds only if a screen-off or pause tore the pair down, so screen
			// events and lifecycle calls never build twice.
			if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
				if (m_bIsDestroyVideo) {
					createVideoAndTalk();
				}
			} else if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
				if (!m_bIsDestroyVideo) {
					destroyVideoAndTalk();
				}
			} else if (strAction.equals(BROADCAST_FLAG)) {
				// A missing extra counts as stopped and shows the start icon.
				if (intent.getBooleanExtra(DATA_VIDEO_PLAY, false)) {
					m_btnStop.setBackgroundResource(R.drawable.video_ctrl_stop);
				} else {
					m_btnStop.setBackgroundResource(R.drawable.video_ctrl_start);
				}
			}
		}
	}
}
