/*
 * Unwraps the fields of the passed alarm row with XmlDevice.getStrValue and fills the text views.
 * The device id is shown with its alias from MaDataBase when there is one. The alarm code is shown
 * as its name from AlarmUtil, and the picture is loaded only when the row has one.
 */
package com.activity.defense;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenex.MaApplication;
import com.britenex.R;
import com.database.MaDataBase;
import com.lidroid.xutils.BitmapUtils;
import com.tech.xml.XmlDevice;
import com.util.AlarmUtil;

import java.util.HashMap;

/**
 * One alarm record (extra IT_HMDATA, a QueryAlarmInfo row): its picture, device, alarm name and
 * time.
 */
public class MaSingleAlarmInfoActivity extends MaBaseActivity {

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ma_single_alarm_info);
		setTitle(R.string.title_single_alarm_info);
		setBackButton();

		// The extra is required; if it is missing, hmData is null and the next line throws.
		HashMap<String, Object> hmData = (HashMap<String, Object>) getIntent().getSerializableExtra(MaApplication.IT_HMDATA);
		String strDevId = XmlDevice.getStrValue((String) hmData.get("DevId"));
		String strAlarmPic = XmlDevice.getStrValue((String) hmData.get("AlarmPic"));

		// 设备: 有别名时显示 "别名 (ID)"
		String strAlias = new MaDataBase(this).getDevAlias(strDevId);
		((TextView) findViewById(R.id.tv_dev_id)).setText(TextUtils.isEmpty(strAlias) ? strDevId : strAlias + " (" + strDevId + ")");
		((TextView) findViewById(R.id.tv_alarm_name)).setText(AlarmUtil.getAlarmtString(XmlDevice.getStrValue((String) hmData.get("AlarmCodeId"))));
		((TextView) findViewById(R.id.tv_alarm_time)).setText(XmlDevice.getStrValue((String) hmData.get("AlarmTime")));

		ImageView ivAlarmPic = (ImageView) findViewById(R.id.iv_alarm_pic);
		// With no picture, the image view keeps what the layout sets, and no loader is created.
		if (!TextUtils.isEmpty(strAlarmPic)) {
			BitmapUtils bitmapUtils = new BitmapUtils(this);
			bitmapUtils.configDefaultLoadingImage(R.drawable.image_default);
			bitmapUtils.display(ivAlarmPic, strAlarmPic);
		}
	}
}
