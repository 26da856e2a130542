/*
 * Edits the group-related parameters of one zone and saves them to the device. The caller passes a
 * label-to-value map. Each label in the RelatedZoneGroupLabel array that has a non-null value in
 * the map becomes a list row. A row of type 1 opens SettingEditParaActivity, and the value it
 * returns is written into both the row and the map. Save sends the whole map with an added Pos
 * entry as a SetOverlapZone request. When the matching reply arrives, m_handler restores the save
 * button; on success it hands POSITION and the edited map back to the caller and closes.
 */
package com.activity.panel;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.activity.defense.MaBaseActivity;
import com.adapter.AdapterXmlParam;
import com.seldeto.manage.NetManage;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.struct.StructDocument;
import com.tech.struct.StructXmlParam;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingSingleZoneGroupActivity extends MaBaseActivity {
    /**
     * Last label of the outgoing request, and the label the handler matches against the last label
     * of each reply.
     */
    static private String K_STR_LABEL_SET_ZONE = "SetOverlapZone";
    static private String K_STR_SECOND_LABEL = "Host";
    private ImageView m_ivLoading;
    private AnimationDrawable m_loadAnim;
    private Button m_btnSave;
    private ListView m_lvList;
    /**
     * Order in which setSimpleParaOrderly writes the map's labels into the request.
     */
    private String[] m_arraySendLabel;

    private List<StructXmlParam> m_listXmlParam;
    private AdapterXmlParam m_adapterXmlParam;

    /**
     * Map owned by this screen once read from the intent; edits land in it, it is sent on save,
     * and it is returned on success.
     */
    private HashMap<String, String> m_hmLabel;
    /**
     * Read in step with m_arrayOption by index, so the option array must be at least as long as
     * this one.
     */
    private String[] m_arrayLabel;
    private String[] m_arrayOption;

    private String m_strTitle;
    /**
     * Blocks a second save while a request is outstanding; set when sending and cleared only by a
     * SetOverlapZone reply.
     */
    private boolean m_bIsSaving;
    /**
     * Zone position from the caller (0 if absent); it is sent as Pos and returned as POSITION.
     */
    private int m_s32Position;
    private String m_strDevId;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_system);

        Intent intent = getIntent();
        m_strTitle = intent.getStringExtra("TITLE");
        m_s32Position = intent.getIntExtra("POSITION", 0);
        m_strDevId = intent.getStringExtra("IT_DEV_ID");
        m_hmLabel = (HashMap<String, String>) intent.getSerializableExtra("HM_DATA");
        // Without the map no row or request can be built, so the screen closes before any view is
        // set up.
        if (m_hmLabel == null) {
            finish();
            return;
        }

        setBackButton();
        setTitle(m_strTitle);

        m_ivLoading = (ImageView) findViewById(R.id.iv_more);
        // The image is made transparent so only the animated background shows, and getBackground
        // then yields the AnimationDrawable the state switch starts and stops.
        m_ivLoading.setImageResource(android.R.color.transparent);
        m_ivLoading.setBackgroundResource(R.anim.loading_anim);
        m_loadAnim = (AnimationDrawable) m_ivLoading.getBackground();

        m_arrayLabel = getResources().getStringArray(R.array.RelatedZoneGroupLabel);
        m_arrayOption = getResources().getStringArray(R.array.RelatedGroupOption);
        m_arraySendLabel = getResources().getStringArray(R.array.SingleZoneGroupSendLabel);

        m_lvList = (ListView) findViewById(R.id.lv_setting_system);

        m_listXmlParam = new ArrayList<>();
        // Labels missing from the map get no row, so row and label indices can differ; each row
        // therefore keeps its own label for writing back.
        for (int i = 0; i < m_arrayLabel.length; i++) {
            if (m_hmLabel.containsKey(m_arrayLabel[i]) && m_hmLabel.get(m_arrayLabel[i]) != null) {
                StructXmlParam structEditItem = new StructXmlParam();
                structEditItem.setXmlVal(m_hmLabel.get(m_arrayLabel[i]));
                structEditItem.setOptionName(m_arrayOption[i]);
                structEditItem.setLabel(m_arrayLabel[i]);
                m_listXmlParam.add(structEditItem);
            }
        }

        m_adapterXmlParam = new AdapterXmlParam(this, m_listXmlParam);
        m_adapterXmlParam.setIsNumberPage(true);
        m_lvList.setAdapter(m_adapterXmlParam);
        m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row index doubles as the request code so onActivityResult can find the row
                // to update.
                if (m_listXmlParam.get(position).getType() == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("TITLE", m_listXmlParam.get(position).getOptionName());
                    intent.putExtra("PARA", m_listXmlParam.get(position).getXmlVal());
                    intent.setClass(SettingSingleZoneGroupActivity.this, SettingEditParaActivity.class);
                    startActivityForResult(intent, position);
                }

            }
        });
        m_adapterXmlParam.notifyDataSetChanged();

        m_btnSave = (Button) findViewById(R.id.btn_right);
        m_btnSave.setText(R.string.all_save);
        m_btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!m_bIsSaving && m_hmLabel != null) {
                    // Dropping Err keeps any stored error entry out of both the request and the
                    // map returned later.
                    if (m_hmLabel.containsKey("Err")) {
                        m_hmLabel.remove("Err");
                    }
                    // Pos exists only while the request is built; for position 3 it is
                    // "S32,0,255|3". It is removed right after, so the returned map carries no
                    // Pos.
                    m_hmLabel.put("Pos", "S32,0,255|" + m_s32Position);
                    byte[] bytesXml = XmlDevice.setSimpleParaOrderly(m_strDevId, K_STR_SECOND_LABEL,
                            K_STR_LABEL_SET_ZONE, m_hmLabel, m_arraySendLabel);
                    NetManage.getSingleton().reqTap(m_handler, bytesXml, 41222);
                    m_hmLabel.remove("Pos");
                    m_bIsSaving = true;
                    MaApplication.setIsSetPara(true);
                    // State 1 hides the save button and runs the spinner until the reply arrives.
                    changeState(1);
                }
            }
        });

        m_bIsSaving = false;
        changeState(0);
    }

    @Override
    protected void onActivityResult(int s32RequestCode, int s32ResultCode, Intent intent) {
        super.onActivityResult(s32RequestCode, s32ResultCode, intent);
        if (s32ResultCode == RESULT_OK) {
            String strPara = intent.getExtras().getString("PARA");
            // The request code is the row index chosen in the item click, so the same row and its
            // label receive the new value.
            m_listXmlParam.get(s32RequestCode).setXmlVal(strPara);
            m_hmLabel.put(m_listXmlParam.get(s32RequestCode).getLabel(), strPara);
            m_adapterXmlParam.notifyDataSetChanged();
        }
    }

    /**
     * State 0 is idle with the save button shown, state 1 is saving; any other value changes
     * nothing.
     */
    private void changeState(int s32State) {
        switch (s32State) {
            case 0:
                m_loadAnim.stop();
                m_ivLoading.setVisibility(View.INVISIBLE);
                m_btnSave.setVisibility(View.VISIBLE);
                break;
            case 1:
                m_ivLoading.setVisibility(View.VISIBLE);
                m_btnSave.setVisibility(View.INVISIBLE);
                m_loadAnim.start();
                break;
            default:
                break;
        }
    }

    private Handler m_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 4660) {
                // Only a SetOverlapZone reply hides the spinner and clears the saving flag.
                StructDocument stDocument = (StructDocument) msg.obj;
                String[] arrayLabel = stDocument.getArrayLabels();
                if (arrayLabel[arrayLabel.length - 1].equals(K_STR_LABEL_SET_ZONE)) {
                    changeState(0);
                    m_bIsSaving = false;
                    // On failure the screen stays open with the edits kept, so the user can save
                    // again.
                    if (XmlDevice.parseReqIsSuccess(stDocument)) {
                        ToastUtil.showTips(R.string.all_ctrl_success);
                        Intent intent = new Intent();
                        intent.putExtra("POSITION", m_s32Position);
                        intent.putExtra("HM_DATA", m_hmLabel);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ToastUtil.showTips(R.string.all_ctrl_fail);
                    }
                }

            }
            return false;
        }
    });
}
