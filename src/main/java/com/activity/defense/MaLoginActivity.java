/*
 * Runs the login screen and the whole sign-in sequence that follows the login button. A tap checks
 * the network and sends ServerInfo to the stored login address. That reply gives the registration
 * server, which receives Login, then P2p. Next come paged GetAreaList and GetDevList requests,
 * first for the main mark and, for some user types, again for the sub mark. When the last list
 * completes, the activity saves the session, sends PushEnable, opens MaMainActivity and finishes.
 * Every reply reaches m_handler, which branches on the document's last label and steps through
 * shared fields: the marks, the list accumulators and m_bIsMainList. Saved accounts are
 * "account/password/customId" strings, shown in a drop-down popup where entries can be deleted.
 */
package com.activity.defense;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.database.MaDataBase;
import com.seldeto.api.NetCore;
import com.seldeto.manage.NetManage;
import com.seldeto.manage.NetManageAll;
import com.seldeto.manage.NetProcess;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.struct.StructDocument;
import com.tech.struct.StructNetInfo;
import com.tech.util.ButtonUtil;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;
import com.tech.util.ViewUtil;
import com.tech.xml.XmlDevice;
import com.util.DeviceUtil;
import com.util.DeviceUuidFactory;
import com.util.NetworkManager;
import com.view.LoadingDialog;
import com.view.LongTouchImageView;
import com.view.LongTouchImageView.OnMyLongTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MaLoginActivity extends Activity {

	private EditText m_etName;
	private EditText m_etPwd;
	private EditText m_etWeChatCode;

	/**
	 * Accumulators for paged replies: each reply's rows are appended, and a phase advances only
	 * when a list's size equals the Total reported by the server. The sub lists fill only after
	 * the main device list completes and m_bIsHaveSubList is set.
	 */
	private List<HashMap<String, Object>> m_listMapMainArea;
	private List<HashMap<String, Object>> m_listMapSubArea;
	private List<HashMap<String, Object>> m_listMapMainDev;
	private List<HashMap<String, Object>> m_listMapSubDev;
	/**
	 * Saved account entries in the order the popup shows them, copied from m_setAccountInfos; its
	 * indices are the adapter positions used for selection and deletion.
	 */
	private List<String> m_listAccountInfos;

	private ImageView m_ivSpinner;
	private PopupWindow m_popupAccount;
	private AccountsAdapter m_accountsAdapter;
	private RelativeLayout m_rlName;

	private Dialog m_editIpDialog;
	private Dialog m_codeDialog;

	/**
	 * Sorted set of saved entries. Because it is a TreeSet, the popup lists accounts in string
	 * order, e.g. "alice/..." before "bob/...".
	 */
	private Set<String> m_setAccountInfos;

	private LayoutInflater m_inflater;
	private LoadingDialog m_waitDialog;

	private MaDataBase m_dataBase;

	/**
	 * True while the main-mark lists are being fetched. It flips to false only after the main
	 * device list completes with a sub list pending, which sends later GetAreaList and GetDevList
	 * replies into the sub accumulators.
	 */
	private boolean m_bIsMainList;
	/**
	 * Set to true only by setUserType, for user types 2 and 8; nothing here sets it back to false.
	 */
	private boolean m_bIsHaveSubList;

	/**
	 * ReqMark sent with the main area and device requests, derived from the user type in
	 * setUserType.
	 */
	private int m_s32MarkMain;
	private int m_s32UserType;
	private int m_s32UserDbId;
	private int m_s32AreaId;
	/**
	 * Sent in ServerInfo and appended to the saved account entry. onResume sets it from the stored
	 * login custom id, or to 13 when no account is stored.
	 */
	private int m_s32CustomId;
	/**
	 * ReqMark for the sub list requests; it is assigned only for user types 2 and 8.
	 */
	private int m_s32MarkSub;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_ma_login);

		m_etName = (EditText) findViewById(R.id.et_name);
		m_etPwd = (EditText) findViewById(R.id.et_pwd);
		LongTouchImageView ivLogo = (LongTouchImageView) findViewById(R.id.iv_logo);

		ButtonUtil.setButtonListenerEx(this, R.id.btn_login, m_onClickListener);
		ViewUtil.setViewListener(this, R.id.tv_regist, m_onClickListener);
		ViewUtil.setViewListener(this, R.id.tv_forget, m_onClickListener);
		TextView tvAccountManager = (TextView) ViewUtil.setViewListener(this, R.id.tv_account_manager,
				m_onClickListener);

		m_listAccountInfos = new ArrayList<String>();
		m_inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		m_ivSpinner = (ImageView) findViewById(R.id.iv_spinner);
		m_rlName = (RelativeLayout) findViewById(R.id.rl_name);
		// The account-manager link is hidden but keeps its click listener.
		tvAccountManager.setVisibility(View.INVISIBLE);
		m_etName.setFocusable(true);

		m_ivSpinner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopuWindow();
			}
		});
		// A long press on the logo opens the login server address editor.
		ivLogo.SetMyLongTouchListener(new OnMyLongTouchListener() {
			@Override
			public void onMyLongTouch() {
				showEditAddressDialog();
			}
		});
		// Every sign-in starts by filling the main lists.
		m_bIsMainList = true;
		initData();
	}

	/**
	 * Creates the database helper, the list accumulators and a wait dialog that outside taps
	 * cannot dismiss, then loads the saved accounts.
	 */
	private void initData() {
		m_dataBase = new MaDataBase(this);
		m_listMapMainArea = new ArrayList<HashMap<String, Object>>();
		m_listMapMainDev = new ArrayList<HashMap<String, Object>>();
		m_listMapSubArea = new ArrayList<HashMap<String, Object>>();
		m_listMapSubDev = new ArrayList<HashMap<String, Object>>();
		m_waitDialog = new LoadingDialog(this);
		m_waitDialog.setCanceledOnTouchOutside(false);
		initAccountInfos();
	}

	/**
	 * Reloads the saved entries into both the set and the display list. It runs in onCreate and
	 * again in each onResume, so changes made on other screens appear on return.
	 */
	private void initAccountInfos() {
		m_listAccountInfos.clear();
		m_setAccountInfos = MaApplication.getAccountSetInfo();
		if (m_setAccountInfos == null) {
			m_setAccountInfos = new TreeSet<String>();
		} else {
			// A copy: the saved set itself, changed in place, would be saved as unchanged.
			m_setAccountInfos = new TreeSet<String>(m_setAccountInfos);
		}
		m_listAccountInfos.addAll(m_setAccountInfos);
	}

	/**
	 * Prefills the fields with the stored login address and port. Save stores anything only when
	 * the port parses, and Init only rewrites the fields until Save is pressed.
	 */
	private void showEditAddressDialog() {
		View view = m_inflater.inflate(R.layout.dialog_edit_address, null);
		final EditText etIp = (EditText) view.findViewById(R.id.et_ip);
		final EditText etPort = (EditText) view.findViewById(R.id.et_port);
		etIp.setText(MaApplication.getLoginAddress());
		etPort.setText(MaApplication.getLoginPort() + "");
		Button btnSave = (Button) view.findViewById(R.id.btn_save);
		Button btnInit = (Button) view.findViewById(R.id.btn_init);
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String strPort = etPort.getText().toString().trim();
				try {
					MaApplication.saveLoginPort(Integer.parseInt(strPort));
				} catch (NumberFormatException e) {
					// An empty or overlong port saves nothing, and the dialog stays open.
					ToastUtil.showTips(R.string.all_set_format_err);
					return;
				}
				// Reached only after the port parsed, so address and port are stored together or
				// not at all.
				MaApplication.saveLoginAddress(etIp.getText().toString().trim());
				m_editIpDialog.dismiss();
				ToastUtil.showTips(R.string.all_save_success);
			}
		});
		btnInit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				etIp.setText("www.login-server.example");
				etPort.setText("7886");
			}
		});
		// Kept in a field so Save can dismiss it and onDestroy can close it.
		m_editIpDialog = new Dialog(this, R.style.BaseDialogStyle);
		m_editIpDialog.setContentView(view);
		m_editIpDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs before the fields are filled so the popup list matches the stored set.
		initAccountInfos();
		String strAccount = MaApplication.getAccount();
		if (TextUtils.isEmpty(strAccount)) {
			m_etName.setText("");
			m_etPwd.setText("");
			m_etPwd.setSelection(0);
			// No stored account: empty fields, and the custom id falls back to 13.
			m_s32CustomId = 13;
		} else {
			String strPassword = MaApplication.getPassword();
			m_etName.setText(strAccount);
			m_etPwd.setText(strPassword);
			// Places the cursor after the last character of the restored password.
			m_etPwd.setSelection(strPassword.length());
			m_s32CustomId = MaApplication.getLoginCustomId();
		}
	}

	@Override
	protected void onDestroy() {
		// Any dialog still showing is dismissed before super.onDestroy so its window does not
		// outlive the activity.
		if (m_waitDialog != null) {
			if (m_waitDialog.isShowing()) {
				m_waitDialog.dismiss();
			}
		}
		if (m_editIpDialog != null) {
			if (m_editIpDialog.isShowing()) {
				m_editIpDialog.dismiss();
			}
		}
		if (m_codeDialog != null) {
			if (m_codeDialog.isShowing()) {
				m_codeDialog.dismiss();
			}
		}
		super.onDestroy();
	}

	/**
	 * Builds a fresh adapter and popup on every tap. The popup is focusable, takes the name row's
	 * width and drops down under that row. A transparent background is set so touches outside it
	 * can close it.
	 */
	private void showPopuWindow() {
		View view = m_inflater.inflate(R.layout.layout_popup_account, null);
		int s32Size = m_listAccountInfos.size();
		m_accountsAdapter = new AccountsAdapter();
		ListView lvAccoutInfos = (ListView) view.findViewById(R.id.lv_account);
		lvAccoutInfos.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_popupAccount.dismiss();
				// Element 0 and element 1 of the split entry fill the name and password. The
				// custom id part is not applied, so m_s32CustomId keeps the value onResume gave
				// it.
				String strAccount = MaAccountManagerActivity.splitAccountInfo(m_listAccountInfos.get(position))[0];
				String strPass = MaAccountManagerActivity.splitAccountInfo(m_listAccountInfos.get(position))[1];
				m_etName.setText(strAccount);
				m_etPwd.setText(strPass);
				m_etPwd.setSelection(strPass.length());
			}
		});
		lvAccoutInfos.setAdapter(m_accountsAdapter);
		m_popupAccount = new PopupWindow(view, m_rlName.getWidth(), LayoutParams.WRAP_CONTENT, true);
		m_popupAccount.setOutsideTouchable(true);
		m_popupAccount.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		m_popupAccount.showAsDropDown(m_rlName, 0, 0);
	}

	// 删除提示框
	private void showDelAccountDialog(final int s32Position) {
		// s32Position is the adapter position captured when that row's view was built.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.all_tips);
		builder.setMessage(R.string.account_del_account);
		builder.setPositiveButton(R.string.all_sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The entry is removed from the set, by value, before it is removed from the list
				// by index, because removing it from the list first would shift positions and
				// remove a different string. The set is then saved.
				m_setAccountInfos.remove(m_listAccountInfos.get(s32Position));
				m_listAccountInfos.remove(s32Position);
				m_accountsAdapter.notifyDataSetChanged();
				MaApplication.saveAccountSetInfo(m_setAccountInfos);
				// The first remaining entry becomes the stored current account. With no entries
				// left, the stored account and password are cleared, so onResume shows empty
				// fields.
				if (m_listAccountInfos.size() > 0) {
					// 默认显示剩余账号中的第一个
					String strAccount = MaAccountManagerActivity.splitAccountInfo(m_listAccountInfos.get(0))[0];
					String strPassword = MaAccountManagerActivity.splitAccountInfo(m_listAccountInfos.get(0))[1];
					MaApplication.saveAccount(strAccount);
					MaApplication.savePassword(strPassword);
					m_etName.setText(strAccount);
					m_etPwd.setText(strPassword);
					m_etPwd.setSelection(strPassword.length());
				} else {
					MaApplication.saveAccount("");
					MaApplication.savePassword("");
					m_etName.setText("");
					m_etPwd.setText("");
					m_etPwd.setSelection(0);
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.all_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void stopLocalNet() {
		// Runs in the background. The handle is read once, and a zero value means there is nothing
		// to stop. When it is nonzero, the singleton is reset first, and then NMStopRun and
		// NMCloseHandle act on the copied value in that order.
		AsyncTask<Object, Object, Object> netMonitorTask = new AsyncTask<Object, Object, Object>() {
			protected Object doInBackground(Object... objects) {
				long s64NetManageBase = NetManage.getSingleton().getManage();
				if (s64NetManageBase != 0L) {
					NetManage.getSingleton().resetManage();
					NetCore.NMStopRun(s64NetManageBase);
					NetCore.NMCloseHandle(s64NetManageBase);
				}
				return null;
			}
		};
		netMonitorTask.execute();
	}

	/**
	 * 跳转
	 */
	public void gotoClass(Class<?> clazz) {
		// Goes through the overridden startActivity, so every screen opened this way slides in.
		Intent intent = new Intent(this, clazz);
		startActivity(intent);
	}

	/**
	 * 区域列表
	 */
	private void reqGetAreaList(int s32ReqMark) {
		// Uses the account text currently in the name field together with the given mark. The
		// reply returns to m_handler labelled GetAreaList.
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("Account", XmlDevice.setStrValue(m_etName.getText().toString()));
		editMapLabel.put("ReqMark", XmlDevice.setS32Value(s32ReqMark));
		byte[] bytesXml = XmlDevice.setSimplePara("Pat", "GetAreaList", editMapLabel, R.array.GetAreaList);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 7);
	}

	/**
	 * 设备列表
	 */
	private void reqGetDevList(int s32ReqMark) {
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("Account", XmlDevice.setStrValue(m_etName.getText().toString()));
		editMapLabel.put("ReqMark", XmlDevice.setS32Value(s32ReqMark));
		byte[] bytesXml = XmlDevice.setSimplePara("Pat", "GetDevList", editMapLabel, R.array.GetDevList);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 8);
	}

	/**
	 * 注册服务器ip
	 */
	private void reqServerInfo() {
		// First step of login. Unlike the other requests, it is a one-off call to the stored login
		// address and port, carrying only m_s32CustomId.
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("CustomId", XmlDevice.setS32Value(m_s32CustomId));
		byte[] bytesXml = XmlDevice.setSimplePara("Pat", "ServerInfo", editMapLabel, R.array.ServerInfo);
		NetManage.getSingleton().reqOnceTap(m_handler, MaApplication.getLoginAddress(),
				MaApplication.getLoginPort(), bytesXml, 18);
	}

	/**
	 * 验证微信验证码
	 */
	private void reqWeChatSecurityCode(String strCode) {
		// Sends the code entered by the user together with the account and this device's UUID.
		// Success continues the sign-in at reqP2p.
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("ReqAccount", XmlDevice.setStrValue(m_etName.getText().toString()));
		editMapLabel.put("SecurityCode", XmlDevice.setStrValue(strCode));
		editMapLabel.put("IdentityId", XmlDevice.setStrValue(new DeviceUuidFactory(this).getDeviceUuid()));
		byte[] byteXml = XmlDevice.setSimplePara("Pat", "WeChatSecurityCode", editMapLabel, null);
		NetManage.getSingleton().reqTap(m_handler, byteXml, 3345);
	}

	/**
	 * p2p
	 */
	private void reqP2p() {
		// Asks for the P2P server address. The reply continues to the main area list whether or
		// not an address comes back.
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("Token", XmlDevice.setStrValue("APP"));
		editMapLabel.put("ReqAccount", XmlDevice.setStrValue(m_etName.getText().toString()));
		byte[] bytesXml = XmlDevice.setSimplePara("Pat", "P2p", editMapLabel, R.array.P2p);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 2561);
	}

	/**
	 * 推送开关
	 */
	private void reqPushEnable(boolean bIsEnable) {
		// The push token goes in as MaApplication returns it, while the other fields are wrapped
		// by XmlDevice.
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("PushEn", XmlDevice.setBolValue(bIsEnable));
		editMapLabel.put("Uuid", MaApplication.getPushToken());
		editMapLabel.put("RegType", XmlDevice.setStrValue("android"));
		editMapLabel.put("Account", XmlDevice.setStrValue(m_etName.getText().toString()));
		byte[] bytesXml = XmlDevice.setSimplePara("Pat", "PushEnable", editMapLabel, R.array.P2p);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 4097);
	}

	/**
	 * 登陆
	 */
	private void reqLogin(String strRegIp, int s32RegPort) {
		// The typed name and password are stored before the request is sent, so they stay stored
		// even if login is refused. The network target is set to the registration server from the
		// ServerInfo reply before reqTap is called.
		String strName = m_etName.getText().toString();
		String strPwd = m_etPwd.getText().toString();
		MaApplication.saveAccount(strName);
		MaApplication.savePassword(strPwd);
		final String strIdentityId = XmlDevice.setStrValue(new DeviceUuidFactory(this).getDeviceUuid());
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("Account", XmlDevice.setStrValue(strName));
		editMapLabel.put("Psw", XmlDevice.setPwdValue(strPwd));
		editMapLabel.put("RegType", XmlDevice.setStrValue("android"));
		editMapLabel.put("IdentityId", strIdentityId);
		editMapLabel.put("Pem", XmlDevice.setS32Value(7));
		editMapLabel.put("Uuid", MaApplication.getPushToken());
		editMapLabel.put("PushEn", XmlDevice.setBolValue(MaApplication.isPushSwitch()));
		byte[] bytesXml = XmlDevice.setSimplePara("Pat", "Login", editMapLabel, R.array.Login);
		StructNetInfo stNetInfo = new StructNetInfo();
		stNetInfo.setDomain(strRegIp);
		stNetInfo.setPort(s32RegPort);
		NetManage.getSingleton().setNetInfo(stNetInfo);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 4096);
	}

	/**
	 * Login shows the wait dialog at once. The dialog stays up through the whole request chain
	 * until the main screen opens or a failure branch dismisses it.
	 */
	OnClickListener m_onClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_login:
				m_waitDialog.show();
				if (!NetworkManager.isNetworkConnected(MaLoginActivity.this)) {
					m_waitDialog.dismiss();
					ToastUtil.showTips(R.string.alert_network_connect_fail);
					break;
				}
				// NetManage is initialised on every attempt, before the first request.
				NetManage.getSingleton().init();
				reqServerInfo();
				break;
			case R.id.tv_regist:
				gotoClass(MaRegisterActivity.class);
				break;
			case R.id.tv_forget:
				gotoClass(MaForgetActivity.class);
				break;
			case R.id.tv_account_manager:
				gotoClass(MaAccountManagerActivity.class);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Back and outside taps cannot close this dialog. Sure sends the code and hides the dialog
	 * while the wait dialog stays up. Cancel ends the attempt by closing both and stopping the
	 * network. The handler shows m_codeDialog again if the code is rejected.
	 */
	private void showCodeDialog() {
		View view = m_inflater.inflate(R.layout.dialog_code, null);
		m_etWeChatCode = (EditText) view.findViewById(R.id.et_code);
		view.findViewById(R.id.btn_sure).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = m_etWeChatCode.getText().toString();
				reqWeChatSecurityCode(code);
				m_codeDialog.cancel();
			}
		});
		view.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_codeDialog.cancel();
				m_waitDialog.dismiss();
				stopLocalNet();
			}
		});
		m_codeDialog = new Dialog(this, R.style.BaseDialogStyle);
		m_codeDialog.setContentView(view);
		m_codeDialog.setCanceledOnTouchOutside(false);
		m_codeDialog.setCancelable(false);
		m_codeDialog.show();
	}
	/**
	 * Maps the user type from the Login reply to request marks. Types 1, 3 and 5 give main 2;
	 * types 4, 6 and 7 give main 0; type 9 gives main 1. Type 2 gives main 0 and sub 3, and type 8
	 * gives main 1 and sub 4, both with a sub list. Any other type, e.g. 10, gives main 1.
	 */
	private void setUserType() {
		switch (m_s32UserType) {
		case 1:
			m_s32MarkMain = 2;
			break;
		case 3:
			m_s32MarkMain = 2;
			break;
		case 5:
			m_s32MarkMain = 2;
			break;
		case 4:
			m_s32MarkMain = 0;
			break;
		case 6:
			m_s32MarkMain = 0;
			break;
		case 7:
			m_s32MarkMain = 0;
			break;
		case 9:
			m_s32MarkMain = 1;
			break;
		case 2:
			m_s32MarkMain = 0;
			m_s32MarkSub = 3;
			m_bIsHaveSubList = true;
			break;
		case 8:
			m_s32MarkMain = 1;
			m_s32MarkSub = 4;
			m_bIsHaveSubList = true;
			break;
		default:
			m_s32MarkMain = 1;
			break;
		}
	}

	/**
	 * Called once all lists are complete: it stores the user data and area, enables auto login and
	 * sets up push.
	 */
	private void saveInfo() {
		saveUserInfo();
		MaApplication.saveAreaId(m_s32AreaId);
		MaApplication.saveAutoLogin(true);
		MaApplication.setupPushService();
	}

	/**
	 * Also called in the code-check branch, so the account entry and user data are stored before
	 * the code is confirmed.
	 */
	private void saveUserInfo() {
		saveAccount();
		MaApplication.saveUserType(m_s32UserType);
		MaApplication.saveMarkMain(m_s32MarkMain);
		MaApplication.saveUserDbId(m_s32UserDbId);
	}

	@Override
	public boolean onKeyDown(int s32KeyCode, KeyEvent keyEvent) {
		// Only the first back press, with no repeat, tears down the network process and connection
		// and then finishes. Other keys return false without calling super.
		if (s32KeyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
			NetProcess.destroy(this);
			NetManage.getSingleton().finalClose();
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Applies the slide animation to every activity started from this class.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	private void saveAccount() {
		String strAccount = m_etName.getText().toString();
		String strPass = m_etPwd.getText().toString();
		// Example: name "alice", password "pw" and custom id 13 give "alice/pw/13". Saving the
		// same triple again adds nothing, but a new password adds a second entry for the same
		// name.
		String strAccountInfo = strAccount + "/" + strPass + "/" + m_s32CustomId;
		// 存账户
		Set<String> setAccountInfos = MaApplication.getAccountSetInfo();
		if (setAccountInfos == null) {
			setAccountInfos = new TreeSet<String>();
		} else {
			setAccountInfos = new TreeSet<String>(setAccountInfos);
		}
		setAccountInfos.add(strAccountInfo);
		MaApplication.saveAccountSetInfo(setAccountInfos);
		MaApplication.saveAccount(strAccount);
		MaApplication.savePassword(strPass);
		MaApplication.saveLoginCustomId(m_s32CustomId);
	}

	/**
	 * Reads m_listAccountInfos directly, so that list's contents and order define the rows.
	 */
	class AccountsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_listAccountInfos.size();
		}

		@Override
		public Object getItem(int s32Position) {
			return m_listAccountInfos.get(s32Position);
		}

		@Override
		public long getItemId(int s32Position) {
			return s32Position;
		}

		@Override
		public View getView(final int s32Position, View convertView, ViewGroup parent) {
			View view = m_inflater.inflate(R.layout.item_account, null);
			TextView tvAccount = (TextView) view.findViewById(R.id.tv_account);
			// Shows only the text before the first "/", which is the account part.
			tvAccount.setText(m_listAccountInfos.get(s32Position).split("/")[0]);
			ImageButton ibtnDelete = (ImageButton) view.findViewById(R.id.ibtn_delete);
			ibtnDelete.setVisibility(View.VISIBLE);
			ibtnDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDelAccountDialog(s32Position);
				}
			});
			return view;
		}
	}

	/**
	 * 核心处理
	 */
	private Handler m_handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 4660:
				StructDocument stDocument = (StructDocument) msg.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				String lastLabel = arrayLabels[arrayLabels.length - 1];
				if (lastLabel.equals("ServerInfo")) {
					if (XmlDevice.parseReqIsSuccess(stDocument)) {
						HashMap<String, String> mapLabel = XmlDevice.parseThird(stDocument.getDocument());
						String strRegIp = XmlDevice.getStrValue(mapLabel.get("RegIp"));
						int s32RegPort = XmlDevice.getS32Value(mapLabel.get("RegPort"));
						String strPushIp = XmlDevice.getStrValue(mapLabel.get("PushIp"));
						int s32PushPort = XmlDevice.getS32Value(mapLabel.get("PushPort"));
						MaApplication.saveRegAddress(strRegIp);
						MaApplication.saveRegPort(s32RegPort);
						MaApplication.savePushIp(strPushIp);
						MaApplication.savePushPort(s32PushPort);
						// An empty RegIp counts as a failure even when the reply reports success.
						if (strRegIp.length() > 0) 
						{
							reqLogin(strRegIp, s32RegPort);
						} else {
							m_waitDialog.dismiss();
							stopLocalNet();
							ToastUtil.showTips(R.string.login_code_fail);
						}
					} else {
						m_waitDialog.dismiss();
						stopLocalNet();
						ToastUtil.showTips(R.string.login_fail);
					}
				} else if (lastLabel.equals("Login")) {
					HashMap<String, String> mapLabel = XmlDevice.parseThird(stDocument.getDocument());
					String strError = XmlDevice.getStrValue(mapLabel.get("Err"));
					// Err "00" continues to P2p. "98" requires the code check first. Any other
					// code is turned into a message by DeviceUtil.
					if (strError.equals("00")) {
						m_s32UserType = XmlDevice.getS32Value(mapLabel.get("UserType"));
						m_s32UserDbId = XmlDevice.getS32Value(mapLabel.get("UserDbId"));
						m_s32AreaId = XmlDevice.getS32Value(mapLabel.get("AreaId"));
						setUserType();
						reqP2p();
					} else if(strError.equals("98"))
					{

						//验证微信
						LogUtil.d("Need check weixin");
						m_s32UserType = XmlDevice.getS32Value(mapLabel.get("UserType"));
						m_s32UserDbId = XmlDevice.getS32Value(mapLabel.get("UserDbId"));
						m_s32AreaId = XmlDevice.getS32Value(mapLabel.get("AreaId"));
						setUserType();
						saveUserInfo();
						showCodeDialog();

					}else {
						m_waitDialog.dismiss();
						stopLocalNet();
						ToastUtil.showTips(DeviceUtil.getCmdResultString(strError));
					}
				} else if (lastLabel.equals("P2p")) {
					HashMap<String, String> mapLabel = XmlDevice.parseThird(stDocument.getDocument());
					String strAddr = XmlDevice.getStrResult(mapLabel.get("Addr"));
					// When an address comes back, the P2P manager is opened, pointed at it and
					// started before the area request.
					if (!TextUtils.isEmpty(strAddr)) {
						MaApplication.saveHaveP2p(true);
						MaApplication.saveP2pAddress(strAddr);
						MaApplication.saveP2pFlag(XmlDevice.getStrResult(mapLabel.get("Flag")));
						NetManageAll.getSingleton().openHandle(NetCore.NET_CORE_XML);
						NetManageAll.getSingleton().setServer(strAddr);
						NetManageAll.getSingleton().startRun();
					}
					reqGetAreaList(m_s32MarkMain);
				} else if (lastLabel.equals("GetAreaList")) {
					HashMap<String, Object> hmData = XmlDevice.parseLnListNoType(stDocument.getDocument(),
							stDocument.getArrayLabels());
					// Pages accumulate until the count equals Total exactly. For example, with
					// Total 25, a 20-row reply waits and the following 5-row reply advances.
					int s32Total = XmlDevice.changeStrToS32((String) hmData.get("Total"));
					List<HashMap<String, Object>> listMap = (List<HashMap<String, Object>>) hmData.get("Ln");
					if (m_bIsMainList) // 主账号列表
					{
						m_listMapMainArea.addAll(listMap);
						if (m_listMapMainArea.size() == s32Total) {
							MaApplication.setMainAreaList(m_listMapMainArea);
							m_dataBase.insertAreaInfo(m_listMapMainArea);
							reqGetDevList(m_s32MarkMain);
						}
					} else // 子账号列表
					{
						m_listMapSubArea.addAll(listMap);
						if (m_listMapSubArea.size() == s32Total) {
							MaApplication.setSubAreaList(m_listMapSubArea);
							reqGetDevList(m_s32MarkSub);
						}
					}
				} else if (lastLabel.equals("GetDevList")) {
					HashMap<String, Object> hmData = XmlDevice.parseLnListNoType(stDocument.getDocument(),
							stDocument.getArrayLabels());
					int s32Total = XmlDevice.changeStrToS32((String) hmData.get("Total"));
					List<HashMap<String, Object>> listMap = (List<HashMap<String, Object>>) hmData.get("Ln");
					if (m_bIsMainList) // 主账号列表
					{
						m_listMapMainDev.addAll(listMap);
						if (m_listMapMainDev.size() == s32Total) {
							MaApplication.setMainDevList(m_listMapMainDev);
							m_dataBase.insertDeviceInfo(m_listMapMainDev);
							if (MaApplication.isHaveP2p()) {
								String strFlag = MaApplication.getP2pFlag();
								// Registers main-list devices with the P2P manager. Only ids
								// longer than 8 characters that start with the stored flag
								// qualify: with flag "AB", "AB1234567" is added but "AB12345" is
								// not.
								for (int i = 0; i < m_listMapMainDev.size(); i++) {
									HashMap<String, Object> hmSingle = m_listMapMainDev.get(i);
									String strDid = (String) hmSingle.get("P2pId");
									String strPsw = (String) hmSingle.get("P2pUserPwd");
									if (strDid.length() > 8 && strDid.startsWith(strFlag)) {
										NetManageAll.getSingleton().addDevice(strDid, strPsw);
									}
								}
							}
							// Switches to the sub phase, so the next GetAreaList reply fills the
							// sub lists using m_s32MarkSub.
							if (m_bIsHaveSubList) {
								m_bIsMainList = false;
								reqGetAreaList(m_s32MarkSub);
							} else {
								// Ending order: save the session, send PushEnable, open the main
								// screen, close this one.
								saveInfo();
								reqPushEnable(MaApplication.isPushSwitch());
								gotoClass(MaMainActivity.class);
								finish();
							}
						}
					} else {
						m_listMapSubDev.addAll(listMap);
						if (m_listMapSubDev.size() == s32Total) {
							MaApplication.setSubDevList(m_listMapSubDev);
							saveInfo();
							reqPushEnable(MaApplication.isPushSwitch());
							gotoClass(MaMainActivity.class);
							finish();
						}
					}
				}else if(lastLabel.equals("WeChatSecurityCode"))
				{
					// Success closes the code dialog and continues as a normal login would after
					// Err "00". Failure shows the dialog again while the wait dialog is still up.
					if(XmlDevice.parseReqIsSuccess(stDocument))
					{
						if(m_codeDialog!=null)
						{
							m_codeDialog.cancel();
						}

						reqP2p();
					}else
					{
						m_codeDialog.show();
						ToastUtil.showTips(R.string.register_security_code_error);
					}
				}
			}
			return false;
		}
	});
}
