/*
 * Shows live fisheye video for one device, with an arm panel and a talkback panel swapped under it
 * by a radio group. Device attributes arrive in the "HMDATA" intent extra, and the activity
 * finishes at once when that extra is missing. The FishView and TalkBack are always built and torn
 * down as a pair, and m_bIsDestroyVideo records which state they are in. Pausing or a screen-off
 * broadcast tears them down; resuming or a screen-on broadcast rebuilds them. A registered
 * receiver also pushes alarm-state updates for this device into the arm fragment.
 */
package com.activity.defense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.activity.panel.MaBaseFragmentActivity;
import com.quarevex.defense.MaArmFragment;
import com.quarevex.defense.MaTalkbackFragment;
import com.seldeto.manage.NetManage;
import com.seldeto.manage.NetManageAll;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.struct.StructNetInfo;
import com.tech.util.ButtonUtil;
import com.tech.util.ViewUtil;
import com.tech.xml.XmlDevice;
import com.view.FishView;
import com.view.SquareLinearLayout;
import com.view.TalkBack;
import com.view.TalkBackDialog;

import java.util.HashMap;

/**
 * Every field that depends on the video pair is rebuilt by createVideoAndTalk, so nothing may keep
 * a FishView reference across a pause.
 */
public class MaFishEyeActivity extends MaBaseFragmentActivity {

    private LinearLayout m_layoutTitleBar;
    private LinearLayout m_layoutFragmentCtrl;
    private FrameLayout m_flBottom;
    private FrameLayout m_flVideo;
    private SquareLinearLayout m_layoutVideo;
    private FishView m_fishView;
    private RadioGroup m_rgFragmentCtrl;
    private MaArmFragment m_armFragment;
    private MaTalkbackFragment m_talkbackFragment;
    private Button m_btnTalk;
    private Button m_btnClose;

    /**
     * Time of the last accepted first tap, in milliseconds from System.currentTimeMillis, used by
     * checkDoubleClick.
     */
    private long m_s64TapPressedTime;
    private int m_s32TapChannel;
    /**
     * True while no FishView or TalkBack is live. Every create and destroy call is guarded by this
     * flag, so lifecycle callbacks and screen broadcasts that arrive together cannot create or
     * destroy twice.
     */
    private boolean m_bIsDestroyVideo;
    private boolean m_bIsLandScape;
    /**
     * videoCtrlAudio sets this to the opposite of its argument, so after the audio is opened it
     * reads false.
     */
    public boolean m_bIsOpenAudio;

    private String m_strDevId;
    /**
     * Device attributes read by key: "DevId", "DevAlias", "AlarmState", "P2pId", "Channels" and
     * "DevType".
     */
    private HashMap<String, Object> m_hmData;
    private TalkBack m_talkBack;
    private TalkBackDialog m_dialogWait;

    private ReceiveBroadCast m_receiveBroadCast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // This later SENSOR request replaces the portrait request above, so the screen rotates
        // with the device and onConfigurationChanged adjusts the layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setContentView(R.layout.activity_ma_fish_eye);

        m_layoutTitleBar = (LinearLayout)findViewById(R.id.title_bar);
        m_layoutFragmentCtrl = (LinearLayout)findViewById(R.id.layout_fragmentCtrl);
        m_flBottom = (FrameLayout)findViewById(R.id.fl_bottom);
        m_flVideo = (FrameLayout)findViewById(R.id.fl_video);
        m_layoutVideo = (SquareLinearLayout)findViewById(R.id.layout_video);

        ViewUtil.setViewListener(this, R.id.tv_back, m_onClickListener);
        ViewUtil.setViewListener(this, R.id.iv_close, m_onClickListener);

