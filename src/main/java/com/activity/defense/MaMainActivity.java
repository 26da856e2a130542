/*
 * Runs the main screen: one container holds four tab fragments, and a RadioGroup picks which of
 * them is shown while the header (title, right-hand icon, one-key alarm panel) is reset for that
 * tab. The fragments are made or recovered in initFragment, kept in m_arrayFragments, and switched
 * by setTabSelected, which hides the one at m_s32CurrentTabIndex and shows the new one. Returning
 * from the capture screen with a result refreshes the device list and may open Wi-Fi setup. The
 * back key sends the task to the background instead of finishing it.
 */
package com.activity.defense;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.activity.panel.MaBaseFragmentActivity;
import com.quarevex.defense.MaAdverFragment;
import com.quarevex.defense.MaAlarmInfoFragment;
import com.quarevex.defense.MaAreaDevFragment;
import com.quarevex.defense.MaSettingFragment;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.util.ButtonUtil;
import com.util.DeviceUtil;
import com.view.RadiationView;

public class MaMainActivity extends MaBaseFragmentActivity implements View.OnClickListener{
	/**
	 * Each tab index is both the position of its RadioButton inside the RadioGroup and the index
	 * of its fragment in m_arrayFragments, so the listener can use one number for both.
	 */
	private final int SWICTH_AREA_DEV = 0;
	private final int SWICTH_ALARM_INFO = 1;
	private final int SWICTH_ADVER = 2;
	private final int SWICTH_SETTING = 3;
	
	/**
	 * Request code for the capture screen opened from the add icon; onActivityResult acts only on
	 * results that carry this code.
	 */
	private final int REQUEST_CODE = 100;
	
	private MaAreaDevFragment m_areaDevFragment;
	private MaAlarmInfoFragment m_alarmInfoFragment;
	private MaAdverFragment m_adverFragment;
	private MaSettingFragment m_settingFragment;
	private Fragment[] m_arrayFragments;
	private RadioGroup m_radioGroup;
	/**
	 * Index of the fragment now visible; it starts at 0, which matches the area-device fragment
	 * that initFragment shows first.
	 */
	private int m_s32CurrentTabIndex;
	private TextView m_tvTitle;
	private ImageView m_ivMore;
	/**
	 * Starts from the launch intent and is cleared in onStop, so getUpdateFlag returns false once
	 * the activity has been stopped.
	 */
	private Boolean m_bIsUpdateDevList;
	private RadiationView m_radiationView;
	private FrameLayout m_flOneKeyAlarm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView adds content, so this call
		// stays ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_ma_main);
		
		// Defaults to false when the launching intent carries no such extra.
		m_bIsUpdateDevList = getIntent().getBooleanExtra("IT_UPDATE_DEV_LIST", false);		
		
		m_tvTitle = (TextView) findViewById(R.id.tv_title);
		m_ivMore = (ImageView) findViewById(R.id.iv_more);
		m_radiationView = (RadiationView) findViewById(R.id.radiationView);
		m_flOneKeyAlarm = (FrameLayout) findViewById(R.id.fl_one_key_alarm);
		
		findViewById(R.id.tv_back).setVisibility(View.INVISIBLE);
		
		ButtonUtil.setButtonListener(this, R.id.bt_video_positioning_mode, this);
		
		m_radioGroup = (RadioGroup) findViewById(R.id.rg);
		m_radioGroup.setOnCheckedChangeListener(m_onCheckedChangeListener);
		
