/*
 * Shows a paged list of alarm records for a time range, fetched from the network as
 * "QueryAlarmInfo" XML requests through NetManage. A range normally starts with a total-count
 * request; when the reply reports a nonzero total, the reply handler at once asks for the first
 * page of up to 10 rows. Each further page is requested from onLoad, starting at the number of
 * rows already held, until that number reaches the total. Replies arrive on m_handler, which
 * updates the shared paging fields and posts a result code to m_handerUi, which switches the list,
 * progress bar, timeout image and list footer state. Two dialogs let the user pick a custom range;
 * confirming it clears the list and restarts the count-then-page sequence.
 */
package com.quarevex.defense;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.activity.defense.MaSingleAlarmInfoActivity;
import com.lidroid.xutils.BitmapUtils;
import com.seldeto.manage.NetManage;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.custom.PullableLoadMoreListView;
import com.tech.custom.PullableLoadMoreListView.OnLoadListener;
import com.tech.struct.StructDocument;
import com.tech.util.ButtonUtil;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;
import com.util.AlarmUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MaAlarmInfoFragment extends MaBaseFragment implements OnLoadListener {

	private PullableLoadMoreListView m_lvList;
	private AlarmInfoAdapter m_alarmInfoAdapter;
	/**
	 * Alarm rows parsed from the "Ln" part of each page reply; a row's list index matches its
	 * position in the list view, and the whole map is handed to the detail screen on click.
	 */
	private List<HashMap<String, Object>> m_listAlarmInfos;
	private ImageView m_ivRequestTimeout;
	/**
	 * True while a page request is outstanding, so onLoad sends no second one; every m_handerUi
	 * case sets it back to false.
	 */
	private boolean m_bIsLoading;
	/**
	 * Range bounds in the same "yyyy-MM-dd HH:mm:ss" form the dialogs produce, sent unchanged as
	 * StartTime and EndTime.
	 */
	private String m_startTime;
	private String m_endTime;
	/**
	 * Total reported by the count reply; zero also means not yet known.
	 */
	private int m_s32Total;
	/**
	 * Rows held so far, sent as Index0 of the next page request.
	 */
	private int m_s32Offset;
	/**
	 * Records which request kind was last sent, so m_handler knows whether a reply carries a total
	 * or a page of rows; onLoad does nothing while it is ONLY_GET_TOTAL_TRUE.
	 */
	private int m_s32IsOnlyGetTotal;
	private final int ONLY_GET_TOTAL_FALSE = 0;
	private final int ONLY_GET_TOTAL_TRUE = 1;
	private final int CMD_SUCCESS = 100;
	private final int CMD_SUCCESS_ALL = 101;
	private final int CMD_FAILURE = 102;
	/**
	 * Sent as Index1 of every page request.
	 */
	private final int MAX_PER_PAGE_SIZE = 10;
	private LayoutInflater m_inflater;
	private Dialog m_dialogSelectTime;
	private Dialog m_dialogSetTime;
	private EditText m_etStartTime;
	private EditText m_etEndTime;
	/**
	 * Points at whichever of the start or end fields the date/time picker dialog will fill when
	 * confirmed.
	 */
	private EditText m_etSetTime;
	private DatePicker m_datePicker;
	private TimePicker m_timePicker;
	private ProgressBar m_pbProgress;
	private SwipeRefreshLayout m_swipeRefreshLayout;
	/**
	 * Once true, every m_handerUi message also stops the swipe-refresh spinner.
	 */
	private boolean m_bIsPullDownRefresh;

	public static MaAlarmInfoFragment newInstance() {
		return new MaAlarmInfoFragment();
	}

	public MaAlarmInfoFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so the dialogs can be inflated later without a container.
		m_inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_adver, container, false);
		m_lvList = (PullableLoadMoreListView) view.findViewById(R.id.lv_list);
		m_listAlarmInfos = new ArrayList<HashMap<String,Object>>();
		m_alarmInfoAdapter = new AlarmInfoAdapter();
		m_lvList.setAdapter(m_alarmInfoAdapter);
		m_lvList.setOnLoadListener(this);
		m_ivRequestTimeout = (ImageView) view.findViewById(R.id.iv_request_timeout);
		m_pbProgress = (ProgressBar) view.findViewById(R.id.pb_progress);
		m_swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		m_swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
		initData();
		return view;
	}

	/**
	 * Resets paging state and sets the default range to the last 24 hours; the list stays hidden
	 * behind the progress bar until m_handerUi reveals it. No request is sent from here.
	 */
	private void initData() {
		m_s32Total = 0;
		m_s32Offset = 0;
		m_bIsLoading = false;
		m_startTime = getYesterdayTime();
		m_endTime = getCurrentTime();
		m_lvList.setVisibility(View.INVISIBLE);
		m_pbProgress.setVisibility(View.VISIBLE);
		m_lvList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), MaSingleAlarmInfoActivity.class);
				// HashMap is Serializable, so the row map can travel as the "IT_HMDATA" extra.
				intent.putExtra("IT_HMDATA", (Serializable) m_listAlarmInfos.get(position));
				startActivity(intent);
			}
		});

		m_swipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshData();
			}
		});
	}

	/**
	 * Restarts from scratch with the default last-24-hours range, so any custom range chosen in
	 * the dialog is dropped. The list is emptied and the footer reset before the count request is
	 * sent.
	 */
	public void refreshData() {
		m_s32Total = 0;
		m_s32Offset = 0;
		m_bIsLoading = false;
		m_startTime = getYesterdayTime();
		m_endTime = getCurrentTime();
		m_listAlarmInfos.clear();
		// Notifying right after the clear keeps the adapter from showing stale rows while the list
		// is empty.
		m_alarmInfoAdapter.notifyDataSetChanged();
		m_lvList.setVisibility(View.INVISIBLE);
		m_lvList.changeState(PullableLoadMoreListView.STATE_INIT);
		m_bIsPullDownRefresh = true;
		reqGetTotalAlarmInfo();
		m_pbProgress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoad(PullableLoadMoreListView pullableListView) {
		// Nothing happens while a page is in flight or while the count reply is still pending.
		if (!m_bIsLoading && m_s32IsOnlyGetTotal == ONLY_GET_TOTAL_FALSE) {
			// With a known total every row is held: for a total of 23, pages of 10, 10 and 3 bring
			// the offset to 23, so the footer shows all loaded and no request goes out. A total of
			// 0 fails this test, so a page request is sent anyway.
			if ((m_s32Total > 0) && (m_s32Offset == m_s32Total)) {
				m_handerUi.sendEmptyMessage(CMD_SUCCESS_ALL);
			} else {
				m_bIsLoading = true;
				m_lvList.changeState(PullableLoadMoreListView.STATE_LOADING);
				reqGetAlarmInfo();
			}
		}
	}

	/**
	 * Turns result codes from m_handler into view changes; each case clears m_bIsLoading so onLoad
	 * can run again.
	 */
	private Handler m_handerUi = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case CMD_SUCCESS:
				m_alarmInfoAdapter.notifyDataSetChanged();
				m_pbProgress.setVisibility(View.INVISIBLE);
				m_lvList.setVisibility(View.VISIBLE);
				m_ivRequestTimeout.setVisibility(View.INVISIBLE);
				// Footer returns to its loaded state so the next scroll to the bottom can trigger
				// onLoad.
				m_lvList.changeState(PullableLoadMoreListView.STATE_LOADED);
				m_bIsLoading = false;
				break;
			case CMD_SUCCESS_ALL:
				m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
				m_lvList.setVisibility(View.VISIBLE);
				m_pbProgress.setVisibility(View.INVISIBLE);
				m_ivRequestTimeout.setVisibility(View.INVISIBLE);
				m_bIsLoading = false;
				break;
			case CMD_FAILURE:
				m_pbProgress.setVisibility(View.INVISIBLE);
				m_ivRequestTimeout.setVisibility(View.VISIBLE);
				// Resetting the footer to its initial state lets a later onLoad retry the same
				// page.
				m_lvList.changeState(PullableLoadMoreListView.STATE_INIT);
				m_bIsLoading = false;
			default:
				break;
			}
			if (m_bIsPullDownRefresh) {
				m_swipeRefreshLayout.setRefreshing(false);
			}
			return false;
		}
	});

	private Handler m_handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message message) {
			// Only messages whose what is 4660 and whose last label is QueryAlarmInfo are handled;
			// every other message is ignored. Err "00" is the only success code; any other code ends
			// the request as a failure.
			if (message.what == 4660) {
				StructDocument stDocument = (StructDocument) message.obj;
				String[] arrayLabels = stDocument.getArrayLabels();
				if (arrayLabels[arrayLabels.length - 1].equals("QueryAlarmInfo")) {
					HashMap<String, String> hmThird = XmlDevice.parseThird(stDocument.getDocument());
					String strErrCode = XmlDevice.getStrValue(hmThird.get("Err"));
					if (strErrCode.equals("00")) {
						// Parsed once here; the branch below decides which part of the result to
						// use.
						HashMap<String, Object> hmData = XmlDevice.parseLnList(stDocument.getDocument(), arrayLabels);
						if (m_s32IsOnlyGetTotal == ONLY_GET_TOTAL_FALSE) {
							m_listAlarmInfos.addAll((List<HashMap<String, Object>>) hmData.get("Ln"));
							// The offset follows the list size, so after pages of 10 and 10 the
							// next request starts at 20.
							m_s32Offset = m_listAlarmInfos.size();
							m_handerUi.sendEmptyMessage(CMD_SUCCESS);
						} else if (m_s32IsOnlyGetTotal == ONLY_GET_TOTAL_TRUE) {
							// A total above zero leads straight to the first page request, which
							// sets the flag to ONLY_GET_TOTAL_FALSE and so lets onLoad act on
							// later scrolls.
							m_s32Total = XmlDevice.getS32Value((String) hmData.get("Total"));
							if (m_s32Total == 0) { // 说明无上报数据
								m_handerUi.sendEmptyMessage(CMD_SUCCESS_ALL);
							} else { // 说明有上报数据，正常获取
								reqGetAlarmInfo();
							}
						}
					} else {
						// Clearing the flag keeps onLoad from staying blocked after a failed count
						// request.
						m_s32IsOnlyGetTotal = ONLY_GET_TOTAL_FALSE;
						m_handerUi.sendEmptyMessage(CMD_FAILURE);
					}
				}
			}
			return false;
		}
	});

	/**
	 * Shared by both dialogs; the button id picks the action.
	 */
	private OnClickListener m_onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_set_start_time:
				// The picker dialog only knows m_etSetTime, so the target field must be chosen
				// before it opens.
				m_etSetTime = m_etStartTime;
				showSetTimeDialog();
				break;
			case R.id.btn_set_end_time:
				m_etSetTime = m_etEndTime;
				showSetTimeDialog();
				break;
			case R.id.btn_confirm:
				// The dialog closes before validation, so any error appears as a toast and the
				// user must reopen the dialog.
				m_dialogSelectTime.dismiss();
				if (TextUtils.isEmpty(m_etStartTime.getText().toString()) || TextUtils.isEmpty(m_etEndTime.getText().toString())) {
					ToastUtil.showTips(R.string.alarm_info_time_isempty);
				} else {
					try {
						// Uses the same pattern the picker writes; hand-typed text that fails to
						// parse lands in the catch and shows the format error.
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						long s64StartTime = simpleDateFormat.parse(m_etStartTime.getText().toString()).getTime();
						long s64EndTime = simpleDateFormat.parse(m_etEndTime.getText().toString()).getTime();
						// Equal start and end times are rejected; the start must be strictly
						// earlier. A rejected range keeps the one in use.
						if (s64StartTime < s64EndTime) {
							m_startTime = m_etStartTime.getText().toString();
							m_endTime = m_etEndTime.getText().toString();
							// The list is cleared and the paging fields reset before the count
							// request, so the first page of the new range starts at offset 0.
							m_listAlarmInfos.clear();
							m_s32Total = 0;
							m_s32Offset = 0;
							m_bIsLoading = false;
							m_lvList.setVisibility(View.INVISIBLE);
							m_pbProgress.setVisibility(View.VISIBLE);
							m_alarmInfoAdapter.notifyDataSetChanged();
							reqGetTotalAlarmInfo();
						} else {
							ToastUtil.showTips(R.string.alarm_info_time_error);
						}
					} catch (Exception e) {
						ToastUtil.showTips(R.string.all_set_format_err);
						e.printStackTrace();
					}
				}
				break;
			case R.id.btn_confirm_time:
				m_dialogSetTime.dismiss();
				// set() with five fields leaves seconds and milliseconds as they were in the
				// current time, so the text ends with the clock's current seconds, not ":00".
				// DatePicker months are zero-based like Calendar's, so no adjustment is needed.
				Calendar calendar = Calendar.getInstance();
				calendar.set(m_datePicker.getYear(), m_datePicker.getMonth(), m_datePicker.getDayOfMonth(), m_timePicker.getCurrentHour(), m_timePicker.getCurrentMinute());
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String dateTime = simpleDateFormat.format(calendar.getTime());
				m_etSetTime.setText(dateTime);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Formats the present moment in the range format.
	 */
	private String getCurrentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

	private String getYesterdayTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Subtracts exactly 86,400,000 ms, which fits in an int; the result is 24 hours earlier,
		// not midnight of the previous day.
		Date yesterdayDate = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
		return formatter.format(yesterdayDate);
	}

	/**
	 * Caches a row's child views so recycled rows skip the findViewById calls.
	 */
	static class ViewHolder {
		public ImageView ivAlarmPic;
		public TextView tvAlarmCodeName;
		public TextView tvAlarmTime;
		public TextView tvDevId;
	}

	/**
	 * Reads m_listAlarmInfos directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	class AlarmInfoAdapter extends BaseAdapter {
		/**
		 * Reassigned on every getView call; it only holds the current row's views.
		 */
		private ViewHolder holder;
		private BitmapUtils m_utils;

		public AlarmInfoAdapter() {
			m_utils = new BitmapUtils(getActivity());
			// The placeholder shows while an image loads.
			m_utils.configDefaultLoadingImage(R.drawable.image_default);
		}

		public int getCount() {
			return m_listAlarmInfos.size();
		}

		public Object getItem(int position) {
			return m_listAlarmInfos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_alarm_info, null);
				holder = new ViewHolder();
				holder.ivAlarmPic = (ImageView) convertView.findViewById(R.id.iv_alarm_pic);
				holder.tvDevId = (TextView) convertView.findViewById(R.id.tv_dev_id);
				holder.tvAlarmCodeName = (TextView) convertView.findViewById(R.id.tv_alarm_dev_alias);
				holder.tvAlarmTime = (TextView) convertView.findViewById(R.id.tv_alarm_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// A reused row first gets the placeholder again, so a row without a picture does
				// not keep the previous row's image.
				holder.ivAlarmPic.setImageResource(R.drawable.image_default);
			}
			String strAlarmType = XmlDevice.getStrValue((String) m_listAlarmInfos.get(position).get("AlarmCodeId"));
			String strAlarmPic = XmlDevice.getStrValue((String) m_listAlarmInfos.get(position).get("AlarmPic"));
			if (!TextUtils.isEmpty(strAlarmPic)) {
				// Requests the thumbnail: "…/a1.jpg" becomes "…/a1_s.jpg"; a path with no ".jpg"
				// is left unchanged.
				strAlarmPic = strAlarmPic.replace(".jpg", "_s.jpg");
				m_utils.display(holder.ivAlarmPic, strAlarmPic);
				holder.ivAlarmPic.setTag(strAlarmPic);
			}
			holder.tvDevId.setText(XmlDevice.getStrValue((String) m_listAlarmInfos.get(position).get("DevId")));
			// The alarm code id is shown as text mapped by AlarmUtil, not as the raw code.
			holder.tvAlarmCodeName.setText(AlarmUtil.getAlarmtString(strAlarmType));
			holder.tvAlarmTime.setText(XmlDevice.getStrValue((String) m_listAlarmInfos.get(position).get("AlarmTime")));
			return convertView;
		}
	}

	/**
	 * Requests one page of up to MAX_PER_PAGE_SIZE rows from the current offset, so with 20 rows
	 * held it sends Index0 20 and Index1 10. Setting the flag first makes m_handler treat the
	 * reply as rows.
	 */
	private void reqGetAlarmInfo() {
		m_s32IsOnlyGetTotal = ONLY_GET_TOTAL_FALSE;
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("ReqAccount", XmlDevice.setStrValue(MaApplication.getAccount()));
		editMapLabel.put("IsOnlyGetTotal", XmlDevice.setS32Value(m_s32IsOnlyGetTotal));
		editMapLabel.put("AlarmState", XmlDevice.setS32Value(-1));
		editMapLabel.put("AlarmType", XmlDevice.setS32Value(0));
		editMapLabel.put("StartTime", XmlDevice.setStrValue(m_startTime));
		editMapLabel.put("EndTime", XmlDevice.setStrValue(m_endTime));
		editMapLabel.put("Index0", XmlDevice.setS32Value(m_s32Offset));
		editMapLabel.put("Index1", XmlDevice.setS32Value(MAX_PER_PAGE_SIZE));
		byte[] bytesXml = XmlDevice.setSimplePara("Pat", "QueryAlarmInfo", editMapLabel, null);
		// The reply arrives on m_handler.
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 9);
	}

	/**
	 * Sends the same filters as a page request but without Index0 or Index1, with the flag set so
	 * m_handler reads only "Total" from the reply.
	 */
	private void reqGetTotalAlarmInfo() {
		m_s32IsOnlyGetTotal = ONLY_GET_TOTAL_TRUE;
		HashMap<String, String> editMapLabel = new HashMap<String, String>();
		editMapLabel.put("ReqAccount", XmlDevice.setStrValue(MaApplication.getAccount()));
		editMapLabel.put("IsOnlyGetTotal", XmlDevice.setS32Value(m_s32IsOnlyGetTotal));
		editMapLabel.put("AlarmState", XmlDevice.setS32Value(-1));
		editMapLabel.put("AlarmType", XmlDevice.setS32Value(0));
		editMapLabel.put("StartTime", XmlDevice.setStrValue(m_startTime));
		editMapLabel.put("EndTime", XmlDevice.setStrValue(m_endTime));
		byte[] bytesXml = XmlDevice.setSimplePara("Pat", "QueryAlarmInfo", editMapLabel, null);
		NetManage.getSingleton().reqTap(m_handler, bytesXml, 9);
	}

	/**
	 * Builds a new dialog each time with empty fields and rebinds m_etStartTime and m_etEndTime to
	 * it, so earlier entries are not kept.
	 */
	public void showSelectTimeDialog() {
		View viewSelectTime = m_inflater.inflate(R.layout.dialog_select_time, null);
		m_etStartTime = (EditText) viewSelectTime.findViewById(R.id.et_start_time);
		m_etEndTime = (EditText) viewSelectTime.findViewById(R.id.et_end_time);
		ButtonUtil.setButtonListener(viewSelectTime, R.id.btn_set_start_time, m_onClickListener);
		ButtonUtil.setButtonListener(viewSelectTime, R.id.btn_set_end_time, m_onClickListener);
		ButtonUtil.setButtonListener(viewSelectTime, R.id.btn_confirm, m_onClickListener);
		m_dialogSelectTime = new Dialog(getActivity(), R.style.BaseDialogStyle);
		m_dialogSelectTime.setContentView(viewSelectTime);
		m_dialogSelectTime.show();
	}

	/**
	 * Builds a new picker dialog for the field in m_etSetTime, then narrows the spinners' margins
	 * by walking the pickers' inner LinearLayout children.
	 */
	private void showSetTimeDialog() {
		View viewSetTime = m_inflater.inflate(R.layout.dialog_set_time, null);
		m_datePicker = (DatePicker) viewSetTime.findViewById(R.id.datepicker);
		m_timePicker = (TimePicker) viewSetTime.findViewById(R.id.timepicker);

		// 修改DatePicker布局
		LinearLayout llDatePicker = (LinearLayout) m_datePicker.getChildAt(0);
		LinearLayout llDatePickerSpinner = (LinearLayout) llDatePicker.getChildAt(0);
		for (int i = 0; i < llDatePickerSpinner.getChildCount(); i++) {
			if (llDatePickerSpinner.getChildAt(i) instanceof NumberPicker) {
				NumberPicker numberPicker = (NumberPicker) llDatePickerSpinner.getChildAt(i);
				android.view.ViewGroup.LayoutParams layoutParams = numberPicker.getLayoutParams();
				MarginLayoutParams mlp;
				// Existing margin params are edited in place; plain params are wrapped in new
				// MarginLayoutParams so margins can be set.
				if (layoutParams instanceof MarginLayoutParams) {
					mlp = (MarginLayoutParams) layoutParams;
				} else {
					mlp = new MarginLayoutParams(layoutParams);
				}
				// Margins are in pixels: 5 on each side of every date spinner.
				mlp.setMargins(5, 0, 5, 0);
				numberPicker.setLayoutParams(mlp);
			}
		}
		// 修改Timepicker布局
		LinearLayout llTimePikcer = (LinearLayout) m_timePicker.getChildAt(0);
		// A NumberPicker in the first slot gets zero margins as well.
		if (llTimePikcer.getChildAt(0) instanceof NumberPicker) {
			NumberPicker numberPicker = (NumberPicker) llTimePikcer.getChildAt(0);
			android.view.ViewGroup.LayoutParams layoutParams = numberPicker.getLayoutParams();
			MarginLayoutParams mlp;
			if (layoutParams instanceof MarginLayoutParams) {
				mlp = (MarginLayoutParams) layoutParams;
			} else {
				mlp = new MarginLayoutParams(layoutParams);
			}
			mlp.setMargins(0, 0, 0, 0);
			numberPicker.setLayoutParams(mlp);
		}
		// The LinearLayout holding the hour and minute spinners is child 1 where the AM/PM picker
		// comes first (child 0), and child 0 where it comes after them.
		LinearLayout llTimePikcerSpinner = (LinearLayout) llTimePikcer.getChildAt(llTimePikcer.getChildAt(1) instanceof LinearLayout ? 1 : 0);
		for (int i = 0; i < llTimePikcerSpinner.getChildCount(); i++) {
			if (llTimePikcerSpinner.getChildAt(i) instanceof NumberPicker) {
				NumberPicker numberPicker = (NumberPicker) llTimePikcerSpinner.getChildAt(i);
				android.view.ViewGroup.LayoutParams layoutParams = numberPicker.getLayoutParams();
				MarginLayoutParams mlp;
				if (layoutParams instanceof MarginLayoutParams) {
					mlp = (MarginLayoutParams) layoutParams;
				} else {
					mlp = new MarginLayoutParams(layoutParams);
				}
				mlp.setMargins(0, 0, 0, 0);
				numberPicker.setLayoutParams(mlp);
			}
		}
		// Only the confirm button is wired; leaving the dialog any other way leaves the target
		// field as it was.
		ButtonUtil.setButtonListener(viewSetTime, R.id.btn_confirm_time, m_onClickListener);
		m_dialogSetTime = new Dialog(getActivity(), R.style.BaseDialogStyle);
		m_dialogSetTime.setContentView(viewSetTime);
		m_dialogSetTime.show();
	}
}