        Button btnRight = ButtonUtil.setButtonListener(this, R.id.btn_right, m_onClickListener);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.all_setting);

        m_rgFragmentCtrl = (RadioGroup)findViewById(R.id.rg_fragmentCtrl);
        m_rgFragmentCtrl.setOnCheckedChangeListener(m_checkedChangeListener);

        m_dialogWait = new TalkBackDialog(this);
        m_dialogWait.setText(R.string.vedio_start_talkback);
        m_btnTalk = ButtonUtil.setButtonListener(this, R.id.btn_talk, m_onClickListener);
        m_btnClose = ButtonUtil.setButtonListener(this, R.id.btn_close, m_onClickListener);
        // The touch listener only toggles silence and the wait dialog, and the button's click
        // still goes to m_onClickListener.
        m_btnTalk.setOnTouchListener(m_onTouchListener);

        m_hmData = (HashMap<String, Object>)getIntent().getSerializableExtra("HMDATA");
        if(null == m_hmData)
        {
            // Nothing was created, so onDestroy must not tear anything down
            m_bIsDestroyVideo = true;
            finish();
            return;
        }

        m_strDevId = (String)m_hmData.get("DevId");
        String strTitle = (String)m_hmData.get("DevAlias");
        ((TextView)findViewById(R.id.tv_title)).setText(strTitle);

        m_bIsOpenAudio=true;

        // Runs before the fragments are set up, so m_talkBack already exists when the talkback tab
        // first hands it to its fragment.
        createVideoAndTalk();

        int s32AlarmState = XmlDevice.changeStrToS32((String)m_hmData.get("AlarmState"));
        m_armFragment = new MaArmFragment(R.layout.fregment_ma_fish_eye_arm, s32AlarmState);
        m_armFragment.setDevId(m_strDevId);
        ((RadioButton)m_rgFragmentCtrl.getChildAt(0)).setChecked(true);

        // Registered last, so the early-finish path above leaves m_receiveBroadCast null and
        // onDestroy skips the unregister.
        registerReceiver();
    }

    private void registerReceiver(){
        m_receiveBroadCast = new ReceiveBroadCast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_UPDATE");
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);

        // From API 33 the export flag must be passed explicitly. NOT_EXPORTED stops other apps
        // from delivering ACTION_UPDATE here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(m_receiveBroadCast, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(m_receiveBroadCast, intentFilter);
        }
    }

    @Override
    protected void onResume() {
        // After onCreate the flag is already false, so the first resume builds nothing. Only a
        // return after onPause or a screen-off rebuilds the pair.
        if(m_bIsDestroyVideo)
        {
            createVideoAndTalk();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Video and talkback stop whenever the activity leaves the foreground, not only when it is
        // destroyed.
        if(!m_bIsDestroyVideo)
        {
            destroyVideoAndTalk();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(m_receiveBroadCast != null){
            unregisterReceiver(m_receiveBroadCast);
        }

        // Skipped when onPause or a screen-off already tore the pair down, which avoids stopping a
        // destroyed TalkBack.
        if(!m_bIsDestroyVideo)
        {
            destroyVideoAndTalk();
        }
        super.onDestroy();
    }

    private void createVideoAndTalk(){
        createVideoView();
        createTalkBack();
        // Cleared only after both objects exist.
        m_bIsDestroyVideo = false;
    }

    private void destroyVideoAndTalk(){
        removeVideoView();
        destroyTalkBack();
        m_bIsDestroyVideo = true;
    }

    private void createVideoView() {
        m_fishView = new FishView(this);
        StructNetInfo stNetInfo = new StructNetInfo();
        // The connection target is the application's registration address, port and account, the
        // same values createTalkBack uses.
        stNetInfo.setDomain(MaApplication.getRegAddress());
        stNetInfo.setPort(MaApplication.getRegPort());
        stNetInfo.setName(MaApplication.getAccount());
        String strP2pId = (String)m_hmData.get("P2pId");
        // The P2P path needs both app-wide P2P support and a device P2P id. The same test below
        // decides whether NetManageAll is attached, so the two conditions must stay identical.
        if(MaApplication.isHaveP2p()&&!TextUtils.isEmpty(strP2pId))
        {
            stNetInfo.setDid(strP2pId);
            stNetInfo.setType(MaApplication.getConnectionMode(m_strDevId));
        }
        else
        {
            // Without a P2P id, or without P2P support, the fixed connection type 5 is used and no
            // Did is set.
            stNetInfo.setType(5);
        }
        stNetInfo.setId(m_strDevId);
        // Always channel 0.
        stNetInfo.setCh(0);
        m_fishView.setNetInfo(stNetInfo);

        m_fishView.setNetManage(NetManage.getSingleton().getManage());
        if(MaApplication.isHaveP2p()&&!TextUtils.isEmpty(strP2pId))
        {
            m_fishView.setNetManageAll(NetManageAll.getSingleton().getManageAll());
        }

        m_fishView.setShowBorder(false);

        m_fishView.setOnClick(new FishView.ICallBack() {
                                       @Override
                                       public void onClickView(int s32What, int s32Num) {
                                           // A what-code of 0 starts live play unless it is
                                           // already running. Other codes are ignored.
                                           if (s32What == 0) {

                                               if(!m_fishView.isPlay()){
                                                   m_fishView.startRealPlay();
                                               }
                                           }
                                       }
                                   }
                , 0);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The view fills m_layoutVideo, so its size follows the square layout and the orientation
        // changes to m_flVideo.
        m_layoutVideo.addView(m_fishView, layoutParams);
    }

    /**
     * Returns true for a second tap on the same channel within 800 ms of the stored first tap.
     * Example: a tap at 1000 on channel 2 stores time and channel and returns false. A tap at 1500
     * on channel 2 returns true, since 1500 <= 1800. A tap at 1500 on channel 3 returns false and
     * leaves the stored time alone. A true result does not reset the time, so a third tap at 1700
     * is also true.
     */
    public boolean checkDoubleClick(int s32Num) {
        if (System.currentTimeMillis() > m_s64TapPressedTime + 800) {

            m_s64TapPressedTime = System.currentTimeMillis();
            m_s32TapChannel = s32Num;
        }
        else if (System.currentTimeMillis() <= m_s64TapPressedTime + 800 && m_s32TapChannel == s32Num) {

            return true;
        }

        return false;
    }

    private void removeVideoView() {
        // Null-safe, so a second call, or a call before any view exists, does nothing.
        if(null != m_fishView) {
            // Play is stopped before destroy, then the view is detached and the field nulled, so
            // the next createVideoView starts from a fresh instance.
            if(m_fishView.isPlay()){
                m_fishView.stopPlayReal();
            }

            m_fishView.destroy();
            m_layoutVideo.removeView(m_fishView);
            m_fishView = null;
        }
    }

    private void createTalkBack() {
        m_talkBack = new TalkBack(this);
        StructNetInfo stNetInfo = new StructNetInfo();
        stNetInfo.setDomain(MaApplication.getRegAddress());
        stNetInfo.setPort(MaApplication.getRegPort());
        stNetInfo.setName(MaApplication.getAccount());
        // This reads the same "DevId" key as m_strDevId.
        String strDevId = (String)m_hmData.get("DevId");
        stNetInfo.setId(strDevId);
        m_talkBack.setNetInfo(stNetInfo);
        // The talkback fragment, once made, always drives the current talkback
        if (null != m_talkbackFragment) {
            m_talkbackFragment.setTalkBack(m_talkBack);
        }
    }

    private void destroyTalkBack(){
        // Stopped, then destroyed. The field keeps pointing at this instance until createTalkBack
        // replaces it.
        m_talkBack.stop();
        m_talkBack.destroy();
    }

    public void videoCtrlAudio(boolean bIsOpenAudio) {
        // Needs a live m_fishView, so it only works between createVideoAndTalk and
        // destroyVideoAndTalk.
        if(bIsOpenAudio){
            m_fishView.openAudio();
            m_bIsOpenAudio=false;
        }else{
            m_fishView.closeAudio();
            m_bIsOpenAudio=true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape hides the title bar and bottom panel, lets the video frame fill the window and
        // sets the fullscreen flag.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            m_bIsLandScape = true;
            m_layoutTitleBar.setVisibility(View.GONE);
            m_flBottom.setVisibility(View.GONE);
            m_flVideo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            hideBar();
        }
        else {
            m_bIsLandScape = false;
            // Portrait sets the video frame back to content height and restores the bars hidden
            // for landscape.
            m_flVideo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            m_layoutTitleBar.setVisibility(View.VISIBLE);
            m_flBottom.setVisibility(View.VISIBLE);

            showBar();
        }

        super.onConfigurationChanged(newConfig);
    }

    private void showBar() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Clears only the FULLSCREEN bit and keeps the other window flags as they are.
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
    }

    private void hideBar() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Sets the FULLSCREEN bit on the current attributes, then writes them back so the window
        // applies them.
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set after super.finish so it applies to this exit.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    private View.OnClickListener m_onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //返回
                case R.id.tv_back:

                    finish();
                    break;

                // iv_close falls through to btn_close. Both hide the close button and the talkback
                // panel and stop talkback without destroying it, so the tab can use it again.
                case R.id.iv_close:

                case R.id.btn_close: {
                    m_btnClose.setVisibility(View.GONE);
                    LinearLayout layout = (LinearLayout) findViewById(R.id.ll_talkback);
                    layout.setVisibility(View.GONE);
                    m_talkBack.stop();
                    break;
                }

                //设备设置
                case R.id.btn_right: {
                    Intent intent = new Intent(MaFishEyeActivity.this, MaSettingDevActivity.class);
                    intent.putExtra("IT_DEV_ID", m_strDevId);
                    // The channel count is parsed as a 32-bit value and the device type as a
                    // 64-bit value before they go to the settings screen.
                    intent.putExtra("IT_DEV_CH", XmlDevice.changeStrToS32((String)m_hmData.get("Channels")));
                    intent.putExtra("IT_DEV_TYPE", XmlDevice.changeStrToS64((String)m_hmData.get("DevType")));
                    intent.putExtra("IT_DEV_DID", (String)(m_hmData.get("P2pId")));
                    startActivity(intent);
                    break;
                }


            }
        }
    };

    private RadioGroup.OnCheckedChangeListener m_checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The branch depends on the button's position in the group, not its id. Position 0
            // shows the arm panel and every other position shows talkback.
            int s32Index = group.indexOfChild(group.findViewById(checkedId));
            switch (s32Index) {
                case 0:
                    getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragmentCtrl, m_armFragment).commit();
                    break;

                default:
                    if(null == m_talkbackFragment)
                    {
                        // Created lazily on the first switch to talkback and reused after that.
                        m_talkbackFragment = new MaTalkbackFragment();
                    }
                    // createTalkBack makes a new TalkBack after every pause or screen-off and
                    // hands it to the fragment from then on; a new fragment gets it here.
                    m_talkbackFragment.setTalkBack(m_talkBack);
                    getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragmentCtrl, m_talkbackFragment).commit();
                    break;
            }
        }
    };

    private View.OnTouchListener m_onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction())
            {
                // Talkback is silenced and the wait dialog shown only while the button is held.
                // Release, or a cancelled touch, undoes both.
                case MotionEvent.ACTION_DOWN:
                    m_talkBack.setSilent(true);
                    m_dialogWait.show();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    m_talkBack.setSilent(false);
                    m_dialogWait.dismiss();
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's own press handling
            // still runs.
            return false;
        }
    };

    public class ReceiveBroadCast
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            // An update applies only when its "IT_DEV_ID" matches this device and it carries
            // "AlarmStatus". The default of -1 marks a missing status, and a missing id makes
            // equals return false.
            if(strAction.equals("ACTION_UPDATE")){
                String strDevId = intent.getStringExtra("IT_DEV_ID");
                int s32AlarmStatus = intent.getIntExtra("AlarmStatus",-1);

                if(m_strDevId.equals(strDevId)&&(s32AlarmStatus!=-1)){
                    m_armFragment.setAlarmState(s32AlarmStatus);
                }

            }else if(strAction.equals(Intent.ACTION_SCREEN_ON)){

                // Mirrors onResume. The flag check keeps a screen-on that follows onResume from
                // building a second pair.
                if(m_bIsDestroyVideo)
                {
                    createVideoAndTalk();
                }

            }else if(strAction.equals(Intent.ACTION_SCREEN_OFF)){

                // Mirrors onPause. If onPause already tore the pair down, the flag is true and
                // this does nothing.
                if(!m_bIsDestroyVideo)
                {
                    destroyVideoAndTalk();
                }

            }
        }
    }
}
