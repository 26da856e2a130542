/*
 * Binds a list of device entries to list rows. Entries flagged as head rows show a type name from
 * the SmartDeviceText string array. The other rows show name, WlId and a type icon, plus a slide
 * switch for type-0 switches. Taps are not handled here: long presses and switch changes go to
 * AdapterCallBackListener as a command code and a row position, so the owner maps positions back
 * to its own data. updateData swaps in a new list but keeps each device's show-control flag.
 */
package com.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenex.R;
import com.tech.struct.StructDeviceClassify;
import com.tech.xml.XmlDevice;
import com.view.SlipButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 描述：设备适配器
 */
public class AdapterSmartDeviceClassifyEx extends BaseAdapter{
	
	/**命令：单击*/
	public static final int CMD_ONCLICK = 0;
	/**命令：长按*/
	public static final int CMD_ONLONG_CLICK = 1;
	/**命令：单击开启*/
	public static final int CMD_ONCLICK_OPEN = 2;
	/**命令：单击关闭*/
	public static final int CMD_ONCLICK_CLOSE = 3;
	/**命令：单击上调*/
	public static final int CMD_ONCLICK_UP = 4;
	/**命令：单击下调*/
	public static final int CMD_ONCLICK_DOWN = 5;
	/**命令：单击图标*/
	public static final int CMD_ONCLICK_ICON = 6;
	/**命令：点击灯开关*/
	public static final int CMD_ONCLICK_THREE_LED = 7;
	/**命令：点击灯开关改变*/
	public static final int CMD_ONCHANGE_SWITCH = 8;
	/**设备：普通开关*/
	public static final int DEV_TYPE_SWITCH = 0;//普通开关
	
	private LayoutInflater m_inflater;
	private Context m_context;
	/**
	 * Held by reference, not copied. The list passed to the constructor is the caller's own
	 * object, so removeAllData empties it for the caller too, until updateData replaces it with a
	 * new ArrayList.
	 */
	private List<StructDeviceClassify> m_listTypeDevice;
	private String[] m_arrayDeviceName;//设备名称
	private AdapterCallBackListener m_adapterCallBackListener;
	private int[] m_arrayIconSelIds, m_arrayIconOnStatusIds, m_arrayIconOffStatusIds;//设备类型图标
	
	public AdapterSmartDeviceClassifyEx(Context context, List<StructDeviceClassify> listDevice, AdapterCallBackListener adapterCallBackListener){
		m_context = context;
		m_inflater = LayoutInflater.from(m_context);
		m_arrayDeviceName = m_context.getResources().getStringArray(R.array.SmartDeviceText);
		m_listTypeDevice = listDevice;
		// Every entry starts with isShowCtrl false, and this changes the caller's objects in
		// place.
		if(m_listTypeDevice != null){
			for(int i = 0; i < m_listTypeDevice.size(); i++){
				m_listTypeDevice.get(i).setIsShowCtrl(false);
			}
		}
		m_adapterCallBackListener = adapterCallBackListener;
		// This array and the on-status array are both read from DeviceIcon, so they hold the same
		// ids, indexed by DevType.
		TypedArray typedArraySel = context.getResources().obtainTypedArray(R.array.DeviceIcon);
		m_arrayIconSelIds = new int[typedArraySel.length()];
		for(int i = 0; i < typedArraySel.length(); i++){
			m_arrayIconSelIds[i] = typedArraySel.getResourceId(i, 0);
		}
		// Each TypedArray is recycled only after its last getResourceId call, because it must not
		// be read once released.
		typedArraySel.recycle();
		TypedArray typedArray = context.getResources().obtainTypedArray(R.array.DeviceIcon);
		m_arrayIconOnStatusIds = new int[typedArray.length()];
		for(int i = 0; i < typedArray.length(); i++){
			m_arrayIconOnStatusIds[i] = typedArray.getResourceId(i, 0);
		}
		typedArray.recycle();
		typedArray = context.getResources().obtainTypedArray(R.array.DeviceIconOffStatus);
		m_arrayIconOffStatusIds = new int[typedArray.length()];
		for(int i = 0; i < typedArray.length(); i++){
			m_arrayIconOffStatusIds[i] = typedArray.getResourceId(i, 0);
		}
		typedArray.recycle();
	}
	// 更新界面
	public void updateData(List<StructDeviceClassify> listDevice){
		List<StructDeviceClassify> listDeviceTemp = new ArrayList<StructDeviceClassify>();
		for(int i = 0; i < listDevice.size(); i++){
			int s32DevNoNew = XmlDevice.getS32Value((String) listDevice.get(i).getDevMap().get("DevNo"));
			// 取已隐藏控制部分
			for(int index = 0; index < m_listTypeDevice.size(); index++){
				int s32DevNoOld = XmlDevice.getS32Value((String) m_listTypeDevice.get(index).getDevMap().get("DevNo"));
				if(s32DevNoNew == s32DevNoOld){
					listDevice.get(i).setIsShowCtrl(m_listTypeDevice.get(index).isShowCtrl());
				}
			}
			listDeviceTemp.add(listDevice.get(i));
		}
		
		// The freshly built list becomes the adapter's own, so later clears no longer touch the
		// list the caller passed in.
		m_listTypeDevice = listDeviceTemp;
		notifyDataSetChanged();
	}
	
