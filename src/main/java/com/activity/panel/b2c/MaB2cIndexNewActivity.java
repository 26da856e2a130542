/*
 * Shows one alarm panel's arming state and lets the user change it. onCreate reads a device map
 * from the starting intent, paints the stored state with setDevStateUI and registers a receiver
 * for state broadcasts. Each mode or clear click builds a SetAlarmStatus XML request, sends it
 * through NetManage with m_handler as the reply target and shows the loading animation. The
 * handler hides the animation and repaints from GetAlarmStatus or SetAlarmStatus replies, and the
 * receiver repaints from ACTION_UPDATE broadcasts for the same device id. m_s32AlarmState is the
 * last known state that all three paths read or write.
 */
package com.activity.panel.b2c;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activity.panel.SettingPanelLogActivity;
import com.seldeto.manage.NetManage;
import com.seldeto.manage.NetProcess;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.struct.StructDocument;
import com.tech.util.ButtonUtil;
import com.tech.util.ToastUtil;
import com.tech.util.ViewUtil;
import com.tech.xml.XmlDevice;

import java.util.HashMap;

public class MaB2cIndexNewActivity extends Activity {

	/**
	 * Codes passed to changeState; any other value makes changeState do nothing.
	 */
	protected final int LOADING_ANIM_DISMISS = 0;
	protected final int LOADING_ANIM_SHOW = 1;

	private Button m_btnClear;
	private Button m_btnAlarmLog;

	private ImageView m_ivDefense;
	private LinearLayout m_llRoot;
	private TextView m_tvDevId;
	private TextView m_tvDevAlias;
	private TextView m_tvDefense;
	private TextView m_tvDefenseInfo;

	private String m_strDevId;
	private AnimationDrawable m_loadAnim;
	private ImageView m_ivLoading;
	private HashMap<String, Object> m_hmData;
	/**
	 * Last known arming state, written at start-up, by successful SetAlarmStatus replies and by
	 * matching broadcasts, and read by both clear actions; a value outside 1 to 3 leaves the views
	 * unchanged when painted.
	 */
	private int m_s32AlarmState;
	/** The state asked for by the SetAlarmStatus request in flight */
	private int m_s32SetAlarmState;

	/**
	 * Handles the three mode rows; an id not listed leaves strHmVal null, so nothing is sent and
	 * the spinner stays hidden.
	 */
	OnClickListener m_onDefenseClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String strHmVal = null;
			switch (v.getId()) {
			// The state asked for is recorded before the request is sent, so a successful
			// SetAlarmStatus reply can store and repaint it. Leave (ARM) maps to code 3, stay to 2,
			// disarm to 1.
			case R.id.ll_leaveDefense:
				strHmVal = "TYP,ARM|0";
				m_s32SetAlarmState = 3;
				break;
			case R.id.ll_stayDefense:
				strHmVal = "TYP,STAY|2";
				m_s32SetAlarmState = 2;
				break;
			case R.id.ll_cancelDefense:
				strHmVal = "TYP,DISARM|1";
				m_s32SetAlarmState = 1;
				break;
			// Clearing asks for the current mode, so a successful reply repaints it.
			case R.id.ll_clearAlarm:
				strHmVal = "TYP,CLEAR|3";
				m_s32SetAlarmState = m_s32AlarmState;
				break;
			}

