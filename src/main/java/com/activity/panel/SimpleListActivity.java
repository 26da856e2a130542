/*
 * Shows a single-choice list of strings from the intent, marks the current choice and returns the
 * tapped row to the caller. With a PARA extra such as "TYP,3|2", the index after the pipe is
 * preselected, and the result is the first part joined by "|" to the tapped position. Without
 * PARA, the result carries POSITION, SEL_ITEM_POS, EDIT_TYPE 3 and the tapped title.
 */
package com.activity.panel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.activity.defense.MaBaseActivity;
import com.adapter.AdapterSimpleEdit;
import com.britenex.R;
import com.tech.struct.StructEditItem;

import java.util.ArrayList;
import java.util.List;

public class SimpleListActivity extends MaBaseActivity
{
    /**
     * The caller's row position, sent back unchanged when there is no PARA.
     */
    private int m_s32Position;
    /**
     * Index marked at start, taken from SEL_ITEM_POS or from PARA.
     */
    private int m_s32SelectedPos;
    
    private ListView m_lvList;
    private List<StructEditItem> m_listEditItem;
    private String m_strTitle;
    private AdapterSimpleEdit m_adapterSimpleEdit;
    private String[] m_arraySelectors;
    private String m_strPara;
    private String[] m_arrayPara;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_system);
        m_lvList = (ListView)findViewById(R.id.lv_setting_system);
        Intent intent = getIntent();
        m_strTitle = intent.getStringExtra("TITLE");
        m_s32Position = intent.getIntExtra("POSITION", 0);
        m_s32SelectedPos = intent.getIntExtra("SEL_ITEM_POS", 0);
        m_arraySelectors = intent.getStringArrayExtra("STRING_LIST");
        m_strPara = intent.getStringExtra("PARA");
        
        setBackButton();
        setTitle(m_strTitle);
        
        // PARA is parsed only when selectors were passed too.
        if (null != m_strPara && null != m_arraySelectors)
        {
            // Splits on a literal pipe: "TYP,3|2" gives "TYP,3" and "2".
            m_arrayPara = m_strPara.split("\\|");
            
            // Other part counts give no preselection, but PARA still shapes the result.
            if (m_arrayPara.length == 2)
            {
                // The first part is split on commas, and its first field must be TYP.
                String[] arrayType = m_arrayPara[0].split(",");
                
                if (null != arrayType && arrayType.length > 0)
                {
                    if (arrayType[0].equals("TYP"))
                    {
                        try
                        {
                            // For "TYP,3|2" index 2 is marked.
                            m_s32SelectedPos = Integer.parseInt(m_arrayPara[1]);
                        }
                        catch (NumberFormatException ex)
                        {
                            ex.printStackTrace();
                            // A selection that is not a number closes the screen without setting a
                            // result, so the caller gets RESULT_CANCELED.
                            finish();
                            return;
                        }
                    }
                    else
                    {
                        // Any tag other than TYP closes the screen the same way.
                        finish();
                        return;
                    }
                }
            }
        }
        
        m_listEditItem = new ArrayList<StructEditItem>();
        if (null != m_arraySelectors)
        {
            for (int i = 0; i < m_arraySelectors.length; i++)
            {
                // Each selector becomes a row of type 8 with an empty value.
                StructEditItem structEditItem = new StructEditItem(m_arraySelectors[i], "", 8);
                m_listEditItem.add(structEditItem);
            }
        }
        
        // An index at or past the end of the list marks no row.
        if (null != m_arraySelectors && m_s32SelectedPos < m_arraySelectors.length)
        {
            m_listEditItem.get(m_s32SelectedPos).setSelected(true);
        }
        
        m_adapterSimpleEdit = new AdapterSimpleEdit(SimpleListActivity.this, m_listEditItem);
        m_lvList.setAdapter(m_adapterSimpleEdit);
        m_lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent();
                
                // m_arrayPara is set whenever PARA and selectors are both present. Rows exist only
                // with selectors, so a tap can happen only then.
                if (m_strPara != null)
                {
                    // For "TYP,3|2", tapping row 4 returns "TYP,3|4".
                    String strPara = m_arrayPara[0] + "|" + position;
                    intent.putExtra("PARA", strPara);
                }
                else
                {
                    intent.putExtra("POSITION", m_s32Position);
                    intent.putExtra("SEL_ITEM_POS", position);
                    intent.putExtra("EDIT_TYPE", 3);
                    intent.putExtra("CONTENT", m_listEditItem.get(position).getTitle());
                }
                
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
    
    @Override
    protected void onResume()
    {
        // Scrolls to the marked row on every resume, with the same bounds check as the marking.
        if (null != m_arraySelectors && m_s32SelectedPos < m_arraySelectors.length)
        {
            m_lvList.requestFocus();
            m_lvList.setSelection(m_s32SelectedPos);
        }
        
        super.onResume();
    }
}
