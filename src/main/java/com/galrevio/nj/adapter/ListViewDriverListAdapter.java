/*
 * Fills a list view with driver rows showing a head image, nickname, free or busy state, star
 * rating and several text facts. getView reuses rows through a tagged holder and first asks a
 * head-image cache keyed by driver id. On a miss it starts an ImageLoadTask that downloads the
 * image in the background. When the download succeeds, the task stores the bitmap and calls
 * notifyDataSetChanged, so the list redraws and the next getView finds the image in the cache. The
 * cache is a static map shared by every instance of this adapter.
 */
package com.galrevio.nj.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galrevio.nj.R;
import com.galrevio.nj.model.DriverDetails;
import com.galrevio.nj.utils.ImageLoader;

import java.util.HashMap;
import java.util.List;

public class ListViewDriverListAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private List<DriverDetails> driverDetailsList = null;
	private Context mContext = null;

	public ListViewDriverListAdapter(Context context,
			List<DriverDetails> driverDetailsList) {
		this.driverDetailsList = driverDetailsList;
		this.mContext = context;
		this.mLayoutInflater = LayoutInflater.from(context);
		// This replaces the static cache, so creating another adapter drops every image cached by
		// earlier ones.
		cacheImageHeadMap = new HashMap<String, Bitmap>();
	}

	@Override
	public int getCount() {
		int count = 0;
		if (driverDetailsList == null || driverDetailsList.size() == 0)
			count = 0;
		else
			count = driverDetailsList.size();
		return count;
	}

	@Override
	public Object getItem(int index) {
		return driverDetailsList.get(index);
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
					R.layout.driverlist_item_layout, null);
			viewholder.mHeadImage = (ImageView) convertView
					.findViewById(R.id.driver_headimage);
			viewholder.mName = (TextView) convertView
					.findViewById(R.id.driver_name);
			viewholder.mIsBusy = (TextView) convertView
					.findViewById(R.id.driverState);
			viewholder.mRatingBar = (RatingBar) convertView
					.findViewById(R.id.ratingbar);
			viewholder.mTimes = (TextView) convertView
					.findViewById(R.id.times_text);
			viewholder.mDistance = (TextView) convertView
					.findViewById(R.id.distance);
			viewholder.mDriverAge = (TextView) convertView
					.findViewById(R.id.age);
			viewholder.mBornCity = (TextView) convertView
					.findViewById(R.id.where);
			viewholder.mRatingscore = (TextView) convertView
					.findViewById(R.id.ratingScore);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}

		DriverDetails driverDetails = driverDetailsList.get(position);
		if (driverDetails != null) {
			// The default image is set before the lookup so that a recycled row does not keep the
			// previous driver's picture while the new one loads.
			viewholder.mHeadImage.setImageResource(R.drawable.default_head_image);
			ImageLoadTask loadTask = new ImageLoadTask();
			String driverID = Integer.toString(driverDetails.id);
			String headImageUrl = "http://card.driverphotos.example/card/" + driverID + "/"
					+ driverID + ".jpg";

			// This is only a cache lookup; the task does nothing until execute is called.
			Bitmap bitmap = loadTask.getImage(driverID);

			if (bitmap != null) {
				viewholder.mHeadImage.setImageBitmap(bitmap);
			} else {
				// A fresh task is made for each row because an AsyncTask can be executed only
				// once. Each cache miss starts its own download, even for a driver whose image is
				// already being fetched.
				loadTask.execute(viewholder, headImageUrl, driverID);
			}

			if (driverDetails.nickname != null)
				viewholder.mName.setText(driverDetails.nickname);
			else
				viewholder.mName.setText("");

			// Only 0 means free; any other value shows busy in red.
			if (driverDetails.ifbusy == 0) {
				Log.e("list adapter", "if busy set");
				viewholder.mIsBusy.setText(R.string.driver_free);
				viewholder.mIsBusy.setTextColor(Color.GREEN);
			} else {
				Log.e("list adapter", "if busy set");
				viewholder.mIsBusy.setText(R.string.driver_busy);
				viewholder.mIsBusy.setTextColor(Color.RED);
			}

			// xinji must be a decimal integer string, or parseInt throws. Integer division by 20
			// maps, for example, "87" to progress 4.
			int progress = Integer.parseInt(driverDetails.xinji);
			progress = progress / 20;
			// Indicator mode is turned off while the progress is set and turned back on
			// afterwards, which leaves the bar read-only for the user.
			viewholder.mRatingBar.setIsIndicator(false);
			viewholder.mRatingBar.setProgress(progress);
			viewholder.mRatingBar.setIsIndicator(true);

			viewholder.mTimes.setText("代驾: " + driverDetails.daijiacisu + "次");
			viewholder.mDistance.setText("约" + driverDetails.juli + "距离");
			viewholder.mDriverAge.setText("驾龄 : "
					+ driverDetails.jialing + "年");
			viewholder.mBornCity.setText("籍贯: " + driverDetails.naliren);
			viewholder.mRatingscore.setText("好评:" + driverDetails.haoping + "%");
		}
		return convertView;
	}

	// 图片缓存技术
	public static HashMap<String, Bitmap> cacheImageHeadMap = null;

	/**
	 * Loads one head image off the main thread, taking the holder, URL and driver id as execute
	 * arguments in that order. The bitmap is not put on the holder's view directly; it reaches the
	 * row through the cache on the redraw.
	 */
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		ViewHolder mHolder;
		String driverID;

		@Override
		protected Bitmap doInBackground(Object... params) {
			mHolder = (ViewHolder) params[0];
			String url = (String) params[1];
			driverID = (String) params[2];
			// 把请求到的图片转换成Bitmap抛到onPostExecute()中处理
			Bitmap bitmap = ImageLoader.loadImage(url);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed download returns null, caches nothing and leaves the default image in
			// place.
			if (bitmap != null) {
				cacheImage(driverID, bitmap);
				notifyDataSetChanged();
			}
		}

		private void cacheImage(String driverID, Bitmap bitmap) {
			cacheImageHeadMap.put(driverID, bitmap);
		}

		private Bitmap getImage(String driverID) {
			return cacheImageHeadMap.get(driverID);
		}
	}

	private static final class ViewHolder {
		private ImageView mHeadImage;
		private TextView mName;
		private TextView mIsBusy;
		private RatingBar mRatingBar;
		private TextView mTimes;
		private TextView mDistance;
		private TextView mDriverAge;
		private TextView mBornCity;
		private TextView mRatingscore;
	}
}