		// Runs after the radio group listener is set: the first button is checked at the end of
		// initFragment, and when that changes the selection the listener fills in the device-tab
		// header and calls setTabSelected(0).
		initFragment();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The radiation animation runs only while the activity is in the foreground; onPause stops
		// it.
		m_radiationView.startRadiate();
	}
	
	@Override
	public void onPause() {
		m_radiationView.stopRadiate();
		
		super.onPause();
	}
		
	@Override
	protected void onStop() {
		m_bIsUpdateDevList = false;
		
		super.onStop();
	}
	
	/**
	 * Returns the launch flag until the first onStop, and false after that.
	 */
	public Boolean getUpdateFlag() {
		return m_bIsUpdateDevList;
	}
	
	@Override
	protected void onActivityResult(int s32RequestCode, int s32ResultCode, Intent intent) {
		super.onActivityResult(s32RequestCode, s32ResultCode, intent);
		// Only a successful result for REQUEST_CODE is handled. The device list is asked to
		// refresh, and the Wi-Fi setup dialog follows when DeviceUtil reports the returned device
		// type as a WiFi panel.
		if (RESULT_OK == s32ResultCode && REQUEST_CODE == s32RequestCode) {
			m_areaDevFragment.reqUpdateDeviceList();
			
			long s64DevType = intent.getExtras().getLong("IT_DEV_TYPE");
			if (DeviceUtil.checkIsWiFiPanel(s64DevType)) {
				m_areaDevFragment.configureWifiDialog();
			}
		}
	}
	
	/** 
	 * @Title:initFragment <BR>
	 * @Description:初始化碎片 <BR>
	 * @return void <BR>
	 */
	private void initFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Recreated from saved state, the manager has brought back the four fragments under their
		// tags: those are used, and new ones are made and added only on a first start.
		boolean bIsRestored = fragmentManager.findFragmentByTag("0") != null;
		if (bIsRestored) {
			m_areaDevFragment = (MaAreaDevFragment) fragmentManager.findFragmentByTag("0");
			m_alarmInfoFragment = (MaAlarmInfoFragment) fragmentManager.findFragmentByTag("1");
			m_adverFragment = (MaAdverFragment) fragmentManager.findFragmentByTag("2");
			m_settingFragment = (MaSettingFragment) fragmentManager.findFragmentByTag("3");
		} else {
			m_areaDevFragment = MaAreaDevFragment.newInstance();
			m_alarmInfoFragment = MaAlarmInfoFragment.newInstance();
			m_adverFragment = MaAdverFragment.newInstance();
			m_settingFragment = MaSettingFragment.newInstance();
		}
		
		m_arrayFragments = new Fragment[]{m_areaDevFragment, m_alarmInfoFragment, m_adverFragment, m_settingFragment};
		
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Fragments are added only on a first start; after a restore they are already attached
		// under tags "0" to "3".
		for(int i = 0; i < m_arrayFragments.length; i++){
			if (!bIsRestored) {
				fragmentTransaction.add(R.id.fl, m_arrayFragments[i], "" + i);
			}
        }
        // Whether the fragments were new or restored, this leaves only the area-device fragment
        // visible, matching m_s32CurrentTabIndex starting at 0.
        fragmentTransaction.hide(m_alarmInfoFragment)
                .hide(m_adverFragment)
                .hide(m_settingFragment)
                .show(m_areaDevFragment)
                .commit();
        ((RadioButton) m_radioGroup.getChildAt(0)).setChecked(true);
	}
	
	/** 
	 * @Title:setTabSelected <BR>
	 * @Description:索引在碎片中切换 <BR>
	 * @param s32Index 碎片索引 <BR>
	 * @return void <BR>
	 */
	public void setTabSelected(int s32Index) {  
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Hides the current fragment and shows the requested one in one transaction; for example,
		// going from 1 to 3 hides element 1, shows element 3 and stores 3.
		fragmentTransaction.hide(m_arrayFragments[m_s32CurrentTabIndex]);
        // commitAllowingStateLoss lets the switch go through even after the state has been saved;
        // the switch may then be lost on restore.
        fragmentTransaction.show(m_arrayFragments[s32Index]).commitAllowingStateLoss();
		m_s32CurrentTabIndex = s32Index;  
    }		
	@Override 
	public boolean onKeyDown(int s32KeyCode, KeyEvent keyEvent) {
	   
	    boolean b = false;
	    // Only the first press of back is consumed, and returning true stops the default finish.
	    // Repeats of a held key and all other keys return false.
	    if (s32KeyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
	        //按返回键不结束APP,而是回到桌面
	        moveTaskToBack(false);
	        b = true;
	    } 
	    return b;
	}
	/**
	 * @Description: 点击空白区域隐藏虚拟键盘 <BR>
	 * 
	 * @param event
	 * @return <BR>
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent) <BR>
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While any view has focus, a touch that reaches the activity is used only to hide the
		// keyboard, and super is not called; the result is whether the hide succeeded.
		if (getCurrentFocus() != null) {	
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Any startActivity call made through this activity, including the recorder launch, gets
		// the slide transition; it has to come right after the start call.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Replaces the default exit transition with the zoom pair; it takes effect because it is
		// called right after finish.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	private RadioGroup.OnCheckedChangeListener m_onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
	        // Maps the checked button id to its position among the group's children; for example,
	        // the third button gives 2, which is SWICTH_ADVER.
	        int s32Index = group.indexOfChild(group.findViewById(checkedId));
	        switch (s32Index) {
	        	// 设备
	        	case SWICTH_AREA_DEV:
	        		// The one-key alarm panel is shown only when the user type is 5.
	        		if (MaApplication.getUserType() == 5) {
	        			// 一键报警
		        		m_flOneKeyAlarm.setVisibility(View.VISIBLE);
					} else {
						// 一键报警
		        		m_flOneKeyAlarm.setVisibility(View.INVISIBLE);
					}
	        		m_tvTitle.setText(MaApplication.getAccount());
	        		m_ivMore.setVisibility(View.VISIBLE);
	        		m_ivMore.setImageResource(R.drawable.all_add_white);		
	        		// 添加
	        		m_ivMore.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MaMainActivity.this, MaCaptureActivity.class);
							intent.putExtra("ACTIVITY_CLASS", 1);
							startActivityForResult(intent, REQUEST_CODE);
						}
					});
	        		break;
	        	// 报警信息
	        	case SWICTH_ALARM_INFO:	
	        		// 隐藏一键报警
	        		m_flOneKeyAlarm.setVisibility(View.INVISIBLE);
	                m_tvTitle.setText(R.string.title_alarm_info);
	                m_ivMore.setVisibility(View.VISIBLE);
	                m_ivMore.setImageResource(R.drawable.select_time);
	                // 添加时间选择
	                m_ivMore.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							m_alarmInfoFragment.showSelectTimeDialog();
						}
					});
	                // The alarm data is reloaded every time this tab is selected, not only the
	                // first time.
	                m_alarmInfoFragment.refreshData();
	                break;
            	// 功能介绍
	        	case SWICTH_ADVER:
	        		// 隐藏一键报警
	        		m_flOneKeyAlarm.setVisibility(View.INVISIBLE);
	                m_tvTitle.setText(R.string.title_function_introduction);
	                // Looks up the same view held in m_ivMore and hides it; its last click
	                // listener stays set while it is hidden.
	                findViewById(R.id.iv_more).setVisibility(View.INVISIBLE);
	                break;
        		//　设置
	        	case SWICTH_SETTING:
	        		// 隐藏一键报警
	        		m_flOneKeyAlarm.setVisibility(View.INVISIBLE);
	                m_tvTitle.setText("");
	                findViewById(R.id.iv_more).setVisibility(View.INVISIBLE);
	                break;
	        }
	        
	        // The fragment switch runs after the header is updated, for every index the switch
	        // handled.
	        setTabSelected(s32Index);
	    }
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			// Only the video positioning button is registered with this handler in onCreate.
			case R.id.bt_video_positioning_mode:
				startActivity(new Intent(MaMainActivity.this, MaRecorderActivity.class));
				
				break;
			default:
				break;
		}
	}
}
