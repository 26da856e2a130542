/*
 * Runs the settings screen: it shows the app version, opens the local video, screenshot,
 * change-password and about screens, switches push notifications and handles exit. Pressing the
 * push switch flips m_bIsPushOn and the switch image, saves the choice through MaApplication and
 * sends a Login request that carries PushEn to the registration address. On exit, push mode 0
 * closes the app at once. Any other mode first sends PushEnable false, shows m_dialogWait and arms
 * a 30000 ms timeout on m_timeoutHandler. Whichever comes first, a successful reply on m_handler
 * or the timeout, then runs exitApp.
 */
package com.quarevex.defense;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.activity.defense.MaAboutActivity;
import com.activity.defense.MaChangePasswordActivity;
import com.activity.defense.MaLocalShotScreenActivity;
import com.activity.defense.MaLocalVideoActivity;
import com.seldeto.manage.NetManage;
import com.seldeto.manage.NetProcess;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.struct.StructDocument;
import com.tech.struct.StructNetInfo;
import com.tech.util.ButtonUtil;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;
import com.util.DeviceUuidFactory;
import com.view.LoadingDialog;

import java.util.HashMap;

public class MaSettingFragment extends MaBaseFragment implements View.OnClickListener{
	
	private TextView m_tvVersion;
	private ImageView m_ivPushSwitch;
	/**
	 * Mirrors the image on the switch: getSwitchState loads it from MaApplication and onClick
	 * flips it.
	 */
	private boolean m_bIsPushOn;

	/**
	 * Shown only while a PushEnable request is pending; its cancel listener removes the pending
	 * timeout message, so cancelling it by back key, reply or onDestroyView stops the timed exit.
	 */
	private LoadingDialog m_dialogWait;
	//超时时间
	private final int TIMEOUT_TIME = 30000;
	/**
	 * The only message code posted to m_timeoutHandler, so removeMessages with it drops exactly
	 * the pending timeout.
	 */
	private final int HANDLE_WHAT = 100;
	public static MaSettingFragment newInstance() {
		return new MaSettingFragment();
	}

	public MaSettingFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the root is not attached to the container here.
		View view = inflater.inflate(R.layout.fragment_ma_setting, null);
		m_tvVersion = (TextView) view.findViewById(R.id.tv_version);
		m_tvVersion.setText(getVersionName());

		ButtonUtil.setRelativeLayoutEx(view, R.id.rl_local_video, this);
		ButtonUtil.setRelativeLayoutEx(view, R.id.rl_local_shot_screen, this);
		ButtonUtil.setRelativeLayoutEx(view, R.id.rl_push_switch, this);
		ButtonUtil.setRelativeLayoutEx(view, R.id.rl_change_pwd, this);
		ButtonUtil.setRelativeLayoutEx(view, R.id.rl_about, this);
		ButtonUtil.setButtonListenerEx(view, R.id.btn_exit, this);
		m_ivPushSwitch = (ImageView) view.findViewById(R.id.iv_push_switch);
		// Must run after m_ivPushSwitch is found, because it sets that view's image.
		getSwitchState();

