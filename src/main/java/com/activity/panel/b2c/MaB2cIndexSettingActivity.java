/*
 * Lists the settings screens for one panel and opens the one tapped. onCreate reads the device id
 * and type from the intent, and initListView picks, by type, an ordered list of target activities
 * plus matching name, description and icon resource arrays. Row i pairs listClass element i with
 * element i of each array, so the resources must follow the same order and none may be shorter
 * than the icon array. Tapping a row starts its activity with the device id and TYPE 0.
 */
package com.activity.panel.b2c;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.defense.MaBaseActivity;
import com.activity.panel.SettingFskWirelessConfigActivity;
import com.activity.panel.SettingNetConfigActivity;
import com.activity.panel.SettingNetWorkActivity;
import com.activity.panel.SettingPanelLogActivity;
import com.activity.panel.SettingPhoneActivity;
import com.activity.panel.SettingTimeDefenseActivity;
import com.activity.panel.SettingWirelessDeviceActivity;
import com.britenex.R;
import com.util.DeviceUtil;

import java.util.ArrayList;

/**
 * @function 首页设置
 */
public class MaB2cIndexSettingActivity extends MaBaseActivity {

	private ListView m_lvList;
	private String m_strDevId;
	private ArrayList<B2cIndexInfo> m_listB2cIndexInfos;

	/**
	 * One row: display name, description, icon resource id and the activity opened on tap.
	 */
	public class B2cIndexInfo {
		String strMoudle;
		String strMoudleDescription;
		Class<?> clazz;
		int s32IconId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ma_index_setting);

		m_lvList = (ListView) findViewById(R.id.lv_module);

		setBackButton();
		setTitle(R.string.all_setting);

