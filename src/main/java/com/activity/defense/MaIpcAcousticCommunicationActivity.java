/*
 * Sends Wi-Fi settings to a device as sound and listens for the device's spoken-back reply. When
 * the config button is pressed, the SSID, password, a rotating one-character command number and a
 * device feature taken from an MD5 digest are joined into one string. That string is encoded by
 * DataEncoder and played by VoicePlayer. A VoiceRecognizer using the same frequency set runs while
 * the screen is resumed. Player callbacks, recognizer callbacks and Wi-Fi broadcasts all end up
 * changing the tip text, the progress bar and the button's clickability. The player and recognizer
 * callbacks do this by posting messages to a handler; the broadcast receiver edits the SSID field
 * directly.
 */
package com.activity.defense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.util.LogUtil;
import com.util.Md5Util;
import com.util.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import voice.SSIDWiFiInfo;
import voice.decoder.DataDecoder;
import voice.decoder.VoiceRecognizer;
import voice.decoder.VoiceRecognizerListener;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;
import voice.encoder.VoicePlayerListener;

public class MaIpcAcousticCommunicationActivity extends MaBaseActivity {

    /**
     * Message codes shared by the listener callbacks in onCreate and MyHandler.handleMessage.
     * MSG_PLAY_STEP is handled there but never sent here.
     */
    private static final int MSG_RECG_TEXT = 1;
    private static final int MSG_RECG_START = 2;
    private static final int MSG_PLAY_START = 3;
    private static final int MSG_PLAY_END = 4;
    private static final int MSG_PLAY_STEP = 5;

    private VoicePlayer m_voicePlayer;
    private VoiceRecognizer m_voiceRecognizer;
    private TextView m_tvPlayButtonTips;
    private EditText m_etSsid;
    private EditText m_etPsw;
    private ListView m_lvSsid;
    private Button m_btnConfig;
    private Handler m_handler;
    private ProgressBar m_progressConfig;

    /**
     * Only the MD5 of this ID is used, and only its first four lower-case hex characters go into
     * the command string as the device feature.
     */
    private String m_strDevId = "lzc";
    private String m_strCmdWord = "0";
    private String m_strCmdNumber;
    private String m_strPsdType;
    private Spinner m_spinner;
    private List<ScanResult> m_listLocal = null;
    private String[] m_aryStrSsid;
    private String[] m_aryStrCmdNumber;
    private String[] m_aryStrPsdType;
    private LinearLayout m_llListssid;
    /**
     * Set to true once a CONNECTED network-state broadcast arrives, and never reset here.
     */
    public boolean m_bIsNetworkConnecting;
    private ToneGenerator toneGenerator;

