/*
 * Shows the peripheral devices of one host, whose id arrives in the "IT_DEV_ID" extra, as a list
 * grouped by device type, and lets the user edit, delete or switch them. Each server request is
 * built by XmlDevice.setSimplePara from a label map and sent through NetManage, with m_handler as
 * the reply target. m_handler then dispatches on the last label of the returned document. A device
 * list reply is parsed into m_hmDevInfo, filtered to area 1, grouped by classifyDeviceByTypeEx
 * into m_listData and handed to a fresh adapter. The adapter reports clicks through
 * m_adapterCallBackListener as positions into m_listData, and a long click opens a popup whose
 * edit and delete items lead to dialogs that send EditDev or DelDev and, on success, reload the
 * list.
 */
package com.activity.defense;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.adapter.AdapterCallBackListener;
import com.adapter.AdapterSmartDeviceClassifyEx;
import com.seldeto.manage.NetManage;
import com.britenex.R;
import com.tech.custom.PopupView;
import com.tech.struct.StructDevice;
import com.tech.struct.StructDeviceClassify;
import com.tech.struct.StructDocument;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;
import com.view.CustomDialog;
import com.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 外围设备
 */
public class MaPeripheralDevActivity extends MaBaseActivity
{
	/** 设备列表 */
	private ListView						m_lvDevice;
	/** 适配器设备分类 */
	private AdapterSmartDeviceClassifyEx	m_adapterSmartDeviceClassifyEx;
	/** 设备列表数据 */
	private List<StructDeviceClassify>		m_listData;
	/** 遮罩界面View */
	private View							m_viewMask;
	/** 所有设备信息 */
	private HashMap<String, Object>			m_hmDevInfo;
	/** 弹出菜单弹出布局 */
	private LinearLayout					m_layoutPopup;
	/** 弹出菜单View */
	private PopupView						m_popupView;
	/** 弹出菜单列表 */
	private ListView						m_popupListView;
	/** 对话框等待 */
	private LoadingDialog					m_dialogWait;
	/** 添加按钮 */
	private ImageView						m_ivMore;
	// ////////////////////////////////////////////初始化编辑信息/////////////////////////////////////////////
	/** 编辑设备信息 */
	private HashMap<String, String>			m_editDevMapLabel;
	/** 存储每种设备类型名称 */
	private String[]						m_strDeviceTypeName;
	/** 选择的设备索引 */
	private int								m_s32SelectDeviceIndex;
	/** 选择操作 */
	private int								m_s32SeletOperation;
	/** 当前编辑信息 */
	private HashMap<String, String>			m_hmEditLabel;
	/** 设备ID */
	private String							m_strDevId;
	// ////////////////////////////////////////////对话框类型/////////////////////////////////////////////
	/** 对话框 删除设备 */
	private final int						DIALOG_DEL_DEVICE		= 3;
	/** 对话框 编辑设备 */
	private final int						DIALOG_EDIT_DEVICE		= 4;
	// ////////////////////////////////////////////activity请求码/////////////////////////////////////////////
	/** 添加wifi请求码 */
	private final int						ACTIVITY_SEARCH_WIFI_DEV	= 3;
	/** 添加设备请求码 */
	private final int						ACTIVITY_ADD_ZIGBEE_DEV		= 4;
	// ////////////////////////////////////////////操作编号/////////////////////////////////////////////
	/** 选择操作设备 */
	private final int						SELECT_OPERATE_DEVICE		= 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, otherwise each lookup returns
		// null.
		setContentView(R.layout.activity_ma_peripheral_dev);
		setBackButton();
		setTitle(R.string.peripheral_dev_add_peripheral_device);
		m_ivMore = (ImageView)findViewById(R.id.iv_more);
		m_ivMore.setVisibility(View.VISIBLE);
		// The header's more icon becomes a visible add button; its click is handled by m_listener,
		// which opens the add-device screen.
		m_ivMore.setImageDrawable(getResources().getDrawable(R.drawable.all_add_white));
		m_ivMore.setOnClickListener(m_listener);
		m_lvDevice = (ListView)findViewById(R.id.lv_device);
		// A transparent selector hides the list's default row highlight.
		m_lvDevice.setSelector(new ColorDrawable(Color.TRANSPARENT));
		m_viewMask = findViewById(R.id.view_mask);
		// These type names are indexed by DevType; controlSingleDevice reads them with a bounds
		// check and falls back to an empty title.
		m_strDeviceTypeName = getResources().getStringArray(R.array.SmartDeviceText);
		m_editDevMapLabel = new HashMap<String, String>();
		m_dialogWait = new LoadingDialog(this);
		m_layoutPopup = (LinearLayout)findViewById(R.id.layout_popup);
		// The popup holds the edit/delete/cancel list and must exist before initPopupOperateView,
		// which looks up that list inside it.
		m_popupView = new PopupView(this, R.layout.layout_popup_listview);
		m_hmEditLabel = new HashMap<String, String>();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_popupView.setLayoutParams(layoutParams);
		m_layoutPopup.addView(m_popupView);
		initPopupOperateView();
		// The host id is read before onResume runs, and every request below puts it into the XML
		// it sends; a missing extra leaves it null.
		m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshing in onResume reloads areas and devices each time the screen comes back to the
		// foreground, including when the add-device screen started from m_listener closes.
		refreshData();
	}
	
	/**
	* 获取需要的数据
	*/
	private void refreshData()
	{
		// 请求区域信息
		reqAreaList();
		// 请求设备列表
		reqDeviceList();
		// The wait dialog is shown after both requests are queued; m_handler dismisses it on the
		// first reply with what 4660, so it can close before the device list arrives.
		m_dialogWait.show();
	}
	
	/**
	* 更新数据
	*/
	public void updateData()
	{
		// 显示列表
		showListView();
	}
	
	/**
	 * @Description: 初始化对话框内容
	 */
	private void initPopupOperateView()
	{
		// The item order edit, delete, cancel fixes the positions 0, 1 and 2 that
		// m_itemListenerAddType switches on; reordering these maps would swap the actions.
		m_popupListView = (ListView)m_popupView.getView().findViewById(R.id.lv_list);
		List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
		Map<String, Object> mapEdit = new HashMap<String, Object>();
		mapEdit.put("name", getString(R.string.all_edit));
		itemList.add(mapEdit);
		Map<String, Object> mapDelete = new HashMap<String, Object>();
		mapDelete.put("name", getString(R.string.all_del));
		itemList.add(mapDelete);
		Map<String, Object> mapCancel = new HashMap<String, Object>();
		mapCancel.put("name", getString(R.string.all_cancel));
		itemList.add(mapCancel);
		SimpleAdapter adapter = new SimpleAdapter(this, itemList, R.layout.item_simple_text, new String[]
		{ "name" }, new int[]
		{ R.id.tv_name });
		m_popupListView.setAdapter(adapter);
		m_popupListView.setOnItemClickListener(m_itemListenerAddType);
		// The mask is made visible only while the popup is open and is hidden again when the popup
		// is dismissed.
		m_popupView.setOnStatusListener(new PopupView.onStatusListener()
		{
			
			@Override
			public void onShow()
			{
				m_viewMask.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onDismiss()
			{
				m_viewMask.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	* 创建对话框
	*/
	public void CreatDialog(int s32DialogType, int s32Position)
	{
		// Used by the popup menu; s32Position is an index into m_listData, and header rows count
		// toward that index.
		CreatDialog(s32DialogType, s32Position, null);
	}
	
	/**
	 * @Description: 创建对话框
	 */
	public void CreatDialog(int s32DialogType, int s32Position, String strVal)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		// Only the delete and edit types fill the builder; any other type returns before create(),
		// so no empty dialog is shown.
		switch (s32DialogType)
		{
			case DIALOG_DEL_DEVICE:// 删除设备对话框
			{
				dialogDeleteDevice(builder, factory, s32Position);
				break;
			}
			case DIALOG_EDIT_DEVICE:// 编辑设备对话框
			{
				dialogEditDevice(builder, factory, s32Position);
				break;
			}
			default:
				return;
		}
		// The helper called above has already set the title, content and buttons whose listeners
		// send the request.
		CustomDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	* 编辑设备对话框
	* 
	* @param builder
	* @param factory
	* @param s32Position
	*/
	private void dialogEditDevice(CustomDialog.Builder builder, LayoutInflater factory, int s32Position)
	{
		View dialogDevice = factory.inflate(R.layout.dialog_area, null);
		builder.setTitle(R.string.all_edit);
		final EditText editDevice = (EditText)dialogDevice.findViewById(R.id.edt_areaName);
		TextView tvName = (TextView)dialogDevice.findViewById(R.id.tv_name);
		tvName.setText(getString(R.string.add_device_dev_name));
		// s32Position must index the current m_listData; the name and DevNo are read here and
		// captured by the button listener, so the request targets the device shown when the dialog
		// opened.
		StructDeviceClassify stDeviceClassify = m_listData.get(s32Position);
		final String strName = XmlDevice.getStrValue((String)stDeviceClassify.getDevMap().get("Name"));
		final int s32DevNo = XmlDevice.getS32Value((String)stDeviceClassify.getDevMap().get("DevNo"));
		editDevice.setText(strName);
		builder.setTitle(R.string.all_edit);
		builder.setView(dialogDevice);
		builder.setPositiveButton(R.string.all_sure, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The entered name is trimmed, and an empty result is still sent as the new name.
				String strDeviceName = editDevice.getText().toString().trim();
				// 发送请求
				if (m_editDevMapLabel != null)
				{
					m_editDevMapLabel.clear();
					m_editDevMapLabel.put("DevNo", XmlDevice.setS32Value(s32DevNo));
					// AreaNo is always sent as 1, the same area updataDeviceAdapter shows, so an
					// edited device stays in the visible list.
					m_editDevMapLabel.put("AreaNo", XmlDevice.setS32Value(1));
					m_editDevMapLabel.put("Name", XmlDevice.setStrValue(strDeviceName));
					// The reply returns to m_handler under the EditDev label, and a successful
					// reply triggers reqDeviceList to redraw the list.
					byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Home", "EditDev", m_editDevMapLabel, null);
					NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
				}
				// 关闭输入法
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				// The soft keyboard is hidden with the edit field's window token; both buttons do
				// this so the keyboard does not stay open over the list after the dialog closes.
				imm.hideSoftInputFromWindow(editDevice.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				dialog.cancel();
			}
		});
		builder.setNegativeButton(R.string.all_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
				// 关闭输入法
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editDevice.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
	}
	
	/**
	* 删除设备对话框
	* 
	* @param builder
	* @param factory
	* @param s32Position
	*/
	private void dialogDeleteDevice(CustomDialog.Builder builder, LayoutInflater factory, int s32Position)
	{
		builder.setTitle(R.string.all_tips);
		StructDeviceClassify stDeviceClassify = m_listData.get(s32Position);
		// DevNo is read when the dialog is built, so the delete applies to the device named in the
		// message.
		final int s32DevNo = XmlDevice.getS32Value((String)stDeviceClassify.getDevMap().get("DevNo"));
		String strName = XmlDevice.getStrValue((String)stDeviceClassify.getDevMap().get("Name"));
		builder.setMessage(getString(R.string.all_del) + " " + strName);
		builder.setNegativeButton(R.string.all_cancel, new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int s32WhichButton)
			{
				dialog.cancel();
			}
		});
		builder.setPositiveButton(R.string.all_sure, new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int s32WhichButton)
			{
				dialog.cancel();
				// 发送请求
				if (m_hmEditLabel != null)
				{
					// m_hmEditLabel is shared with the list and control requests, so it is cleared
					// first and only DevNo is serialised into the DelDev request.
					m_hmEditLabel.clear();
					m_hmEditLabel.put("DevNo", XmlDevice.setS32Value(s32DevNo));
					byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Home", "DelDev", m_hmEditLabel, null);
					NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
				}
			}
		});
	}
	
	/**
	* 更新设备列表适配器
	*/
	private void updataDeviceAdapter()
	{
		// Only devices whose AreaNo equals this fixed area number 1 are listed; devices of other
		// areas in m_hmDevInfo are dropped.
		int s32AreaNo = 1;
		if (s32AreaNo >= 0)
		{
			List<HashMap<String, Object>> listAreaDev = new ArrayList<HashMap<String, Object>>();
			// m_hmDevInfo stays null until the first DevList reply, so an AreaList reply or an
			// activity result that arrives earlier only logs and leaves the current adapter
			// unchanged.
			if (m_hmDevInfo != null)
			{
				// HashMap iteration order is unspecified, so the order of devices, and which
				// device's map a type header carries, follows the map rather than DevNo.
				Iterator<Map.Entry<String, Object>> iter = m_hmDevInfo.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry<String, Object> entry = iter.next();
					HashMap<String, Object> hmDev = (HashMap<String, Object>)entry.getValue();
					if (XmlDevice.getS32Value((String)hmDev.get("AreaNo")) == s32AreaNo)
					{
						listAreaDev.add(hmDev);
					}
				}
				m_listData = classifyDeviceByTypeEx(listAreaDev);
				// A new adapter is built on every refresh, so the positions the callbacks report
				// always index the m_listData built here.
				m_adapterSmartDeviceClassifyEx = new AdapterSmartDeviceClassifyEx(this, m_listData, m_adapterCallBackListener);
				m_lvDevice.setAdapter(m_adapterSmartDeviceClassifyEx);
			}
			else
			{
				LogUtil.e("updataDeviceAdapterEx wrong");
			}
		}
		else
		{
			// 一个设备都没有
			if (m_adapterSmartDeviceClassifyEx != null)
			{
				m_adapterSmartDeviceClassifyEx.removeAllData();
			}
		}
	}
	
	/**
	 * 显示设备列表
	 */
	private void showListView()
	{
		updataDeviceAdapter();
	}
	
	/**
	*
	* @Description: Activity执行回调
	*/
	@Override
	public void onActivityResult(int s32RequestCode, int s32ResultCode, Intent intent)
	{
		super.onActivityResult(s32RequestCode, s32ResultCode, intent);
		// Codes 3 and 4 belong to the add-device flows; the list is fetched again whatever the
		// result code, so a cancelled add still reloads.
		switch (s32RequestCode)
		{
			case ACTIVITY_ADD_ZIGBEE_DEV:// zigbee设备
			case ACTIVITY_SEARCH_WIFI_DEV:// 添加wifi设备
			{
				// 返回不判断，重新加载数据
				reqDeviceList();
				m_dialogWait.show();
				break;
			}
			case 101:// 区域编辑
			{
				// Codes 101 and 102 redraw from the cached m_hmDevInfo only on RESULT_OK and send
				// no new request.
				if (s32ResultCode == RESULT_OK)
				{
					updateData();
				}
				break;
			}
			case 102:// 区域添加
			{
				if (s32ResultCode == RESULT_OK)
				{
					updateData();
				}
				break;
			}
		}
	}
	
	/**
	 * 更多下拉列表点击监听
	 */
	AdapterView.OnItemClickListener	m_itemListenerAddType	= new AdapterView.OnItemClickListener()
															{
																public void onItemClick(AdapterView<?> parent, View view, int s32Position, long id)
																{
																	// Only clicks from the popup list (lv_list) are
																	// handled, and the popup is dismissed first for
																	// every item, so position 2 (cancel) just closes it.
																	switch (parent.getId())
																	{
																		case R.id.lv_list:
																		{
																			m_popupView.dismiss();
																			if (s32Position == 0) // 编辑设备
																			{
																				// The operation and row were stored by the
																				// long-click callback; the dialog uses that stored
																				// row of m_listData.
																				if (m_s32SeletOperation == SELECT_OPERATE_DEVICE)
																				{
																					CreatDialog(DIALOG_EDIT_DEVICE, m_s32SelectDeviceIndex);
																				}
																			}
																			else if (s32Position == 1)// 删除设备
																			{
																				if (m_s32SeletOperation == SELECT_OPERATE_DEVICE)
																				{
																					CreatDialog(DIALOG_DEL_DEVICE, m_s32SelectDeviceIndex);
																				}
																			}
																			break;
																		}
																		default:
																			break;
																	}
																}
															};
	
	/**
	 * ListView分类显示设备
	 * 
	 * @param listAreaDev
	 *            区域内的设备信息
	 * @return List<StructDeviceClassify> 返回类型
	 */
	private List<StructDeviceClassify> classifyDeviceByTypeEx(List<HashMap<String, Object>> listAreaDev)
	{
		// Builds a flat list in which each type appears as a header row followed by its device
		// rows. With types A, B, A at indexes 0, 1, 2, index 0 finds no A row and appends header A
		// and A0. Index 1 appends header B and B1. Index 2 finds A0 at position 1 and inserts A2
		// there, giving header A, A2, A0, header B, B1.
		List<StructDeviceClassify> listTypeDevice = new ArrayList<StructDeviceClassify>();
		HashMap<String, Object> hmDev;
		for (int s32NumDev = 0; s32NumDev < listAreaDev.size(); s32NumDev++)
		{
			hmDev = listAreaDev.get(s32NumDev);
			int s32DevType = XmlDevice.getS32Value((String)hmDev.get("DevType"));
			StructDeviceClassify stDevCla;
			int i;
			// The search skips header rows and stops at the first device row with the same
			// DevType, so i ends as that row's position, or as the list size if the type is new.
			for (i = 0; i < listTypeDevice.size(); i++)// 遍历当前列表
			{
				stDevCla = listTypeDevice.get(i);
				int s32DevTypeCla = XmlDevice.getS32Value((String)stDevCla.getDevMap().get("DevType"));
				if (!stDevCla.isHeadName() && (s32DevTypeCla == s32DevType))// 若存在该类
				{
					break;// 若存在该类型，定位到该类并退出
				}
			}
			// Inserting at i puts the new device right after its header and before the earlier
			// devices of its type, so later input devices come first within a group.
			if (i != listTypeDevice.size())// 若存在该类型，添加设备
			{
				stDevCla = new StructDeviceClassify();
				stDevCla.setIsHeadName(false);
				stDevCla.setDevMap(hmDev);
				// setDeviceInfo records the device's index in listAreaDev, not its position in the
				// returned list.
				stDevCla.setDeviceInfo(s32NumDev);
				listTypeDevice.add(i, stDevCla);// 添加该类设备信息
			}
			else
			// 若当前没有
			{
				// A new type gets a header row carrying this device's map, then the device row,
				// both appended at the end; empty input returns an empty list.
				if (listTypeDevice.size() == 0)// 若当前未有任何设备，则添加头
				{
					stDevCla = new StructDeviceClassify();
					stDevCla.setIsHeadName(true);// 添加头
					stDevCla.setDevMap(hmDev);
					listTypeDevice.add(stDevCla);
					stDevCla = new StructDeviceClassify();
					stDevCla.setIsHeadName(false);
					stDevCla.setDevMap(hmDev);
					stDevCla.setDeviceInfo(s32NumDev);
					listTypeDevice.add(stDevCla);// 添加该设备
				}
				else
				// 若当前有设备
				{
					stDevCla = new StructDeviceClassify();
					stDevCla.setIsHeadName(true);// 添加头
					stDevCla.setDevMap(hmDev);
					listTypeDevice.add(stDevCla);
					stDevCla = new StructDeviceClassify();
					stDevCla.setIsHeadName(false);
					stDevCla.setDevMap(hmDev);
					stDevCla.setDeviceInfo(s32NumDev);
					listTypeDevice.add(stDevCla);// 添加该设备
				}
			}
		}
		return listTypeDevice;
	}
	
	private void dismissDialogWait()
	{
		// Dismisses only while the dialog is showing, so replies that arrive after it has closed
		// do nothing here.
		if (m_dialogWait != null && m_dialogWait.isShowing())
		{
			m_dialogWait.dismiss();
		}
	}
	
	/**
	 * 设置单个设备布防/撤防的请求参数
	 * 
	 * @param s32DevNo
	 * @param s32Ctrl
	 *            开关状态值
	 * @param index
	 * @return void 返回类型
	 */
	public void reqCtrlDev(int s32DevNo, int s32Ctrl, int index)
	{
		if (m_hmEditLabel != null)
		{
			m_hmEditLabel.clear();
			// Index and OnOffStatus carry the passed values behind the same fixed prefix; every
			// caller in this class passes index 0.
			m_hmEditLabel.put("Index", "S32,0,2147483648|" + index);
			// DevNo repeats the device number three times; for device 5 the value is "S32,5,5|5".
			m_hmEditLabel.put("DevNo", "S32," + s32DevNo + "," + s32DevNo + "|" + s32DevNo);
			// Callers pass 1 for the open command, 2 for close, and the adapter's switch value for
			// toggles.
			m_hmEditLabel.put("OnOffStatus", "S32,0,2147483648|" + s32Ctrl);
			byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Home", "CtrlDev", m_hmEditLabel, null);
			// The CtrlDev reply is handled by processCtrlOperation, which shows a success or
			// failure toast.
			NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
		}
	}
	
	/**
	 * 请求区域列表
	 */
	public void reqAreaList()
	{
		if (m_hmEditLabel != null)
		{
			m_hmEditLabel.clear();
			// Total and Ln are sent with null values and Offset as 0, the same labels
			// reqDeviceList sends; only the last label of the request differs.
			m_hmEditLabel.put("Total", null);
			m_hmEditLabel.put("Ln", null);
			m_hmEditLabel.put("Offset", XmlDevice.setS32Value(0));
			byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Home", "AreaList", m_hmEditLabel, null);
			// The AreaList reply only triggers updateData, which redraws from the cached device
			// map.
			NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
		}
	}
	
	/**
	 * 请求设备列表
	 */
	public void reqDeviceList()
	{
		if (m_hmEditLabel != null)
		{
			m_hmEditLabel.clear();
			m_hmEditLabel.put("Total", null);
			m_hmEditLabel.put("Ln", null);
			m_hmEditLabel.put("Offset", XmlDevice.setS32Value(0));
			byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Home", "DevList", m_hmEditLabel, null);
			// The DevList reply replaces m_hmDevInfo and rebuilds the list.
			NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
		}
	}
	
	/**
	* 监听点击
	*/
	View.OnClickListener	m_listener			= new View.OnClickListener()
												{
													
													@Override
													public void onClick(View v)
													{
														switch (v.getId())
														{
															// Starts the add-device screen with the same host
															// id; the list reload after it returns comes from
															// onResume.
															case R.id.iv_more:
															{
																Intent intent = new Intent();
																intent.setClass(MaPeripheralDevActivity.this, MaPeripheralDevAddActivity.class);
																intent.putExtra("IT_DEV_ID", m_strDevId);
																startActivity(intent);
																break;
															}
														}
														
													}
												};
	
	/**
	* 设备列表Adapter返回监听
	*/
	AdapterCallBackListener	m_adapterCallBackListener	= new AdapterCallBackListener()
														{
															
															@Override
															public void onListenerCallBack(int s32Cmd, int s32Arg1, int s32Arg2, String strArg3)
															{
																// 更多
																if (s32Cmd == AdapterSmartDeviceClassifyEx.CMD_ONLONG_CLICK)
																{
																	if (m_popupView.isShow())
																	{
																		m_popupView.dismiss();
																	}
																	else
																	{
																		m_popupView.show();
																	}
																	m_s32SelectDeviceIndex = s32Arg1;
																	m_s32SeletOperation = SELECT_OPERATE_DEVICE;
																}
																else if (s32Cmd == AdapterSmartDeviceClassifyEx.CMD_ONCLICK_OPEN)//布防
																{
																	// s32Arg1 is a position in m_listData; the device
																	// number is read from its map and sent with command
																	// 1.
																	StructDeviceClassify stDeviceClassify = m_listData.get(s32Arg1);
																	int s32DevNo = XmlDevice.getS32Value((String)stDeviceClassify.getDevMap().get("DevNo"));
																	reqCtrlDev(s32DevNo, 1,0);
																}
																else if (s32Cmd == AdapterSmartDeviceClassifyEx.CMD_ONCLICK_CLOSE)//撤防
																{
																	StructDeviceClassify stDeviceClassify = m_listData.get(s32Arg1);
																	int s32DevNo = XmlDevice.getS32Value((String)stDeviceClassify.getDevMap().get("DevNo"));
																	reqCtrlDev(s32DevNo, 2,0);
																}
																else if (s32Cmd == AdapterSmartDeviceClassifyEx.CMD_ONCHANGE_SWITCH)//开关: s32Arg2 1 on, 2 off
																{
																	// For switch changes s32Arg2 is forwarded unchanged
																	// as the status value.
																	StructDeviceClassify stDeviceClassify = m_listData.get(s32Arg1);
																	reqCtrlDev(XmlDevice.getS32Value((String)stDeviceClassify.getDevMap().get("DevNo")), s32Arg2, 0);
																}
																else if (s32Cmd == AdapterSmartDeviceClassifyEx.CMD_ONCLICK_ICON)//控制单个设备
																{
																	// An icon click reads the number, type and subtype
																	// from the row's map for controlSingleDevice.
																	StructDeviceClassify stDeviceClassify = m_listData.get(s32Arg1);
																	int s32DevNo = XmlDevice.getS32Value((String)stDeviceClassify.getDevMap().get("DevNo"));
																	int s32DevType = XmlDevice.getS32Value((String)stDeviceClassify.getDevMap().get("DevType"));
																	int s32DevSubType = XmlDevice.getS32Value((String)stDeviceClassify.getDevMap().get("DevSubType"));
																	controlSingleDevice(s32DevNo, s32DevType, s32DevSubType);
																}
																else
																{
																	LogUtil.e("m_adapterCallBackListener callback cmd = " + s32Cmd);
																}
															}
														};
														
	/**
	* 
	* @Description: 请求处理器
	*/
	private Handler			m_handler			= new Handler(new Handler.Callback()
												{
													@Override
													public boolean handleMessage(Message msg)
													{
														// Only messages with what 4660 are processed;
														// returning false at the end lets the Handler's own
														// handleMessage run as well, and for this plain
														// Handler that does nothing.
														if (msg.what == 4660)
														{
															dismissDialogWait();
															StructDocument stDocument = (StructDocument)msg.obj;
															String[] arrayLabels = stDocument.getArrayLabels();
															// The last label names the request the reply belongs
															// to, such as DevList or CtrlDev; the document must
															// carry at least one label.
															String lastLabel = arrayLabels[arrayLabels.length - 1];
															// 区域列表
															if (lastLabel.equals("AreaList"))
															{
																updateData();
															}
															// 添加区域
															else if (lastLabel.equals("AddArea"))
															{
																// For AddArea, an arg1 of -1 marks failure; any
																// other value redraws the list.
																if (msg.arg1 == -1)
																{
																	ToastUtil.showTips(R.string.all_ctrl_fail);
																}
																else
																{
																	updateData();
																}
															}
															// 设备列表
															else if (lastLabel.equals("DevList"))
															{
																// Devices are keyed by their DevNo label, and the
																// new map replaces the old one entirely before the
																// list is rebuilt.
																m_hmDevInfo = XmlDevice.parseLnSnList(stDocument.getDocument(), stDocument.getArrayLabels(), "DevNo");
																showListView();
															}
															// 添加设备
															else if (lastLabel.equals("AddDev"))
															{
																// An AddDev failure shows a toast, but the list is
																// redrawn from the cached map either way.
																if (!XmlDevice.parseReqIsSuccess(stDocument))
																{
																	ToastUtil.showTips(R.string.all_ctrl_fail);
																}
																showListView();
															}
															// 删除区域
															else if (lastLabel.equals("DelArea"))
															{
																reqAreaList();
															}
															// 删除设备，编辑设备
															else if (lastLabel.equals("DelDev") || lastLabel.equals("EditDev"))
															{
																// Delete and edit reload the device list only when
																// the reply reports success; a failure changes
																// nothing and shows no message.
																if (XmlDevice.parseReqIsSuccess(stDocument))
																{
																	reqDeviceList();
																}
															}
															// 编辑区域名称
															else if (lastLabel.equals("EditArea"))
															{
																reqAreaList();
															}
															// 编辑设备
															else if (lastLabel.equals("EditDev"))
															{
																reqDeviceList();
															}
															// 撤防，布防
															else if (lastLabel.equals("CtrlDev"))
															{
																// parseThird yields the reply's labels as a map,
																// which processCtrlOperation inspects for Err, DevNo
																// and CtrlEn.
																HashMap<String, String> mapLabel = XmlDevice.parseThird(stDocument.getDocument());
																processCtrlOperation(mapLabel);
															}
														}
														return false;
													}
												});
												
	private void processCtrlOperation(HashMap<String, String> mapLabel)
	{
		// Success requires the Err label to resolve to "00"; a missing or different value shows
		// the failure toast.
		if ((XmlDevice.getLabelResult(mapLabel.get("Err"))) != null && (XmlDevice.getLabelResult(mapLabel.get("Err")).equals("00")))
		{
			ToastUtil.showTips(R.string.all_ctrl_success);
			if (mapLabel.containsKey("DevNo"))
			{
				try
				{
					// A DevNo that is not a number ends processing, after the success toast has
					// already been shown.
					Integer.parseInt(XmlDevice.getLabelResult(mapLabel.get("DevNo")));
				}
				catch (NumberFormatException ex)
				{
					ex.printStackTrace();
					return;
				}
			}
			if (mapLabel.containsKey("CtrlEn") && XmlDevice.getLabelResult(mapLabel.get("CtrlEn")) != null)
			{
				String strResult = XmlDevice.getLabelResult(mapLabel.get("CtrlEn"));
				if (strResult.equals("OPEN"))
				{
					
				}
				else if (strResult.equals("CLOSE"))
				{
					
				}
			}
		}
		else
		{
			ToastUtil.showTips(R.string.all_ctrl_fail);
		}
	}
	
	/**
	 * 控制单个智能设备
	 * 
	 * @param devNo
	 * @param devType
	 *            设备类型，用于界面显示
	 * @param devSubType
	 *            设备小类
	 * @return void 返回类型
	 */
	private void controlSingleDevice(int devNo, int devType, int devSubType)
	{
		Intent intent = new Intent();
		String strTypeName;
		// The title comes from the SmartDeviceText array; a type past its end gets an empty title.
		if (devType < m_strDeviceTypeName.length)
		{
			strTypeName = m_strDeviceTypeName[devType];
		}
		else
		{
			strTypeName = "";
		}
		intent.putExtra("TITLE", strTypeName);
		boolean isStartActivity = false;
		if (isStartActivity)
		{
			startActivity(intent);
		}
	}
	
	/**
	 * 获取设备各动作的状态数组
	 * 
	 * @param stDev
	 *            设备
	 * @return int[] 状态数组，无数据时为null
	 */
	private int[] processToArrayStatus(StructDevice stDev)
	{
		// Returns null if the device, its status or its action list is missing.
		if (stDev == null || stDev.getDevStatus() == null || stDev.getDevStatus().getActionList() == null)
		{
			return null;
		}
		// One entry is made per action, in action-list order; an empty action list gives an empty
		// array, not null.
		int[] arrayStatus = new int[stDev.getDevStatus().getActionList().size()];
		for (int i = 0; i < arrayStatus.length; i++)
		{
			arrayStatus[i] = stDev.getDevStatus().getActionList().get(i).getIntStatus();
		}
		return arrayStatus;
	}
}
