/*
 * Lists the peripheral devices of one host grouped by device type, and lets the user edit, delete,
 * switch or add them. onCreate builds the device list and an edit/delete/cancel popup, then
 * refreshData sends AreaList and DevList requests through NetManage with m_handler as the reply
 * target. m_handler picks a branch from the last label of each reply; a DevList reply is parsed
 * into m_hmDev, and updataDeviceAdapter filters and groups it into m_listData and binds a fresh
 * adapter. Adapter callbacks and popup choices read rows of m_listData by index, and any child
 * screen that returns RESULT_OK triggers a full refresh. Every request builder clears and refills
 * the shared m_hmEditLabel map before serialising it.
 */
package com.activity.defense;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.adapter.AdapterCallBackListener;
import com.adapter.AdapterSmartDeviceClassifyEx;
import com.seldeto.manage.NetManage;
import com.britenex.R;
import com.tech.custom.PopupView;
import com.tech.struct.StructDeviceClassify;
import com.tech.struct.StructDocument;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;
import com.view.CustomDialog;
import com.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 外设添加
 */
public class MaAddPeripheralDevActivity  extends MaBaseActivity
{
    /**
     * Container for the popup; the popup view is added to it in onCreate.
     */
    private LinearLayout m_layoutPopup;
    private ListView m_popupListView;
    /**
     * Shown while the popup is open and hidden when it closes, driven by the popup status
     * listener.
     */
    private View m_viewMask;
    private PopupView m_popupView;
    private AdapterSmartDeviceClassifyEx m_smartDeviceAdapter;
    /**
     * Flat rows built by classifyDeviceByTypeEx, with type header rows mixed in among device rows;
     * adapter callback indices and m_s32SelectDeviceIndex index into this list, headers included.
     */
    private List<StructDeviceClassify> m_listData;
    private final int SELECT_OPERATE_DEVICE = 0;
    private final String TYPE_GPIO_10 = "10";
    /**
     * Row in m_listData whose dropdown was last opened; the popup edit and delete choices act on
     * this row.
     */
    private int m_s32SelectDeviceIndex;
    /**
     * Only ever set to SELECT_OPERATE_DEVICE, and an int field also starts at 0, which equals that
     * constant.
     */
    private int m_s32SeletOperation;
    private ListView m_lvDevice;
    private int m_s32DevChs;
    private String m_strDevId;
    /**
     * Scratch parameter map reused by every request; each builder clears it first, so its content
     * belongs only to the request being built.
     */
    private HashMap<String, String> m_hmEditLabel = null;
    private LoadingDialog m_dialogWait;
    /**
     * Devices from the last DevList reply; it stays null until the first such reply, and
     * updataDeviceAdapter does nothing but log while it is null.
     */
    private HashMap<String, Object> m_hmDev;
    private ImageView m_ivMore;
    private Dialog m_dialog;
    /**
     * Channel count defaults to 1 when the caller gives no IT_DEV_CH; it is only passed on to the
     * edit screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ma_peripheral_dev);
        setBackButton();
        setTitle(R.string.peripheral_dev_add_peripheral_device);
        
        Intent intent = getIntent();
        m_strDevId = intent.getStringExtra("IT_DEV_ID");
        m_s32DevChs = intent.getIntExtra("IT_DEV_CH", 1);
        
        m_ivMore = (ImageView) findViewById(R.id.iv_more);
        m_ivMore.setVisibility(View.VISIBLE);
        m_ivMore.setImageDrawable(getResources().getDrawable(R.drawable.all_add_white));
        m_ivMore.setOnClickListener(m_onClickListener);
        
        m_lvDevice = (ListView)findViewById(R.id.lv_device);
        
        m_viewMask = findViewById(R.id.view_mask);
        m_hmEditLabel = new HashMap<String,String>();
        m_dialogWait = new LoadingDialog(this);
        m_layoutPopup = (LinearLayout)findViewById(R.id.layout_popup);
        
        //初始化popupview
        m_popupView = new PopupView(this, R.layout.layout_popup_listview);
        // The popup fills the container's width and takes its content height.
        m_popupView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT));
        m_layoutPopup.addView(m_popupView);
        initPopupOperateView();
        
        // Requests go out only after the popup and the edit map exist, because the request
        // builders skip their work while m_hmEditLabel is null.
        refreshData();
        
    }
    
    private void refreshData()
    {
        // Both requests share m_handler; the wait dialog is closed only in updataDeviceAdapter,
        // once device data is present.
        reqAreaList();
        reqDeviceList();
        m_dialogWait.show();
    }
    
    private void initPopupOperateView()
    {
        m_popupListView = (ListView) m_popupView.getView().findViewById(R.id.lv_list);
        // Row order fixes the meaning of click positions: 0 is edit, 1 is delete, 2 is cancel.
        List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
        Map<String, Object> mapEdit = new HashMap<String, Object>();
        mapEdit.put("name", getString(R.string.all_edit));
        itemList.add(mapEdit);
        Map<String, Object> mapDelete = new HashMap<String, Object>();
        mapDelete.put("name", getString(R.string.all_del));
        itemList.add(mapDelete);
        Map<String, Object> mapCancel = new HashMap<String, Object>();
        mapCancel.put("name", getString(R.string.all_cancel));
        itemList.add(mapCancel);
        SimpleAdapter adapter = new SimpleAdapter(this, itemList, R.layout.item_simple_text, new String[]
                { "name" }, new int[]
                { R.id.tv_name });
        m_popupListView.setAdapter(adapter);
        m_popupListView.setOnItemClickListener(m_itemListenerAddType);
        m_popupView.setOnStatusListener(new PopupView.onStatusListener()
        {
            @Override
            public void onShow()
            {
                m_viewMask.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDismiss()
            {
                m_viewMask.setVisibility(View.GONE);
            }
        });
    }
    
    AdapterView.OnItemClickListener m_itemListenerAddType = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int s32Position, long id)
        {
            switch (parent.getId())
            {

                case R.id.lv_list:
                    // The popup is closed before any branch runs, so choosing cancel at position 2
                    // only closes it.
                    m_popupView.dismiss();
                    if (s32Position == 0)
                    {
                        if (m_s32SeletOperation == SELECT_OPERATE_DEVICE)
                        {
                            // Values from the row's device map are stored as strings and are
                            // parsed here into typed extras for the edit screen.
                            StructDeviceClassify stDeviceClassify = m_listData.get(m_s32SelectDeviceIndex);
                            String strName = XmlDevice.getStrValue((String) stDeviceClassify.getDevMap().get("Name"));
                            int s32DevNo = XmlDevice.getS32Value((String) stDeviceClassify.getDevMap().get("DevNo"));
                            int s32AlarmType = XmlDevice.getS32Value((String) stDeviceClassify.getDevMap().get("AlarmType"));
                            int s32AlarmTone = XmlDevice.getS32Value((String) stDeviceClassify.getDevMap().get("AlarmTone"));
                            int s32UploadRd = XmlDevice.getS32Value((String) stDeviceClassify.getDevMap().get("UploadRd"));
                            int s32RecordCh = XmlDevice.getS32Value((String) stDeviceClassify.getDevMap().get("RecordCh"));
                            
                            Intent intent = new Intent(MaAddPeripheralDevActivity.this, MaEditAddPeripheralDevInfoActivity.class);
                            intent.putExtra("Name", strName);
                            intent.putExtra("DevNo", s32DevNo);
                            intent.putExtra("AlarmType", s32AlarmType);
                            intent.putExtra("AlarmTone", s32AlarmTone);
                            intent.putExtra("UploadRd", s32UploadRd);
                            intent.putExtra("RecordCh", s32RecordCh);
                            intent.putExtra("IT_DEV_CH", m_s32DevChs);
                            intent.putExtra("IT_DEV_ID", m_strDevId);
                            // Uses request code 100 like the add screen; onActivityResult checks
                            // only the result code, so either screen returning RESULT_OK reloads
                            // the lists.
                            startActivityForResult(intent, 100);
                        }
                    }
                    else if (s32Position == 1)
                    {
                        if (m_s32SeletOperation == SELECT_OPERATE_DEVICE)
                        {
                            CreatDialog(m_s32SelectDeviceIndex);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };
    
    AdapterCallBackListener m_adapterCallBackListener = new AdapterCallBackListener()
    {
        @Override
        public void onListenerCallBack(int s32Cmd, int s32Arg1, int s32Arg2, String strArg3)
        {
            // Command 1 opens the popup if it is closed and closes it if it is open; either way
            // the row becomes the target of later popup choices.
            if (s32Cmd == 1) // 下拉框
            {
                if (m_popupView.isShow())
                {
                    m_popupView.dismiss();
                }
                else
                {
                    m_popupView.show();
                }
                
                m_s32SelectDeviceIndex = s32Arg1;
                m_s32SeletOperation = SELECT_OPERATE_DEVICE;
            }
            else if (s32Cmd == 8) // 开关
            {
                // Command 8 passes the row index in s32Arg1 and the new switch value in s32Arg2;
                // the DevNo is read from that row's map.
                StructDeviceClassify stDeviceClassify = m_listData.get(s32Arg1);
                int s32DevNo = XmlDevice.getS32Value((String) stDeviceClassify.getDevMap().get("DevNo"));
                reqCtrlDev(s32DevNo, s32Arg2);
            }
            else
            {
                // Any other command is only logged.
                LogUtil.e("m_adapterCallBackListener callback cmd = " + s32Cmd);
            }
        }

    };
    
    /**
     * Shows a confirmation for the row at s32Position and, on confirm, sends a DelDev request for
     * that row's DevNo; the reply is handled in m_handler.
     */
    public void CreatDialog(int s32Position)
    {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.all_tips);
        StructDeviceClassify stDeviceClassify = m_listData.get(s32Position);
        // Read before the dialog is built so the click handler uses this number even if m_listData
        // is replaced while the dialog is open.
        final int s32DevNo = XmlDevice.getS32Value((String) stDeviceClassify.getDevMap().get("DevNo"));
        String strName = XmlDevice.getStrValue((String) stDeviceClassify.getDevMap().get("Name"));
        
