/*
 * Shows the device id and channel count and opens the peripheral, local picture and local video
 * screens. setDevId and setChs store their values and redraw the info line. Before the view
 * exists, or after it is gone, they only store the values, and onCreateView draws them later.
 */
package com.quarevex.defense;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activity.defense.MaLocalShotScreenActivity;
import com.activity.defense.MaLocalVideoActivity;
import com.activity.defense.MaPeripheralDevActivity;
import com.britenex.R;
import com.tech.util.ButtonUtil;

/**
 * Function tab of a video screen: the device's peripherals and the local pictures and videos.
 */
public class MaFunctionFragment extends Fragment {

	private String m_strDevId;
	private int m_s32Chs;
	private TextView m_tvInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fregment_ma_function, container, false);
		m_tvInfo = (TextView) view.findViewById(R.id.tv_function_info);
		ButtonUtil.setButtonListenerEx(view, R.id.btn_peripheral, m_onClickListener);
		ButtonUtil.setButtonListenerEx(view, R.id.btn_local_picture, m_onClickListener);
		ButtonUtil.setButtonListenerEx(view, R.id.btn_local_video, m_onClickListener);
		showInfo();
		return view;
	}

	@Override
	public void onDestroyView() {
		m_tvInfo = null;
		super.onDestroyView();
	}

	public void setDevId(String strDevId) {
		m_strDevId = strDevId;
		showInfo();
	}

	public void setChs(int s32Chs) {
		m_s32Chs = s32Chs;
		showInfo();
	}

	private void showInfo() {
		if (m_tvInfo != null) {
			// m_tvInfo is set only while the view exists, so getString runs only then; a device id
			// not yet set is passed as null.
			m_tvInfo.setText(getString(R.string.video_function_info, m_strDevId, m_s32Chs));
		}
	}

	View.OnClickListener m_onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.btn_peripheral:
				intent = new Intent(getActivity(), MaPeripheralDevActivity.class);
				// Only the peripheral screen needs the device, passed as the IT_DEV_ID extra; the
				// local picture and video screens open without extras.
				intent.putExtra("IT_DEV_ID", m_strDevId);
				break;
			case R.id.btn_local_picture:
				intent = new Intent(getActivity(), MaLocalShotScreenActivity.class);
				break;
			case R.id.btn_local_video:
				intent = new Intent(getActivity(), MaLocalVideoActivity.class);
				break;
			}
			// A view with any other id leaves intent null, and nothing starts.
			if (intent != null) {
				startActivity(intent);
			}
		}
	};
}
