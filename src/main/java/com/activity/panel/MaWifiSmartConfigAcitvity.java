/*
 * Shows the name of the Wi-Fi network the phone is connected to in an editable field, and the next
 * button opens MaIpcAcousticCommunicationActivity. The field is filled in onResume rather than
 * onCreate, so it is refreshed whenever the screen comes back, for example after the user switches
 * networks in system settings.
 */
package com.activity.panel;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.activity.defense.MaBaseActivity;
import com.activity.defense.MaIpcAcousticCommunicationActivity;
import com.britenex.R;
import com.tech.util.ButtonUtil;
import com.util.NetworkManager;

/**
 * 智能配网：shows the network the phone is on, with a password field; next goes on to the
 * sound-wave screen, which sends network and password to the device.
 */
public class MaWifiSmartConfigAcitvity extends MaBaseActivity {

	private EditText m_etSsid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_smart_config);
		setTitle(R.string.smart_config_title);
		setBackButton();

		m_etSsid = (EditText) findViewById(R.id.et_smart_ssid);
		ButtonUtil.setButtonListener(this, R.id.btn_smart_next, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sound-wave screen reads no extras: it takes the network from the phone again
				startActivity(new Intent(MaWifiSmartConfigAcitvity.this,
						MaIpcAcousticCommunicationActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 当前连接的WiFi
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// When Wi-Fi is off the field is left alone and keeps its earlier text, including anything
		// the user typed.
		if (wifiManager.isWifiEnabled()) {
			// Android reports a UTF-8 network name wrapped in double quotes, and that raw form is
			// what goes to removeSSIDQuotes; any text the user typed is overwritten on every
			// resume.
			m_etSsid.setText(NetworkManager.removeSSIDQuotes(wifiManager.getConnectionInfo().getSSID()));
		}
	}
}
