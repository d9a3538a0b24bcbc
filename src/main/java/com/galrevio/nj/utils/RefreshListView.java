/*
 * Turns a pull on the list into one AsyncTask. refreshing() runs on a background thread, its
 * result is handed to refreshed() on the UI thread, and only then is the refresh header collapsed.
 * Callers plug in their work through RefreshListener.
 */
package com.galrevio.nj.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

/**
 * 下拉刷新列表：下拉时在后台执行refreshing()，完成后在UI线程执行refreshed()并收起头部
 */
public class RefreshListView extends DragListView {

	/**
	 * The Object returned by refreshing() is passed unchanged to refreshed(); this class never
	 * calls more().
	 */
	public interface RefreshListener {
		public Object refreshing();

		public void refreshed(Object obj);

		public void more();
	}

	public RefreshListView(Context context) {
		super(context);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnRefreshListener(final RefreshListener refreshListener) {
		setonRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				// Each pull starts a new task, so any work that touches views belongs in
				// refreshed(), not in refreshing().
				new AsyncTask<Void, Void, Object>() {
					@Override
					protected Object doInBackground(Void... params) {
						return refreshListener.refreshing();
					}

					@Override
					protected void onPostExecute(Object result) {
						refreshListener.refreshed(result);
						// The header is collapsed after refreshed() has run, so the new rows are
						// already in place when it closes.
						onRefreshComplete();
					}
				}.execute();
			}
		});
	}
}
