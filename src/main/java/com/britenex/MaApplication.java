package com.britenex;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.activity.defense.MaAlarmVideoActivity;
import com.activity.defense.MaDeviceAlarmDialogActivity;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.baidu.mapapi.SDKInitializer;
import com.database.MaDataBase;
import com.google.FcmPush;
import com.seldeto.manage.NetManage;
import com.service.PushService;
import com.tech.struct.StructDocument;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.util.AlarmUtil;
import com.util.DeviceUuidFactory;
import com.util.PollingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Application subclass that keeps app-wide state in static fields and static helpers: push setup,
 * alarm broadcast handling, storage paths, preferences and location. Static state exists
 * separately in each process of the app.
 */
public class MaApplication extends Application
{
    /*************************************************************************
     *
     * 常量定义
     *
     *************************************************************************/
    public static final String TAG = "SmartDefense";

    // XML PUSH数据更新动作
    // 动作
    public static final String ACTION_ALARM_XML = "ACTION_ALARM_XML";
    // IT使用:ACTION
    public static final String IT_ACTION = "IT_ACTION";
    // IT使用:ALARM_INFO
    public static final String IT_ALARM_INFO = "IT_ALARM_INFO";

    // JSON PUSH数据更新动作
    // 动作
    public static final String ACTION_ALARM_JSON = "ACTION_ALARM_JSON";

    // UPDATE数据更新动作
    // 动作
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    public static final String IT_UPDATE_DEV_LIST = "IT_UPDATE_DEV_LIST";
    public static final String IT_DEV_ID = "IT_DEV_ID";

    public static final String IT_ALARM_STATUS = "AlarmStatus";

    public static final String IT_DEV_CH = "IT_DEV_CH";
    public static final String IT_DEV_DID = "IT_DEV_DID";
    public static final String IT_DEV_TYPE = "IT_DEV_TYPE";
    public static final String IT_HMDATA = "IT_HMDATA";

    // 推送服务参数
    public static final String IT_PUSH_ACCOUNT = "IT_PUSH_ACCOUNT";
    public static final String IT_PUSH_ADDRESS = "IT_PUSH_ADDRESS";
    public static final String IT_PUSH_ENABLE = "IT_PUSH_ENABLE";
    public static final String IT_PUSH_IDENTITY_ID = "IT_PUSH_IDENTITY_ID";
    public static final String IT_PUSH_PEM = "IT_PUSH_PEM";
    public static final String IT_PUSH_PORT = "IT_PUSH_PORT";
    public static final String IT_PUSH_PSW = "IT_PUSH_PSW";
    public static final String IT_PUSH_TOKEN = "IT_PUSH_TOKEN";

    /**
     * The values of these SP_ constants are the keys stored on disk. Changing one loses what was
     * saved under the old key.
     */
    public static final String SP_AUTO_LOGIN = "SP_AUTO_LOGIN";

    public static final String SP_PUSH_SWITCH = "SP_PUSH_SWITCH";

    public static final String SP_HAVE_P2P = "SP_HAVE_P2P";

    public static final String SP_RECORD = "SP_RECORD";

    public static final String SP_P2P_ADDRESS = "SP_P2P_ADDRESS";

    public static final String SP_USER_DB_ID = "SP_USER_DB_ID";

    public static final String SP_JI_GUANG_TOKEN = "SP_JI_GUANG_TOKEN";

    public static final String SP_XIN_GE_TOKEN = "SP_XIN_GE_TOKEN";

    public static final String SP_PUSH_TOKEN = "SP_PUSH_TOKEN";

    public static final String SP_FCM_TOKEN = "SP_FCM_TOKEN";

    public static final String SP_AREA_ID = "SP_AREA_ID";

    public static final String SP_ACCOUNT_SET_INFO = "SP_ACCOUNT_SET_INFO";
    /*************************************************************************
     *
     * 全局变量
     *
     *************************************************************************/
    // 是否已设置参数
    private static boolean m_bIsSetPara = false;
    // 是否需要显示升级框
    private static boolean m_bIsShowUpdateDialog = false;
    // 是否设备报警显示状态
    private static boolean m_bIsAlarmDevice = true;
    // 设备列表主设备
    private static List<HashMap<String, Object>> m_listMapMainDev;

    // 安装包名称
    private static String m_strApkUpdateName;
    // app前后台状态
    private static boolean m_bIsAppOnForeground = false;
    /**
     * Both stay 0.0 until the first location callback.
     */
    private static double m_dCurrentla;
    private static double m_dCurrentlon;
    private static String m_strAddress;
    private static LocationClient m_locationClient;
    private static BaiDuLocationListener m_baiDuLocationListener;

    /**
     * Both are set only by initVersionInfo in the main process. Mode 0 is meian push only, 1
     * JPush, 2 XG and 3 FCM in the switches below.
     */
    private static boolean m_bIsDoublePush;
    private static int m_s32PushMode;

    private static int m_s32DevType;

    /***************************************************************************
     * 
     * 类功能实现
     * 
     * 
     **************************************************************************/
    // 应用程序context
    private static Context m_context;

    // 数据库类实例
    private static MaDataBase m_dataBase;

    // 音效资源
    private SoundPool m_soundPool;

