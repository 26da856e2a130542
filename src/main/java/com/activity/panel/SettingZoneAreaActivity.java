/*
 * Shows a device's zones as a paged list of names and opens a detail screen to edit any one of
 * them. At creation it asks for zone types, then voice types, then the zones, all through
 * NetManage, and each reply comes back to m_handler, which routes it by the last label of its
 * document. Each type list is fetched page by page until the device stops asking for more. It is
 * then matched to local strings to build the selector arrays that go to the detail screen. Zone
 * pages arrive in bursts, and onLoad fetches more when the list is pulled. m_listXmlParam and
 * m_stMutilHashMapList share indexes, so a row position picks its stored map.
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
import com.britenex.R;
import com.tech.custom.PullableLoadMoreListView;
import com.tech.struct.StructDocument;
import com.tech.struct.StructMutilHashMapList;
import com.tech.struct.StructMutilList;
import com.tech.struct.StructSettingListString;
import com.tech.struct.StructXmlParam;
import com.tech.xml.XmlDevice;
import com.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingZoneAreaActivity extends MaBaseActivity implements PullableLoadMoreListView.OnLoadListener
{
    /**
     * Device id from the IT_DEV_ID extra, sent with every request and passed on to the detail
     * screen.
     */
    private String m_strDevId;
    /**
     * Rows shown by the adapter; row i describes entry i of m_stMutilHashMapList.
     */
    private List<StructXmlParam> m_listXmlParam;
    private PullableLoadMoreListView m_lvList;
    private AdapterXmlParam m_adapterXmlParam;
    /**
     * True while a request for zone pages is pending, and onLoad sends a new one only when it is
     * false. onCreate sets it before the type lists load, so a pull made during that phase shows
     * the loading state.
     */
    private boolean m_bIsLoading;
    /**
     * Follow-up requests in the current burst. processZone goes on while this is below 5, so one
     * burst is the first request plus at most five more. onLoad resets it to 0.
     */
    private int m_s32ReqCnt;
    /**
     * Zone type names gathered over all pages of GetZoneType replies; m_stVoiceTypes does the same
     * for GetVoiceType.
     */
    private StructSettingListString m_stZoneTypes;
    private StructSettingListString m_stVoiceTypes;
    
    /**
     * Stay null until a type list finishes with at least one entry, and are passed to the detail
     * screen as they are.
     */
    private String[] m_arrayZoneTypeSelectors;
    private String[] m_arrayZoneTypeLocal;
    private String[] m_arrayAlarmTypeSelectors;
    private String[] m_arrayAlarmTypeLocal;
    private String[] m_arrayZoneTypeLocalShort;
    private String[] m_arrayAlarmTypeLocalShort;
    /**
     * Zone maps from all pages in arrival order. Its total and offset come from the latest reply.
     */
    private StructMutilHashMapList m_stMutilHashMapList;
    
    /**
     * Used to build requests, to parse replies and to route them in m_handler.
     */
    private final String GET_NAME = "GetZone";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_bypass);
        
        setBackButton();
        setTitle(R.string.setting_zone);
        
        m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
        
        m_lvList = (PullableLoadMoreListView)findViewById(R.id.lv_list);
        m_arrayZoneTypeLocal = getResources().getStringArray(R.array.ZoneType);
        m_arrayAlarmTypeLocal = getResources().getStringArray(R.array.AlarmType);
        m_arrayZoneTypeLocalShort = getResources().getStringArray(R.array.ZoneTypeShort);
        m_arrayAlarmTypeLocalShort = getResources().getStringArray(R.array.AlarmTypeShort);
        m_stMutilHashMapList = new StructMutilHashMapList();
        m_listXmlParam = new ArrayList<StructXmlParam>();
        
        m_adapterXmlParam = new AdapterXmlParam(SettingZoneAreaActivity.this, m_listXmlParam);
        m_lvList.setAdapter(m_adapterXmlParam);
        m_lvList.setOnLoadListener(this);
        m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row position is the request code, so onActivityResult can find the row even
                // without the POSITION extra.
                Intent intent = new Intent(SettingZoneAreaActivity.this, SettingSingleZoneAreaActivity.class);
                intent.putExtra("TITLE", m_listXmlParam.get(position).getOptionName());
                intent.putExtra("POSITION", position);
                intent.putExtra("HM_DATA", m_stMutilHashMapList.getList().get(position));
                intent.putExtra("ZONE_TYPES", m_arrayZoneTypeSelectors);
                intent.putExtra("ALARM_TYPES", m_arrayAlarmTypeSelectors);
                intent.putExtra("IT_DEV_ID", m_strDevId);
                
                startActivityForResult(intent, position);
            }
        });
        
        m_stZoneTypes = new StructSettingListString();
        m_stVoiceTypes = new StructSettingListString();
        
        // Zone types are fetched first from offset 0. Voice types and zones are requested only
        // after this list ends.
        byte[] bytesXml = XmlDevice.getList(m_strDevId, 0, "GetZoneType");
        NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
        
        // Set for the whole chain, so a pull before the zones arrive shows loading instead of
        // sending an early zone request.
        m_bIsLoading = true;
        m_s32ReqCnt = 0;
    }
    
    @Override
    protected void onActivityResult(int s32RequestCode, int s32ResultCode, Intent intent)
    {
        super.onActivityResult(s32RequestCode, s32ResultCode, intent);
        
        // A cancelled result leaves the row and its map unchanged.
        if (RESULT_OK == s32ResultCode)
        {
            // The map is stored at the POSITION extra and the row text at the request code. Both
            // hold the same position because the detail screen was started with it.
            int pos = intent.getIntExtra("POSITION", s32RequestCode);
            @SuppressWarnings("unchecked")
            HashMap<String, String> mapLabel = (HashMap<String, String>)intent.getSerializableExtra("HM_DATA");
            
            if (null != mapLabel)
            {
                m_stMutilHashMapList.getList().set(pos, mapLabel);
                // The row text becomes the Name of the returned map.
                m_listXmlParam.get(s32RequestCode).setXmlVal(mapLabel.get("Name"));
                m_adapterXmlParam.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Takes the replies to every reqTap call made here. Only what 4660 is handled, and the last
     * document label picks the handler.
     */
    private Handler m_handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 4660:
                {
                    StructDocument stDocument = (StructDocument)msg.obj;
                    
                    String[] arrayLabels = stDocument.getArrayLabels();
                    // The last label names the list the reply belongs to.
                    String lastLabel = arrayLabels[arrayLabels.length - 1];
                    
                    if (lastLabel.equals("GetZoneType"))
                    {
                        processZoneType(stDocument);
                    }
                    else if (lastLabel.equals("GetVoiceType"))
                    {
                        processVoiceType(stDocument);
                    }
                    else if (lastLabel.equals(GET_NAME))
                    {
                        processZone(stDocument);
                    }
                    
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    });
    
    private void processZone(StructDocument stDocument)
    {
        // A null parse marks the list fully loaded and sends no further request.
        StructMutilList stMutilList = XmlDevice.parseMultilList(stDocument.getDocument(), GET_NAME);
        
        if (null != stMutilList)
        {
            for (int i = 0; i < stMutilList.getList().size(); i++)
            {
                HashMap<String, String> mapLabel = stMutilList.getList().get(i);
                
                // Every entry gets a row, one without a Name an empty value, so rows and stored
                // maps keep the same index.
                StructXmlParam structEditItem = new StructXmlParam();
                structEditItem.setXmlVal(mapLabel.get("Name"));
                // Numbering continues from the count already held, because maps are added only
                // after this loop. With 20 held and a page of 10, the rows are numbered 21 to 30.
                structEditItem.setOptionName(getString(R.string.all_zone) + String.valueOf(m_stMutilHashMapList.getList().size() + 1 + i)
                        + ":");
                structEditItem.setLabel("Name");
                m_listXmlParam.add(structEditItem);
            }
            // The list is told of each page's rows, also while a burst fetches the next.
            m_adapterXmlParam.notifyDataSetChanged();
            
            // Appended after the rows are built, so the numbering above still uses the old count.
            m_stMutilHashMapList.getList().addAll(stMutilList.getList());
            m_stMutilHashMapList.setTotal(stMutilList.getTotal());
            m_stMutilHashMapList.setOffset(stMutilList.getOffset());
            
            // The next offset is the reply's offset plus its count. Offset 20 with 10 entries
            // gives 30, and with a total of 45 another request starts from 30.
            int nextOffset = stMutilList.getList().size() + stMutilList.getOffset();
            
            // The burst ends after five follow-ups or once the total is reached. The list then
            // shows LOADED, or ALL_LOADED when the held count equals the total.
            if (m_s32ReqCnt < 5 && nextOffset < stMutilList.getTotal())
            {
                byte[] bytesXml = XmlDevice.getList(m_strDevId, nextOffset, GET_NAME);
                NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
                
                m_s32ReqCnt++;
                m_bIsLoading = true;
            }
            else
            {
                m_lvList.changeState(PullableLoadMoreListView.STATE_LOADED);
                m_bIsLoading = false;
                
                // The test is strict equality, so any other count keeps the LOADED state, and a
                // pull goes on from the held count.
                if (m_stMutilHashMapList.getTotal() == m_stMutilHashMapList.getList().size())
                {
                    m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
                }
            }
        }
        else
        {
            m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
        }
    }
    
    private void processZoneType(StructDocument stDocument)
    {
        // When the parse returns null, nothing more is requested here.
        StructSettingListString stSettingListString = XmlDevice.parseGetListType(stDocument.getDocument(), "GetZoneType");
        
        if (null != stSettingListString)
        {
            m_stZoneTypes.getM_list().addAll(stSettingListString.getM_list());
            
            // The device reports more entries, so the fetch goes on from the offset it returned.
            if (stSettingListString.isM_bReqContinue())
            {
                byte[] bytesXml = XmlDevice.getList(m_strDevId, stSettingListString.getOffset(), "GetZoneType");
                NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
            }
            else
            {
                // An empty list leaves m_arrayZoneTypeSelectors null.
                if (m_stZoneTypes.getM_list().size() > 0)
                {
                    // The device names go to StringUtil.matchLocalStr with the short and full
                    // local arrays, and its result becomes the selector array in the same order.
                    List<String> listStr = StringUtil.matchLocalStr(m_stZoneTypes.getM_list(),
                            m_arrayZoneTypeLocalShort,
                            m_arrayZoneTypeLocal);
                    
                    m_arrayZoneTypeSelectors = new String[listStr.size()];
                    listStr.toArray(m_arrayZoneTypeSelectors);
                }
                
                // Voice types are fetched next, from offset 0.
                byte[] bytesXml = XmlDevice.getList(m_strDevId, 0, "GetVoiceType");
                NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
            }
        }
    }
    
    private void processVoiceType(StructDocument stDocument)
    {
        StructSettingListString stSettingListString = XmlDevice.parseGetListType(stDocument.getDocument(), "GetVoiceType");
        
        if (null != stSettingListString)
        {
            // Pages add to what earlier pages gave.
            m_stVoiceTypes.getM_list().addAll(stSettingListString.getM_list());
            
            if (stSettingListString.isM_bReqContinue())
            {
                byte[] bytesXml = XmlDevice.getList(m_strDevId, stSettingListString.getOffset(), "GetVoiceType");
                NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
            }
            else
            {
                // An empty list leaves m_arrayAlarmTypeSelectors null.
                if (m_stVoiceTypes.getM_list().size() > 0)
                {
                    List<String> listStr = StringUtil.matchLocalStr(m_stVoiceTypes.getM_list(),
                            m_arrayAlarmTypeLocalShort,
                            m_arrayAlarmTypeLocal);
                    
                    m_arrayAlarmTypeSelectors = new String[listStr.size()];
                    listStr.toArray(m_arrayAlarmTypeSelectors);
                }
                
                // Zones are requested from offset 0 only after both type lists are done. The
                // selectors are therefore set, or left null, before any row can be tapped.
                byte[] bytesXml = XmlDevice.getList(m_strDevId, 0, GET_NAME);
                NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
                m_bIsLoading = true;
            }
        }
    }
    
    @Override
    public void onLoad(PullableLoadMoreListView pullableListView)
    {
        // The work runs in a message handled about 1 ms later on the current thread's looper, not
        // inside this call.
        new Handler()
        {
            public void handleMessage(Message msg)
            {
                // The offset is the count held, not the offset of the last reply.
                int nextOffset = m_stMutilHashMapList.getList().size();
                
                // Sends a request only when idle with entries still missing. It resets the
                // counter, so this pull starts a fresh burst of up to six requests.
                if (!m_bIsLoading && nextOffset < m_stMutilHashMapList.getTotal())
                {
                    byte[] bytesXml = XmlDevice.getList(m_strDevId, nextOffset, GET_NAME);
                    NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
                    
                    m_bIsLoading = true;
                    m_s32ReqCnt = 0;
                }
                else
                {
                    // Otherwise a pending request shows the loading state.
                    if (m_bIsLoading)
                    {
                        m_lvList.changeState(PullableLoadMoreListView.STATE_LOADING);
                    }
                    else
                    {
                        // Idle with every entry held.
                        m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
                        m_bIsLoading = false;
                    }
                }
            }
        }.sendEmptyMessageDelayed(0, 1);
    }
}
