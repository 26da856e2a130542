/*
 * Shows a paged list of advertisement entries fetched from a server and rendered in one of four
 * row layouts. When the list calls onLoad, loadData posts a JSON request carrying the current
 * total and offset on a background AsyncTask. The reply is handed to parseData on the UI thread,
 * which appends entries, updates total and offset, and posts a result code to m_handerUi. The
 * handler then switches the progress, timeout and list views and the list footer state, and clears
 * m_bIsLoading. m_s32Total, m_s32Offset and m_bIsLoading are the shared state that ties these
 * steps together and decides whether another request is sent.
 */
package com.quarevex.defense;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bean.AdverInfo;
import com.lidroid.xutils.BitmapUtils;
import com.britenex.MaApplication;
import com.britenex.R;
import com.tech.custom.PullableLoadMoreListView;
import com.tech.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaAdverFragment extends MaBaseFragment implements
		PullableLoadMoreListView.OnLoadListener {
	private PullableLoadMoreListView m_lvList;
	private ImageView m_ivRequestTimeout;
	private ProgressBar m_pbProgress;
	private SwipeRefreshLayout m_swipeRefreshLayout;
	private List<AdverInfo> m_listAdverInfo;
	private SelectAdverAdapter m_selectAdverAdapter;
	private int[] m_arrayImageRes;
	private ImageAdapter m_imageAdapter;
	/**
	 * Item count reported by the server in the last reply; it stays 0 until a reply arrives, which
	 * onLoad relies on to tell "not loaded yet" from "all loaded".
	 */
	private int m_s32Total;
	/**
	 * Number of entries held locally, reset to the list size after each parse and sent as Offset
	 * in the next request.
	 */
	private int m_s32Offset;
	/**
	 * Set in loadData and cleared by every handler branch, so onLoad calls made while a request is
	 * in flight are ignored.
	 */
	private boolean m_bIsLoading;
	/**
	 * Set by refreshData so the next handler message stops the swipe spinner once and then clears
	 * this flag.
	 */
	private boolean m_bIsPullDownRefresh;

	/**
	 * Result codes for m_handerUi; they only need to differ from each other.
	 */
	private final int CMD_SUCCESS = 100;
	private final int CMD_SUCCESS_ALL = 101;
	private final int CMD_FAILURE = 102;
	/**
	 * Row view types matching the server's Model field: 0 is one large picture, 1 no picture, 2
	 * two pictures, 3 three pictures.
	 */
	private final int SWITCH_ONE_PICTURE = 0;
	private final int SWITCH_ZERO_PICTURE = 1;
	private final int SWITCH_TWO_PICTURE = 2;
	private final int SWITCH_THREE_PICTURE = 3;
	/**
	 * Sent as Size, so each request asks for up to 10 entries.
	 */
	private final int MAX_PER_PAGE_SIZE = 10;


	public static MaAdverFragment newInstance() {
		return new MaAdverFragment();
	}

	public MaAdverFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View rootView = inflater
				.inflate(R.layout.fragment_adver, container, false);
		
		m_lvList = (PullableLoadMoreListView) rootView
				.findViewById(R.id.lv_list);
		m_arrayImageRes = new int[] { R.drawable.image1, R.drawable.image2,
				R.drawable.image3

		};
		m_imageAdapter = new ImageAdapter();
		m_listAdverInfo = new ArrayList<AdverInfo>();
		m_selectAdverAdapter = new SelectAdverAdapter();
		// The adapter is set while the list is still empty; rows appear only after the first
		// successful load.
		m_lvList.setAdapter(m_selectAdverAdapter);
		// Loading starts only when the list invokes onLoad on this fragment.
		m_lvList.setOnLoadListener(this);
		m_ivRequestTimeout = (ImageView) rootView
				.findViewById(R.id.iv_request_timeout);
		m_pbProgress = (ProgressBar) rootView.findViewById(R.id.pb_progress);
		m_swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		// 设置下拉进度的主题颜色
		m_swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
	            android.R.color.holo_red_light, android.R.color.holo_orange_light,
	            android.R.color.holo_green_light);
		
		// Must run after the views are looked up, since initData uses m_pbProgress and
		// m_swipeRefreshLayout.
		initData();

		return rootView;
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		m_pbProgress.setVisibility(View.INVISIBLE);
		//listview下拉刷新监听器
		m_swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Redraws the rows from the current list and stops the spinner at once; no request
				// is sent from here.
				m_selectAdverAdapter.notifyDataSetChanged();
				m_swipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	/**
	 * ListView刷新数据
	 * 
	 */
	private void refreshData() {
		// Resets paging so the next onLoad asks for the first page with Total 0 and Offset 0.
		m_s32Total = 0;
		m_s32Offset = 0;
		m_bIsLoading = false;
		m_listAdverInfo.clear();
		// The list is cleared before notifying, so the adapter never reports a count larger than
		// the backing list.
		m_selectAdverAdapter.notifyDataSetChanged();
		// The list stays hidden until a handler branch makes it visible again.
		m_lvList.setVisibility(View.INVISIBLE);
		m_lvList.changeState(PullableLoadMoreListView.STATE_INIT);
		m_bIsPullDownRefresh = true;//刷新之后，设置下拉为true
	}

	/***************** Start PullableLoadMoreListView.OnLoadListener ******************/
	@Override
	public void onLoad(PullableLoadMoreListView pullableListView) {
		if (!m_bIsLoading) {
			// With Total 23 and pages of 10, the offset goes 10, 20, 23; at 23 == 23 completion is
			// posted without a request. The Total > 0 test stops the initial state of 0 == 0 from
			// counting as complete.
			if ((m_s32Total > 0) && (m_s32Offset == m_s32Total)) {// 判断是否全部加载完
				m_handerUi.sendEmptyMessage(CMD_SUCCESS_ALL);
			} else {
				loadData();
			}
		}
	}

	/***************** End PullableLoadMoreListView.OnLoadListener ******************/

	/**
	 * 加载数据
	 */
	private void loadData() {
		// The footer and flag are set before the task starts, so a second onLoad that arrives
		// before the reply finds m_bIsLoading true.
		m_lvList.changeState(PullableLoadMoreListView.STATE_LOADING);
		m_bIsLoading = true;
		// doInBackground runs off the UI thread; onPostExecute runs on the UI thread with its
		// return value.
		new AsyncTask<String, Object, String>() {
			@Override
			protected String doInBackground(String... objects) {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost("http://www.alarm-server.example:50092/InterWebServer/");

					// The request body is a JSON object naming the command, the paging values and
					// the caller's account, custom id and area id.
					JSONObject postJsonObj = new JSONObject();
					postJsonObj.put("Cmd", "SelectAdvertisement");
					postJsonObj.put("Total", m_s32Total);
					postJsonObj.put("Offset", m_s32Offset);
					postJsonObj.put("Size", MAX_PER_PAGE_SIZE);
					postJsonObj.put("Account", MaApplication.getAccount());
					postJsonObj.put("CustomId",
							MaApplication.getLoginCustomId());
					postJsonObj
							.put("AreaId",
									MaApplication.getUserType() == 9 ? 1
											: MaApplication.getAreaId());
					postJsonObj.put("SelectType", 0);
					
					httpPost.setEntity(new StringEntity(postJsonObj.toString()));
					LogUtil.d("Post:" + postJsonObj.toString());

					HttpResponse response = httpclient.execute(httpPost);
					// Only a 200 reply body is returned; any other status posts CMD_FAILURE and
					// falls through to return null.
					if (response.getStatusLine().getStatusCode() == 200) {
						String strRev = EntityUtils.toString(
								response.getEntity(), "utf-8");
						return strRev;
					} else {
						m_handerUi.sendEmptyMessage(CMD_FAILURE);
					}
				} catch (Exception e) {
					// Network, I/O and JSON-building errors all end here as CMD_FAILURE.
					m_handerUi.sendEmptyMessage(CMD_FAILURE);
					e.printStackTrace();
				}
				// A null result makes parseData report failure as well.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// Because parseData runs here on the UI thread, m_listAdverInfo is only changed on
				// the thread the adapter reads it from.
				parseData(result);
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * 解析数据
	 * 
	 * @param strRev
	 *            回复数据
	 */
	private void parseData(String strRev) {
		try {
			LogUtil.d("Response:" + strRev);

			// TextUtils.isEmpty is true for both null and "", so a failed request and an empty
			// body are handled alike.
			if (TextUtils.isEmpty(strRev)) {
				m_handerUi.sendEmptyMessage(CMD_FAILURE);
				return;
			}
			JSONObject jsonObject = new JSONObject(strRev);

			m_s32Total = Integer.parseInt(jsonObject.getString("Total"));
			// A total of zero means there are no entries, so ListData is not read and the list is
			// marked fully loaded.
			if (m_s32Total == 0) {
				m_handerUi.sendEmptyMessage(CMD_SUCCESS_ALL);
				return;
			}

			JSONArray jsonArray = jsonObject.getJSONArray("ListData");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);

				int s32ModelType = Integer.parseInt(jsonObj.getString("Model")); // 广告分类:0-大图;1-无背景图;2-两张小图;3-三张小图
				String strPublisher = jsonObj.getString("Publisher");
				String strAdverType = jsonObj.getString("AdverType");
				String strTitle = jsonObj.getString("Title");
				String strPushTime = jsonObj.getString("PushTime");
				String strContent = jsonObj.getString("Content");
				ArrayList<String> alPicUrl = new ArrayList<String>();

				// Empty PicUrl strings are dropped, so alPicUrl can be shorter than PicUrlData.
				JSONArray jsonPicUrlArray = jsonObj.getJSONArray("PicUrlData");
				for (int j = 0; j < jsonPicUrlArray.length(); j++) {
					JSONObject jsonItem = jsonPicUrlArray.getJSONObject(j);

					String strItem = jsonItem.getString("PicUrl");
					if (!TextUtils.isEmpty(strItem)) {
						alPicUrl.add(strItem);
					}
				}
				AdverInfo adverData = new AdverInfo(s32ModelType, strPublisher,
						strAdverType, strTitle, strPushTime, strContent,
						alPicUrl);
				m_listAdverInfo.add(adverData);
			}

			// The offset counts entries, not pages: after two full pages it is 20, which the next
			// request sends.
			m_s32Offset = m_listAdverInfo.size();
			m_handerUi.sendEmptyMessage(CMD_SUCCESS);
		} catch (JSONException e) {
			m_handerUi.sendEmptyMessage(CMD_FAILURE);
			e.printStackTrace();
		}
	}

	/**
	 * Created in a field initializer with no Looper argument, so it is bound to the looper of the
	 * thread that constructs the fragment, and all view changes below run on that thread.
	 */
	private Handler m_handerUi = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// New rows arrived: redraw, show the list, hide the timeout image, and reopen the
			// footer for further loads.
			case CMD_SUCCESS:
				m_selectAdverAdapter.notifyDataSetChanged();
				m_pbProgress.setVisibility(View.INVISIBLE);
				m_lvList.setVisibility(View.VISIBLE);
				m_ivRequestTimeout.setVisibility(View.INVISIBLE);
				m_lvList.changeState(PullableLoadMoreListView.STATE_LOADED);
				m_bIsLoading = false;
				break;

			// The list contents are unchanged on this path, so no redraw is needed; the footer
			// switches to its all-loaded state.
			case CMD_SUCCESS_ALL:
				m_pbProgress.setVisibility(View.INVISIBLE);
				m_lvList.setVisibility(View.VISIBLE);
				m_ivRequestTimeout.setVisibility(View.INVISIBLE);
				m_lvList.changeState(PullableLoadMoreListView.STATE_ALL_LOADED);
				m_bIsLoading = false;
				break;

			// List visibility is left alone, so rows loaded earlier stay shown next to the timeout
			// image.
			case CMD_FAILURE:
				m_pbProgress.setVisibility(View.INVISIBLE);
				m_ivRequestTimeout.setVisibility(View.VISIBLE);
				m_lvList.changeState(PullableLoadMoreListView.STATE_INIT);
				m_bIsLoading = false;
				break;

			default:
				break;
			}
			
			// Runs after every code, so a pending pull-down refresh is always ended by the first
			// result.
			if(m_bIsPullDownRefresh){
				m_swipeRefreshLayout.setRefreshing(false);
				m_bIsPullDownRefresh = false;
			}
			
			// Returning false lets Handler go on to its own handleMessage, which this Handler does
			// not override.
			return false;
		}
	});


	/**
	 * Rows of type 0 and 1 share the item_adver layout and ViewHolder1; types 2 and 3 each have
	 * their own layout and holder.
	 */
	class SelectAdverAdapter extends BaseAdapter {
		private BitmapUtils m_utils;

		public SelectAdverAdapter() {
			// BitmapUtils loads each picture from its URL and shows the default image until it
			// arrives; it is built during onCreateView, when getActivity() is available.
			m_utils = new BitmapUtils(getActivity());
			m_utils.configDefaultLoadingImage(R.drawable.image_default);// 加载中的背景图片
		}

		@Override
		public int getCount() {
			return m_listAdverInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return m_listAdverInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// ListView keeps a recycling pool per type, so getItemViewType must return 0 to 3;
			// Model values from the server must stay in that range.
			return 4;// 共4种视图类型
		}

		@Override
		public int getItemViewType(int position) {
			return m_listAdverInfo.get(position).getModelType();// 0-大图;1-无背景图;2-两张小图;3-三张小图
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder1 = null;
			ViewHolder2 holder2 = null;
			ViewHolder3 holder3 = null;
			int s32Type = getItemViewType(position);
			// ListView only passes a recycled view of the same type as the position, so the tag
			// cast below matches the holder class.
			if (convertView == null)// 缓存区无缓存数据
			{
				switch (s32Type) {
				case SWITCH_ONE_PICTURE:
				case SWITCH_ZERO_PICTURE:
					convertView = View.inflate(getActivity(),
							R.layout.item_adver, null);
					holder1 = new ViewHolder1();
					holder1.tvTitle = (TextView) convertView
							.findViewById(R.id.tv_title);
					holder1.tvPushTime = (TextView) convertView
							.findViewById(R.id.tv_push_time);
					holder1.tvAdverContent = (TextView) convertView
							.findViewById(R.id.tv_adver_content);
					holder1.ivImage = (ImageView) convertView
							.findViewById(R.id.iv_image);
					convertView.setTag(holder1);
					break;
				case SWITCH_TWO_PICTURE:
					convertView = View.inflate(getActivity(),
							R.layout.item_adver_two_pictrue, null);
					holder2 = new ViewHolder2();
					holder2.tvTitle = (TextView) convertView
							.findViewById(R.id.tv_title);
					holder2.tvPushTime = (TextView) convertView
							.findViewById(R.id.tv_push_time);
					holder2.tvAdverContent = (TextView) convertView
							.findViewById(R.id.tv_adver_content);
					holder2.ivImage1 = (ImageView) convertView
							.findViewById(R.id.iv_image1);
					holder2.ivImage2 = (ImageView) convertView
							.findViewById(R.id.iv_image2);
					convertView.setTag(holder2);
					break;
				case SWITCH_THREE_PICTURE:
					convertView = View.inflate(getActivity(),
							R.layout.item_adver_three_pictrue, null);
					holder3 = new ViewHolder3();
					holder3.tvTitle = (TextView) convertView
							.findViewById(R.id.tv_title);
					holder3.tvPushTime = (TextView) convertView
							.findViewById(R.id.tv_push_time);
					holder3.tvAdverContent = (TextView) convertView
							.findViewById(R.id.tv_adver_content);
					holder3.ivImage1 = (ImageView) convertView
							.findViewById(R.id.iv_image1);
					holder3.ivImage2 = (ImageView) convertView
							.findViewById(R.id.iv_image2);
					holder3.ivImage3 = (ImageView) convertView
							.findViewById(R.id.iv_image3);
					convertView.setTag(holder3);
					break;
				}

			} else
			{
				// Types 0 and 1 both reuse ViewHolder1, so a recycled row may move between showing
				// and hiding the image.
				switch (s32Type) {// 将存在于内存中的数据拿来再用
				case SWITCH_ONE_PICTURE:
				case SWITCH_ZERO_PICTURE:
					holder1 = (ViewHolder1) convertView.getTag();
					break;
				case SWITCH_TWO_PICTURE:
					holder2 = (ViewHolder2) convertView.getTag();
					break;
				case SWITCH_THREE_PICTURE:
					holder3 = (ViewHolder3) convertView.getTag();
					break;
				}

			}
			switch (s32Type) {
			case SWITCH_ONE_PICTURE:
				holder1.tvTitle.setText(m_listAdverInfo.get(position)
						.getTitle());
				holder1.tvPushTime.setText(m_listAdverInfo.get(position)
						.getPushTime());
				holder1.tvAdverContent.setText(m_listAdverInfo.get(position)
						.getAdverCon());
				// Set explicitly because a row recycled from a type 1 entry arrives with the image
				// GONE.
				holder1.ivImage.setVisibility(View.VISIBLE);
				// Requires the entry to have at least one picture URL; type 2 rows need two and
				// type 3 rows need three.
				m_utils.display(holder1.ivImage, m_listAdverInfo.get(position)
						.getPicUrlList().get(0));
				break;
			case SWITCH_ZERO_PICTURE:
				holder1.tvTitle.setText(m_listAdverInfo.get(position)
						.getTitle());
				holder1.tvPushTime.setText(m_listAdverInfo.get(position)
						.getPushTime());
				holder1.tvAdverContent.setText(m_listAdverInfo.get(position)
						.getAdverCon());
				holder1.ivImage.setVisibility(View.GONE);
				break;
			case SWITCH_TWO_PICTURE:
				holder2.tvTitle.setText(m_listAdverInfo.get(position)
						.getTitle());
				holder2.tvPushTime.setText(m_listAdverInfo.get(position)
						.getPushTime());
				holder2.tvAdverContent.setText(m_listAdverInfo.get(position)
						.getAdverCon());
				m_utils.display(holder2.ivImage1, m_listAdverInfo
						.get(position).getPicUrlList().get(0));
				m_utils.display(holder2.ivImage2, m_listAdverInfo
						.get(position).getPicUrlList().get(1));
				break;
			case SWITCH_THREE_PICTURE:
				holder3.tvTitle.setText(m_listAdverInfo.get(position)
						.getTitle());
				holder3.tvPushTime.setText(m_listAdverInfo.get(position)
						.getPushTime());
				holder3.tvAdverContent.setText(m_listAdverInfo.get(position)
						.getAdverCon());
				m_utils.display(holder3.ivImage1, m_listAdverInfo
						.get(position).getPicUrlList().get(0));
				m_utils.display(holder3.ivImage2, m_listAdverInfo
						.get(position).getPicUrlList().get(1));
				m_utils.display(holder3.ivImage3, m_listAdverInfo
						.get(position).getPicUrlList().get(2));
				break;
			}
			return convertView;
		}
	}

	/**
	 * Holders cache the findViewById results for a row, so recycled rows skip the lookups.
	 */
	class ViewHolder1{
		TextView tvTitle;
		TextView tvPushTime;
		TextView tvAdverContent;
		ImageView ivImage;
	}

	class ViewHolder2{
		TextView tvTitle;
		TextView tvPushTime;
		TextView tvAdverContent;
		ImageView ivImage1, ivImage2;
	}

	class ViewHolder3{
		TextView tvTitle;
		TextView tvPushTime;
		TextView tvAdverContent;
		ImageView ivImage1, ivImage2, ivImage3;
	}

	/**
	 * Serves the three drawables in m_arrayImageRes by position, inflating a new item view on
	 * every getView call instead of reusing convertView.
	 */
	class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_arrayImageRes.length;
		}

		@Override
		public Object getItem(int position) {
			return m_arrayImageRes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = View.inflate(getActivity(), R.layout.item_image,
					null);
			ImageView ivItem = (ImageView) itemView.findViewById(R.id.iv_item);
			ivItem.setImageResource(m_arrayImageRes[position]);
			return ivItem;
		}
	}
}