    private static boolean m_bIsPtzMirror = true;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // m_context has to be set before isMainProcess and every static helper below, since they
        // all read it. A ContentProvider's onCreate runs before this method, so calling these
        // helpers from one would hit a null context.
        m_context = getApplicationContext();
        LogUtil.setCustomTagPrefix(TAG);
        LogUtil.d("onCreate isMainProcess=" + isMainProcess());
        // Android runs onCreate once in every process of the app, and only the process named
        // exactly after the package counts as main. The database, sound pool, alarm receiver and
        // push setup are created only there. In any other process m_dataBase and m_soundPool stay
        // null, and the push mode fields keep their defaults, so code reached from such a process
        // must not rely on them.
        if (isMainProcess())
        {
            // 初始化版本信息
            initVersionInfo();
            // 注册广播接收器
            registerBoradcastReceiver();
            // 创建数据库
            m_dataBase = new MaDataBase(this);
            m_s32DevType = 0;
            // 音效加载
            m_soundPool = new SoundPool(6, AudioManager.STREAM_SYSTEM, 5);
            // Loading is asynchronous, and the third argument is priority, not the sound ID. A
            // play request made before a sample has finished loading plays nothing.
            m_soundPool.load(this, R.raw.stay, 1);// 即停布防
            m_soundPool.load(this, R.raw.disarm, 2);// 撤防
            m_soundPool.load(this, R.raw.arm, 3);// 布防
            m_soundPool.load(this, R.raw.offline, 4);// 设备离线
            m_soundPool.load(this, R.raw.online, 5);// 设备上线
            m_soundPool.load(this, R.raw.alarm, 6);
            m_soundPool.load(this, R.raw.arm_sound, 7);
            m_soundPool.load(this, R.raw.beep, 8);
            // 极光推送、信鸽推送
            initPush();
        }
    }

    /**
     * These fixed values select the push setup. Mode 2 registers XG push in initPush, and double
     * push makes setupPushService start the meian PushService alongside it.
     */
    private void initVersionInfo()
    {
        m_bIsDoublePush = true;
        m_s32PushMode = 2;
    }

    private void initPush()
    {
        // Mode 0 and any unknown mode register no third-party push here. The meian PushService is
        // started later by setupPushService.
        switch (m_s32PushMode)
        {
            default:
                LogUtil.d("Init meian push");
                break;
            case 1:
                // 极光推送
                JPushInterface.setDebugMode(true);
                JPushInterface.init(m_context);
                // This reads the JPush token already stored in preferences. Nothing in this method
                // saves a new one, so on a first launch the stored push token is empty.
                savePushToken(getJiGuangToken());
                LogUtil.d("PUSH_MODE_JIGUANG id=" + getJiGuangToken());
                break;
            case 2:
                // 信鸽推送
                XGPushConfig.enableDebug(m_context, true);
                XGPushManager.registerPush(m_context, "APP", new XGIOperateCallback()
                {
                    @Override
                    public void onSuccess(Object data, int s32Flag)
                    {
                        LogUtil.i("XinGe onSuccess() : " + data);
                        // The callback data is taken as the token string, and the generic push
                        // token is refreshed from it right after.
                        saveXinGeToken((String) data);
                        savePushToken(getXinGeToken());
                    }

                    @Override
                    public void onFail(Object data, int s32ErrCode, String strMsg)
                    {
                        LogUtil.e("XinGe onFail() : " + data + ", s32ErrCode = " + s32ErrCode + ", strMsg = "
                                + strMsg);
                    }
                });

                XGPushManager.enableService(m_context, true);
                savePushToken(getXinGeToken());
                LogUtil.d("PUSH_MODE_XINGE id=" + getXinGeToken());
                break;
            case 3:
                // 谷歌推送
                FcmPush.init(m_context);
                savePushToken(getFcmToken());
                LogUtil.d("Init fcm push id=" + getFcmToken());
                break;
        }
    }

    public static Context getContext()
    {
        return m_context;
    }

    public static int getPushMode()
    {
        return m_s32PushMode;
    }

    public static void setMainAreaList(List<HashMap<String, Object>> listMapMainArea)
    {
        m_listMapMainArea = listMapMainArea;
    }

    public static List<HashMap<String, Object>> getMainAreaList()
    {
        return m_listMapMainArea;
    }

    private static List<HashMap<String, Object>> m_listMapMainArea;

    public static void setMainDevList(List<HashMap<String, Object>> listMapMainDev)
    {
        m_listMapMainDev = listMapMainDev;
    }

    public static List<HashMap<String, Object>> getMainDevList()
    {
        return m_listMapMainDev;
    }

    public static void setSubAreaList(List<HashMap<String, Object>> listMapSubArea)
    {
        m_listMapSubArea = listMapSubArea;
    }

    public static List<HashMap<String, Object>> getSubAreaList()
    {
        return m_listMapSubArea;
    }

    private static List<HashMap<String, Object>> m_listMapSubArea;

    public static void setSubDevList(List<HashMap<String, Object>> listMapSubDev)
    {
        m_listMapSubDev = listMapSubDev;
    }

    public static List<HashMap<String, Object>> getSubDevList()
    {
        return m_listMapSubDev;
    }

    private static List<HashMap<String, Object>> m_listMapSubDev;

    public static void setIsSetPara(boolean bIsSetPara)
    {
        m_bIsSetPara = bIsSetPara;
    }

    public static boolean isSetPara()
    {
        return m_bIsSetPara;
    }

    public static void setIsShowUpdateDialog(boolean bIsShowUpdateDialog)
    {
        m_bIsShowUpdateDialog = bIsShowUpdateDialog;
    }

    public static boolean isShowUpdateDialog()
    {
        return m_bIsShowUpdateDialog;
    }

    public static String getApkDataFilePath()
    {
        return m_context.getFilesDir().toString();
    }

    public static boolean isPtzMirror()
    {
        // m_bIsPtzMirror is never changed in this class, so this always returns true.
        return m_bIsPtzMirror;
    }

    public static String getApkUpdateName()
    {
        return m_strApkUpdateName;
    }

    public static void setApkUpdateName(String strApkName)
    {
        m_strApkUpdateName = strApkName;
    }

    public static String getUuidPath()
    {
        String strUuidPath = getRootPath() + "/Uuid";
        File fileDir = new File(strUuidPath);
        if (!fileDir.exists())
            fileDir.mkdirs();

        return strUuidPath;
    }

    // 获取根路径
    public static String getRootPath()
    {
        String strRootPath;
        // The root is the external storage directory plus "/SmartDefense" when external storage is
        // mounted, else the app's internal files directory. The choice is made on every call, so a
        // path returned earlier may belong to the other root after the storage state changes.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED))// 外部存储可用
        {
            strRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + TAG;
        } else
        {
            strRootPath = getApkDataFilePath();
        }
        File fileDir = new File(strRootPath);
        if (!fileDir.exists())
            fileDir.mkdirs();

        return strRootPath;
    }

    // 本地录像存储路径
    public static String getLocalVideoPath()
    {
        String strVideoPath = getRootPath() + "/Local";
        File fileDir = new File(strVideoPath);
        if (!fileDir.exists())
            fileDir.mkdirs();

        return strVideoPath;
    }

    /**
     * Get picture path
     */
    public static String getPicPath()
    {
        // This ends with "/", like getZoomPicture. The Uuid, Local and UpLoad paths do not, so
        // their callers add the separator themselves.
        String strPicPath = getRootPath() + "/Picture" + "/";
        File fileDir = new File(strPicPath);
        if (!fileDir.exists())
            fileDir.mkdirs();

        return strPicPath;
    }

    public static String getZoomPicture()
    {
        String strZoomPicture = getRootPath() + "/ZoomPicture" + "/";
        File fileDir = new File(strZoomPicture);
        if (!fileDir.exists())
            fileDir.mkdirs();

        return strZoomPicture;
    }

    /**
     * This is the file name PreferenceManager uses for default preferences, so default preferences
     * and these helpers share one file.
     */
    public static String getPreferencesName()
    {
        return m_context.getPackageName() + "_preferences";
    }

    public static void setupPushService()
    {
        LogUtil.d("setupPushService=" + m_s32PushMode);
        // With double push the meian service always runs next to the vendor push chosen by the
        // mode. Without it, the meian service runs only in mode 0.
        if (m_bIsDoublePush)
        {
            startMeiAnPush();
            switch (m_s32PushMode)
            {
                case 0:
                    break;
                case 1:
                    // 极光推送
                    JPushInterface.resumePush(m_context);
                    break;
                case 2:
                    // 信鸽推送
                    XGPushManager.enableService(m_context, true);
                    break;
            }
        } else
        {
            switch (m_s32PushMode)
            {
                case 0:
                    startMeiAnPush();
                    break;
                case 1:
                    // 极光推送
                    JPushInterface.resumePush(m_context);
                    break;
                case 2:
                    // 信鸽推送
                    XGPushManager.enableService(m_context, true);
                    break;
            }
        }
    }

    /**
     * This mirrors setupPushService: with double push the meian service is stopped whatever the
     * mode. For XG the registration is removed and the service disabled.
     */
    public static void destroyPushService()
    {
        LogUtil.d("destroyPushService=" + m_s32PushMode);
        if (m_bIsDoublePush)
        {
            stopMeianPush();
            switch (m_s32PushMode)
            {
                case 0:
                    break;
                case 1:
                    JPushInterface.stopPush(m_context);
                    break;
                case 2:
                    XGPushManager.unregisterPush(m_context);
                    XGPushManager.enableService(m_context, false);
                    break;
                case 3:
                    FcmPush.unRegister();
                    break;
            }
        } else
        {
            switch (m_s32PushMode)
            {
                case 0:
                    stopMeianPush();
                    break;
                case 1:
                    JPushInterface.stopPush(m_context);
                    break;
                case 2:
                    XGPushManager.unregisterPush(m_context);
                    XGPushManager.enableService(m_context, false);
                    break;
                case 3:
                    FcmPush.unRegister();
                    break;
            }
        }
    }

    /**
     * Both the running service and the polling registered in startMeiAnPush are stopped. A later
     * startMeiAnPush then finds no running service and starts it again with current preferences.
     */
    public static void stopMeianPush()
    {
        LogUtil.d("stopMeianPush");
        Intent intent = new Intent(MaApplication.getContext(), PushService.class);
        intent.putExtra(IT_PUSH_ENABLE, false);
        MaApplication.getContext().stopService(intent);
        PollingUtil.stopPollingService(MaApplication.getContext(), PushService.class, "");
    }

    private static void startMeiAnPush()
    {
        LogUtil.d("startMeiAnPush");
        boolean bIsServiceRunning = false;

        ActivityManager manager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
        // Since API 26 this call returns only the caller's own services, which is all this check
        // looks for. The package name is compared as well as the class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (PushService.class.getName().equals(service.service.getClassName())
                    && m_context.getPackageName().equals(service.service.getPackageName()))
                bIsServiceRunning = true;
        }
        // The service is started only when it is not already running. The address, port, account,
        // password and token are therefore read from preferences at start time only. Values saved
        // later reach the service only after stopMeianPush and a fresh start.
        if (!bIsServiceRunning)
        {
            Intent intent = new Intent(m_context, PushService.class);
            intent.putExtra(IT_PUSH_ADDRESS, getPushIp());
            intent.putExtra(IT_PUSH_PORT, getPushPort());
            intent.putExtra(IT_PUSH_ACCOUNT, getAccount());
            intent.putExtra(IT_PUSH_PSW, getPassword());
            intent.putExtra(IT_PUSH_IDENTITY_ID, new DeviceUuidFactory(m_context).getDeviceUuid());
            intent.putExtra(IT_PUSH_ENABLE, true);
            intent.putExtra(IT_PUSH_PEM, 7);
            intent.putExtra(IT_PUSH_TOKEN, getPushToken());
            m_context.startService(intent);

            // The polling gets the same intent, so each periodic start carries the server settings
            // and token read above.
            PollingUtil.startPollingService(MaApplication.getContext(), intent, 60,
                    PushService.class);
            LogUtil.d("PushService success");
        } else
        {
            LogUtil.d("PushService fail");
        }
    }

    private BroadcastReceiver m_broadcastReceiverNotice = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String strAction = intent.getAction();
            if (strAction.equals(ACTION_ALARM_XML) || strAction.equals(ACTION_ALARM_JSON))
            {
                if (isMainProcess())
                    processNotifyMainThread(intent, strAction);
            } else if (strAction.equals(Intent.ACTION_SCREEN_ON))
                LogUtil.d("Screen on");
            else if (strAction.equals(Intent.ACTION_SCREEN_OFF))
                LogUtil.d("Screen off");
        }
    };

    private void registerBoradcastReceiver()
    {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(ACTION_ALARM_XML);
        myIntentFilter.addAction(ACTION_ALARM_JSON);
        myIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        myIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // The export flag argument exists from API 33, and apps targeting API 34 must pass it for
        // receivers of non-system broadcasts. Not exported means the two alarm actions arrive only
        // from this app. Screen on and off are system broadcasts and still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(m_broadcastReceiverNotice, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(m_broadcastReceiverNotice, myIntentFilter);
    }

    public static final String SP_PUSH_ADDRESS = "SP_PUSH_ADDRESS";
    public static final String SP_PUSH_PORT = "SP_PUSH_PORT";
    public static final String SP_REG_ADDRESS = "SP_REG_ADDRESS";
    public static final String SP_REG_PORT = "SP_REG_PORT";
    public static final String SP_LOGIN_ADDRESS = "SP_LOGIN_ADDRESS";
    public static final String SP_LOGIN_CUSTOM_ID = "SP_LOGIN_CUSTOM_ID";
    public static final String SP_LOGIN_PORT = "SP_LOGIN_PORT";
    public static final String SP_ACCOUNT = "SP_ACCOUNT";
    public static final String SP_PASSWORD = "SP_PASSWORD";
    public static final String SP_P2P_FLAG = "SP_P2P_FLAG";
    public static final String SP_USER_TYPE = "SP_USER_TYPE";
    /**
     * The stored key is the text "SP_RET_MARK_MAIN", not the constant's name.
     */
    public static final String SP_REQ_MARK_MAIN = "SP_RET_MARK_MAIN";
    public static final String SP_APP_VERVION = "SP_APP_VERVION";

    /**
     * The handler is created while the Application is constructed on the main thread, so it runs
     * on the main looper. Returning false lets the Handler's own handleMessage run after this
     * callback.
     */
    private Handler m_handler = new Handler(new Handler.Callback()
    {

        @Override
        public boolean handleMessage(Message msg)
        {

            switch (msg.what)
            {
                // Code 4660 carries a StructDocument. Only a reply whose last label is "Pos", the
                // label of the request built in sendLocation, is examined, and its Err value is
                // only logged.
                case 4660:
                    StructDocument stDocument = (StructDocument) msg.obj;
                    String[] arrayLabels = stDocument.getArrayLabels();

                    if (arrayLabels[arrayLabels.length - 1].equals("Pos"))
                    {
                        HashMap<String, String> mapLabel = XmlDevice.parseThird(stDocument.getDocument());
                        LogUtil.d("Err" + XmlDevice.getStrValue(mapLabel.get("Err")));
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Handles one alarm broadcast whose IT_ALARM_INFO holds either an XML document or a JSON
     * object, chosen by the action. Parsing only fills the locals. The shared block at the end
     * then acts only for a device found in the local database, and only when an alarm was parsed.
     */
    private void processNotifyMainThread(Intent intent, String strAction)
    {
        LogUtil.d("processNotifyMainThread");
        String strAlarmInfo = intent.getStringExtra(IT_ALARM_INFO);
        String strDevId = "";
        String strAlarmEvent = "";
        String strRelateIpcId = "";
        int s32RelateIpcCh = -1;
        String strAlarmName = "";
        boolean bIsAlarm = false;
        String strAlias = "";
        // XML
        if (strAction.equals(ACTION_ALARM_XML))
        {
            LogUtil.d("processNotifyMainThread " + ACTION_ALARM_XML);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] data = strAlarmInfo.getBytes();
            InputStream inStream = new ByteArrayInputStream(data);
            try
            {
                Document document = XmlDevice.parseInStreamToDoc(inStream);

                String[] arrayLabels = XmlDevice.getXmlLabel(document);
                String strLastLabel = arrayLabels[arrayLabels.length - 1];
                // Only documents whose last label is "InfoPush" are handled. InfoType 1 is an
                // alarm, 2 is an online or offline change handled completely here, and 4 is a
                // request to upload the current position. Any other type is ignored.
                if (strLastLabel.equals("InfoPush"))
                {
                    HashMap<String, String> mapLabel = XmlDevice.parseThird(document);
                    int s32InfoType = XmlDevice.getS32Value(mapLabel.get("InfoType"));
                    if (s32InfoType == 1)
                    {
                        strDevId = XmlDevice.getStrResult(mapLabel.get("DevId"));
                        strAlias = XmlDevice.getStrResult(mapLabel.get("Alias"));
                        strAlarmEvent = XmlDevice.getStrResult(mapLabel.get("AlarmEvent"));
                        strRelateIpcId = XmlDevice.getStrResult(mapLabel.get("RelateIpc"));
                        s32RelateIpcCh = XmlDevice.getS32Value(mapLabel.get("RelateChannel"));
                        strAlarmName = AlarmUtil.getAlarmtString(strAlarmEvent);
                        bIsAlarm = true;

                    } else if (s32InfoType == 2)
                    {
                        // State changes leave bIsAlarm false. After the toast, database update and
                        // broadcast, the shared block below does nothing more for them.
                        strDevId = XmlDevice.getStrResult(mapLabel.get("DevId"));
                        int s32AlarmState = XmlDevice.getS32Value(mapLabel.get("AlarmState"));

                        String strDevType = XmlDevice.getStrValue(mapLabel.get("DevType"));
                        int s32State = XmlDevice.getS32Value(mapLabel.get("State"));
                        strAlias = XmlDevice.getStrResult(mapLabel.get("Alias"));
                        if (s32State == 0)
                            ToastUtil.showTips(strAlias + "  " + getString(R.string.all_dev_offline));
                        else
                            ToastUtil.showTips(strAlias + "  " + getString(R.string.all_dev_online));
                        upDateState(strDevId, s32AlarmState, s32State, strDevType);
                        sendBroadcast(strDevId, s32AlarmState);

                    } else if (s32InfoType == 4)
                    {
                        LogUtil.d("收到主动上传位置信息命令");
                        // The position sent is whatever the location listener last stored, which
                        // is 0.0 for both until a fix has arrived.
                        sendLocation();
                    }
                }

            } catch (Exception e)
            {
                // Any parse failure leaves bIsAlarm false, so a malformed payload shows and plays
                // nothing.
                e.printStackTrace();
            }
        }
        // JSON
        else
        {
            LogUtil.d("processNotifyMainThread " + ACTION_ALARM_JSON);
            try
            {
                JSONObject jsonObject = new JSONObject(strAlarmInfo);
                // A JSON payload is an alarm only when "id" is present and not null. "s", "vid"
                // and "c" are then required too. If one is missing, getString or getInt throws,
                // bIsAlarm stays false and nothing is shown.
                if (!jsonObject.isNull("id"))
                {
                    strAlarmEvent = jsonObject.getString("s");
                    strDevId = jsonObject.getString("id");
                    strRelateIpcId = jsonObject.getString("vid");
                    s32RelateIpcCh = jsonObject.getInt("c");
                    // The JSON form carries no alias, so it is looked up in the local database by
                    // device id.
                    strAlias = m_dataBase.getDevAlias(strDevId);
                    strAlarmName = AlarmUtil.getAlarmtString(strAlarmEvent);
                    bIsAlarm = true;
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        // strDevId stays "" when nothing was parsed. Events for devices not in the local database
        // are dropped.
        if (m_dataBase.isExistDevId(strDevId))
        {
            if (bIsAlarm)
            {
                // 撤防
                if (strAlarmEvent.equals("1401"))
                {
                    if (TextUtils.isEmpty(strAlias))
                        ToastUtil.showTips(strDevId + "  " + getString(R.string.all_system_disarm));
                    else
                        ToastUtil.showTips(strAlias + "  " + getString(R.string.all_system_disarm));
                    // Event 1401 stores alarm state 1, 3401 stores 3 and 3441 stores 2. Each case
                    // writes the database, broadcasts ACTION_UPDATE with the same state and plays
                    // a sound.
                    upDateAlarmState(strDevId, 1);
                    sendBroadcast(strDevId, 1);
                    playSound(1);
                }
                // 布防
                else if (strAlarmEvent.equals("3401"))
                {
                    if (TextUtils.isEmpty(strAlias))
                        ToastUtil.showTips(strDevId + "  " + getString(R.string.all_system_arm));
                    else
                        ToastUtil.showTips(strAlias + "  " + getString(R.string.all_system_arm));
                    upDateAlarmState(strDevId, 3);
                    sendBroadcast(strDevId, 3);
                    playSound(3);

                }
                // 即停布防
                else if (strAlarmEvent.equals("3441"))
                {
                    if (TextUtils.isEmpty(strAlias))
                        ToastUtil.showTips(strDevId + "  " + getString(R.string.all_system_stay));
                    else
                        ToastUtil.showTips(strAlias + "  " + getString(R.string.all_system_stay));
                    upDateAlarmState(strDevId, 2);
                    sendBroadcast(strDevId, 2);
                    playSound(2);
                } else
                {
                    // Every other event counts as an alarm. Its sound plays first, regardless of
                    // the push switch or the alarm display flag checked below.
                    playSound(8);
                    // -1 is the initial channel value, so video is shown only when the payload
                    // named both a related camera id and a channel. The raw payload is handed on
                    // and parsed again by that activity.
                    if (!TextUtils.isEmpty(strRelateIpcId) && s32RelateIpcCh != -1)
                        showAlarmVideoActivity(strAction, strAlarmInfo);
                    else
                    {
                        // An empty alarm name falls back to a generic text.
                        if (TextUtils.isEmpty(strAlarmName))
                            strAlarmName = getResources().getString(R.string.alarm_wrong);
                        // The dialog needs both the stored push switch, on by default, and the
                        // in-memory flag from setAlarmDevice, true at start. The alias is shown
                        // when known, else the device id.
                        if (isPushSwitch() && m_bIsAlarmDevice)
                        {
                            if (TextUtils.isEmpty(strAlias))
                                showAlarmDialog(strDevId, strAlarmName);
                            else
                                showAlarmDialog(strAlias, strAlarmName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a "Pat"/"Pos" request with the account, the device uuid, the user db id and the last
     * known coordinates. It is sent through NetManage with m_handler for the reply. Height 0 and
     * For 1 are fixed values.
     */
    private void sendLocation()
    {
        HashMap<String, String> editMapLabel = new HashMap<String, String>();
        editMapLabel.put("Account", XmlDevice.setStrValue(MaApplication.getAccount()));
        editMapLabel.put("IdentityId", XmlDevice.setStrValue(new DeviceUuidFactory(MaApplication.this)
                .getDeviceUuid()));
        editMapLabel.put("UserDbId", XmlDevice.setS32Value(MaApplication.getUserDbId()));
        // Coordinates are in the bd09ll system set in initLbs and formatted by string
        // concatenation, e.g. 36.65 gives "36.65" and no fix gives "0.0".
        editMapLabel.put("Longitude", XmlDevice.setStrValue("" + MaApplication.getCurrentlon()));
        editMapLabel.put("Latitude", XmlDevice.setStrValue("" + MaApplication.getCurrentla()));
        editMapLabel.put("Height", XmlDevice.setS32Value(0));
        editMapLabel.put("For", XmlDevice.setS32Value(1));
        editMapLabel.put("UserData", XmlDevice.setStrValue(""));

        byte[] bytesXml = XmlDevice.setSimplePara("Pat", "Pos", editMapLabel, null);

        NetManage.getSingleton().reqTap(m_handler, bytesXml, 3745);
    }

    private void showAlarmDialog(String strAlias, String strAlarmCodeName)
    {
        Intent intent = new Intent(this, MaDeviceAlarmDialogActivity.class);
        // Starting an activity from the Application context, outside any activity task, requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ALARM_DEV_ALIAS", strAlias);
        intent.putExtra("ALARM_CODE_NAME", strAlarmCodeName);
        startActivity(intent);
    }

    private void showAlarmVideoActivity(String strAction, String strAlarmInfo)
    {
        Intent intent = new Intent(this, MaAlarmVideoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(IT_ACTION, strAction);
        // Both the action and the raw payload are forwarded, so the activity can tell XML from
        // JSON itself.
        intent.putExtra(IT_ALARM_INFO, strAlarmInfo);
        startActivity(intent);
    }

    // 更新数据库
    public static void upDateState(String strDevId, int s32AlarmState, int s32State, String strDevType)
    {
        if (m_listMapMainDev == null)
            m_listMapMainDev = new ArrayList<HashMap<String, Object>>();
        else
            m_listMapMainDev.clear();
        m_listMapMainDev.addAll(m_dataBase.fetchDeviceAllData());
        for (int i = 0; i < m_listMapMainDev.size(); i++)
        {
            if (((String) m_listMapMainDev.get(i).get("DevId")).equals(strDevId))
            {
                m_listMapMainDev.get(i).put("AlarmState", XmlDevice.changeS32ToStr(s32AlarmState));
                // 0离线，1在线
                m_listMapMainDev.get(i).put("DevState", XmlDevice.changeS32ToStr(s32State));
                m_listMapMainDev.get(i).put("DevType", strDevType);
                break;
            }
        }
        m_dataBase.insertDeviceInfo(m_listMapMainDev);

    }

    /**
     * Same reload, modify and write cycle as upDateState, changing only AlarmState.
     */
    public static void upDateAlarmState(String strDevId, int s32AlarmState)
    {
        if (m_listMapMainDev == null)
            m_listMapMainDev = new ArrayList<HashMap<String, Object>>();
        else
            m_listMapMainDev.clear();
        m_listMapMainDev.addAll(m_dataBase.fetchDeviceAllData());
        for (int i = 0; i < m_listMapMainDev.size(); i++)
        {
            if (((String) m_listMapMainDev.get(i).get("DevId")).equals(strDevId))
            {
                m_listMapMainDev.get(i).put("AlarmState", XmlDevice.changeS32ToStr(s32AlarmState));
                break;
            }
        }
        m_dataBase.insertDeviceInfo(m_listMapMainDev);
    }

    /**
     * Same cycle for DevAlias, but this method does not create the list. setMainDevList or one of
     * the update methods above must have run first.
     */
    public static void upDevAlias(String strDevId, String strAlias)
    {
        m_listMapMainDev.clear();
        m_listMapMainDev.addAll(m_dataBase.fetchDeviceAllData());
        for (int i = 0; i < m_listMapMainDev.size(); i++)
        {
            if (((String) m_listMapMainDev.get(i).get("DevId")).equals(strDevId))
            {
                m_listMapMainDev.get(i).put("DevAlias", strAlias);
                break;
            }
        }
        m_dataBase.insertDeviceInfo(m_listMapMainDev);
    }

    /**
     * A static helper with a different signature from Context.sendBroadcast(Intent). Receivers of
     * ACTION_UPDATE read the device id under IT_DEV_ID and the state under IT_ALARM_STATUS, whose
     * key text is "AlarmStatus".
     */
    public static void sendBroadcast(String strDevId, int s32AlarmState)
    {
        Intent intent = new Intent(ACTION_UPDATE);
        intent.putExtra(IT_DEV_ID, strDevId);
        intent.putExtra(IT_ALARM_STATUS, s32AlarmState);
        getContext().sendBroadcast(intent);
    }

    /**
     * play() takes the ID returned by load(), and these numbers rely on IDs being handed out from
     * 1 in the load order of onCreate. So 4 is offline, 5 online, 7 arm_sound and 8 beep. Events
     * 1, 2 and 3 all play beep and event 8 plays arm_sound. Other event numbers play nothing. Each
     * call plays once at full volume on both channels at normal rate.
     */
    private void playSound(int s32Event)
    {
        LogUtil.d("playSound=" + s32Event);
        if (s32Event == 2)
        // 即停布防
        {
            m_soundPool.play(8, 1, 1, 0, 0, 1);
        } else if (s32Event == 1)
        // 撤防
        {
            m_soundPool.play(8, 1, 1, 0, 0, 1);
        }

        else if (s32Event == 3)
        // 布防
        {
            m_soundPool.play(8, 1, 1, 0, 0, 1);
        }

        else if (s32Event == 9)
        // 设备离线
        {
            m_soundPool.play(4, 1, 1, 0, 0, 1);
        }

        else if (s32Event == 10)
        // 设备在线
        {
            m_soundPool.play(5, 1, 1, 0, 0, 1);
        } else if (s32Event == 8)
        {
            m_soundPool.play(7, 1, 1, 0, 0, 1);
        }

    }

    // 判断当前的进程是否为主进程名
    public static boolean isMainProcess()
    {
        String strPkgName = m_context.getPackageName();
        String strCurProcessName = getCurProcessName(m_context);

        // A secondary process is named package plus ":" plus a suffix. For example, "pkg:push"
        // gives false and "pkg" gives true. When the current pid is not found the name is null,
        // and the process is treated as not main.
        return (null != strCurProcessName && -1 == strCurProcessName.indexOf(strPkgName + ":"));

    }

    public static String getCurProcessName(Context context)
    {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses())
        {
            if (appProcess.pid == pid)
            {
                return appProcess.processName;
            }
        }
        return null;
    }

    public static boolean isScreenLocked()
    {
        KeyguardManager keyguardManager = (KeyguardManager) m_context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Only the process named exactly like the package counts, so a foreground secondary process
     * does not. This is computed on each call and is separate from the flag kept by
     * setIsAppForeground.
     */
    public static boolean isAppOnForeground()
    {
        boolean flag = false;
        ActivityManager activityManager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = m_context.getPackageName();
        // Returns a list of application processes that are running on the
        // device
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return flag;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                flag = true;
                break;
            }
        }
        return flag;
    }

    public static String getP2pAddress()
    {
        // MODE_MULTI_PROCESS makes getSharedPreferences reload the file when another process has
        // changed it, so values written in a secondary process are read here. Every getter and
        // setter below opens the file the same way.
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(SP_P2P_ADDRESS, "");
    }

    public static void saveP2pAddress(String strValue)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SP_P2P_ADDRESS, strValue);
        // commit writes synchronously before returning, so another process opening the file
        // afterwards sees the new value. Its result is not checked.
        editor.commit();
    }

    /***************************************************************************
     * 
     * 推送服务器相关配置
     * 
     **************************************************************************/
    // 获取P2P标志
    public static String getP2pFlag()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(SP_P2P_FLAG, "");
    }

    // 保存P2P标志
    public static void saveP2pFlag(String strValue)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SP_P2P_FLAG, strValue);
        editor.commit();
    }

    public static String getPushToken()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(SP_PUSH_TOKEN, "");
    }

    public static void savePushToken(String strValue)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SP_PUSH_TOKEN, strValue);

        editor.commit();
    }

    public static String getJiGuangToken()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(SP_JI_GUANG_TOKEN, "");
    }

    public static void saveJiGuangToken(String strValue)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SP_JI_GUANG_TOKEN, strValue);
        editor.commit();
    }

    public static String getXinGeToken()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(SP_XIN_GE_TOKEN, "");
    }

    public static void saveXinGeToken(String strValue)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SP_XIN_GE_TOKEN, strValue);
        editor.commit();
    }

    public static String getFcmToken()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(SP_FCM_TOKEN, "");
    }

    public static void saveFcmToken(String strValue)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SP_FCM_TOKEN, strValue);
        editor.commit();
    }

    // 获取推送服务器Ip
    public static String getPushIp()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(SP_PUSH_ADDRESS, "");
    }

    // 保存推送服务器Ip
    public static void savePushIp(String strValue)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SP_PUSH_ADDRESS, strValue);
        editor.commit();
    }

    // 获取区域ID
    public static int getAreaId()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);

        // The area id defaults to 1, not 0, when none was saved.
        return sharedPreferences.getInt(SP_AREA_ID, 1);
    }

    // 保存区域ID
    public static void saveAreaId(int s32Value)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SP_AREA_ID, s32Value);
        editor.commit();
    }

    // 获取推送服务器端口
    public static int getPushPort()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getInt(SP_PUSH_PORT, 0);
    }

    // 保存推送服务器端口
    public static void savePushPort(int s32Value)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SP_PUSH_PORT, s32Value);
        editor.commit();
    }

    // 获取注册服务器地址
    public static String getRegAddress()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(SP_REG_ADDRESS, "");
    }

    // 保存注册服务器地址
    public static void saveRegAddress(String strValue)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SP_REG_ADDRESS, strValue);
        editor.commit();
    }

    // 获取注册服务器端口
    public static int getRegPort()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getInt(SP_REG_PORT, 0);
    }

    // 保存注册服务器端口
    public static void saveRegPort(int s32Value)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SP_REG_PORT, s32Value);
        editor.commit();
    }

    // 获取登录服务器地址
    public static String getLoginAddress()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(SP_LOGIN_ADDRESS, "www.login-server.example");
    }

    // 保存登录服务器地址
    public static void saveLoginAddress(String strValue)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SP_LOGIN_ADDRESS, strValue);
        editor.commit();
    }

    // 获取登录客户ID
    public static int getLoginCustomId()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getInt(SP_LOGIN_CUSTOM_ID, 13);
    }

    // 保存登录客户ID
    public static void saveLoginCustomId(int s32Value)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SP_LOGIN_CUSTOM_ID, s32Value);
        editor.commit();
    }

    // 获取登录服务器端口
    public static int getLoginPort()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getInt(SP_LOGIN_PORT, 7886);
    }

    // 保存登录服务器端口
    public static void saveLoginPort(int s32Value)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SP_LOGIN_PORT, s32Value);
        editor.commit();
    }

    /***************************************************************************
     * 
     * 设备连接方式
     * 
     **************************************************************************/
    // 获取设备连接方式
    public static int getConnectionMode(String strDevId)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        // The key is SP_P2P_FLAG followed by the device id, e.g. "abc" gives "SP_P2P_FLAGabc", and
        // 4 is returned for a device never saved. An empty id gives the key saveP2pFlag fills with
        // a string, and reading that as an int throws ClassCastException.
        return sharedPreferences.getInt(SP_P2P_FLAG + strDevId, 4);
    }

    // 保存设备连接方式
    public static void saveConnectionMode(String strDevId, int s32Value)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SP_P2P_FLAG + strDevId, s32Value);
        editor.commit();

    }

    // 获取账号
    public static String getAccount()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);

        return sharedPreferences.getString(SP_ACCOUNT, "");
    }

    // 保存账号
    public static void saveAccount(String strValue)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SP_ACCOUNT, strValue);
        editor.commit();
    }

    public static String getPassword()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(SP_PASSWORD, "");
    }

    public static void savePassword(String strValue)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SP_PASSWORD, strValue);
        editor.commit();
    }

    public static int getUserType()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getInt(SP_USER_TYPE, 0);
    }

    public static void saveUserType(int s32Value)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SP_USER_TYPE, s32Value);
        editor.commit();
    }

    public static int getMarkMain()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);

        return sharedPreferences.getInt(SP_REQ_MARK_MAIN, 0);
    }

    public static void saveMarkMain(int s32Value)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SP_REQ_MARK_MAIN, s32Value);
        editor.commit();
    }

    public static boolean isAutoLogin()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean(SP_AUTO_LOGIN, false);
    }

    public static void saveAutoLogin(boolean bIsFlag)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SP_AUTO_LOGIN, bIsFlag);
        editor.commit();
    }

    public static boolean isPushSwitch()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        // Defaults to on, so alarm dialogs show until the switch is saved as off.
        return sharedPreferences.getBoolean(SP_PUSH_SWITCH, true);
    }

    public static void savePushSwitch(boolean bIsFlag)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SP_PUSH_SWITCH, bIsFlag);
        editor.commit();
    }

    public static boolean isHaveP2p()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean(SP_HAVE_P2P, false);
    }

    public static void saveHaveP2p(boolean bIsFlag)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SP_HAVE_P2P, bIsFlag);
        editor.commit();
    }

    public static Set<String> getAccountSetInfo()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        // Returns null when nothing was saved. The returned set must not be modified; copy it
        // before changing and saving.
        return sharedPreferences.getStringSet(SP_ACCOUNT_SET_INFO, null);
    }

    public static void saveAccountSetInfo(Set<String> setString)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(SP_ACCOUNT_SET_INFO, setString);
        editor.commit();
    }

    public static boolean isRecordFlag(Context context)
    {
        // Reads through the given context, but the file name still comes from m_context, so
        // onCreate must have run.
        SharedPreferences sharedPreferences = context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean(SP_RECORD, true);
    }

    public static void setAlarmDevice(boolean bIsAlarmDevice)
    {
        m_bIsAlarmDevice = bIsAlarmDevice;
    }

    public static void saveRecodFlag(Context context, boolean bIsFlag)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SP_RECORD, bIsFlag);
        editor.commit();
    }

    public static int getUserDbId()
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getInt(SP_USER_DB_ID, 0);

    }

    public static void saveUserDbId(int s32UserDbId)
    {
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(getPreferencesName(),
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SP_USER_DB_ID, s32UserDbId);
        editor.commit();
    }

    public static double getCurrentla()
    {
        return m_dCurrentla;
    }

    public static double getCurrentlon()
    {
        return m_dCurrentlon;
    }

    public static String getAddress()
    {
        return m_strAddress;
    }

    public static String getUpLoadPath()
    {
        String strUpLoadPath = getRootPath() + "/UpLoad";
        File fileDir = new File(strUpLoadPath);
        if (!fileDir.exists())
            fileDir.mkdirs();

        return strUpLoadPath;
    }

    /**
     * Must run before startLbs or stopLbs, which use m_locationClient without a null check.
     */
    public static void initLbs()
    {
        LogUtil.d("initLbs");
        SDKInitializer.initialize(m_context);
        m_baiDuLocationListener = new BaiDuLocationListener();
        m_locationClient = new LocationClient(m_context);
        m_locationClient.registerLocationListener(m_baiDuLocationListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // bd09ll is the Baidu latitude and longitude system. The coordinates stored by the
        // listener and sent by sendLocation are in it.
        option.setCoorType("bd09ll");
        // While the client runs, a fix is requested every 5000 ms.
        option.setScanSpan(5000);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(false);
        option.setIsNeedLocationPoiList(false);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(true);
        option.setEnableSimulateGps(false);
        m_locationClient.setLocOption(option);
    }

    public static void startLbs()
    {
        m_locationClient.start();
        m_locationClient.requestLocation();
    }

    public static void stopLbs()
    {
        m_locationClient.stop();
    }

    /**
     * Receives fixes from the location client and keeps only latitude, longitude and address in
     * static fields, read by getCurrentla, getCurrentlon and getAddress.
     */
    public static class BaiDuLocationListener implements BDLocationListener
    {

        @Override
        public void onReceiveLocation(BDLocation location)
        {
            if (location == null)
                return;

            // Only a GPS, network or offline fix is stored; a callback reporting a failure keeps
            // the last good position.
            if (location.getLocType() == BDLocation.TypeGpsLocation
                    || location.getLocType() == BDLocation.TypeNetWorkLocation
                    || location.getLocType() == BDLocation.TypeOffLineLocation)
            {
                m_dCurrentla = location.getLatitude();
                m_dCurrentlon = location.getLongitude();
                m_strAddress = location.getAddrStr();
            }
            StringBuffer sb = new StringBuffer(256);
            sb.append("Time : ");
            sb.append(location.getTime());
            sb.append("\nError code : ");
            sb.append(location.getLocType());
            sb.append("\nLatitude : ");
            sb.append(location.getLatitude());
            sb.append("\nLontitude : ");
            sb.append(location.getLongitude());
            sb.append("\nRadius : ");
            sb.append(location.getRadius());
            if (location.getLocType() == BDLocation.TypeGpsLocation)
            {
                sb.append("\nSpeed : ");
                sb.append(location.getSpeed());
                sb.append("\nSatellite : ");
                sb.append(location.getSatelliteNumber());
                sb.append("\nHeight : ");
                sb.append(location.getAltitude());
                sb.append("\nDirection : ");
                sb.append(location.getDirection());
                sb.append("\nAddr : ");
                sb.append(location.getAddrStr());
                sb.append("\nDescribe : ");
                sb.append("Gps fix a position success");
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation)
            {
                sb.append("\nAddr : ");
                sb.append(location.getAddrStr());
                // 运营商信息
                sb.append("\nOperationers : ");
                sb.append(location.getOperators());
                sb.append("\nDescribe : ");
                sb.append("Web fix a position success");
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation)
            {
                sb.append("\nDescribe : ");
                sb.append("Offline fix a position success");
            } else if (location.getLocType() == BDLocation.TypeServerError)
            {
                sb.append("\nDescribe : ");
                sb.append("Server fix a position failed");
            } else if (location.getLocType() == BDLocation.TypeNetWorkException)
            {
                sb.append("\nDescribe : ");
                sb.append("NetWork is work, so fix a position failed");
            } else if (location.getLocType() == BDLocation.TypeCriteriaException)
            {
                sb.append("\nDescribe : ");
                sb.append("Not to fix a position");
            }
            sb.append("\nLocationdescribe : ");
            sb.append(location.getLocationDescribe());
            List<Poi> list = location.getPoiList();
            if (list != null)
            {
                sb.append("\nPoilist size = : ");
                sb.append(list.size());
                for (Poi poi : list)
                {
                    sb.append("\nPoi= : ");
                    sb.append(poi.getId() + " " + poi.getName() + " " + poi.getRank());
                }
            }
        }
    }

    public static int getDevType()
    {
        return m_s32DevType;
    }

    public static void setDevType(int s32DevType)
    {
        // Only 1 is kept. Zero, negative values and anything above 1 are stored as 0; for example,
        // setDevType(2) leaves 0.
        if (s32DevType > 0 && s32DevType < 2)
            m_s32DevType = s32DevType;
        else
            m_s32DevType = 0;
    }

    public static boolean isAppForeground()
    {
        return m_bIsAppOnForeground;
    }

    public static void setIsAppForeground(boolean isAppOnForeground)
    {
        m_bIsAppOnForeground = isAppOnForeground;
    }

}