			if (strHmVal != null) {
				HashMap<String, String> editMapLabel = new HashMap<String, String>();
				editMapLabel.put("DevStatus", strHmVal);
				byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Host",
						"SetAlarmStatus", editMapLabel, null);
				// The reply is delivered to m_handler, which hides the spinner again whatever the
				// outcome.
				NetManage.getSingleton().reqTap(m_handler, bytesXml,
						41222);
				changeState(LOADING_ANIM_SHOW);
			}

		}
	};

	OnClickListener m_onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.iv_setting:
				Intent intent = new Intent(MaB2cIndexNewActivity.this,
						MaB2cIndexSettingActivity.class);
				intent.putExtra("IT_DEV_ID", m_strDevId);
				// DevType goes over as a long, which the settings screen reads with getLongExtra
				// to choose its list of entries.
				intent.putExtra(
						"IT_DEV_TYPE",
						XmlDevice.changeStrToS64((String) m_hmData
								.get("DevType")));
				startActivity(intent);
				break;
			// Sends the same clear request as the ll_clearAlarm case in the defense listener and
			// asks for the current mode in the same way.
			case R.id.btn_clear:
				HashMap<String, String> editMapLabel = new HashMap<String, String>();
				editMapLabel.put("DevStatus", "TYP,CLEAR|3");
				m_s32SetAlarmState = m_s32AlarmState;
				byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Host",
						"SetAlarmStatus", editMapLabel, null);
				NetManage.getSingleton().reqTap(m_handler, bytesXml,
						41222);
				changeState(LOADING_ANIM_SHOW);
				break;
			case R.id.btn_alarm_log:
				Intent intentLog = new Intent(MaB2cIndexNewActivity.this,
						SettingPanelLogActivity.class);
				intentLog.putExtra("IT_DEV_ID", m_strDevId);
				startActivity(intentLog);
				break;
			}
		}
	};

	/**
	 * Created as a field of the activity, so it runs on the main thread and may touch views
	 * directly; returning false lets Handler's own empty handleMessage run as well.
	 */
	private Handler m_handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 4660:
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				// The last label of the reply document names the request it answers.
				String lastLabel = arrayLabels[arrayLabels.length - 1];

				// The spinner is hidden for every such message before the label is checked, so it
				// also stops for replies that neither branch below matches.
				changeState(LOADING_ANIM_DISMISS);

				if (lastLabel.equals("GetAlarmStatus")) {
					if (XmlDevice.parseReqIsSuccess(stDocument)) { // 成功
						HashMap<String, Object> hmLabels = XmlDevice
								.parseThird(stDocument.getDocument());
						// A GetAlarmStatus reply is painted but not stored in m_s32AlarmState, so
						// a later clear still asks for the previously stored mode.
						int s32DevState = XmlDevice.getS32Value((String) hmLabels
								.get("DevStatus"));

						setDevStateUI(s32DevState);
					}
				} else if (lastLabel.equals("SetAlarmStatus")) {
					if (XmlDevice.parseReqIsSuccess(stDocument)) {
						ToastUtil.showTips(R.string.all_ctrl_success);

						// This stores and repaints the state chosen at click time, not a value read
						// back from the reply; a failed request leaves the stored state.
						m_s32AlarmState = m_s32SetAlarmState;
						setDevStateUI(m_s32AlarmState);
					} else {
						ToastUtil.showTips(R.string.all_ctrl_fail);
					}
				}
				break;
			}
			return false;
		}
	});

	/**
	 * For example, an ACTION_UPDATE intent carrying this screen's IT_DEV_ID and AlarmStatus 2
	 * stores 2 and paints stay, while a missing AlarmStatus reads as the -1 default and is
	 * ignored.
	 */
	private BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_UPDATE")) {

				String strDevId = intent.getStringExtra("IT_DEV_ID");
				int s32AlarmStatus = intent.getIntExtra("AlarmStatus", -1);

				// m_strDevId is the receiver of equals, so a missing IT_DEV_ID extra gives false
				// instead of an exception.
				if (m_strDevId.equals(strDevId) && s32AlarmStatus != -1) {
					// 设置报警布防状态UI
					m_s32AlarmState = s32AlarmStatus;
					setDevStateUI(m_s32AlarmState);

				}

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which Android enforces.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_ma_index_new);

		m_ivDefense = (ImageView) findViewById(R.id.iv_defense);
		m_llRoot = (LinearLayout) findViewById(R.id.ll_root);
		m_tvDevId = (TextView) findViewById(R.id.tv_dev_id);
		m_tvDevAlias = (TextView) findViewById(R.id.tv_dev_Alias);
		m_tvDefense = (TextView) findViewById(R.id.tv_defense);
		m_tvDefenseInfo = (TextView) findViewById(R.id.tv_defense_info);

		ViewUtil.setViewListener(this, R.id.iv_setting, m_onClickListener);
		ViewUtil.setViewListener(this, R.id.iv_back, m_onClickListener);
		ViewUtil.setViewListener(this, R.id.ll_leaveDefense,
				m_onDefenseClickListener);
		ViewUtil.setViewListener(this, R.id.ll_stayDefense,
				m_onDefenseClickListener);
		ViewUtil.setViewListener(this, R.id.ll_cancelDefense,
				m_onDefenseClickListener);

		m_btnClear = ButtonUtil.setButtonListener(this, R.id.btn_clear,
				m_onClickListener);
		m_btnAlarmLog = ButtonUtil.setButtonListener(this, R.id.btn_alarm_log,
				m_onClickListener);


		// The caller must pass the device map as a serializable HashMap under HMDATA; without it
		// the screen closes at once and never registers the receiver, which is why onDestroy
		// checks m_hmData.
		m_hmData = (HashMap<String, Object>) getIntent().getSerializableExtra(
				"HMDATA");
		if (m_hmData == null) {
			finish();
			return;
		}
		m_strDevId = (String) m_hmData.get("DevId");
		m_tvDevAlias.setText((String) m_hmData.get("DevAlias"));
		m_tvDevId.setText(m_strDevId);
		// AlarmState arrives as a string and becomes the int code that setDevStateUI switches on.
		m_s32AlarmState = XmlDevice.changeStrToS32((String) m_hmData
				.get("AlarmState"));
		setDevStateUI(m_s32AlarmState);

		registerBoradcastReceiver();

		// The frames go on the background and the image is cleared so only the animation shows;
		// the AnimationDrawable is taken from the background so changeState can start and stop it.
		m_ivLoading = (ImageView) findViewById(R.id.iv_loading);
		m_ivLoading.setImageResource(android.R.color.transparent);
		m_ivLoading.setBackgroundResource(R.anim.loading_anim);
		m_loadAnim = (AnimationDrawable) m_ivLoading.getBackground();
	}

	// 1 撤防，2 留守，3 布防
	private void setDevStateUI(int s32State) {
		// Icon, title, root colour, both button backgrounds and info text are switched together,
		// so the three cases must stay in step.
		switch (s32State) {
		case 1:
			m_ivDefense.setImageResource(R.drawable.index_disarm);
			m_tvDefense.setText(R.string.all_system_disarm);
			m_llRoot.setBackgroundResource(R.color.bg_disarm);
			m_btnClear.setBackgroundResource(R.drawable.selector_btn_color_disarm);
			m_btnAlarmLog.setBackgroundResource(R.drawable.selector_btn_color_disarm);
			m_tvDefenseInfo.setText(R.string.alarm_info_disarm);
			break;
		case 2:
			m_ivDefense.setImageResource(R.drawable.index_stay);
			m_tvDefense.setText(R.string.all_system_stay);
			m_llRoot.setBackgroundResource(R.color.bg_stay);
			m_btnClear.setBackgroundResource(R.drawable.selector_btn_color_stay);
			m_btnAlarmLog.setBackgroundResource(R.drawable.selector_btn_color_stay);
			m_tvDefenseInfo.setText(R.string.alarm_info_home);
			break;
		case 3:
			m_ivDefense.setImageResource(R.drawable.index_arm);
			m_tvDefense.setText(R.string.all_system_arm);
			m_llRoot.setBackgroundResource(R.color.bg_arm);
			m_btnClear.setBackgroundResource(R.drawable.selector_btn_color_arm);
			m_btnAlarmLog.setBackgroundResource(R.drawable.selector_btn_color_arm);
			m_tvDefenseInfo.setText(R.string.alarm_info_arm);
			break;
		}

	}

	
	@Override
	protected void onDestroy() {
		// The receiver is registered only when the screen had its device.
		if (m_hmData != null) {
			unregisterReceiver(m_broadcastReceiver);
		}
		super.onDestroy();
	}

	/**
	 * 监听设备状态更新广播
	 */
	public void registerBoradcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_UPDATE");
		// The overload taking a flag exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps
		// from delivering ACTION_UPDATE to this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(m_broadcastReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(m_broadcastReceiver, intentFilter);
		}
	}

	//解注册广播
	public void unregisterBoradcastReceiver() {
		unregisterReceiver(m_broadcastReceiver);
	}

	@Override
	protected void onResume() {
		// The network layer is started only when the app is marked as not in the foreground and
		// the screen is unlocked; setting the flag then makes later resumes skip the setup.
		if (!MaApplication.isAppForeground()
				&& !MaApplication.isScreenLocked()) {
			NetProcess.setup(this);
			MaApplication.setIsAppForeground(true);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Tears the network layer down once, when the flag still says foreground but
		// isAppOnForeground reports otherwise; clearing the flag lets onResume set it up again.
		if (MaApplication.isAppForeground()
				&& !MaApplication.isAppOnForeground()) {
			MaApplication.setIsAppForeground(false);
			NetProcess.destroy(this);
		}
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bHandled;

		// When some view has focus the touch only hides the soft keyboard, and it counts as
		// handled just when the keyboard was actually hidden.
		if (getCurrentFocus() != null) {
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			bHandled = mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} else {
			bHandled = super.onTouchEvent(event);
		}

		return bHandled;
	}

	@Override
	public void finish() {
		// The slide is set after finish so it replaces the default close transition; startActivity
		// below applies the mirror pair.
		super.finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	/**
	 * m_loadAnim is only assigned at the end of onCreate, so this must not be called before that
	 * point.
	 */
	private void changeState(int s32State) {
		switch (s32State) {
		case LOADING_ANIM_DISMISS:
			m_loadAnim.stop();
			m_ivLoading.setVisibility(View.INVISIBLE);
			break;
		case LOADING_ANIM_SHOW:
			m_ivLoading.setVisibility(View.VISIBLE);
			m_loadAnim.start();
			break;
		}
	}

}
