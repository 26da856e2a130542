/*
 * Lists a device's overlap-zone groups page by page and opens a detail screen for a tapped row.
 * Nothing is requested at creation: the first onLoad from the list view sends the first request.
 * Replies come to m_handler, which adds rows and maps and may fetch up to five more pages in a
 * burst. m_listEditItem and m_stMutilList share indexes, so a row position picks its map, and a
 * result from the detail screen replaces that map in place.
 */
package com.activity.panel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.activity.defense.MaBaseActivity;
import com.adapter.AdapterSimpleEdit;
import com.seldeto.manage.NetManage;
import com.britenex.R;
import com.tech.custom.PullableLoadMoreListView;
import com.tech.struct.StructDocument;
import com.tech.struct.StructEditItem;
import com.tech.struct.StructMutilList;
import com.tech.xml.XmlDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingZoneGroupActivity extends MaBaseActivity implements PullableLoadMoreListView.OnLoadListener
{
    private List<StructEditItem> m_listEditItem;
    private PullableLoadMoreListView m_lvList;
    private AdapterSimpleEdit m_adapterSimpleEdit;
    /**
     * Maps from all pages in arrival order; its total and offset come from the latest reply.
     */
    private StructMutilList m_stMutilList;
    private String m_strDevId;
    private boolean m_bIsLoading;
    /**
     * Follow-up requests in the current burst; bursts stop once it reaches 5.
     */
    private int m_s32ReqCnt;
    /**
     * False until the first onLoad sends a request, and while it is false onLoad always sends one,
     * whatever the total.
     */
    private boolean m_bIsFirstLoad;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_bypass);
        setBackButton();
        setTitle(R.string.setting_zone_relation_zone);
        
        m_strDevId = getIntent().getStringExtra("IT_DEV_ID");
        
        m_lvList = (PullableLoadMoreListView)findViewById(R.id.lv_list);
        m_listEditItem = new ArrayList<StructEditItem>();
        
        m_adapterSimpleEdit = new AdapterSimpleEdit(SettingZoneGroupActivity.this, m_listEditItem);
        m_stMutilList = new StructMutilList();
        m_lvList.setAdapter(m_adapterSimpleEdit);
        m_lvList.setOnLoadListener(this);
        m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only rows of type 9 open the detail screen, and every row built here has that
                // type.
                if (m_listEditItem.get(position).getType() == 9)
                {
                    Intent intent = new Intent(SettingZoneGroupActivity.this, SettingSingleZoneGroupActivity.class);
                    intent.putExtra("TITLE", m_listEditItem.get(position).getTitle());
                    intent.putExtra("POSITION", position);
                    intent.putExtra("IT_DEV_ID", m_strDevId);
                    intent.putExtra("HM_DATA", m_stMutilList.getList().get(position));
                    // The position is the request code, which onActivityResult uses when POSITION
                    // is missing.
                    startActivityForResult(intent, position);
                }
            }
        });
        
        // With nothing loading and m_bIsFirstLoad false, the first pull requests offset 0.
        m_bIsLoading = false;
        m_s32ReqCnt = 0;
    }
    
    @Override
    protected void onActivityResult(int s32RequestCode, int s32ResultCode, Intent intent)
    {
        super.onActivityResult(s32RequestCode, s32ResultCode, intent);
        
        if (RESULT_OK == s32ResultCode)
        {
            int pos = intent.getIntExtra("POSITION", s32RequestCode);
            @SuppressWarnings("unchecked")
            HashMap<String, String> mapLabel = (HashMap<String, String>)intent.getSerializableExtra("HM_DATA");
            
            if (null != mapLabel)
            {
                // Only the stored map is replaced; the row, built with an empty value, keeps its
                // text.
                m_stMutilList.getList().set(pos, mapLabel);
                m_adapterSimpleEdit.notifyDataSetChanged();
            }
        }
    }
    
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
                    String lastLabel = arrayLabels[arrayLabels.length - 1];
                    // Replies for other lists are ignored.
                    if (lastLabel.equals("GetOverlapZone"))
                    {
                        StructMutilList stMutilList = XmlDevice.parseMultilList(stDocument.getDocument(), "GetOverlapZone");
                        if (null != stMutilList)
                        {
                            for (int i = 0; i < stMutilList.getList().size(); i++)
                            {
                                // Numbers start after the maps already held, since the page is
                                // added after this loop. With 10 held and 5 new, the rows are 11
                                // to 15.
                                StructEditItem structEditItem = new StructEditItem(getString(R.string.setting_zone_relation_zone)
                                        + String.valueOf(m_stMutilList.getList().size() + 1 + i) + ":", "", 9);
                                m_listEditItem.add(structEditItem);
                            }
                            // The list is told of each page's rows, also while a burst fetches
                            // the next.
                            m_adapterSimpleEdit.notifyDataSetChanged();
                            
                            m_stMutilList.getList().addAll(stMutilList.getList());
                            m_stMutilList.setOffset(stMutilList.getOffset());
                            m_stMutilList.setTotal(stMutilList.getTotal());
                            
                            // The next offset is the held count. With a total of 30 and 10 held,
                            // the next request starts at 10.
                            if (m_s32ReqCnt < 5 && m_stMutilList.getList().size() < m_stMutilList.getTotal())
                            {
                                byte[] bytesXml = XmlDevice.getList(m_strDevId, m_stMutilList.getList().size(), "GetOverlapZone");
                                NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
                                m_s32ReqCnt++;
                                m_bIsLoading = true;
                            }
                            else
                            {
                                // A device without groups ends here too, all loaded.
                                m_lvList.changeState(PullableLoadMoreListView.STATE_LOADED);
                                m_bIsLoading = false;
                                if (m_stMutilList.getTotal() == m_stMutilList.getList().size())
                                {
                                    m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
                                }
                            }
                        }
                        else
                        {
                            // A null parse marks all loaded and leaves m_bIsLoading as it was.
                            m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
                        }
                    }
                    
                    break;
                }
                default:
                    break;
            }
            
            return false;
        }
    });
    
    @Override
    public void onLoad(PullableLoadMoreListView pullableListView)
    {
        // Runs about 1 ms later on this thread's looper, not inside onLoad.
        new Handler()
        {
            public void handleMessage(Message msg)
            {
                // After the first load, a pull only shows a state while a request is pending or
                // every entry is held.
                if (m_bIsFirstLoad && (m_bIsLoading || m_stMutilList.getList().size() >= m_stMutilList.getTotal()))
                {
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
                else
                {
                    // The first pull, or an idle pull with entries missing, asks for the next page
                    // from the held count. It also resets the burst and marks the first load done.
                    byte[] bytesXml = XmlDevice.getList(m_strDevId, m_stMutilList.getList().size(), "GetOverlapZone");
                    NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
                    m_bIsLoading = true;
                    m_s32ReqCnt = 0;
                    m_bIsFirstLoad = true;
                }
            }
        }.sendEmptyMessageDelayed(0, 1);
    }
}