		Intent intent = getIntent();
		m_strDevId = intent.getStringExtra("IT_DEV_ID");
		// Reads as 0 when absent, and DeviceUtil then decides the branch from that value.
		long s64DevType = intent.getLongExtra("IT_DEV_TYPE", 0);
		initListView(s64DevType);
	}

	private void initListView(long s64DevType) {
		
		m_listB2cIndexInfos = new ArrayList<B2cIndexInfo>();
		String[] arrayMoudle;
		String[] arrayMoudleDescription;
		TypedArray typedArray;

		ArrayList<Class< ? >> listClass = new ArrayList<Class< ? >>();
		// i is the insert position, so each add appends in order; the loop below reuses it as its
		// counter.
		int i = 0;
		//如果是wifi盒子，并且不是一代wifi盒子，只有6个
		if (DeviceUtil.checkIsWiFiPanel(s64DevType) && !DeviceUtil.checkIsOneWiFiPanel(s64DevType)) {
			listClass.add(i ++ , SettingFskWirelessConfigActivity.class);
			listClass.add(i ++ , SettingPhoneActivity.class);  //电话绑定
			listClass.add(i ++ , SettingTimeDefenseActivity.class); //时间撤布
			listClass.add(i ++ , SettingNetConfigActivity.class); //参数设置wifi
			listClass.add(i ++ , SettingPanelLogActivity.class); //设备日志
			listClass.add(i ++ , MaB2cSystemSettingActivity.class); 
			
			arrayMoudle = getResources().getStringArray(R.array.B2cIndexOptionWifi);
			arrayMoudleDescription = getResources().getStringArray(R.array.B2cIndexDescriptionWifi);
			typedArray = getResources().obtainTypedArray(R.array.B2cIndexIconWifi);
		} else {
			listClass.add(i ++ , SettingWirelessDeviceActivity.class);//配置传感器
			listClass.add(i ++ , MaB2cSensorExActivity.class);  //配置外接传感器
			listClass.add(i ++ , MaAlarmSettingActivity.class);  //声光报警器
			// Two-zone panels get the doorbell row at index 3, so the Two resource arrays need one
			// more entry than the plain ones for the rows to line up.
			if(DeviceUtil.checkIsTwoPanel(s64DevType)){
				listClass.add(i ++ , MaDoorbellSettingActivity.class);  //无线门铃
			}
			listClass.add(i ++ , SettingPhoneActivity.class);  //电话绑定
			listClass.add(i ++ , SettingTimeDefenseActivity.class);  //时间撤布
			//判断是否为wifi盒子
			if (DeviceUtil.checkIsWiFiPanel(s64DevType)) {
				listClass.add(i ++ , SettingNetConfigActivity.class);  //参数设置wifi
			} else {
				listClass.add(i ++ , SettingNetWorkActivity.class);  //参数设置GPRS
			}
			listClass.add(i ++ , SettingPanelLogActivity.class);  //操作日志
			listClass.add(i ++ , MaB2cSystemSettingActivity.class);  //系统
			
			//判断是否是双防区主机
			if (DeviceUtil.checkIsTwoPanel(s64DevType)) {
				arrayMoudle = getResources().getStringArray(R.array.B2cIndexOptionTwo);
				arrayMoudleDescription = getResources().getStringArray(R.array.B2cIndexDescriptionTwo);
				typedArray = getResources().obtainTypedArray(R.array.B2cIndexIconTwo);
			} else {
				arrayMoudle = getResources().getStringArray(R.array.B2cIndexOption);
				arrayMoudleDescription = getResources().getStringArray(R.array.B2cIndexDescription);
				typedArray = getResources().obtainTypedArray(R.array.B2cIndexIcon);
			}
		}
	
		
		
		// The icon array's length sets the row count; for example a two-zone non-WiFi panel adds
		// nine classes, and its row 3 opens MaDoorbellSettingActivity.
		for (i = 0; i < typedArray.length(); i ++) {
			B2cIndexInfo b2cIndexInfo = new B2cIndexInfo();
			b2cIndexInfo.s32IconId = typedArray.getResourceId(i, 0);
			b2cIndexInfo.strMoudle = arrayMoudle[i];
			b2cIndexInfo .strMoudleDescription = arrayMoudleDescription[i];
			b2cIndexInfo.clazz = listClass.get(i);
			m_listB2cIndexInfos.add(b2cIndexInfo);
		}
		
		// The TypedArray must be recycled after use; every icon id has already been copied into
		// the rows.
		typedArray.recycle();
		
		AdapterB2cIndex adapter = new AdapterB2cIndex(this, m_listB2cIndexInfos);
		m_lvList.setAdapter(adapter);
				
		m_lvList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView< ? > parent, View v,
					int s32Position, long id) {
				// The position indexes the same list the adapter shows, so the row order follows
				// the order classes were added to listClass.
				Intent intent = new Intent(MaB2cIndexSettingActivity.this, m_listB2cIndexInfos.get(s32Position).clazz);
				intent.putExtra("IT_DEV_ID", m_strDevId);
				intent.putExtra("TYPE", 0);
				startActivity(intent);
			}
		});
	}



	/**
	 * Keeps the list reference it is given rather than a copy, so it shows whatever
	 * m_listB2cIndexInfos holds.
	 */
	public class AdapterB2cIndex extends BaseAdapter {

		private LayoutInflater m_inflater;
		private ArrayList<B2cIndexInfo> m_listB2cIndexInfos;

		public AdapterB2cIndex(Context context, ArrayList<B2cIndexInfo> listB2cIndexInfos) {
			m_inflater = LayoutInflater.from(context);
			m_listB2cIndexInfos = listB2cIndexInfos;
		}

		@Override
		public int getCount() {
			return m_listB2cIndexInfos.size();
		}

		@Override
		public B2cIndexInfo getItem(int s32Position) {
			return m_listB2cIndexInfos.get(s32Position);
		}

		@Override
		public long getItemId(int s32Position) {
			// The position serves as the id because the rows are built once and never reordered.
			return s32Position;
		}

		@Override
		public View getView(final int s32Position, View view, ViewGroup vg) {
			// A new row view is inflated on every call; the view passed in is not reused.
			view = m_inflater.inflate(R.layout.item_index_module, null);
			ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
			TextView tvText = (TextView) view.findViewById(R.id.tv_name);
			TextView tvDescription = (TextView) view
					.findViewById(R.id.tv_description);

			ivIcon.setBackgroundResource(getItem(s32Position).s32IconId);
			tvText.setText(getItem(s32Position).strMoudle);
			tvDescription.setText(getItem(s32Position).strMoudleDescription);

			return view;
		}

	}
}