        builder.setMessage(getString(R.string.all_del) + " " + strName);
        builder.setPositiveButton(R.string.all_sure, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int s32WhichButton)
            {
                dialog.cancel();
                if(null != m_hmEditLabel)
                {
                    m_hmEditLabel.clear();
                    m_hmEditLabel.put("DevNo", XmlDevice.setS32Value(s32DevNo));

                    byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Home", "DelDev",
                            m_hmEditLabel, null);
                    NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
                }
            }
        });
        
        builder.setNegativeButton(R.string.all_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int s32WhichButton)
            {
                dialog.cancel();
            }
        });
        m_dialog = builder.create();
        m_dialog.show();
    }
    
    View.OnClickListener m_onClickListener = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            // Opens the add screen with only the host id; a RESULT_OK return reloads both lists.
            case R.id.iv_more:
            {
                Intent intent = new Intent();
                intent.setClass(MaAddPeripheralDevActivity.this, MaPeripheralDevAddActivity.class);
                intent.putExtra("IT_DEV_ID", m_strDevId);
                startActivityForResult(intent, 100);
            }
                break;
            default:
                break;
            }
            
        }
    };
    
    /**
     * 
     * Updata device data with sensor
     */
    private void updataDeviceAdapter()
    {
        // Devices whose CtlType result equals TYPE_GPIO_10 are left out; all others keep the
        // iteration order of m_hmDev.
        List<HashMap<String, Object>> listAreaDev = new ArrayList<HashMap<String, Object>>();
        if (m_hmDev != null)
        {
            Iterator<Map.Entry<String, Object>> iter = m_hmDev.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, Object> entry = iter.next();
                HashMap<String, Object> hmDev = (HashMap<String, Object>) entry.getValue();
                
                if (!TYPE_GPIO_10.equals(XmlDevice.getStrResult((String) hmDev.get("CtlType"))))
                {
                    listAreaDev.add(hmDev);
                }
            }

            // A new adapter is created on every rebuild instead of the old one being updated.
            m_listData = classifyDeviceByTypeEx(listAreaDev);
            m_smartDeviceAdapter = new AdapterSmartDeviceClassifyEx(MaAddPeripheralDevActivity.this, m_listData,
                    m_adapterCallBackListener);
            m_lvDevice.setAdapter(m_smartDeviceAdapter);
            m_smartDeviceAdapter.notifyDataSetChanged();
            // Reaching this point means device data arrived, so the wait dialog from refreshData
            // is closed.
            dismissDialogWait();
        }
        else
        {
            // An AreaList reply that comes before the DevList reply ends here and leaves the list
            // unchanged.
            LogUtil.e("updataDeviceAdapterEx wrong");
        }
    }
    
    /**
     * XML异步回调
     */
    private Handler m_handler = new Handler(new Handler.Callback()
    {
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 4660:
                {
                    // Reply code 4660 carries a StructDocument; the last entry of its label path
                    // names the operation that answered.
                    StructDocument stDocument = (StructDocument) msg.obj;
                    String []arrayLabels = stDocument.getArrayLabels();
                    String lastLabel = arrayLabels[arrayLabels.length - 1];
                    
                    // 区域列表
                    if (lastLabel.equals("AreaList"))
                    {
                        // Area replies only rebuild from the device data already held; m_hmDev is
                        // not changed here.
                        updataDeviceAdapter();
                    }
                    // 添加区域
                    else if (lastLabel.equals("AddArea"))
                    {
                        if (msg.arg1 == -1)
                        {
                            ToastUtil.showTips(R.string.all_ctrl_fail);
                        }
                        else
                        {
                            updataDeviceAdapter();
                        }
                    }
                    // 设备列表
                    else if (lastLabel.equals("DevList"))
                    {
                        // Keyed by each device's DevNo; the map fully replaces the previous device
                        // data.
                        m_hmDev = XmlDevice.parseLnSnList(stDocument.getDocument(), stDocument.getArrayLabels(),
                                "DevNo");
                        updataDeviceAdapter();
                    }
                    // 添加设备
                    else if (lastLabel.equals("AddDev"))
                    {
                        // 显示添加结果
                        XmlDevice.showXmlResultToastTips(stDocument);
                        updataDeviceAdapter();
                    }
                    // 删除区域
                    else if (lastLabel.equals("DelArea"))
                    {
                        reqAreaList();
                    }
                    // 删除/编辑设备
                    else if (lastLabel.equals("DelDev") || lastLabel.equals("EditDev"))
                    {
                        // 操作成功时弹出toast提示并刷新设备列表
                        if (XmlDevice.parseReqIsSuccess(stDocument))
                        {
                            ToastUtil.showTips(R.string.all_ctrl_success);
                            reqDeviceList();
                        }
                    }
                    // 遥控设备
                    else if (lastLabel.equals("CtrlDev"))
                    {
                        XmlDevice.showXmlResultToastTips(stDocument);
                    }
                    // 编辑区域
                    else if (lastLabel.equals("EditArea"))
                    {
                        reqAreaList();
                    }
                    // 编辑设备
                    else if (lastLabel.equals("EditDev"))
                    {
                        reqDeviceList();
                    }

                }
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });
    
    /**
     * Any child screen started from here that returns RESULT_OK causes both lists to be requested
     * again and the wait dialog to be shown.
     */
    @Override
    public void onActivityResult(int s32RequestCode, int s32ResultCode, Intent intent)
    {
        super.onActivityResult(s32RequestCode, s32ResultCode, intent);
        if (s32ResultCode == RESULT_OK)
        {
            refreshData();
        }
    }
    
    /**
     * Builds a flat list in which each device type gets one header row followed by its device
     * rows. A header is added only when a type is first seen, and each later device of that type
     * is inserted directly after the header. Example with types A, B, A: device 0 gives [HA, A0];
     * device 1 gives [HA, A0, HB, B1]; device 2 finds A0 at index 1 and gives [HA, A2, A0, HB,
     * B1]. Later devices of a type therefore come before earlier ones.
     */
    private List<StructDeviceClassify> classifyDeviceByTypeEx(List<HashMap<String, Object>> listAreaDev)
    {
        List<StructDeviceClassify> listTypeDevice = new ArrayList<StructDeviceClassify>();
        for (int s32NumDev = 0; s32NumDev < listAreaDev.size(); s32NumDev++)
        {
            HashMap<String, Object> hmDevNo = listAreaDev.get(s32NumDev);
            // 查找type相同的设备
            boolean bIsHas = false;
            int s32Index = 0;
            // Compared as integers after parsing the stored strings.
            int s32DevType = XmlDevice.getS32Value((String) hmDevNo.get("DevType"));
            for (int i = 0; i < listTypeDevice.size(); i++)
            {
                StructDeviceClassify stDevCla = listTypeDevice.get(i);
                int s32DevTypeCla = XmlDevice.getS32Value((String) stDevCla.getDevMap().get("DevType"));
                // Header rows also hold a device map, so they must be skipped to find the first
                // device row of the same type.
                if (!stDevCla.isHeadName() && s32DevTypeCla == s32DevType)
                {
                    bIsHas = true;
                    s32Index = i;
                    break;
                }
            }
            // 列表中已有相同类型的设备，插入到该位置
            if (bIsHas)
            {
                StructDeviceClassify stDevCla = new StructDeviceClassify();
                stDevCla.setIsHeadName(false);
                stDevCla.setDevMap(hmDevNo);
                // Stores the device's position in listAreaDev, not its DevNo.
                stDevCla.setDeviceInfo(s32NumDev);
                listTypeDevice.add(s32Index, stDevCla);
            }
            // 没有相同类型的设备则添加类型标题和设备信息
            else
            {
                // The header reuses the same device map so the adapter can read the type from it.
                StructDeviceClassify stDevCla = new StructDeviceClassify();
                stDevCla.setIsHeadName(true);
                stDevCla.setDevMap(hmDevNo);
                listTypeDevice.add(stDevCla);

                StructDeviceClassify stDevCla1 = new StructDeviceClassify();
                stDevCla1.setIsHeadName(false);
                stDevCla1.setDevMap(hmDevNo);
                stDevCla1.setDeviceInfo(s32NumDev);
                listTypeDevice.add(stDevCla1);
            }
        }
        return listTypeDevice;
    }
    
    private void dismissDialogWait()
    {
        // The dialog may already be closed when later replies arrive, so it is dismissed only
        // while it is showing.
        if(m_dialogWait!=null && m_dialogWait.isShowing())
        {
            m_dialogWait.dismiss();
        }
    }
    
    /**
     * 遥控设备
     * 
     * @param devNo 设备序号
     * @param s32Ctrl 开关状态值
     */
    public void reqCtrlDev(int devNo, int s32Ctrl)
    {
        if (null != m_hmEditLabel)
        {
            m_hmEditLabel.clear();
            // The values are written as literal strings rather than through setS32Value; Index and
            // DevNo both carry the device number, and OnOffStatus carries the value after the "|".
            m_hmEditLabel.put("Index", "S32,0,255|"+devNo);
            m_hmEditLabel.put("DevNo", "S32,0,255|"+devNo);
            m_hmEditLabel.put("OnOffStatus", "S32,0,2|"+s32Ctrl);
            byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Home", "CtrlDev",
                    m_hmEditLabel, null);
            // The reply comes back as a CtrlDev document, which only shows a result toast and does
            // not reload the list.
            NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
        }
    }    
    
    /*****************************************************************************
     * XML请求
     ****************************************************************************/
    /**
     * 获取区域列表
     */
    public void reqAreaList()
    {
        if (null != m_hmEditLabel)
        {
            m_hmEditLabel.clear();
            // Total and Ln are sent with null values while Offset carries 0; the reply is routed
            // to the AreaList branch of m_handler.
            m_hmEditLabel.put("Total", null);
            m_hmEditLabel.put("Ln", null);
            m_hmEditLabel.put("Offset", XmlDevice.setS32Value(0));

            byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Home", "AreaList",
                    m_hmEditLabel, null);
            NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
        }
    }
    
    /**
     * 获取设备列表
     */
    public void reqDeviceList()
    {
        if (null != m_hmEditLabel)
        {
            // Built the same way as the area request except for the DevList command; its reply is
            // what fills m_hmDev.
            m_hmEditLabel.clear();
            m_hmEditLabel.put("Total", null);
            m_hmEditLabel.put("Ln", null);
            m_hmEditLabel.put("Offset", XmlDevice.setS32Value(0));

            byte[] bytesXml = XmlDevice.setSimplePara(m_strDevId, "Home", "DevList",
                    m_hmEditLabel, null);
            // Sent with the same code 41222 as every other request here, so m_handler must tell
            // replies apart by their last label.
            NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
        }
    }
    
}