		m_dialogWait = new LoadingDialog(getContext());
		// Outside touches can't close the wait dialog; it ends on a reply, on the timeout, on
		// back, or in onDestroyView.
		m_dialogWait.setCanceledOnTouchOutside(false);
		m_dialogWait.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (m_timeoutHandler != null) {
					m_timeoutHandler.removeMessages(HANDLE_WHAT);
				}
			}
		});
		return view;
	}

	/**
	 * 获取应用程序版本名称信息
	 * @return 当前应用的版本名称
	 */
	public String getVersionName() {
		// 获取packagemanager的实例
		String versionText = "";
		PackageManager packageManager = getActivity().getPackageManager();
		PackageInfo packInfo;
		try {
			// The package looks up its own info, so a failure leaves versionText empty; for a
			// versionName of 2.1 the label reads V2.1.
			packInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
			versionText = "V" + packInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionText;
	}

	/**
	 * 获取推送开关状态
	 */
	public void getSwitchState() {
		m_bIsPushOn = MaApplication.isPushSwitch();
		if (m_bIsPushOn) {
			m_ivPushSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
		} else {
			m_ivPushSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			//	本地录像
			case R.id.rl_local_video:
				startActivity(new Intent(getActivity(),MaLocalVideoActivity.class));
				break;
			//	本地截屏
			case R.id.rl_local_shot_screen:
				startActivity(new Intent(getActivity(),MaLocalShotScreenActivity.class));
				break;
			//	推送开关
			case R.id.rl_push_switch:
				// Image and flag change together, so the switch always shows the value that is
				// about to be saved and sent.
				if (!m_bIsPushOn) {
					m_ivPushSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
					m_bIsPushOn = true;
				} else {
					m_ivPushSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
					m_bIsPushOn = false;
				}
				// The choice is saved before the request, so it persists whatever the server
				// answers; a Login reply only shows a result toast.
				MaApplication.savePushSwitch(m_bIsPushOn);
				reqCtrlPushEn(m_bIsPushOn);
				break;
			//	修改密码
			case R.id.rl_change_pwd:
				startActivity(new Intent(getActivity(),MaChangePasswordActivity.class));
				break;
			//	关于我们
			case R.id.rl_about:
				startActivity(new Intent(getActivity(),MaAboutActivity.class));
				break;
			//	退出应用
			case R.id.btn_exit:
				quitDialog();
				break;
			default:
				break;
		}

	}

	/*
	 * 向注册服务器发送登录信令（Login），携带推送开关
	 * 	bIsPush：是否开启推送
	 * */
	private void reqCtrlPushEn(boolean bIsPush) {
		// Builds a Login request for the registration server; every value goes through an
		// XmlDevice setter except Uuid, which is the push token as stored, and the password uses
		// setPwdValue.
		DeviceUuidFactory uuidFactory = new DeviceUuidFactory(getContext());
		//	获取UUID
		String strIdentityId = XmlDevice.setStrValue(uuidFactory.getDeviceUuid());
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("Account", XmlDevice.setStrValue(MaApplication.getAccount()));
		editMapLabel.put("Psw", XmlDevice.setPwdValue(MaApplication.getPassword()));
		editMapLabel.put("RegType", XmlDevice.setStrValue("android"));
		editMapLabel.put("IdentityId", strIdentityId);
		editMapLabel.put("Pem", XmlDevice.setS32Value(7));
		editMapLabel.put("Uuid", MaApplication.getPushToken());
		editMapLabel.put("PushEn", XmlDevice.setBolValue(bIsPush));
		byte[] bytesXml= XmlDevice.setSimplePara("Pat", "Login", editMapLabel, R.array.Login);
		StructNetInfo stNetInfo = new StructNetInfo();
		stNetInfo.setDomain(MaApplication.getRegAddress());
		stNetInfo.setPort(MaApplication.getRegPort());
		// The registration domain and port are set on the shared NetManage singleton just before
		// reqTap sends this request.
		NetManage.getSingleton().setNetInfo(stNetInfo);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 4096);
	}

	/**
	 * 退出确认对话框
	 */
	private void quitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.all_decided_to_quit);
		builder.setTitle(R.string.all_tips);
		builder.setPositiveButton(R.string.all_sure,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Push mode 0 exits without contacting the server; any other mode waits
						// for the PushEnable reply or the timeout before exiting.
						if (MaApplication.getPushMode() == 0) {
							exitApp();
						} else {
							reqPushEnable(false);//	关闭推送
						}
					}
				});
		builder.setNegativeButton(R.string.all_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 退出应用之前 清除所有
	 */
	private void exitApp() {
		// A reply that comes after the screen was recreated (a configuration change) finds no
		// activity here.
		if (getActivity() == null) {
			return;
		}
		// Auto-login is switched off before the push service and network layers are torn down and
		// the activity finishes.
		MaApplication.saveAutoLogin(false);
		//清除通知栏信息
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
		notificationManager.cancel(2);

		MaApplication.destroyPushService();
		NetProcess.destroy(getContext());
		NetManage.getSingleton().finalClose();
		getActivity().finish();
	}
	
	/**
	 * 请求设置推送开关
	 */
	private void reqPushEnable(boolean bIsEnable) {
		// The dialog and the timeout are set up before sending, so any reply that reaches
		// m_handler finds a pending timeout to remove.
		m_dialogWait.show();
        m_timeoutHandler.sendEmptyMessageDelayed(HANDLE_WHAT, TIMEOUT_TIME);
        
		HashMap<String, String>  editMapLabel = new HashMap<String, String>();
		editMapLabel.put("PushEn", XmlDevice.setBolValue(bIsEnable));
		editMapLabel.put("Uuid", MaApplication.getPushToken());
		editMapLabel.put("RegType", XmlDevice.setStrValue("android"));
		editMapLabel.put("Account", XmlDevice.setStrValue(MaApplication.getAccount()));
		// This method sets no net info, so the request goes to whatever address NetManage already
		// holds; it is built against the R.array.P2p label list.
		byte[] bytesXml = XmlDevice.setSimplePara("Pat", "PushEnable", editMapLabel, R.array.P2p);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 4097);
	}
	
	/**
	 * 回调消息处理
	 */
	private Handler m_handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Only messages whose what is 4660 are handled; the last entry of getArrayLabels names
			// the reply, for example a list ending in PushEnable takes the exit branch and one
			// ending in Login only shows a toast.
			if (msg.what == 4660) {
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				String topLabel = arrayLabels[arrayLabels.length - 1];
				if(topLabel.equals("PushEnable")){
					// The wait dialog and timeout are cleared first, so exitApp can't run a second
					// time from the timeout; on failure the user stays in the app and sees a
					// toast.
					m_dialogWait.cancel();
					m_timeoutHandler.removeMessages(HANDLE_WHAT);
					if(XmlDevice.parseReqIsSuccess(stDocument)){
						exitApp();
					}else{
						ToastUtil.showTips(R.string.all_ctrl_fail);
					}
				}else if(topLabel.equals("Login")){
					XmlDevice.showXmlResultToastTips(stDocument);
				}
			}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});
	
    private Handler m_timeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	// Fires only if no PushEnable reply cleared it within TIMEOUT_TIME, so the app still
        	// exits when the server never answers.
        	exitApp();
            return false;
        }
    });

	@Override
	public void onDestroyView() {
		// Cancelled here so the dialog does not outlive the view that showed it, and its cancel
		// listener drops the pending timeout.
		if(m_dialogWait != null && m_dialogWait.isShowing()){
			m_dialogWait.cancel();
		}
		super.onDestroyView();
	}



}