	public void removeAllData(){
		if(m_listTypeDevice != null){
			m_listTypeDevice.clear();
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return m_listTypeDevice.size();
	}

	@Override
	public Object getItem(int position) {
		// Only positions at or past the end give null instead of an exception.
		return position < m_listTypeDevice.size() ? m_listTypeDevice.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes whenever rows shift.
		return position;
	}
	
	// 按钮改变状态监听器
	SlipButton.OnChangedListener m_onChangedListener = new SlipButton.OnChangedListener() {		
		
		@Override
		public void OnChanged(View v, boolean checkState) {
			if(m_adapterCallBackListener != null){// 更改开关状态
				// The tag is the row position set in getView, which the listener reports in place
				// of the device itself.
				int s32Position = (Integer) v.getTag();
				if(checkState){ //开启
					// The value argument encodes the new state: 1 for on, 2 for off.
					m_adapterCallBackListener.onListenerCallBack(CMD_ONCHANGE_SWITCH, s32Position, 1, null);
				}else{//关闭
					m_adapterCallBackListener.onListenerCallBack(CMD_ONCHANGE_SWITCH, s32Position, 2, null);
				}					
			}		
		}
	};
	
	// 长按监听器
	View.OnLongClickListener m_onLongClickListerner = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			int s32Position = (Integer) v.getTag();
			if(m_adapterCallBackListener != null){
				m_adapterCallBackListener.onListenerCallBack(CMD_ONLONG_CLICK, s32Position, 0, null);
			}
			// Returning true consumes the long press, so no ordinary click fires after it.
			return true;
		}
	};
	
	@SuppressWarnings("unchecked")
	
	@Override
	public View getView(int s32Position, View view, ViewGroup parent) {
		if(m_listTypeDevice.get(s32Position).isHeadName()){//加载名称布局
			view = m_inflater.inflate(R.layout.item_smart_device_head, null);
			TextView tvName = (TextView) view.findViewById(R.id.tv_name);
			int s32DevType = XmlDevice.getS32Value((String) m_listTypeDevice.get(s32Position).getDevMap().get("DevType"));
			
			String strName = "";
			// An out-of-range type falls back to the last name. For example, with 5 names and
			// DevType 7, index 4 is shown.
			if(s32DevType < m_arrayDeviceName.length){
				strName = m_arrayDeviceName[s32DevType];
			}else{
				strName = m_arrayDeviceName[m_arrayDeviceName.length-1];//防止数组越界
			}
			
			tvName.setText(strName);
		}else {
			HashMap<String, Object> hmDev = m_listTypeDevice.get(s32Position).getDevMap();
			int s32DevType = XmlDevice.getS32Value((String) hmDev.get("DevType"));
			view = m_inflater.inflate(R.layout.item_smart_device_ex, null);
			TextView tvName = (TextView) view.findViewById(R.id.tv_name);
			TextView tvWlid = (TextView) view.findViewById(R.id.tv_wlid);
			ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
			
			tvName.setText(XmlDevice.getStrValue((String) hmDev.get("Name")));
			tvWlid.setText(XmlDevice.getStrValue((String) hmDev.get("WlId")));
			// Types beyond the icon array get the fixed device_wlalarm_on drawable.
			if(s32DevType < m_arrayIconOnStatusIds.length){
				ivIcon.setImageResource(m_arrayIconOnStatusIds[s32DevType]);
			}else{
				ivIcon.setImageResource(R.drawable.device_wlalarm_on);
			}
			
			LinearLayout layoutItem = (LinearLayout) view.findViewById(R.id.layout_smart_device);
			// The row and switch tags carry the position that the shared listeners read back.
			layoutItem.setTag(s32Position);
			layoutItem.setOnLongClickListener(m_onLongClickListerner);
			SlipButton sbtnSmartSwith = (SlipButton) view.findViewById(R.id.sbtn_smart_swith);
			if(s32DevType == DEV_TYPE_SWITCH){
				sbtnSmartSwith.setVisibility(View.VISIBLE);
				sbtnSmartSwith.setTag(s32Position);
				sbtnSmartSwith.SetOnChangedListener(m_onChangedListener);
				// Only the first Sn entry sets the switch, and checked means OnOffStatus 1. With
				// an empty list the switch keeps its layout default.
				List<HashMap<String, Object>> listHmSn = (List<HashMap<String, Object>>) hmDev.get("Sn");
				if(listHmSn.size() > 0){
					sbtnSmartSwith.setCheck(XmlDevice.getS32Value((String) listHmSn.get(0).get("OnOffStatus")) == 1);
				}
			}else{
				sbtnSmartSwith.setVisibility(View.INVISIBLE);
			}
		}
		
		return view;
	}
}
