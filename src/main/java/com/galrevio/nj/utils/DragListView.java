/*
 * Adds pull-to-refresh to a ListView. init inflates a header layout, attaches it and hides it
 * until a downward drag starts at the top of the list. onScroll keeps mIsScrollTop current.
 * onTouchEvent measures the drag from the touch-down y; past RANGE pixels it sets mIsRefreshing,
 * notifies the OnRefreshListener and shows the header. The caller must call onRefreshComplete when
 * its work ends. Until then drags are ignored and only the release is handled; afterwards the
 * header is hidden again.
 */
package com.galrevio.nj.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrevio.nj.R;

public class DragListView extends ListView implements AbsListView.OnScrollListener {
	private LinearLayout mHeaderView;
	private TextView mTipsTextview;
	private TextView lastUpdatedTextView;
	private LayoutInflater inflater;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	/**
	 * Holds one of the three state constants below and is REFRESH_DONE once init finishes.
	 */
	private int state;
	private int mStartY;
	private boolean mIsScrollTop = true;// 是否可以下拉刷新
	private boolean mIsRefreshing = false;// 判断是否正在刷新
	/**
	 * Minimum downward travel in pixels, measured from the touch-down y, that starts a refresh.
	 */
	private static final int RANGE = 50;
	private static final int MOVING_DRAG = 1;
	private static final int UP_RELEASE_REFRESHING = 2;
	private static final int REFRESH_DONE = 3;

	public DragListView(Context context) {
		super(context);
		init(context);
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DragListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	// 初始化头部View
	private void init(Context context) {
		// 设置缓存背景色为白色
		this.setCacheColorHint(context.getResources().getColor(
				R.color.white));
		inflater = LayoutInflater.from(context);
		mHeaderView = (LinearLayout) inflater.inflate(R.layout.list_head, null);
		// 初始化控件
		mArrowImageView = (ImageView) mHeaderView
				.findViewById(R.id.head_arrowImageView);
		mProgressBar = (ProgressBar) mHeaderView
				.findViewById(R.id.head_progressBar);
		mTipsTextview = (TextView) mHeaderView
				.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) mHeaderView
				.findViewById(R.id.head_lastUpdatedTextView);
		// Passing false makes the header unselectable, so it never acts as a clickable list item.
		addHeaderView(mHeaderView,null,false);
		// The header starts GONE, so it takes no space until a drag reveals it.
		closeHeaderView();
		setOnScrollListener(this);// 滑动监听
		state = REFRESH_DONE;
	}

	public void showHeaderView() {
		mHeaderView.setVisibility(View.VISIBLE);
		// onTouchEvent calls this only after notifying the listener, so the listener runs before
		// the header becomes visible.
		state = MOVING_DRAG;
		changeHeaderViewByState(state);
	}

	public void closeHeaderView() {
		mHeaderView.setVisibility(View.GONE);
		state = REFRESH_DONE;
		changeHeaderViewByState(state);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 已经是第一个item可见了才进行下拉刷新
		if (view.getFirstVisiblePosition() == 0) {
			mIsScrollTop = true;
		} else {
			mIsScrollTop = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 如果没有滑动到第一项 或者正在刷新的时候无法下拉刷新；松手只在刷新时进入刷新状态
		if (mIsScrollTop && mIsRefreshing == (ev.getAction() == MotionEvent.ACTION_UP)) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Log.e("action down", "action dwon");
				mStartY = (int) ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Example: a touch-down at y=100 followed by a move to y=160 gives 60 > 50 and
				// starts a refresh. Later moves are skipped because mIsRefreshing is then true.
				int tempY = (int) ev.getY();
				Log.e("action move", "action move");
				// 下拉距离大于范围值的时候，就刷新
				if (tempY - mStartY > RANGE) {
					state = MOVING_DRAG;
					mIsRefreshing = true;
					onRefresh();// 通知监听器刷新
					showHeaderView();
				}
				changeHeaderViewByState(state);
				break;
			case MotionEvent.ACTION_UP:
				Log.e("action up", "action up");
				tempY = (int) ev.getY();
				state = UP_RELEASE_REFRESHING;
				changeHeaderViewByState(state);
				// This runs after changeHeaderViewByState has zeroed the same padding, so it
				// overrides it. With the drag above, the top padding is 100 - 160 + 50 = -10.
				lastUpdatedTextView.setPadding(0, mStartY - tempY + RANGE, 0, 0);
				break;
			default:
				// Any other action, such as a cancel, resets the drag origin to the current y.
				mStartY = (int) ev.getY();
				break;
			}
			// The list still gets every event, so a tap on a row reaches its item click.
		}
		return super.onTouchEvent(ev);
	}

	// 根据下拉状态改变UI
	private void changeHeaderViewByState(int state) {
		// REFRESH_DONE changes nothing here; hiding the header is left to closeHeaderView.
		switch (state) {
		case MOVING_DRAG:
			mProgressBar.setVisibility(View.GONE);
			mArrowImageView.setImageResource(R.drawable.move_down);
			mArrowImageView.setVisibility(View.VISIBLE);
			mTipsTextview.setVisibility(View.VISIBLE);
			break;
		case UP_RELEASE_REFRESHING:
			mHeaderView.setPadding(0, 0, 0, 0);
			mProgressBar.setVisibility(View.VISIBLE);
			mArrowImageView.setVisibility(View.GONE);
			mTipsTextview.setText(R.string.refreshing);
			lastUpdatedTextView.setPadding(0, 0, 0, 0);
			break;
		case REFRESH_DONE:
			break;
		}
	}

	// 刷新回调接口
	public interface OnRefreshListener {
		public void onRefresh();
	}
	private OnRefreshListener refreshListener;

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	// 当刷新完成后，将isRefreshing设为false,并且收起头部
	public void onRefreshComplete() {
		// Clearing the flag re-enables drags; without this call no further refresh can start.
		mIsRefreshing = false;
		state = REFRESH_DONE;
		changeHeaderViewByState(state);
		closeHeaderView();
	}

	// 下拉刷新时通知监听器
	private void onRefresh() {
		// The listener is optional; without one the header still shows, but no work is triggered.
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}
}
