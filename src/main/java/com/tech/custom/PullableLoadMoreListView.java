/*
 * Pages rows into a ListView through a footer row that shows the loading state. The owner reports
 * each state with changeState, and load asks the listener for more only while the state is neither
 * loading nor all loaded. Either the first layout or the list coming to rest with the footer
 * visible triggers a request. The owner must call changeState(STATE_LOADING) itself, since load
 * never changes the state.
 */
package com.tech.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.R;

/**
 * ListView with a footer that asks its OnLoadListener for more rows: once by itself after the
 * first layout, unless its owner has already set a state (it loads by itself then), and each time
 * the list comes to rest with the footer in view.
 * Footer states (changeState): 0 reset, 1 loading, 2 page loaded (more possible), 3 all loaded.
 */
public class PullableLoadMoreListView extends ListView implements AbsListView.OnScrollListener {
	public static final int STATE_INIT = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_LOADED = 2;
	public static final int STATE_ALL_LOADED = 3;

	private OnLoadListener m_onLoadListener;
	private TextView m_tvFooter;
	private int m_s32State;
	private boolean m_bIsFirstLoad; // 首次加载是否已触发

	public interface OnLoadListener {
		void onLoad(PullableLoadMoreListView pullableListView);
	}

	public PullableLoadMoreListView(Context context) {
		this(context, null);
	}

	public PullableLoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 12 dp in pixels; at density 2 this gives 24 px above and below the footer text.
		int s32Padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		m_tvFooter = new TextView(context);
		m_tvFooter.setGravity(Gravity.CENTER);
		m_tvFooter.setPadding(0, s32Padding, 0, s32Padding);
		// 脚注不可选, 点击它不会走 OnItemClickListener
		addFooterView(m_tvFooter, null, false);
		setOnScrollListener(this);
		m_tvFooter.setText(R.string.list_load_more);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		m_onLoadListener = listener;
	}

	/**
	 * Any state call, even STATE_INIT, counts as a started load, so setting a state before the
	 * first layout cancels the automatic first request.
	 */
	public void changeState(int s32State) {
		m_s32State = s32State;
		m_bIsFirstLoad = true; // 调用者已开始加载
		switch (s32State) {
		case STATE_LOADING:
			m_tvFooter.setText(R.string.list_loading);
			break;
		case STATE_ALL_LOADED:
			m_tvFooter.setText(R.string.list_load_all);
			break;
		default:
			m_tvFooter.setText(R.string.list_load_more);
			break;
		}
	}

	@Override
	protected void onLayout(boolean bChanged, int s32Left, int s32Top, int s32Right, int s32Bottom) {
		super.onLayout(bChanged, s32Left, s32Top, s32Right, s32Bottom);
		// onLayout runs often and the flag makes this fire once. With no listener yet, the flag
		// stays clear, so a later layout after setOnLoadListener still triggers the first load.
		if (!m_bIsFirstLoad && m_onLoadListener != null) {
			m_bIsFirstLoad = true;
			// 放到布局之后再回调
			post(new Runnable() {
				@Override
				public void run() {
					load();
				}
			});
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int s32ScrollState) {
		// getCount includes the footer, which is the last row. With 20 rows the count is 21, so a
		// request fires when position 20 is visible at rest. An empty list has only the footer at
		// position 0.
		if (s32ScrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			load();
		}
	}

	@Override
	public void onScroll(AbsListView view, int s32FirstVisibleItem, int s32VisibleItemCount, int s32TotalItemCount) {
	}

	private void load() {
		// Only states 0 and 2 let a request through, so repeated scroll stops while loading or
		// after everything is loaded ask nothing.
		if (m_onLoadListener != null && m_s32State != STATE_LOADING && m_s32State != STATE_ALL_LOADED) {
			m_onLoadListener.onLoad(this);
		}
	}
}
