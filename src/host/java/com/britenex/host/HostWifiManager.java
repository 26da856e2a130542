/*
 * Keeps the Robolectric shadow's scan results but delays their notice: startScan posts the
 * results-available broadcast to the main looper SCAN_MS later, and only when results have been
 * set, so a scan with none never broadcasts. The success flag is kept in m_bScanSucceeds because
 * this startScan returns it without calling super.
 */
package com.britenex.host;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's WifiManager (robolectric.properties shadows=): a scan's result comes on the main
 * looper a scan's time after startScan, as on a phone, not at once as in Robolectric's.
 */
@Implements(WifiManager.class)
public class HostWifiManager extends ShadowWifiManager {

	// 一次扫描约 3 秒
	public static final long SCAN_MS = 3000;

	private boolean m_bScanSucceeds = true;

	@Override
	public void setStartScanSucceeds(boolean bSucceeds) {
		m_bScanSucceeds = bSucceeds;
		super.setStartScanSucceeds(bSucceeds);
	}

	@Implementation
	@Override
	protected boolean startScan() {
		if (getScanResults() != null && !getScanResults().isEmpty()) {
			new Handler(Looper.getMainLooper()).postDelayed(() -> RuntimeEnvironment.getApplication()
					.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)), SCAN_MS);
		}
		return m_bScanSucceeds;
	}
}
