/*
 * Lets the user keep a list of saved logins, each stored as one "account/password/service code"
 * string and shown in the list by its account part. Tapping the add icon or a row opens an input
 * dialog. Its save button checks the three fields, writes the change to both the ordered list
 * behind the adapter and the sorted set that is persisted, and saves the entered values as the
 * current login. A long press asks for confirmation, removes the entry from both collections and
 * makes the first remaining entry the current login, or clears the login when none is left. The
 * list and the set must stay in step, because row positions index the list while the set is what
 * gets saved.
 */
package com.activity.defense;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.util.ButtonUtil;
import com.tech.util.ToastUtil;
import com.tech.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MaAccountManagerActivity extends Activity {
	private LayoutInflater m_inflater;
	private ImageView m_ivAdd;
	private ListView m_lvAccount;
	/**
	 * Rows in display order; adapter positions and click positions index into it, and new entries
	 * go to its front.
	 */
	private List<String> m_listAccountInfos;
	/**
	 * Sorted, duplicate-free copy of the same strings; this is what gets persisted, so after each
	 * change it must hold exactly the list's entries.
	 */
	private Set<String> m_setAccountInfos;
	/**
	 * The add/edit dialog shown last; verifyInput dismisses it only after the fields pass the
	 * empty check, so a refused save leaves it open.
	 */
	private Dialog m_dialogAdd;
	/**
	 * Position value meaning "add a new entry"; any value of 0 or more is a row index to edit.
	 */
	private final int ADD_ACCOUNT = -1;
	private AccountsAdapter m_accountsAdapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws when content
		// has already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_ma_account_manager);
		
		((TextView) findViewById(R.id.tv_title)).setText(R.string.title_account_manager);
		
		m_listAccountInfos = new ArrayList<String>();
		
		m_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		m_setAccountInfos = MaApplication.getAccountSetInfo();
		if (m_setAccountInfos == null) {
			m_setAccountInfos = new TreeSet<String>();
		} else {
			// A copy: the saved set itself, changed in place, would be saved as unchanged.
			m_setAccountInfos = new TreeSet<String>(m_setAccountInfos);
		}
		// The list starts in the set's sorted order; later additions go to index 0, so the display
		// order stops being sorted until the activity is recreated.
		m_listAccountInfos.addAll(m_setAccountInfos);
		
		m_ivAdd = (ImageView) findViewById(R.id.iv_more);
		m_ivAdd.setVisibility(View.VISIBLE);
		m_ivAdd.setImageDrawable(getResources().getDrawable(R.drawable.all_add_white));
		m_ivAdd.setOnClickListener(m_onClickListener);
		
		ViewUtil.setViewListener(this, R.id.tv_back, m_onClickListener);
		
		m_lvAccount = (ListView) findViewById(R.id.lv_account);
		
		m_lvAccount.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int s32Position, long id) {
				showAddAccountDialog(s32Position);
			}
		});
		
		m_lvAccount.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int s32Position, long id) {
				showDelAccountDialog(s32Position);
				// Returning true consumes the long press, so the normal click, which opens the
				// edit dialog, does not also fire.
				return true;
			}
		});
		
		m_accountsAdapter = new AccountsAdapter();
		m_lvAccount.setAdapter(m_accountsAdapter);
	}
	
	View.OnClickListener m_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
				
			case R.id.iv_more:
				showAddAccountDialog(ADD_ACCOUNT);
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Add account
	 * @param s32Position -1:add; otherwise update the infos at the clicked position
	 */
	private EditText m_etAccount;
	private EditText m_etPass;
	private EditText m_etServiceCode;
	private void showAddAccountDialog(final int s32Position) {
		// Each call inflates a fresh view and points the three EditText fields at it, so
		// verifyInput always reads the dialog shown last.
		View view = m_inflater.inflate(R.layout.dialog_add_account, null);
		m_etAccount = (EditText) view.findViewById(R.id.et_phone);
		m_etPass = (EditText) view.findViewById(R.id.et_pass);
		m_etServiceCode = (EditText) view.findViewById(R.id.et_service_code);
		// For an existing row the fields are prefilled from its split string with the cursor after
		// the account, e.g. "alice/p/w/13" fills alice, p/w and 13.
		if (s32Position >= 0) {
			((TextView) view.findViewById(R.id.tv_hint)).setText(R.string.account_change_account);
			m_etAccount.setText(splitAccountInfo(m_listAccountInfos.get(s32Position))[0]);
			m_etAccount.setSelection(splitAccountInfo(m_listAccountInfos.get(s32Position))[0].length());
			m_etPass.setText(splitAccountInfo(m_listAccountInfos.get(s32Position))[1]);
			m_etServiceCode.setText(splitAccountInfo(m_listAccountInfos.get(s32Position))[2]);
		}
		
		// The position is carried into the save handler, so the same dialog either adds or edits
		// depending on how it was opened.
		ButtonUtil.setButtonListener(view, R.id.btn_save, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				verifyInput(s32Position);
			}
		});
		
		m_dialogAdd = new Dialog(this, R.style.BaseDialogStyle);
		m_dialogAdd.setContentView(view);
		m_dialogAdd.show();
	}
	
	private void verifyInput(int s32Position) {
		String strAccount = m_etAccount.getText().toString();
		String strPass = m_etPass.getText().toString();
		String strServiceCode = m_etServiceCode.getText().toString();
		if (TextUtils.isEmpty(strAccount)
				|| TextUtils.isEmpty(strPass)
				|| TextUtils.isEmpty(strServiceCode)) {
			ToastUtil.showTips(R.string.register_null_hint);
			return;
		}
		m_dialogAdd.dismiss();
		String strAccountInfo = strAccount + "/" + strPass + "/" + strServiceCode;
		// Editing replaces the row in place, then rebuilds the set from the whole list, which
		// drops the old string from the set without removing it by value.
		if (s32Position >= 0) {
			m_listAccountInfos.remove(s32Position);
			m_listAccountInfos.add(s32Position, strAccountInfo);
			m_setAccountInfos.clear();
			m_setAccountInfos.addAll(m_listAccountInfos);
		} else if (m_setAccountInfos.add(strAccountInfo)) {
			// Listed once: an identical account already stored is not listed again.
			m_listAccountInfos.add(0, strAccountInfo);
		}
		
		m_accountsAdapter.notifyDataSetChanged();
		// In every accepted case the values just entered become the saved current login, even when
		// an identical added entry left the list unchanged.
		MaApplication.saveAccountSetInfo(m_setAccountInfos);
		MaApplication.saveAccount(strAccount);
		MaApplication.savePassword(strPass);
		MaApplication.saveLoginCustomId(Integer.parseInt(strServiceCode));
	}
	
	/**
	 * The fields of a saved account "account/password/service code": the account ends at the
	 * first '/' and the code starts after the last, so a password may hold '/'.
	 */
	static String[] splitAccountInfo(String strAccountInfo) {
		// Example: "a/b/c/7" gives first 1 and last 5, so the fields are "a", "b/c" and "7".
		int s32First = strAccountInfo.indexOf('/');
		int s32Last = strAccountInfo.lastIndexOf('/');
		return new String[] { strAccountInfo.substring(0, s32First), strAccountInfo.substring(s32First + 1, s32Last),
				strAccountInfo.substring(s32Last + 1) };
	}

	private void showDelAccountDialog(final int s32Position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.all_tips);
		builder.setMessage(R.string.account_del_account);
		builder.setPositiveButton(R.string.all_sure, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The set is keyed by the string, so the row's string is looked up before the list
				// entry at that index is dropped; swapping these two lines would remove a
				// different string from the set.
				m_setAccountInfos.remove(m_listAccountInfos.get(s32Position));
				m_listAccountInfos.remove(s32Position);
				m_accountsAdapter.notifyDataSetChanged();
				MaApplication.saveAccountSetInfo(m_setAccountInfos);

				// The first remaining row becomes the current login; with no rows left the account
				// and password are cleared and the custom id is set to 13.
				if (m_listAccountInfos.size() > 0) {
					MaApplication.saveAccount(splitAccountInfo(m_listAccountInfos.get(0))[0]);
					MaApplication.savePassword(splitAccountInfo(m_listAccountInfos.get(0))[1]);
					MaApplication.saveLoginCustomId(Integer.parseInt(splitAccountInfo(m_listAccountInfos.get(0))[2]));
				} else {
					MaApplication.saveAccount("");
					MaApplication.savePassword("");
					MaApplication.saveLoginCustomId(13);
				}
			}
		});
		
		builder.setNegativeButton(R.string.all_cancel, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();	
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Row ids are the positions. Each getView call inflates a new row view and shows only the text
	 * before the first '/', which matches the account field of splitAccountInfo.
	 */
	class AccountsAdapter extends BaseAdapter {
		public int getCount() {
			return m_listAccountInfos.size();
		}
		
		public Object getItem(int s32Position) {
			return m_listAccountInfos.get(s32Position);
		}
		
		public long getItemId(int s32Position) {
			return s32Position;
		}
		
		public View getView(int s32Position, View convertView, ViewGroup parent) {
			View view = View.inflate(MaAccountManagerActivity.this, R.layout.item_account_add_account, null);
			TextView tvAccount = (TextView) view.findViewById(R.id.tv_account);
			tvAccount.setText(m_listAccountInfos.get(s32Position).split("/")[0]);
			
			return view;
		}
	}
}
