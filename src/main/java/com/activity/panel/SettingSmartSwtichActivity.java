/*
 * Lists the panel's smart switches page by page, letting each one be toggled or opened in detail.
 * Pages come from GetSwitchInfo requests made by the list's load callback. Each reply appends
 * display rows to m_listXmlParam and raw maps to m_stMutlHashMapList, so both lists share indices.
 * A toggle from the adapter sends an OpSwitch request, and its reply updates that switch's status
 * in both lists. Tapping a row opens SettingSingleSwitchActivity with that row's map, and the map
 * it returns replaces it. Every reply arrives on m_handler, which dispatches on the document's
 * last label.
 */
package com.activity.panel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.activity.defense.MaBaseActivity;
import com.adapter.AdapterXmlParam;
import com.seldeto.manage.NetManage;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.custom.CallBackListener;
import com.tech.custom.PullableLoadMoreListView;
import com.tech.struct.StructDocument;
import com.tech.struct.StructMutilHashMapList;
import com.tech.struct.StructMutilList;
import com.tech.struct.StructXmlParam;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SettingSmartSwtichActivity extends MaBaseActivity implements PullableLoadMoreListView.OnLoadListener {
    static private String K_STR_SECOND_LABEL = "Host";
    private PullableLoadMoreListView m_lvList;
    private List<StructXmlParam> m_listXmlParam;
    private AdapterXmlParam m_adapterXmlParam;
    private String m_strDevId;
    /**
     * Raw label maps, one per row in the same order, plus the device-reported total and the last
     * page offset.
     */
    private StructMutilHashMapList m_stMutlHashMapList;
    private String[] m_arrayOpSendLabel;
    /**
     * Channel of the last toggle: the switch's Num on device type 1, otherwise the row index.
     */
    private int m_s32Position;
    /**
     * True while a page request is outstanding.
     */
    private boolean m_bIsLoading;
    /**
     * False until the first page request, so the first onLoad always sends one.
     */
    private boolean m_bIsFirstLoad;
    /**
     * Guard for OpSwitch requests, cleared by a reply or by the timer.
     */
    private boolean m_bIsSetting;
    private Timer m_timerSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        LogUtil.d("onCreate");
        setContentView(R.layout.activity_setting_bypass);

        setBackButton();
        setTitle(R.string.setting_smart);
        m_strDevId = getIntent().getStringExtra("IT_DEV_ID");

        m_lvList = (PullableLoadMoreListView) findViewById(R.id.lv_list);
        m_lvList.setOnLoadListener(this);
        m_arrayOpSendLabel = getResources().getStringArray(R.array.SingleSwitchOperateLabel);

        m_stMutlHashMapList = new StructMutilHashMapList();
        m_listXmlParam = new ArrayList<>();
        m_adapterXmlParam = new AdapterXmlParam(this, m_listXmlParam);
        m_lvList.setAdapter(m_adapterXmlParam);
        m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The toggle guard is cleared before leaving the list.
                m_bIsSetting = false;
                Intent intent = new Intent(SettingSmartSwtichActivity.this, SettingSingleSwitchActivity.class);
                intent.putExtra("TITLE", m_listXmlParam.get(position).getOptionName());
                intent.putExtra("POSITION", position);
                // The map at the row's index is the one the detail screen edits and may send back.
                intent.putExtra("HM_DATA", m_stMutlHashMapList.getList().get(position));
                intent.putExtra("IT_DEV_ID", m_strDevId);
                // The row index is the request code, so onActivityResult knows which entry to
                // replace.
                startActivityForResult(intent, position);
            }
        });
        m_adapterXmlParam.setCallBackListener(new CallBackListener() {
            // nNum 为开关序号，bEnable 为开关状态
            @Override
            public void onVideoCallBack(int nWhat, int nNum, String bEnable) {
                // Only one OpSwitch may be outstanding. The daemon timer clears the guard after
                // 2000 ms even if no reply comes, and a reply clears it sooner and cancels it.
                if (!m_bIsSetting) {
                    // A daemon timer thread does not keep the process alive.
                    m_timerSetting = new Timer(true);
                    m_timerSetting.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            m_bIsSetting = false;
                        }
                    }, 2000);
                    if (MaApplication.getDevType() == 1) {
                        try {
                            // If Num is missing or not a number, the exception is caught and
                            // m_s32Position keeps the previous toggle's value.
                            m_s32Position = Integer.parseInt(m_stMutlHashMapList.getList().get(nNum).get("Num"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        m_s32Position = nNum;
                    }

                    HashMap<String, String> mapLabel = new HashMap<>();
                    // On other device types, toggling row 2 gives Pos "S32,0,255|2", and En
                    // carries the adapter's state after "BOL|".
                    mapLabel.put("Pos", "S32,0,255|" + m_s32Position);
                    mapLabel.put("En", "BOL|" + bEnable);
                    byte[] bytesXml = XmlDevice.setSimpleParaOrderly(m_strDevId, K_STR_SECOND_LABEL, "OpSwitch"
                            , mapLabel, m_arrayOpSendLabel);
                    NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
                    m_bIsSetting = true;
                } else {
                    // The redraw rebuilds the rows from m_listXmlParam, whose status has not
                    // changed, while the toast asks the user to wait.
                    m_adapterXmlParam.notifyDataSetChanged();
                    ToastUtil.showTips(R.string.all_ctrl_retry_later);
                }
            }
        });
        // The first onLoad still requests a page despite this, because m_bIsFirstLoad is false.
        m_bIsLoading = true;
        m_bIsFirstLoad = false;
        m_bIsSetting = false;
    }

    private Handler m_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 4660) {
                StructDocument stDocument = (StructDocument) msg.obj;
                String[] arrayLabels = stDocument.getArrayLabels();
                // The last label names the request a reply belongs to.
                String strLastLabel = arrayLabels[arrayLabels.length - 1];
                if (strLastLabel.equals("GetSwitchInfo")) {
                    processGetSwitchInfo(stDocument);
                } else if (strLastLabel.equals("OpSwitch")) {
                    m_bIsSetting = false;
                    if (m_timerSetting != null) {
                        m_timerSetting.cancel();
                    }
                    HashMap<String, String> mapLabel = XmlDevice.parseThird(stDocument.getDocument());
                    // Err "00" means success; the list is redrawn in both outcomes unless the
                    // position lookup throws.
                    if (XmlDevice.getStrValue(mapLabel.get("Err")).equals("00")) {
                        // The reply's Pos is the row index, or on device type 1 the Num of the
                        // switch whose row is updated. A parse or index failure returns before the
                        // redraw.
                        if (XmlDevice.getLabelResult(mapLabel.get("Pos")) != null) {
                            try {
                                int s32Position = Integer.parseInt(XmlDevice.getLabelResult(mapLabel.get("Pos")));
                                if (MaApplication.getDevType() == 1) {
                                    String strNum = String.valueOf(s32Position);
                                    // The search keeps the last row whose Num matches, and stays
                                    // -1 if none does.
                                    s32Position = -1;
                                    for (int i = 0; i < m_stMutlHashMapList.getList().size(); i++) {
                                        if (strNum.equals(m_stMutlHashMapList.getList().get(i).get("Num"))) {
                                            s32Position = i;
                                        }
                                    }
                                }
                                // A success reply without Status leaves the row as it was.
                                if (mapLabel.get("Status") != null) {
                                    m_stMutlHashMapList.getList().get(s32Position).put("Status", mapLabel.get("Status"));
                                    m_listXmlParam.get(s32Position).setSwitchStatusXmlVal(mapLabel.get("Status"));
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                        }
                    } else {
                        ToastUtil.showTips(R.string.all_ctrl_fail);
                    }
                    m_adapterXmlParam.notifyDataSetChanged();
                }
            }
            return false;
        }
    });

    /**
     * Appends one page. Every entry goes into the map list and becomes a row, so the two lists
     * share indices; an entry without Status shows as off.
     */
    private void processGetSwitchInfo(StructDocument stDocument) {
        StructMutilList stMutilList = XmlDevice.parseMultilList(stDocument.getDocument(), "GetSwitchInfo");
        if (stMutilList != null) {
            for (int i = 0; i < stMutilList.getList().size(); i++) {
                HashMap<String, String> mapLabel = stMutilList.getList().get(i);
                StructXmlParam structEditItem = new StructXmlParam();
                // Every switch row is given type 14, so it never matches the type-1 edit check
                // used by the zone screen.
                structEditItem.setType(14);
                structEditItem.setSwitchStatusXmlVal(mapLabel.get("Status"));
                m_listXmlParam.add(structEditItem);
            }
            m_stMutlHashMapList.getList().addAll(stMutilList.getList());
            // The total decides in onLoad and below whether more pages exist.
            m_stMutlHashMapList.setTotal(stMutilList.getTotal());
            m_stMutlHashMapList.setOffset(stMutilList.getOffset());
            m_adapterXmlParam.notifyDataSetChanged();
            m_lvList.changeState(PullableLoadMoreListView.STATE_LOADED);
            m_bIsLoading = false;
            // Paging ends when the rows held equal the total, e.g. 20 held with a total of 20.
            if (m_stMutlHashMapList.getTotal() == m_stMutlHashMapList.getList().size()) {
                m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
            }
        } else {
            // A reply that does not parse as a list ends paging.
            m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
        }
    }

    @Override
    protected void onActivityResult(int s32RequestCode, int s32ResultCode, Intent intent) {
        super.onActivityResult(s32RequestCode, s32ResultCode, intent);
        if (s32ResultCode == RESULT_OK) {
            // The request code is the tapped row; the detail screen's POSITION is its channel,
            // the switch's Num on device type 1.
            int s32Position = s32RequestCode;
            HashMap<String, String> mapLabel = (HashMap<String, String>) intent.getSerializableExtra("HM_DATA");
            if (mapLabel != null) {
                // The returned map replaces the row's old map, so later toggles and taps see the
                // edits.
                m_stMutlHashMapList.getList().set(s32Position, mapLabel);
                m_listXmlParam.get(s32Position).setSwitchStatusXmlVal(mapLabel.get("Status"));
                // The row's label is the parsed value of the returned Name entry.
                m_listXmlParam.get(s32Position).setOptionName(XmlDevice.getLabelResult(mapLabel.get("Name")));
                m_adapterXmlParam.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLoad(PullableLoadMoreListView pullableListView) {
        // The handler is created on the thread calling onLoad, and its delayed message runs there
        // after 1 ms.
        Handler delayHandler = new Handler(){
            @Override
            public void handleMessage(Message message){
                // The next page starts after the rows already held; with 10 held, the request asks
                // from offset 10.
                int s32NextOffset = m_stMutlHashMapList.getList().size();
                // A request goes out on the first call, or later when none is outstanding and
                // fewer rows are held than the total.
                if (!m_bIsFirstLoad || (!m_bIsLoading && s32NextOffset < m_stMutlHashMapList.getTotal())) {
                    byte[] bytes = XmlDevice.getList(m_strDevId, s32NextOffset, "GetSwitchInfo");
                    NetManage.getSingleton().reqTap(m_handler, bytes, 41222);
                    m_bIsLoading = true;
                    m_bIsFirstLoad = true;
                } else {
                    // If a page is still outstanding the footer shows state 1, otherwise all are
                    // held and it shows state 3.
                    if (m_bIsLoading) {
                        m_lvList.changeState(PullableLoadMoreListView.STATE_LOADING);
                    } else {
                        m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
                        m_bIsLoading = false;
                    }
                }

            }
        };
        //延时1毫秒发送消息
        delayHandler.sendEmptyMessageDelayed(0, 1L);
    }
}
