/*
 * Shows live video for every channel of one device and lets the user play, stop, record,
 * screenshot, switch stream, talk back and change the device's arm state. The device comes from
 * the "HMDATA" map in the launching intent: its channel count sizes one VideoView per channel, and
 * its ids feed each view's network info and the talkback. Video views and talkback are built in
 * onCreate, onResume and on screen-on, and torn down in onPause, on screen-off and in onDestroy;
 * m_bIsDestroyVideo makes each build and teardown run once per cycle. Icon and control-bar changes
 * go through m_handlerUI, channel changes through m_handlerCh, and a Timer hides the control bar 5
 * seconds after it was last shown.
 */
package com.activity.defense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.activity.panel.MaBaseFragmentActivity;
import com.quarevex.defense.MaArmFragment;
import com.quarevex.defense.MaChFragment;
import com.quarevex.defense.MaFunctionFragment;
import com.quarevex.defense.MaRealMultiFragment;
import com.quarevex.defense.MaRealSingleFragment;
import com.quarevex.defense.MaTalkbackFragment;
import com.seldeto.manage.NetManage;
import com.seldeto.manage.NetManageAll;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.struct.StructNetInfo;
import com.tech.util.ButtonUtil;
import com.tech.util.ToastUtil;
import com.tech.util.ViewUtil;
import com.tech.xml.XmlDevice;
import com.util.PermissionUtil;
import com.view.CustomDialog;
import com.view.TalkBack;
import com.view.TalkBackDialog;
import com.view.VideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MaVideoActivity extends MaBaseFragmentActivity {
	
/**
 * Also used as the wake lock tag.
 */
private final String TAG = getClass().getSimpleName();
	
	/**
	 * Action of broadcasts that report play state; the boolean extra DATA_VIDEO_PLAY picks the
	 * play or stop icon.
	 */
	private final String BROADCAST_FLAG = "com.smartdefense.RealView"; 
	private final String DATA_VIDEO_PLAY = "DATA_VIDEO_PLAY";
	
	/**
	 * what codes for m_handlerUI; VIDEO_CTRL_BAR_SHOW also restarts the 5 second hide timer.
	 */
	private static final int VIDEO_PLAY_SHOW = 1;
	private static final int VIDEO_STOP_SHOW = 2;
	private static final int VIDEO_VOICE_OPEN_SHOW = 3;
	private static final int VIDEO_VOICE_CLOSE_SHOW = 4;
	private static final int VIDEO_CTRL_BAR_HIDDEN = 5;
	private static final int VIDEO_CTRL_BAR_SHOW = 6;
		
	/**
	 * Indexed by channel number, 0 to m_s32Chs - 1. It is null between destroyVideoView and the
	 * next createVideoView, and both listeners return early then.
	 */
	private VideoView[] m_arrayVideoView;
	private MaFunctionFragment m_functionFragment;
	
	/**
	 * Keys read: Channels, DevId, DevAlias, AlarmState, P2pId and DevType, all as strings.
	 */
	private HashMap<String, Object> m_hmData;
	
	private FrameLayout m_flCtrl;
	private LinearLayout m_titleBar;	
	private LinearLayout m_layoutVideoCtrl;
	private RadioGroup m_rgFragmentCtrl;
	private Button m_btnStop;
	private Button m_btnVideoAudio;
	private Button m_btnVideoPtz;
	private Button m_btnVideoRecord;
	private Button m_btnVideoScreen;
	private Button m_btnVideoStream;
	private Button m_btnClose;
	
	/**
	 * Set from the real orientation in createVideoView and onConfigurationChanged; it decides
	 * whether the full screen button and the back key leave or enter landscape.
	 */
	private boolean  m_bIsLandScape;
	/**
	 * True while live audio of the selected channel is open; videoCtrlAudio is passed this value
	 * and flips it.
	 */
	public boolean m_bIsOpenAudio;
	/**
	 * True while the stream uses startRealPlay and the button reads smooth; flipped by
	 * changeVedioStream.
	 */
	private boolean m_bIsSmooth;
	private int m_s32Chs;
	private int m_s32ChSelect;
	/**
	 * Channel of the first tap of a possible double tap; set only by onDoublePressed.
	 */
	private int m_s32TapChannel;
	private String m_strDevId;
	private long m_tapPressedTime;
	
	private ReceiveBroadCast m_ReceiveBroadCast;
	private File m_files;  
	private String m_readDir;
	private String m_writeDir;
	private String[] m_arrayFileName;

	private TalkBack m_talkBack;
	
	private TalkBackDialog m_dialogWait;
	private MaChFragment m_chFragment;
	private MaRealSingleFragment m_realSingleFragment;
	private MaRealMultiFragment m_realMultiFragment;
	private MaTalkbackFragment m_talkbackFragment;
	private MaArmFragment m_armFragment;
	private boolean m_bIsMultiMode;
	
	/**
	 * Guards the create and destroy pairs, since pause, screen-off and destroy can all arrive in
	 * one cycle.
	 */
	private boolean m_bIsDestroyVideo;
	
	private PowerManager.WakeLock m_wakeLock;
	
	/**
	 * The pending hide task and its timer; setHiddenTime replaces both, so at most one hide is
	 * pending.
	 */
	private HiddenTask m_task;
	private Timer m_timer;
	
	/**
	 * Chooses the lower panel by the checked button's position in the group: 0 arm, 1 function, 2
	 * talkback, any other the channel list. Each goes into layout_fragmentCtrl.
	 */
	private RadioGroup.OnCheckedChangeListener m_checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (m_arrayVideoView == null || m_arrayVideoView.length == 0) {
				return;
			}
			int s32Index = group.indexOfChild(group.findViewById(checkedId));
			if (s32Index == 0) {
				getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragmentCtrl, m_armFragment).commitAllowingStateLoss();
			} else if (s32Index == 1) {
				if(m_functionFragment == null){
					m_functionFragment = new MaFunctionFragment();
				}
				// Set on every selection, so the reused fragment gets the current device.
				m_functionFragment.setDevId(m_strDevId);
				m_functionFragment.setChs(m_s32Chs);				
				getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragmentCtrl, m_functionFragment).commitAllowingStateLoss();
			} else  if (s32Index == 2) {
				// Without the permission a dialog is shown, and its OK button checks tab 0, which
				// calls this listener again and shows the arm fragment.
				boolean bIsHasPermission =  PermissionUtil.isHasPermission(MaVideoActivity.this);
				if (!bIsHasPermission) {
					showDialog();
				} else {
					if(m_talkbackFragment == null){
						m_talkbackFragment = new MaTalkbackFragment();
					}
					// m_talkBack is rebuilt on each create cycle, so the fragment is handed the
					// current one each time it is shown.
					m_talkbackFragment.setTalkBack(m_talkBack);
					m_talkbackFragment.videoCtrlAudio(m_bIsOpenAudio);
					getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragmentCtrl, m_talkbackFragment).commitAllowingStateLoss();
				}				
			} else {
				if (m_arrayVideoView != null ) {
					m_chFragment.setChCount(m_arrayVideoView.length);
					m_chFragment.setSelectCh(m_s32ChSelect);
				} else {
					m_chFragment.setChCount(0);					
				}
				getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragmentCtrl, m_chFragment).commitAllowingStateLoss();
			}	
		}
	};
		
	/**
	 * Every click, the back button included, is ignored while no video views exist.
	 */
	View.OnClickListener m_onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (m_arrayVideoView == null || m_arrayVideoView.length == 0) {
				return;
			}
			
			switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
			case R.id.btn_right:
				// Opens device settings with the id, channel count, numeric device type and P2P
				// id.
				Intent intent = new Intent(MaVideoActivity.this,MaSettingDevActivity.class);
				intent.putExtra("IT_DEV_ID", m_strDevId);
				intent.putExtra("IT_DEV_CH", m_s32Chs);
				intent.putExtra("IT_DEV_TYPE", XmlDevice.changeStrToS64((String)m_hmData.get("DevType")));
				intent.putExtra("IT_DEV_DID", (String)m_hmData.get("P2pId"));
				startActivity(intent);
				break;
			case R.id.btn_close:
			case R.id.iv_close:
				// Hides the talkback panel and its close button and stops the talkback.
				m_btnClose.setVisibility(View.GONE);
				LinearLayout llTalkBack = (LinearLayout)findViewById(R.id.ll_talkback);
				llTalkBack.setVisibility(View.GONE);
				m_talkBack.stop();
				break;
			case R.id.btn_stop:
				m_handlerUI.sendEmptyMessage(VIDEO_CTRL_BAR_SHOW);
				// Toggles play on the selected channel; while it plays the button shows the stop
				// image.
				if(m_arrayVideoView[m_s32ChSelect].isPlay()) {
					m_arrayVideoView[m_s32ChSelect].stopPlayReal();
					m_handlerUI.sendEmptyMessage(VIDEO_STOP_SHOW);								
				} else {
					m_arrayVideoView[m_s32ChSelect].startRealPlay();
					m_handlerUI.sendEmptyMessage(VIDEO_PLAY_SHOW);
				}	
				break;
			case R.id.btn_screenshot:																						
				m_handlerUI.sendEmptyMessage(VIDEO_CTRL_BAR_SHOW);	
				if (m_arrayVideoView[m_s32ChSelect].isPlay()) {
					// After the shot, getImage makes scaled copies of the pictures in the picture
					// directory.
					m_arrayVideoView[m_s32ChSelect].shotScreen();
					ToastUtil.showTips(R.string.vedio_shot_screen_succeed);
					getImage();
				}
				break;
			case R.id.btn_audio:				
				m_handlerUI.sendEmptyMessage(VIDEO_CTRL_BAR_SHOW);	
				if (m_arrayVideoView[m_s32ChSelect].isPlay()) {
					// Passing the current flag toggles it, and the talkback fragment is given the
					// new state.
					videoCtrlAudio(m_bIsOpenAudio);		
					if (m_talkbackFragment != null) {
						m_talkbackFragment.videoCtrlAudio(m_bIsOpenAudio);
					}				
				}
				break;
			case R.id.btn_ptz:
				m_handlerUI.sendEmptyMessage(VIDEO_CTRL_BAR_SHOW);	
				break;
			case R.id.btn_record:				
				m_handlerUI.sendEmptyMessage(VIDEO_CTRL_BAR_SHOW);	
				if (m_arrayVideoView[m_s32ChSelect].isPlay()) {
					if (m_arrayVideoView[m_s32ChSelect].isRecord()) {
						m_arrayVideoView[m_s32ChSelect].stopRecord();
						m_btnVideoRecord.setBackgroundResource(R.drawable.video_ctrl_record);
						ToastUtil.showTips(R.string.vedio_stop_replay_local);
					} else {
						m_arrayVideoView[m_s32ChSelect].startRecord();	
						m_btnVideoRecord.setBackgroundResource(R.drawable.video_ctrl_record_stop);	
						ToastUtil.showTips(R.string.vedio_start_replay_local);
					}									
				}
				break;
			case R.id.btn_full_screen:
				m_handlerUI.sendEmptyMessage(VIDEO_CTRL_BAR_SHOW);	
				// Only requests the orientation; onConfigurationChanged then changes the layout.
				if (m_bIsLandScape) {
					exitFullScreen();
				} else {
					enterFullScreen();
				}
				break;
			case R.id.tv_video_stream:
				changeVedioStream();
				break;
			default:
				break;
			}
		}
	};	
	
	/**
	 * Created on the main thread, so messages sent from the hide timer, broadcasts or clicks all
	 * change views on that thread.
	 */
	Handler m_handlerUI = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case VIDEO_PLAY_SHOW:
				m_btnStop.setBackgroundResource(R.drawable.video_ctrl_stop);
				break;
			case VIDEO_STOP_SHOW:
				m_btnStop.setBackgroundResource(R.drawable.video_ctrl_start);
				break;
			case VIDEO_VOICE_OPEN_SHOW:
				m_btnVideoAudio.setBackgroundResource(R.drawable.video_ctrl_open_audio);
				break;
			case VIDEO_VOICE_CLOSE_SHOW:
				m_btnVideoAudio.setBackgroundResource(R.drawable.video_ctrl_close_audio);
				break;
			case VIDEO_CTRL_BAR_HIDDEN:
				m_layoutVideoCtrl.setVisibility(View.GONE);
				break;
			case VIDEO_CTRL_BAR_SHOW:
				m_layoutVideoCtrl.setVisibility(View.VISIBLE);
				// Each show restarts the countdown, so the bar stays until 5000 ms pass with no
				// show.
				setHiddenTime(5000);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * msg.what carries the selected channel index, not a command. It is sent by MaChFragment
	 * through the handler registered in onCreate, and by changeFragment. The other channels stop,
	 * so after every change audio is closed and the closed-audio and stopped icons shown.
	 */
	public Handler m_handlerCh = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
						
			m_s32ChSelect = msg.what;
						
			// In multi mode all tiles stop and the chosen one is selected; in single mode the
			// pager moves to the chosen channel.
			if(m_bIsMultiMode){
				m_realMultiFragment.setStop();
				m_realMultiFragment.setSelect(m_s32ChSelect);
			}else{
				m_handlerUI.sendEmptyMessage(VIDEO_CTRL_BAR_SHOW);
				m_realSingleFragment.setCurrentPage(m_s32ChSelect);
			}
			
			m_bIsOpenAudio = false;
			m_handlerUI.sendEmptyMessage(VIDEO_VOICE_CLOSE_SHOW);
			m_handlerUI.sendEmptyMessage(VIDEO_STOP_SHOW);
			
			m_chFragment.setSelectCh(m_s32ChSelect);			
		}
	};
	
	/**
	 * Order matters: the window feature is requested before setContentView, and the buttons and
	 * m_chFragment must exist before createVideoAndTalk, which sets the full screen button's image
	 * and hands m_chFragment to the single view fragment.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume and released in onStop.
		m_wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		
		// Screenshots are read from the first directory and scaled copies written to the second;
		// getImage joins each with a file name by plain concatenation.
		m_readDir = MaApplication.getPicPath();
		m_writeDir = MaApplication.getZoomPicture();
		
		setContentView(R.layout.activity_ma_video);
		
		m_chFragment = new MaChFragment();
		m_chFragment.registerHandler(m_handlerCh);
		
		m_flCtrl = (FrameLayout)findViewById(R.id.fl_ctrl);
		m_titleBar = (LinearLayout)findViewById(R.id.title_bar);
		
		Button btnRight = ButtonUtil.setButtonListener(MaVideoActivity.this, R.id.btn_right, m_onClickListener);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText(R.string.all_setting);
		
		m_layoutVideoCtrl = (LinearLayout) findViewById(R.id.layout_videoCtrl);
				
		// With no map the activity finishes at once, leaving the receiver unregistered and zero
		// channels, so the teardown steps find nothing to release.
		m_hmData =  (HashMap<String, Object>) getIntent().getSerializableExtra("HMDATA");
		if (m_hmData == null) {
			finish();
			return;
		}
		// Sizes m_arrayVideoView; a value of 0 gives no views, and every click is then ignored.
		m_s32Chs = XmlDevice.changeStrToS32((String) m_hmData.get("Channels"));
		m_strDevId = (String) m_hmData.get("DevId");
		
		String strTitle = (String) m_hmData.get("DevAlias");
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(strTitle);
		
		int s32AlarmState = XmlDevice.changeStrToS32((String) m_hmData.get("AlarmState"));
		// Starts from the alarm state in the map; ACTION_UPDATE broadcasts for this device change
		// it later.
		m_armFragment = new MaArmFragment(R.layout.fregment_ma_arm, s32AlarmState);
		m_armFragment.setDevId(m_strDevId);
		
		ViewUtil.setViewListener(MaVideoActivity.this, R.id.tv_back, m_onClickListener);
		m_btnStop = ButtonUtil.setButtonListener(MaVideoActivity.this, R.id.btn_stop, m_onClickListener);
		ButtonUtil.setButtonListener(MaVideoActivity.this, R.id.btn_screenshot, m_onClickListener);
		m_btnVideoAudio = ButtonUtil.setButtonListener(MaVideoActivity.this, R.id.btn_audio, m_onClickListener);
		m_btnVideoPtz = ButtonUtil.setButtonListener(MaVideoActivity.this, R.id.btn_ptz, m_onClickListener);
		m_btnVideoRecord = ButtonUtil.setButtonListener(MaVideoActivity.this, R.id.btn_record, m_onClickListener);
		m_btnVideoScreen = ButtonUtil.setButtonListener(MaVideoActivity.this, R.id.btn_full_screen, m_onClickListener);
		m_btnVideoStream = ButtonUtil.setButtonListener(MaVideoActivity.this, R.id.tv_video_stream, m_onClickListener);
		m_btnClose = ButtonUtil.setButtonListener(MaVideoActivity.this, R.id.btn_close, m_onClickListener);
		ViewUtil.setViewListener(MaVideoActivity.this, R.id.iv_close, m_onClickListener);
		
		m_dialogWait = new TalkBackDialog(this);
		m_dialogWait.setText(R.string.vedio_start_talkback);
		
		createVideoAndTalk();
	
		// 按住说话的
		final Button btnTalk = (Button) findViewById(R.id.btn_talk);
		// While the talk button is held, live audio is closed if it was open. On release, or a
		// cancelled touch, it is opened if closed, so audio is always left open after a press.
		// Returning false leaves the event unconsumed, so the button still gets its own touch
		// handling.
		btnTalk.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch ( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                    	m_talkBack.setSilent(true);
                    	m_dialogWait.show();
                    	if (m_bIsOpenAudio) {
                    		videoCtrlAudio(m_bIsOpenAudio);
						    if (m_talkbackFragment != null) {
							   m_talkbackFragment.videoCtrlAudio(m_bIsOpenAudio);
						    }
                    	}                    					
                    	break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    	m_talkBack.setSilent(false);
                    	m_dialogWait.dismiss();
                    	
                    	if (!m_bIsOpenAudio) {
                    		videoCtrlAudio(m_bIsOpenAudio);
						    if (m_talkbackFragment != null) {
							   m_talkbackFragment.videoCtrlAudio(m_bIsOpenAudio);
						    }
                    	}                    	
                    	break;
                    default:
                        break;
                }

				return false;
			}		
		});
		
		m_rgFragmentCtrl = (RadioGroup) findViewById(R.id.rg_fragmentCtrl);
		m_rgFragmentCtrl.setOnCheckedChangeListener(m_checkedChangeListener);
		

		// Checked after the listener is set, so the listener runs and puts the arm fragment in
		// place.
		RadioButton checkedRadioButton = (RadioButton) m_rgFragmentCtrl.getChildAt(0);
		checkedRadioButton.setChecked(true);
				
		// Starts with the closed-audio icon and a visible control bar that hides after 5 seconds.
		m_handlerUI.sendEmptyMessage(VIDEO_VOICE_CLOSE_SHOW);
		m_handlerUI.sendEmptyMessage(VIDEO_CTRL_BAR_SHOW);
		
		registerReceiver();
		// The first stream switch therefore goes to startRealPlayMain.
		m_bIsSmooth = true;
	}
	
	/**
	 * Listens for alarm updates, play state and screen on or off. From API 33 the receiver is
	 * registered as not exported; earlier versions take no flag.
	 */
	private void registerReceiver(){	
		m_ReceiveBroadCast = new ReceiveBroadCast();				
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_FLAG);
		intentFilter.addAction("ACTION_UPDATE");
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(m_ReceiveBroadCast, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(m_ReceiveBroadCast, intentFilter);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(m_wakeLock != null && !m_wakeLock.isHeld()) {
			m_wakeLock.acquire();
		}
		// Rebuilds what onPause tore down.
		if (m_bIsDestroyVideo) {
			createVideoAndTalk();
		}
	}
	
	@Override
	protected void onPause() {
		// Video and talkback stop whenever the activity leaves the foreground.
		if (!m_bIsDestroyVideo) {
			destroyVideoAndTalk();
		}
		super.onPause();		
	}
	
	@Override
	protected void onStop() {
		// Pairs with the acquire in onResume.
		if (m_wakeLock != null && m_wakeLock.isHeld()) {
			m_wakeLock.release();
		}
		super.onStop();
	}
	
	/**
	 * The flag is cleared only after both parts exist, and destroyVideoAndTalk sets it after both
	 * are released.
	 */
	private void createVideoAndTalk() {
		createVideoView();
		createTalkBack();
		m_bIsDestroyVideo = false;
	}
	
	private void destroyVideoAndTalk() {
		destroyVideoView();
		destroyTalkBack();		
		m_bIsDestroyVideo = true;
	}
	@Override
	protected void onDestroy() {
		
		// Null when onCreate finished early for a missing map.
		if (m_ReceiveBroadCast != null) {
			unregisterReceiver(m_ReceiveBroadCast);
		}
		
		if (!m_bIsDestroyVideo) {
			destroyVideoAndTalk();
		}		
		super.onDestroy();
	}
	
	/**
	 * Explains the missing permission; OK returns the tab group to the arm tab.
	 */
	private void showDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(MaVideoActivity.this);
        builder.setTitle(R.string.vedio_record_permissions_prompt);
        builder.setMessage(R.string.vedio_all_permissions_prompt_content);
        builder.setPositiveButton(R.string.all_sure, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {         
        	  RadioButton checkedRadioButton = (RadioButton) m_rgFragmentCtrl.getChildAt(0);
        	  checkedRadioButton.setChecked(true);
              dialog.cancel();
          }
        });

        builder.create().show();
    }
	
	/**
	 * The argument is the current state, so it acts as a toggle on the selected channel: with
	 * audio open, videoCtrlAudio(true) closes it, shows the closed icon and sets the flag false.
	 */
	public void videoCtrlAudio(boolean bIsOpenAudio) {
		if (bIsOpenAudio) {
			m_arrayVideoView[m_s32ChSelect].closeAudio();
			m_handlerUI.sendEmptyMessage(VIDEO_VOICE_CLOSE_SHOW);
			m_bIsOpenAudio = false;
		} else {
			m_arrayVideoView[m_s32ChSelect].openAudio();
			m_handlerUI.sendEmptyMessage(VIDEO_VOICE_OPEN_SHOW);
			m_bIsOpenAudio = true;
		}
	}
	
	public void exitFullScreen() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}
	
	public void enterFullScreen() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}
	
	/**
	 * Clearing FLAG_FULLSCREEN brings the status bar back; hideBar sets it.
	 */
	private void showBar() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(params);
	}

	private void hideBar() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(params);
	}
	
	/**
	 * Landscape hides the control frame and title bar and goes full screen; portrait restores
	 * them. The request is then put back to SENSOR, so after a forced landscape or portrait the
	 * device can rotate freely again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			m_bIsLandScape = true;
			m_flCtrl.setVisibility(View.GONE);
			m_titleBar.setVisibility(View.GONE);			
			m_btnVideoScreen.setBackgroundResource(R.drawable.video_ctrl_default_srceen);		
			hideBar();
		} else {
			m_bIsLandScape = false;
			m_flCtrl.setVisibility(View.VISIBLE);
			m_titleBar.setVisibility(View.VISIBLE);
			m_btnVideoScreen.setBackgroundResource(R.drawable.video_ctrl_full_screen);		
			showBar();
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Restarts the selected channel on the other stream and flips the flag. Example: on the first
	 * press, with m_bIsSmooth true from onCreate, it calls startRealPlayMain, sets the text to
	 * vedio_standard and the flag becomes false.
	 */
	private void changeVedioStream() {
		if (m_bIsSmooth) {
			m_arrayVideoView[m_s32ChSelect].stopPlayReal();
			m_arrayVideoView[m_s32ChSelect].startRealPlayMain();
			m_btnVideoStream.setText(R.string.vedio_standard);
		} else {
			m_arrayVideoView[m_s32ChSelect].stopPlayReal();
			m_arrayVideoView[m_s32ChSelect].startRealPlay();
			m_btnVideoStream.setText(R.string.vedio_smooth);
		}
		m_bIsSmooth = !m_bIsSmooth;
	}
	
	/**
	 * Scales every file in the picture directory into the zoom directory; saveImage skips names
	 * that already exist there, so only new screenshots are written.
	 */
	private void getImage() {    
		 m_files = new File(m_readDir);     
	     //得到文件夹中图片的名称数组     
	     m_arrayFileName =  m_files.list();     
	          
	     //遍历数组，并将名称加入到路径中， 从而得到完整的读取路径    
	     for ( String strName :  m_arrayFileName) {     
	         String strReadFilePath =  m_readDir + strName;    
	         String strOutFilePath = m_writeDir + strName;         
	         Bitmap bmpScale = scaleImage(strReadFilePath);   
	         saveImage(bmpScale, strOutFilePath);    
	     }    
	 }
	
	/**
	 * Reads only the bounds first, then decodes with a sample size equal to the larger of the
	 * width/270 and height/480 integer quotients. Example: 1920x1080 gives 7 and 2, so the sample
	 * size is 7; 720x1280 gives 2 and 2, so 2; an image under 270x480 gives 0 and 0 and keeps 1.
	 */
	private Bitmap scaleImage(String strPath) {
		BitmapFactory.Options opt = new BitmapFactory.Options(); 
		opt.inJustDecodeBounds = true; 
		BitmapFactory.decodeFile(strPath, opt);
		
		int s32ImageWidth = opt.outWidth;
		int s32ImageHeight = opt.outHeight;
		int s32ImageNewWidth = 270;
		int s32ImageNewHeight = 480;

		int s32Scale = 1;

		int s32ScaleWidth = s32ImageWidth / s32ImageNewWidth;
		int s32ScaleHeight = s32ImageHeight / s32ImageNewHeight;
		if (s32ScaleWidth >= s32ScaleHeight && s32ScaleWidth >= 1) {
			s32Scale = s32ScaleWidth;
		} else if (s32ScaleWidth < s32ScaleHeight && s32ScaleHeight >= 1) {
			s32Scale = s32ScaleHeight;
		}

		opt.inSampleSize = s32Scale;
		opt.inJustDecodeBounds = false; 
		return BitmapFactory.decodeFile(strPath, opt);
	}
		
	/**
	 * A file already at the path is left as it is and nothing is written.
	 */
	private void saveImage(Bitmap bitmap, String strPath) {
		m_files = new File(strPath);     
		if (!m_files.exists()) {  
			// The stream is closed in every case; a picture not written leaves no file behind.
			try (FileOutputStream out = new FileOutputStream( m_files)) {   
               
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { 
                    out.flush(); 
                } else {
                    m_files.delete();
                } 
            } catch (FileNotFoundException e) {  
                e.printStackTrace();   
            } catch (IOException e) {   
                e.printStackTrace();   
            }
		} 
	}
	
	/**
	 * Switches between the single and multi view fragments and selects the channel of the double
	 * tap. The channel goes through m_handlerCh's queue, so on the main thread it is handled after
	 * this method returns, with m_bIsMultiMode already flipped to the new mode.
	 */
	private void changeFragment() {
		if(m_bIsMultiMode) {
			getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragmentVideo, m_realSingleFragment).commitAllowingStateLoss();
			m_realSingleFragment.setReal(m_arrayVideoView);
		} else {				
			getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragmentVideo, m_realMultiFragment).commitAllowingStateLoss();			
			m_realMultiFragment.setReal(m_arrayVideoView);
		}
		
		m_s32ChSelect = m_s32TapChannel;
		m_handlerCh.sendEmptyMessage(m_s32ChSelect);
		m_bIsMultiMode = !m_bIsMultiMode;	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Acts once per press, since repeats are skipped: in landscape back only leaves full
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (m_bIsLandScape) {
				exitFullScreen();
			} else {
				finish();
			}
		}
		
		return false;
	}
	
	/**
	 * Builds a VideoView per channel with the same device settings and a channel number, then
	 * shows them in the single view fragment.
	 */
	private void createVideoView() {
		m_arrayVideoView = new VideoView[m_s32Chs];
		m_realSingleFragment = new MaRealSingleFragment();
		m_realMultiFragment = new MaRealMultiFragment();
		
		for(int i = 0; i < m_s32Chs; i++) {
			m_arrayVideoView[i] = new VideoView(MaVideoActivity.this);
			StructNetInfo stNetInfo = new StructNetInfo();
			stNetInfo.setDomain(MaApplication.getRegAddress());
			stNetInfo.setPort(MaApplication.getRegPort());
			stNetInfo.setName(MaApplication.getAccount());
			
			String strP2pId = (String) m_hmData.get("P2pId");
			// P2P is used only when the application has it and the device has a P2P id; otherwise
			// type 5 is set with no DID.
			if(MaApplication.isHaveP2p() && (!TextUtils.isEmpty(strP2pId))){
				stNetInfo.setDid(strP2pId);
				stNetInfo.setType(MaApplication.getConnectionMode(m_strDevId));
			}else{
				stNetInfo.setType(5);
			}
			stNetInfo.setId(m_strDevId);
			stNetInfo.setCh(i);
			m_arrayVideoView[i].setNetInfo(stNetInfo);						
					
			m_arrayVideoView[i].setNetManage(NetManage.getSingleton().getManage());
			if(MaApplication.isHaveP2p() && (!TextUtils.isEmpty(strP2pId))){
				m_arrayVideoView[i].setNetManageAll(NetManageAll.getSingleton().getManageAll());
			}
			// Only command 1 is handled: a double tap switches between single and multi view, and
			// a single tap selects the tapped channel.
			m_arrayVideoView[i].setOnClick(new VideoView.ICallBack() {
				
				@Override
				public void onClickView(int s32Cmd, int s32Num) {
					if (s32Cmd == 1) {
						if (onDoublePressed(s32Num)) {							
							changeFragment();
						} else {
							if(m_bIsMultiMode) {
								m_realMultiFragment.setSelect(s32Num);
							} else {
								m_realSingleFragment.playRealView(s32Num);
								m_handlerUI.sendEmptyMessage(VIDEO_CTRL_BAR_SHOW);								
							}
							m_chFragment.setSelectCh(s32Num);
						}
				    }
				}
			}, i);
		}
	
		m_realSingleFragment.setReal(m_arrayVideoView);
		m_realSingleFragment.setChFragment(m_chFragment);
		getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragmentVideo, m_realSingleFragment).commitAllowingStateLoss();		
		m_bIsMultiMode = false;
		
		// The orientation may have changed while the views were down, so the flag and button image
		// follow the current configuration.
		int s32Orientation = getResources().getConfiguration().orientation;
		if (s32Orientation != Configuration.ORIENTATION_LANDSCAPE) {
			m_bIsLandScape = false;
			m_btnVideoScreen.setBackgroundResource(R.drawable.video_ctrl_full_screen);			
		} else {
			m_bIsLandScape = true;
			m_btnVideoScreen.setBackgroundResource(R.drawable.video_ctrl_default_srceen);			
		}
	}
	
	/**
	 * Stops every playing channel before destroying the views, then drops the array so the
	 * listeners return early until it is rebuilt.
	 */
	private void destroyVideoView() {
		if (m_s32Chs > 0 && m_arrayVideoView != null) {
			for (int i = 0; i < m_s32Chs; i++) {
				if (m_arrayVideoView[i] != null && m_arrayVideoView[i].isPlay()) {
					m_arrayVideoView[i].stopPlayReal();
				}				
			}
			
			if (m_arrayVideoView != null) {				
				for (int i = 0; i < m_s32Chs; i++) {
					if (m_arrayVideoView[i] != null) {
						m_arrayVideoView[i].destroy();
					}
					m_arrayVideoView[i] = null;
				}
				m_arrayVideoView = null;
			}
		}		
	}

	/**
	 * The talkback gets the same server, port and account as the video views, and the device id
	 * from the map.
	 */
	private void createTalkBack() {
		m_talkBack = new TalkBack(this);
		StructNetInfo stNetInfo = new StructNetInfo();
		stNetInfo.setDomain(MaApplication.getRegAddress());
		stNetInfo.setPort(MaApplication.getRegPort());
		stNetInfo.setName(MaApplication.getAccount());
		String strDevId = (String) m_hmData.get("DevId");
		stNetInfo.setId(strDevId);
		m_talkBack.setNetInfo(stNetInfo);
		// The talkback fragment, once made, always drives the current talkback
		if (m_talkbackFragment != null) {
			m_talkbackFragment.setTalkBack(m_talkBack);
		}
	}
	
	/**
	 * Stops before destroying; m_talkBack keeps its reference until createTalkBack replaces it.
	 */
	private void destroyTalkBack() {
		if (m_talkBack != null) {
			m_talkBack.stop();
			m_talkBack.destroy();
		}
	}
	
	/**
	 * A tap counts as a double tap when it follows a first tap on the same channel within 500 ms.
	 * Example: channel 2 at 1000 ms records a first tap; channel 2 at 1300 ms returns true; a tap
	 * at 1600 ms starts a new first tap. A tap on another channel within 500 ms returns false and
	 * keeps the first tap.
	 */
	public boolean onDoublePressed(int s32TapChannel) {
		boolean bIsDouble = false;
		if (System.currentTimeMillis() > m_tapPressedTime + 500) {
			m_tapPressedTime = System.currentTimeMillis();
			m_s32TapChannel = s32TapChannel;
		} else if (System.currentTimeMillis() <= m_tapPressedTime + 800 && m_s32TapChannel == s32TapChannel) {
			bIsDouble = true;
		}
		
		return bIsDouble;
	}
	
	private void setHiddenTime(int s32Time) {
		if (m_task != null) {
			m_task.cancel();
			m_task = null;
		}
		
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
		
		m_task = new HiddenTask();
		// A daemon timer, so a pending hide does not keep the process alive.
		m_timer = new Timer(true);
		m_timer.schedule(m_task, s32Time);
	}
	
	@Override
	public void finish() {
		super.finish();
		// The slide animation runs on every finish, the back key included.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}	
	
	/**
	 * Runs on the timer thread, so it hides the bar through m_handlerUI and then drops itself and
	 * its timer.
	 */
	private class HiddenTask extends TimerTask {

		@Override
		public void run() {
			m_handlerUI.sendEmptyMessage(VIDEO_CTRL_BAR_HIDDEN);
			if (m_task != null) {
				m_task.cancel();
				m_task = null;
			}
			
			if (m_timer != null) {
				m_timer.cancel();
				m_timer = null;
			}
		}
		
	}
	
	public class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String strAction = intent.getAction();
        	if (strAction.equals("ACTION_UPDATE")) {
        		String strDevId = intent.getStringExtra("IT_DEV_ID");
        		// -1 marks a missing status; it is ignored, as are updates for other devices.
        		int s32AlarmStatus = intent.getIntExtra("AlarmStatus", -1);
        		if (m_strDevId.equals(strDevId) && s32AlarmStatus != -1) {
        			m_armFragment.setAlarmState(s32AlarmStatus);
        		}
        	} else if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
				// Screen on and off build and tear down video and talkback like resume and pause,
				// guarded by the same flag.
				if (m_bIsDestroyVideo) {
					createVideoAndTalk();
				}				
			} else if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
				if (!m_bIsDestroyVideo) {					
					destroyVideoAndTalk();					
				}				
			} else if (strAction.equals(BROADCAST_FLAG)) {
				// A missing extra counts as stopped.
				boolean bIsPlay = intent.getBooleanExtra(DATA_VIDEO_PLAY, false);
				if (bIsPlay) {
					m_handlerUI.sendEmptyMessage(VIDEO_PLAY_SHOW);
				} else {
					m_handlerUI.sendEmptyMessage(VIDEO_STOP_SHOW);
				}
			}
        }
    }
}
