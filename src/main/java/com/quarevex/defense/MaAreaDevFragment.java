/*
 * Shows the user's areas and devices as one tree list, opens the right screen when a device is
 * tapped, and lets a long press rename or delete a device. The tree is always rebuilt from the
 * area and device lists cached in MaApplication by updateData, which runs on resume, on the
 * "ACTION_UPDATE" broadcast and after successful server replies. Requests are XML documents sent
 * through NetManage, and every reply comes back to m_handler, which picks its branch from the last
 * label of the reply. Rename is a chain: a long press, then GetAccountInfo, then the name dialog,
 * then ModifyAccountInfo, with m_hmCurrentDevInfo carrying the device record between the steps.
 */
package com.quarevex.defense;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.defense.MaApConfigActivity;
import com.activity.defense.MaFishEyeActivity;
import com.activity.defense.MaIpcVideoActivity;
import com.activity.defense.MaMainActivity;
import com.activity.defense.MaVideoActivity;
import com.activity.panel.MaWifiSmartConfigAcitvity;
import com.activity.panel.b2c.MaB2cIndexNewActivity;
import com.database.MaDataBase;
import com.seldeto.manage.NetManage;
import com.seldeto.manage.NetManageAll;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.custom.TreeBean;
import com.tech.custom.TreeListViewAdapter;
import com.tech.custom.TreeNode;
import com.tech.struct.StructDocument;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;
import com.tech.util.ViewUtil;
import com.tech.xml.XmlDevice;
import com.util.DeviceUtil;
import com.util.NetworkManager;
import com.view.CustomSliderView;
import com.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaAreaDevFragment extends MaBaseFragment {

	/**
	 * Taken from the host activity once in onCreateView and cleared in onPause, so only the first
	 * onResume after the view is created asks the server for the device list; later resumes just
	 * rebuild from the cached lists.
	 */
	private boolean m_bIsUpdateDevList; // 是否更新设备列表
	/**
	 * Set when a pull-to-refresh starts. Whichever clears it first, the GetDevList reply or the 5
	 * second timeout on m_handlerUi, stops the spinner, and the other then does nothing.
	 */
	private boolean m_bIsPullDownRefresh; // 是否下拉刷新

	private ListView m_lvList;
	private Context m_context;
	/**
	 * The single dialog that is currently shown; each dialog builder overwrites it, and
	 * m_onClickListener dismisses whichever one it holds.
	 */
	private AlertDialog m_dialog;
	private EditText m_etEditName;
	private List<TreeBean> m_listDatas;
	private LoadingDialog m_loadingDialog;
	private String m_strAlias;
	/**
	 * Request mark read from MaApplication when the view is created and sent with every GetDevList
	 * request.
	 */
	private int m_s32ReqMarkMain;
	private CustomSliderView m_customSliderView;
	private SwipeRefreshLayout m_swipeRefreshLayout;
	/**
	 * Device record from the last successful GetAccountInfo reply; editDeviceInfo adds ReqAccount
	 * and Alias to it and sends it back, and the ModifyAccountInfo reply reads AccountId from it.
	 */
	private HashMap<String, String> m_hmCurrentDevInfo;
	/**
	 * Pages of GetDevList replies gathered since the last request; reqGetDevList replaces it with
	 * an empty list.
	 */
	private List<HashMap<String, Object>> m_listMapDev; // 设备列表各页
	private TreeListViewAdapter<TreeBean> m_adapterTree;

	public static MaAreaDevFragment newInstance() {
		return new MaAreaDevFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_area, null);
		m_lvList = (ListView) view.findViewById(R.id.lv_tree);
		m_customSliderView = (CustomSliderView) view.findViewById(R.id.custom_slider_view);
		m_swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		m_swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
		        android.R.color.holo_orange_light, android.R.color.holo_green_light);

		m_context = getActivity();
		m_listDatas = new ArrayList<TreeBean>();
		m_loadingDialog = new LoadingDialog(m_context);
		m_s32ReqMarkMain = MaApplication.getMarkMain();
		// The host must be MaMainActivity or this cast throws ClassCastException.
		m_bIsUpdateDevList = ((MaMainActivity) m_context).getUpdateFlag();
		m_swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The flag must be set before the request so that the reply handler knows to stop
				// the spinner.
				m_bIsPullDownRefresh = true;
				reqUpdateDeviceList();
				// Fallback that stops the spinner after 5 seconds if no GetDevList reply has
				// cleared the flag by then.
				m_handlerUi.sendEmptyMessageDelayed(0, 5000);
			}
		});
		// Paired with unregisterBoradcastReceiver in onDestroyView; each created view registers
		// once and unregisters once.
		registerBoradcastReceiver();

		m_customSliderView.setImagesRes(new int[] { R.drawable.image1, R.drawable.image2, R.drawable.image3 }, null);

		return view;
	}

	private void reqSliderAdver() {
		new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... params) {
				String strJsonPost = null, strJsonRsp = null;
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost("http://www.adserver.example:50092/InterWebServer/");
					JSONObject postJsonObj = new JSONObject();
					postJsonObj.put("Cmd", "SelectAdvertisement");
					postJsonObj.put("Total", 0);
					postJsonObj.put("Offset", 0);
					postJsonObj.put("Size", 1);
					postJsonObj.put("Account", MaApplication.getAccount());
					postJsonObj.put("CustomId", MaApplication.getLoginCustomId());
					postJsonObj.put("AreaId", MaApplication.getUserType() == 9 ? 1 : MaApplication.getAreaId());
					postJsonObj.put("SelectType", 3);
					strJsonPost = postJsonObj.toString();
					httpPost.setEntity(new StringEntity(strJsonPost));
					LogUtil.d("Post:" + strJsonPost);

					HttpResponse httpResponse = httpClient.execute(httpPost);
					int s32Code = httpResponse.getStatusLine().getStatusCode();
					LogUtil.d("ResponseCode:" + s32Code);
					if (s32Code == 200) {
						strJsonRsp = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						LogUtil.d("Response:" + strJsonRsp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return strJsonRsp;
			}

			@Override
			protected void onPostExecute(String result) {
				parseData(result);
				super.onPostExecute(result);
			}

		}.execute();
	}

	private void parseData(final String strRev) {
		try {
			if (!TextUtils.isEmpty(strRev)) {
				List<String> listPicUrl = new ArrayList<String>();
				JSONObject jsonObject = new JSONObject(strRev);
				JSONArray jsonPicUrlArray = jsonObject.getJSONArray("ListData").getJSONObject(0).getJSONArray("PicUrlData");
				for (int i = 0; i < jsonPicUrlArray.length(); i++) {
					String strItem = jsonPicUrlArray.getJSONObject(i).getString("PicUrl");
					if (!TextUtils.isEmpty(strItem)) {
						listPicUrl.add(strItem);
					}
				}

				if (listPicUrl.size() > 0) {
					m_customSliderView.setImagesUrl(listPicUrl, null);
				} else {
					m_customSliderView.setImagesRes(new int[] { R.drawable.adver_default }, null);
				}
			} else {
				m_customSliderView.setImagesRes(new int[] { R.drawable.adver_default }, null);
			}
		} catch (JSONException e) {
			m_customSliderView.setImagesRes(new int[] { R.drawable.adver_default }, null);
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		// Rebuilds the tree from the cached lists every time, so changes made in other screens
		// show at once, even when no server request follows.
		updateData();
		if (m_bIsUpdateDevList) {
			reqUpdateDeviceList();
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		// Clearing it here means a later resume does not fetch the list from the server again.
		m_bIsUpdateDevList = false;
		super.onPause();
	}

	private void initDatas() {
		int s32NodeId;
		int s32ParentId;
		String strNodeName;

		// Clearing first keeps repeated rebuilds from adding the same nodes twice.
		m_listDatas.clear();

		List<HashMap<String, Object>> listMapArea = MaApplication.getMainAreaList();
		List<HashMap<String, Object>> listMapDev = MaApplication.getMainDevList();

		if (listMapArea != null) {
			for (int i = 0; i < listMapArea.size(); i++) {
				HashMap<String, Object> hmData = listMapArea.get(i);

				// Areas keep their own NodeId so that devices and child areas can point at them
				// through ParentId.
				s32NodeId = XmlDevice.changeStrToS32((String) hmData.get("NodeId"));
				s32ParentId = XmlDevice.changeStrToS32((String) hmData.get("ParentId"));
				// saveAreaId is called for each area in list order, so with areas 3 and 7 it
				// receives 3 and then 7.
				MaApplication.saveAreaId(s32NodeId);
				strNodeName = (String) hmData.get("NodeName");
				m_listDatas.add(new TreeBean(s32NodeId, s32ParentId, strNodeName, null));
			}
		}

		if (listMapDev != null) {
			for (int i = 0; i < listMapDev.size(); i++) {
				HashMap<String, Object> hmData = listMapDev.get(i);
				// Device nodes all share id -1 because nothing points at a device as a parent;
				// their place in the tree comes from ParentId alone.
				s32NodeId = -1;
				s32ParentId = XmlDevice.changeStrToS32((String) hmData.get("ParentId"));
				strNodeName = (String) hmData.get("DevAlias");
				// The device map is stored on the node, and the click handlers use it to tell a
				// device from an area, where it is null.
				m_listDatas.add(new TreeBean(s32NodeId, s32ParentId, strNodeName, hmData));
			}
		}
	}

	private void updateList() {
		try {
			// A new adapter and new listeners are built on every rebuild. Any exception here is
			// only logged, which leaves the list as it was.
			m_adapterTree = new TreeListViewAdapter<TreeBean>(m_lvList, m_context, m_listDatas, 10);
			m_lvList.setAdapter(m_adapterTree);
			m_adapterTree.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
				private final int MIN_CLICK_DELAY_TIME = 1000;
				private long lastClickTime = 0;

				@Override
				public void onClick(TreeNode treeNode, int s32Position) {

					// Debounce: with a tap at 10000 ms, a tap at 10600 ms is ignored because 600
					// is not more than 1000, while a tap at 11200 ms passes and becomes the new
					// reference time.
					long currentTime = Calendar.getInstance().getTimeInMillis();
					if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
						lastClickTime = currentTime;
					} else {
						return;
					}

					if (!NetworkManager.isNetworkConnected(m_context)) {
						ToastUtil.showTips(R.string.alert_network_connect_fail);
						return;
					}

					HashMap<String, Object> hmData = treeNode.getHmData();
					if (hmData != null) {
						int s32DevState = XmlDevice.changeStrToS32((String) hmData.get("DevState"));
						long s64DevType = XmlDevice.changeStrToS64((String) hmData.get("DevType"));

						// DevState 0 is handled as offline. An offline Wi-Fi panel offers network
						// setup and any other offline device only shows a toast.
						if (s32DevState == 0) {
							if (DeviceUtil.checkIsWiFiPanel(s64DevType)) {
								configureWifiDialog();
							} else {
								ToastUtil.showTips(R.string.all_dev_offline);
							}
						} else {
							Intent intent = null;
							// The order of the checks matters: a type is first tested as a panel,
							// then fisheye, then IPC, and anything else opens the generic video
							// screen.
							if (DeviceUtil.checkIsPanel(s64DevType)) {
								intent = new Intent(getActivity(), MaB2cIndexNewActivity.class);
							} else if (DeviceUtil.checkIsFishEye(s64DevType)) {
								intent = new Intent(getActivity(), MaFishEyeActivity.class);
							} else if (DeviceUtil.checkIsIpc(s64DevType)) {
								intent = new Intent(getActivity(), MaIpcVideoActivity.class);
							} else {
								intent = new Intent(getActivity(), MaVideoActivity.class);
							}
							// The whole device map goes to the next screen under the "HMDATA" key.
							intent.putExtra("HMDATA", hmData);
							startActivity(intent);
						}
					}
				}
			});

			m_adapterTree.setOnTreeNodeLongClickListener(new TreeListViewAdapter.OnTreeNodeLongClickListener() {

				@Override
				public void onLongClick(TreeNode treeNode, int s32Position) {
					HashMap<String, Object> hmData = treeNode.getHmData();
					// Area nodes carry no device data
					if (hmData == null) {
						return;
					}
					deleteDeviceDialog(hmData);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers AP mode setup, smart setup, or closing the dialog; the choice is handled in
	 * m_onClickListener.
	 */
	public void configureWifiDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.dialog_configure_wifi, null);
		ViewUtil.setViewListener(view, R.id.tv_ap, m_onClickListener);
		ViewUtil.setViewListener(view, R.id.tv_smart, m_onClickListener);
		ViewUtil.setViewListener(view, R.id.tv_no_configure, m_onClickListener);

		m_dialog = builder.create();
		m_dialog.setView(view, 0, 0, 0, 0);
		m_dialog.show();
	}

	/**
	 * One listener serves the Wi-Fi, delete/edit and rename dialogs, told apart by view id, so
	 * each dialog must attach it to ids that are unique across these layouts.
	 */
	View.OnClickListener m_onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_ap:
				startActivity(new Intent(m_context, MaApConfigActivity.class));
				m_dialog.dismiss();
				break;
			case R.id.tv_smart:
				startActivity(new Intent(m_context, MaWifiSmartConfigAcitvity.class));
				m_dialog.dismiss();
				break;
			case R.id.tv_no_configure:
				m_dialog.dismiss();
				break;
			case R.id.tv_edit_dev:
				m_dialog.dismiss();
				// The tag is the device map set on the button in deleteDeviceDialog. Only the
				// record is fetched here; the rename dialog opens when the GetAccountInfo reply
				// arrives.
				HashMap<String, String> hmDataEdit = (HashMap<String, String>) v.getTag();
				String strDevId = hmDataEdit.get("DevId");
				reqGetDevInfo(strDevId);
				break;
			case R.id.tv_delete_dev:
				// The loading dialog stays up until m_handler receives any reply.
				m_loadingDialog.show();
				m_dialog.dismiss();
				HashMap<String, String> hmData = (HashMap<String, String>) v.getTag();
				String strDev = hmData.get("DevId");
				int s32NodeId = XmlDevice.changeStrToS32(hmData.get("NodeId"));
				deleteDevice(strDev, s32NodeId);
				break;
			case R.id.tv_cancel:
				m_dialog.dismiss();
				break;
			case R.id.tv_sure:
				m_loadingDialog.show();
				m_dialog.dismiss();
				// m_etEditName belongs to the most recent rename dialog, so this reads the name
				// the user has just typed.
				m_strAlias = m_etEditName.getText().toString();
				LogUtil.d("strAlias=" + m_strAlias);
				editDeviceInfo(m_strAlias);
				break;
			default:
				break;
			}
		}
	};

	protected void deleteDeviceDialog(HashMap<String, Object> hmData) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.dialog_device_delete, null);
		TextView tvDeleteDev = (TextView) ViewUtil.setViewListener(view, R.id.tv_delete_dev, m_onClickListener);
		TextView tvEditDev = (TextView) ViewUtil.setViewListener(view, R.id.tv_edit_dev, m_onClickListener);
		// Both buttons carry the same device map so that the shared listener can read DevId, and
		// for delete NodeId, from the view it receives.
		tvDeleteDev.setTag(hmData);
		tvEditDev.setTag(hmData);
		ViewUtil.setViewListener(view, R.id.tv_cancel, m_onClickListener);

		m_dialog = builder.create();
		m_dialog.setView(view, 0, 0, 0, 0);
		m_dialog.show();
	}

	protected void editNameDialog(HashMap<String, String> hmData) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.dialog_device_edit_name, null);
		ViewUtil.setViewListener(view, R.id.tv_sure, m_onClickListener);
		// Kept in a field because the text is read later in m_onClickListener when the confirm
		// button is pressed.
		m_etEditName = (EditText) view.findViewById(R.id.et_edit_name);
		ViewUtil.setViewListener(view, R.id.tv_cancel, m_onClickListener);

		m_dialog = builder.create();
		m_dialog.setView(view, 0, 0, 0, 0);
		m_dialog.show();
	}

	public void deleteDevice(String strDev, int s32NodeId) {
		byte[] bytesXml;
		HashMap<String, String> editMapLabel = new HashMap<String, String>();

		editMapLabel.put("ReqAccount", XmlDevice.setStrValue(MaApplication.getAccount()));
		editMapLabel.put("DevId", XmlDevice.setStrValue(strDev));
		// The device's NodeId is passed as AreaId; for device nodes built in initDatas this value
		// comes straight from the map, not from the tree.
		editMapLabel.put("AreaId", XmlDevice.setS32Value(s32NodeId));

		bytesXml = XmlDevice.setSimplePara("Pat", "DelDev", editMapLabel, null);
		// The reply comes back to m_handler under the "DelDev" label, and on success the list is
		// fetched again.
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 245);
	}

	public void editDeviceInfo(String strAlias) {
		byte[] bytesXml;

		// Without a record from an earlier GetAccountInfo reply there is nothing to send, so the
		// request is dropped with a failure toast.
		if (m_hmCurrentDevInfo == null) {
			m_dialog.dismiss();
			ToastUtil.showTips(R.string.all_ctrl_fail);
			return;
		}

		m_hmCurrentDevInfo.put("ReqAccount", XmlDevice.setStrValue(MaApplication.getAccount()));
		m_hmCurrentDevInfo.put("Alias", XmlDevice.setStrValue(strAlias));

		bytesXml = XmlDevice.setSimplePara("Pat", "ModifyAccountInfo", m_hmCurrentDevInfo, null);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 243);
	}

	public void reqGetDevList(int s32ReqMark) {
		byte[] bytesXml;
		HashMap<String, String> editMapLabel = new HashMap<String, String>();

		editMapLabel.put("Account", XmlDevice.setStrValue(MaApplication.getAccount()));
		editMapLabel.put("ReqMark", XmlDevice.setS32Value(s32ReqMark));
		// Starts a new collection; replies add to it until its size reaches the server's Total.
		m_listMapDev = new ArrayList<HashMap<String, Object>>();

		bytesXml = XmlDevice.setSimplePara("Pat", "GetDevList", editMapLabel, R.array.GetDevList);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 8);
	}

	public void reqGetDevInfo(String strDev) {
		byte[] bytesXml;
		HashMap<String, String> editMapLabel = new HashMap<String, String>();

		editMapLabel.put("ReqAccount", XmlDevice.setStrValue(MaApplication.getAccount()));
		editMapLabel.put("IsOnlyTotal", "BOL|F");
		editMapLabel.put("ReqType", XmlDevice.setS32Value(6));

		editMapLabel.put("AccountId", XmlDevice.setStrValue(strDev));

		bytesXml = XmlDevice.setSimplePara("Pat", "GetAccountInfo", editMapLabel, null);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 14);
	}

	private Handler m_handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			String strResult;
			String[] arrayLabels;
			StructDocument stDocument;
			// Only messages with this what value are handled. The reply type is the last entry of
			// the document's label path.
			if (msg.what == 4660) {
				stDocument = (StructDocument) msg.obj;
				arrayLabels = stDocument.getArrayLabels();
				strResult = arrayLabels[arrayLabels.length - 1];
				// Dismissed for every reply type, which also closes the loading dialog shown by
				// delete and rename.
				if (m_loadingDialog != null) {
					m_loadingDialog.dismiss();
				}
				if (strResult.equals("DelDev")) {
					HashMap<String, Object> hmData = XmlDevice.parseThird(stDocument.getDocument());
					String strRet = XmlDevice.getStrValue((String) hmData.get("Err"));
					// "00" in Err means success for the DelDev, GetAccountInfo and
					// ModifyAccountInfo replies.
					if (strRet.equals("00")) {
						reqUpdateDeviceList();
					} else {
						ToastUtil.showTips(R.string.all_ctrl_fail);
					}
				} else if (strResult.equals("GetDevList")) {
					HashMap<String, Object> hmData = XmlDevice.parseLnListNoType(stDocument.getDocument(),
					        stDocument.getArrayLabels());

					int s32Total = XmlDevice.changeStrToS32((String) hmData.get("Total"));
					List<HashMap<String, Object>> listMap = m_listMapDev;
					listMap.addAll((List<HashMap<String, Object>>) hmData.get("Ln"));
					// Pages add up until the count matches: with Total 25, a first reply of 20
					// entries publishes nothing, and a second reply of 5 reaches 25, so the list
					// is cached, stored in the database and shown.
					if (listMap.size() == s32Total) {
						MaApplication.setMainDevList(listMap);

						// 设备数据重新入库
						MaDataBase dataBase = new MaDataBase(getActivity());
						dataBase.insertDeviceInfo(listMap);
						// Only P2P ids longer than 8 characters that start with the app's P2P flag
						// are registered with NetManageAll.
						if (MaApplication.isHaveP2p()) {
							String strFlag = MaApplication.getP2pFlag();
							for (int i = 0; i < listMap.size(); i++) {
								HashMap<String, Object> hmSingle = listMap.get(i);
								String strDid = (String) hmSingle.get("P2pId");
								String strPsw = (String) hmSingle.get("P2pUserPwd");
								if (strDid.length() > 8 && strDid.startsWith(strFlag)) {
									NetManageAll.getSingleton().addDevice(strDid, strPsw);
								}
							}
						}
						updateData();
					}

					// Runs for every GetDevList reply, complete or not, so the spinner stops on
					// the first page.
					if (m_bIsPullDownRefresh) {
						m_bIsPullDownRefresh = false;
						m_swipeRefreshLayout.setRefreshing(false);
					}
				} else if (strResult.equals("GetAccountInfo")) {
					HashMap<String, Object> hmData = XmlDevice.parseThird(stDocument.getDocument());
					String strRet = XmlDevice.getStrValue((String) hmData.get("Err"));
					if (strRet.equals("00")) {

						hmData = XmlDevice.parseLnListNoLabel(stDocument.getDocument(), stDocument.getArrayLabels());
						// The first record of the Ln list is kept as the device being renamed.
						m_hmCurrentDevInfo = ((List<HashMap<String, String>>) hmData.get("Ln")).get(0);

						editNameDialog(m_hmCurrentDevInfo);
					} else {
						ToastUtil.showTips(R.string.all_ctrl_fail);
					}

				} else if (strResult.equals("ModifyAccountInfo")) {
					HashMap<String, Object> hmData = XmlDevice.parseThird(stDocument.getDocument());
					String strRet = XmlDevice.getStrValue((String) hmData.get("Err"));
					if (strRet.equals("00")) {
						// AccountId still holds the value with its type prefix as sent, so
						// getStrResult strips it before the cached alias is updated.
						String strDevId = m_hmCurrentDevInfo.get("AccountId");
						MaApplication.upDevAlias(XmlDevice.getStrResult(strDevId), m_strAlias);
						updateData();
					} else {
						ToastUtil.showTips(R.string.all_ctrl_fail);
					}
				}
			}
			// Returning false lets the Handler's own handleMessage run as well, which does nothing
			// here.
			return false;
		}
	});

	private Handler m_handlerUi = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Reached only through the 5 second timeout set when a refresh starts; if the reply
			// has already cleared the flag, nothing happens.
			if (m_bIsPullDownRefresh) {
				m_bIsPullDownRefresh = false;
				m_swipeRefreshLayout.setRefreshing(false);
			}
			return false;
		}
	});

	@Override
	public void onDestroyView() {
		// Must run while getActivity() is still attached, because the receiver was registered on
		// that activity.
		unregisterBoradcastReceiver();
		if (m_listDatas != null) {
			m_listDatas.clear();
		}
		super.onDestroyView();
	}

	private BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds from the cached lists only; no server request is sent.
			if (intent.getAction().equals("ACTION_UPDATE")) {
				updateData();
			}
		}
	};

	public void registerBoradcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_UPDATE");
		// Registered on the activity's context, so the broadcast reaches the fragment only while
		// its view exists.
		getActivity().registerReceiver(m_broadcastReceiver, intentFilter);
	}

	public void unregisterBoradcastReceiver() {
		getActivity().unregisterReceiver(m_broadcastReceiver);
	}

	public void updateData() {
		// Order matters: the bean list must be rebuilt before the adapter is created from it.
		initDatas();
		updateList();
	}

	public void reqUpdateDeviceList() {
		// Every list refresh, whether on resume, pull-down or after a delete, goes through this
		// one call with the stored request mark.
		reqGetDevList(m_s32ReqMarkMain);
	}
}
