/*
 * Feeds a list view with comment rows, each showing the commenter's masked phone number, the
 * score, the time and the comment text. A row is inflated only when the list passes no old view.
 * Its four text views are kept in a holder attached as the view's tag, so later passes skip the
 * lookups.
 */
package com.galrevio.nj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrevio.nj.R;
import com.galrevio.nj.model.Comment;

import java.util.List;

public class CommentListAdapter extends BaseAdapter {

	private Context mContext = null;
	private LayoutInflater mLayoutInflater;
	/**
	 * This list is public and is read on every call, so replacing or changing it changes what
	 * getCount and getView report.
	 */
	public List<Comment> commentList = null;

	public CommentListAdapter(Context context, List<Comment> commentList) {
		this.commentList = commentList;
		this.mContext = context;
		this.mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		int count = 0;
		if (commentList == null || commentList.size() == 0)
			count = 0;
		else
			count = commentList.size();
		return count;
	}

	@Override
	public Object getItem(int index) {
		return commentList.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder;
		if (convertView == null) {
			viewholder = new ViewHolder();
			convertView = mLayoutInflater.inflate(
					R.layout.comment_list_item_layout, null);
			viewholder.mTelePhone = (TextView) convertView
					.findViewById(R.id.comment_telphone);
			viewholder.mRatingscore = (TextView) convertView
					.findViewById(R.id.comment_rating);
			viewholder.mCommentTime = (TextView) convertView
					.findViewById(R.id.comment_time);
			viewholder.mCommentContent = (TextView) convertView
					.findViewById(R.id.comment_content);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		Comment comment = commentList.get(position);

		// A missing or empty number shows a fixed run of stars. Otherwise the first three
		// characters and characters 6 to 9 are kept around four stars, so "13812345678" shows
		// "138****4567". The number must have at least ten characters.
		if (comment.getUsersphone() == null || comment.getUsersphone().isEmpty()) {
			viewholder.mTelePhone.setText("***********");
		} else {
			viewholder.mTelePhone.setText(comment.getUsersphone().substring(0,
					3)
					+ "****"
					+ comment.getUsersphone().substring(6, 10));
		}
		viewholder.mRatingscore.setText(comment.getFenshu());
		viewholder.mCommentTime.setText(comment.getCreatetime());
		viewholder.mCommentContent.setText(comment.getPinglun());
		return convertView;
	}

	private static final class ViewHolder {

		private TextView mTelePhone;
		private TextView mRatingscore;
		private TextView mCommentTime;
		private TextView mCommentContent;
	}
}