    static {
        // Native library loaded once per class load, before any VoicePlayer or VoiceRecognizer is
        // built.
        System.loadLibrary("voiceRecog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ipc_acoustic_communication);
        setBackButton();
        setTitle(R.string.sound_recognition_wifi);

        // Builds 19 tones spaced 150 Hz apart, from 4000 Hz to 4000 + 18 × 150 = 6700 Hz. The
        // player and the recognizer must get the same array to use the same tones.
        int freqs[] = new int[19];
        int mark = 0;
        int firstFreq = 4000, freqDev = 150;
        for (int i = 0; i < freqs.length; ++i)
            freqs[i] = firstFreq + mark++ * freqDev;

        //提示音初始化
        toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);

        // 36 single characters that the config button cycles through, one per click, as the
        // command number.
        m_aryStrCmdNumber = new String[]{
                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                "a", "b", "c", "d", "e", "f", "g", "h", "i", "j",
                "k", "l", "m", "n", "o", "p", "q", "r", "s", "t",
                "u", "v", "w", "x", "y", "z"
        };
        // The order must match the spinner entries, because onItemSelected indexes this array with
        // the spinner position.
        m_aryStrPsdType = new String[]{
                "AUTO", "NONE", "WEP", "WPA"
        };

        m_voicePlayer = new VoicePlayer();
        m_voicePlayer.setFreqs(freqs);
        // Both callbacks only post to m_handler, so the button and tip changes run on the thread
        // that created the handler rather than on the player's callback thread.
        m_voicePlayer.setListener(new VoicePlayerListener() {
            @Override
            public void onPlayEnd(VoicePlayer player) {
                m_handler.sendMessage(m_handler.obtainMessage(MSG_PLAY_END));
            }

            @Override
            public void onPlayStart(VoicePlayer player) {
                m_handler.sendMessage(m_handler.obtainMessage(MSG_PLAY_START));
            }
        });

        // The recognizer is constructed with 16000, then given the same frequency table as the
        // player.
        m_voiceRecognizer = new VoiceRecognizer(16000);
        m_voiceRecognizer.setFreqs(freqs);
        m_voiceRecognizer.setListener(new VoiceRecognizerListener() {
            @Override
            public void onRecognizeStart(float _soundTime) {
                m_handler.sendMessage(m_handler.obtainMessage(MSG_RECG_START));
            }

            @Override
            public void onRecognizeEnd(float _soundTime, int _result, String _hexData) {
                // Stays empty unless recognition returns 0. MyHandler ignores empty text, so a
                // failed recognition gives no beep and no success tip.
                String text = "";

                // 0: recognized successfully
                if (_result == 0) {
                    byte[] data = _hexData.getBytes();
                    // The decoded info type picks the decoder: 3 is a plain string, 1 is SSID plus
                    // password, and any other type yields the unknown-data text.
                    int infoType = DataDecoder.decodeInfoType(data);

                    // 3: plain string, 1: SSID + Wi-Fi password
                    if (infoType == 3) {
                        text = DataDecoder.decodeString(_result, data);
                    } else if (infoType == 1) {
                        SSIDWiFiInfo info = DataDecoder.decodeSSIDWiFi(_result, data);
                        text = "ssid:" + info.ssid + ",pwd:" + info.pwd;
                    } else {
                        text = (String) getText(R.string.all_unknown_data);
                    }
                }

                m_handler.sendMessage(m_handler.obtainMessage(MSG_RECG_TEXT, text));
            }
        });

        // m_handler is assigned after the listeners are attached but before
        // m_voiceRecognizer.start() at the end of onCreate, so recognizer callbacks find it set.
        // The MyHandler constructor also fills m_tvPlayButtonTips, which the click and touch
        // listeners below rely on.
        m_handler = new MyHandler(null, (TextView) findViewById(R.id.playButtonTips));
        m_etSsid = (EditText) findViewById(R.id.et_playText_ssid);
        m_etPsw = (EditText) findViewById(R.id.et_playText_psd);
        m_lvSsid = (ListView) findViewById(R.id.lv_list);
        m_spinner = (Spinner) findViewById(R.id.spinner);
        m_llListssid = (LinearLayout) findViewById(R.id.layout_listssid);
        m_progressConfig = (ProgressBar) findViewById(R.id.config_progress);
        m_btnConfig = (Button) findViewById(R.id.btn_voicePlay);
        final ImageButton ivWifiicon = (ImageButton) findViewById(R.id.iv_wifiicon);


        //注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        // Listens for supplicant connection changes and network state changes so the SSID field
        // follows the phone's current Wi-Fi. The other two actions are received but not acted on
        // by the receiver.
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(broadcastReceiver, intentFilter);

        ivWifiicon.setTag(ivWifiicon);
        ivWifiicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_tvPlayButtonTips.setText("");
                ivWifiicon.setBackgroundResource(R.drawable.all_down);
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(m_etPsw.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // The SSID dropdown can open only if a scan in onResume filled m_aryStrSsid.
                // Otherwise it stays hidden and the arrow icon is reset.
                if (m_aryStrSsid != null && m_aryStrSsid.length > 0) {
                    if (m_llListssid.isShown()) {
                        m_llListssid.setVisibility(View.GONE);
                        ivWifiicon.setBackgroundResource(R.drawable.dev_item_arrow);
                    } else {
                        m_llListssid.setVisibility(View.VISIBLE);
                        ivWifiicon.setBackgroundResource(R.drawable.all_down);

                    }
                } else {
                    m_llListssid.setVisibility(View.GONE);
                    ivWifiicon.setBackgroundResource(R.drawable.dev_item_arrow);

                }
            }
        });

        // Touching either text field clears an old error or status tip. Returning false lets the
        // field still take focus and show the keyboard.
        m_etPsw.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                m_tvPlayButtonTips.setText("");
                return false;
            }
        });

        m_etSsid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                m_tvPlayButtonTips.setText("");
                return false;
            }
        });

        m_btnConfig.setOnClickListener(new View.OnClickListener() {
            // Index into m_aryStrCmdNumber. It lives with this listener, so it restarts at 0 each
            // time the activity is created.
            int mark = 0;
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                m_progressConfig.setVisibility(View.VISIBLE);
                // Clicks 1 to 36 take indices 0 to 35 and post-increment. On click 37 mark equals
                // 36, so it is reset and "0" is used without advancing, and click 38 takes "0"
                // again. The number is picked before any validation, so a click rejected below
                // still uses one up.
                if (mark == m_aryStrCmdNumber.length) {
                    mark = 0;
                    m_strCmdNumber = m_aryStrCmdNumber[mark];
                } else {
                    m_strCmdNumber = m_aryStrCmdNumber[mark++];
                }

                // 数据
                String strSsid = m_etSsid.getText().toString();
                String strPsd = m_etPsw.getText().toString();

                //判明ssid 或 psw 是否为空
                if (TextUtils.isEmpty(strSsid)) {
                    m_tvPlayButtonTips.setTextColor(getResources().getColor(R.color.red));
                    m_tvPlayButtonTips.setText(R.string.sound_recognition_ssid_empty);
                    m_progressConfig.setVisibility(View.INVISIBLE);
                    return;
                } else if (TextUtils.isEmpty(strPsd) && !"NONE".equals(m_strPsdType)) {
                    m_tvPlayButtonTips.setTextColor(getResources().getColor(R.color.red));
                    m_tvPlayButtonTips.setText(R.string.sound_recognition_ssid_empty);
                    m_progressConfig.setVisibility(View.INVISIBLE);
                    return;

                    //wifi名+密码
                } else if (strSsid.length() > 24 || strPsd.length() > 24) {
                    m_tvPlayButtonTips.setTextColor(getResources().getColor(R.color.red));
                    m_tvPlayButtonTips.setText(R.string.sound_recognition_psd_and_ssid_length);
                    m_progressConfig.setVisibility(View.INVISIBLE);
                    return;
                }

                // 判断指令码是否重复
                SharedPreferences sps = getSharedPreferences(MaApplication.getPreferencesName(), Context.MODE_PRIVATE);
                // The number picked this click is compared with the last one saved. An equal value
                // is refused, and a different one is committed right away, before the remaining
                // checks and before anything is played.
                String infoCmdNumber = sps.getString("CMD_NUMBER", null);
                if (infoCmdNumber != null && infoCmdNumber.equals(m_strCmdNumber)) {
                    m_tvPlayButtonTips.setTextColor(getResources().getColor(R.color.red));
                    m_tvPlayButtonTips.setText(R.string.sound_recognition_cmd_number_repeat);
                    m_progressConfig.setVisibility(View.INVISIBLE);
                    return;
                } else { // 不重复，则存入
                    SharedPreferences.Editor spsEdit = sps.edit();
                    spsEdit.putString("CMD_NUMBER", m_strCmdNumber);
                    spsEdit.commit();
                }

                // 根据指令码规则创建指令码
                if (!MatchRegular(m_strCmdWord)) {
                    m_tvPlayButtonTips.setTextColor(getResources().getColor(R.color.red));
                    m_tvPlayButtonTips.setText(R.string.sound_recognition_cmd_word_not_requirements);
                    m_progressConfig.setVisibility(View.INVISIBLE);
                    return;
                }

                // MatchRegular accepts exactly one ASCII letter or digit, so the command word and
                // command number must each be one character long.
                if (!MatchRegular(m_strCmdNumber)) {
                    m_tvPlayButtonTips.setTextColor(getResources().getColor(R.color.red));
                    m_tvPlayButtonTips.setText(R.string.sound_recognition_cmd_number_not_requirements);
                    m_progressConfig.setVisibility(View.INVISIBLE);
                    return;
                }

                // 取设备ID的MD5前四位作为设备特征
                String strMd5 = Md5Util.encrypt(m_strDevId);
                // Takes the first four characters of the lower-cased digest as the device feature.
                String strdevFeature = strMd5.toLowerCase().substring(0, 4);
                // The layout is word, number, feature, then ".type.ssid.password". Example: with
                // type WPA, a 24-character SSID and a 20-character password, the length is
                // 1+1+4+1+3+1+24+1+20 = 56, which the 54 limit below rejects.
                String strCommandData = m_strCmdWord + m_strCmdNumber + strdevFeature + "." + m_strPsdType + "." + strSsid + "." + strPsd;

                // The log line repeats the command but puts *** in place of the password.
                LogUtil.d("strCommandData=" + m_strCmdWord + m_strCmdNumber + strdevFeature + "." + m_strPsdType + "." + strSsid + ".***");

                // The combined command may hold at most 54 characters, so the two 24-character
                // field limits alone do not guarantee it fits.
                if (strCommandData.length() > 54) {
                    m_tvPlayButtonTips.setTextColor(getResources().getColor(R.color.red));
                    m_tvPlayButtonTips.setText(R.string.sound_recognition_cmd_length);
                    m_progressConfig.setVisibility(View.INVISIBLE);
                    return;
                }

                // The button is disabled only when MSG_PLAY_START arrives, so it stays clickable
                // between this call and that callback.
                String encodeData = DataEncoder.encodeString(strCommandData);
                m_voicePlayer.play(encodeData);
            }
        });

        //选择psw类型
        m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // m_strPsdType holds no value until the spinner reports a selection.
                m_strPsdType = m_aryStrPsdType[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The music stream is set to 60% of its maximum before the recognizer starts.
        autoSetAudioVolumn();
        m_voiceRecognizer.start();
    }


    /**
     * Pattern.matches must match the whole input against a one-character class, so "a" passes
     * while "ab" and "" fail.
     */
    private boolean MatchRegular(String str) {
        //定义正则表达式
        Pattern p = Pattern.compile("[A-Za-z0-9]");
        Matcher m = p.matcher(str);
        return m.matches();
    }

    public void autoSetAudioVolumn() {
        AudioManager audioManager = (AudioManager) this
                .getSystemService(Context.AUDIO_SERVICE);
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The product is truncated by the int cast, so a maximum of 15 gives (int) 9.0 = 9.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVol * 0.6), 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recognition is stopped whenever the screen is paused and restarted in onResume, so the
        // recognizer runs only while the activity is in front.
        m_voiceRecognizer.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate, so on first launch start() is called a second time here.
        m_voiceRecognizer.start();

        // The SSID field is filled with the current network only while Wi-Fi is enabled. Otherwise
        // it keeps its previous text.
        NetworkManager networkManager = new NetworkManager(this);
        if (networkManager.getWifiManager().isWifiEnabled()) {
            String currentSSID = networkManager.getCurrentSSID();
            m_etSsid.setText(currentSSID);
        }
        //WiFiScan
        m_listLocal = networkManager.getWifiManager().getScanResults();
        // With zero scan results m_aryStrSsid is not rebuilt, so the previous list stays in use.
        final int count = m_listLocal.size();
        if (count > 0) {
            m_aryStrSsid = new String[count];
            for (int i = 0; i < count; ++i) {
                ScanResult scanResult = m_listLocal.get(i);
                m_aryStrSsid[i] = scanResult.SSID;
            }
        }
        // Each SSID becomes a one-entry map keyed "ssid", which SimpleAdapter binds to tv_title in
        // each row.
        List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        if (m_aryStrSsid != null && m_aryStrSsid.length > 0) {
            for (String strSsid : m_aryStrSsid) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("ssid", strSsid);
                data.add(map);
            }
            SimpleAdapter adapter = new SimpleAdapter(this, data,
                    R.layout.item_wifi_ssid_name, new String[]{"ssid"},
                    new int[]{R.id.tv_title});
            m_lvSsid.setAdapter(adapter);
            m_lvSsid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    m_llListssid.setVisibility(View.GONE);
                    m_etPsw.setText("");
                    // Picking a network hides the list and clears the password so that one
                    // network's password is not sent with another network's name.
                    if (position < m_aryStrSsid.length)
                        m_etSsid.setText(m_aryStrSsid[position]);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {

        // The receiver is registered once in onCreate and unregistered here. The tone generator is
        // freed because it holds an audio resource.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        toneGenerator.release();
        super.onDestroy();
    }

    /**
     * Runs on the main thread and writes directly to the SSID field.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //接收网络变化的广播
            String action = intent.getAction();

            // A supplicant disconnect clears the SSID field. The extra defaults to false, so a
            // missing extra is also treated as disconnected.
            if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                if (!connected) {
                    m_etSsid.setText("");
                }
            }

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo netinfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                int iNetType = netinfo.getType();
                NetworkInfo.DetailedState detailedState = netinfo.getDetailedState();
                // Only the CONNECTED detailed state fills the SSID field and re-enables editing of
                // it. Intermediate states are ignored.
                boolean isConnected = (detailedState == NetworkInfo.DetailedState.CONNECTED);
                if (isConnected) {
                    m_bIsNetworkConnecting = true;

                    WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
                    WifiInfo info = wifiManager.getConnectionInfo();
                    m_etSsid.setText(NetworkManager.removeSSIDQuotes(info.getSSID()));
                    m_etSsid.setEnabled(true);
                    m_etSsid.setFocusable(true);
                    m_etSsid.setFocusableInTouchMode(true);

                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    // DhcpInfo stores the gateway with its first octet in the low byte, so
                    // 0x0101A8C0 formats as 192.168.1.1.
                    int ip = dhcpInfo.gateway;

                    String devIP = String.format("%d.%d.%d.%d",
                            (ip & 0xff),
                            (ip >> 8 & 0xff),
                            (ip >> 16 & 0xff),
                            (ip >> 24 & 0xff));
                }
            }
        }
    };

    /**
     * Inner class that can reach the activity's views and tone generator.
     */
    class MyHandler extends Handler {

        /**
         * The first argument is ignored. Only the tip view is stored, and it is stored in the
         * activity field.
         */
        public MyHandler(TextView recogTextView, TextView playButtonTips) {
            m_tvPlayButtonTips = playButtonTips;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RECG_TEXT) {
                String text = (String) msg.obj;
                // A non-empty text is taken as a successful reply: it plays a beep, shows the
                // success tip and hides the progress bar. The decoded text itself is not
                // displayed.
                if (text != null && text.length() > 0) {
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                    m_tvPlayButtonTips.setTextColor(getResources().getColor(R.color.black));
                    m_tvPlayButtonTips.setText(R.string.sound_recognition_ok);
                    m_progressConfig.setVisibility(View.INVISIBLE);
                }
            } else if (msg.what == MSG_RECG_START) {
                // 识别开始时不做处理
            } else if (msg.what == MSG_PLAY_START) {
                // The button stays unclickable from play start until MSG_PLAY_END, which blocks a
                // second play from starting over the first.
                m_btnConfig.setClickable(false);
                m_tvPlayButtonTips.setTextColor(getResources().getColor(R.color.black));
                m_tvPlayButtonTips.setText(R.string.sound_recognition_play_in);
            } else if (msg.what == MSG_PLAY_STEP) {
                String text = (String) msg.obj;
            } else if (msg.what == MSG_PLAY_END) {
                // Play end makes the button clickable again and clears the tip and progress. A
                // later recognizer success can still show its own tip after this.
                m_btnConfig.setClickable(true);
                m_tvPlayButtonTips.setText("");
                m_progressConfig.setVisibility(View.INVISIBLE);
            }

            super.handleMessage(msg);
        }
    }
}
