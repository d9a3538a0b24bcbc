/*
 * Shows the user's saved drivers with head image, name, driving years, identity number and last
 * call time, plus call and SMS buttons on each row. Head images come from PNG files in the app's
 * private files directory. ImageReaderTask reads them on a background thread and keeps them in a
 * static map keyed by driver id. A successful read triggers notifyDataSetChanged, so the redraw
 * finds the cached image. Pressing call dials the driver, stamps the call time on the driver
 * object and stores the call through DBUtils.
 */
package com.galrevio.nj.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.galrevio.nj.R;
import com.galrevio.nj.datapersist.DBUtils;
import com.galrevio.nj.model.MyDriver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyDriverListAdapter extends BaseAdapter {

	private List<MyDriver> myDriverList;
	private Context mContext = null;
	private LayoutInflater mLayoutInflater;
	/**
	 * Each getView call overwrites this field, so after a render it holds whichever row was drawn
	 * last, not a selected driver.
	 */
	public MyDriver myDriver = null;
	public DBUtils dbUtils = null;

	public MyDriverListAdapter(Context context, List<MyDriver> myDriverList) {
		this.mContext = context;
		this.myDriverList = myDriverList;
		this.mLayoutInflater = LayoutInflater.from(context);
		dbUtils = DBUtils.GetInstance();
		// This replaces the static cache, dropping images cached by any earlier instance.
		cacheImageHeadMap = new HashMap<String, Bitmap>();
	}

	@Override
	public int getCount() {
		int count = 0;
		if (myDriverList == null || myDriverList.size() == 0)
			count = 0;
		else
			count = myDriverList.size();
		return count;
	}

	@Override
	public Object getItem(int index) {
		return myDriverList.get(index);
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
					R.layout.mydriver_list_item_layout, null);
			viewholder.myDriverImage = (ImageView) convertView
					.findViewById(R.id.mydriver_headImage);
			viewholder.myDriverName = (TextView) convertView
					.findViewById(R.id.myDriverName);
			viewholder.myDriverAge = (TextView) convertView
					.findViewById(R.id.myDriver_driverAage);
			viewholder.myDriverID = (TextView) convertView
					.findViewById(R.id.myDriver_id);
			viewholder.myDriverCallTime = (TextView) convertView
					.findViewById(R.id.callTime);
			viewholder.myDriverImageButtonCall = (ImageButton) convertView
					.findViewById(R.id.myDriver_call);
			viewholder.myDriverImageButtonSms = (ImageButton) convertView
					.findViewById(R.id.myDriver_sms);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}

		myDriver = myDriverList.get(position);

		// The default image is set first so that a recycled row does not show the previous
		// driver's picture while its file is read.
		viewholder.myDriverImage.setImageResource(R.drawable.default_head_image);
		ImageReaderTask readerTask = new ImageReaderTask();
		Bitmap bitmap = readerTask.getImage(Integer.toString(myDriver.id));

		if (bitmap != null) {
			viewholder.myDriverImage.setImageBitmap(bitmap);
		} else {
			// The id is passed as an Integer, which doInBackground casts back. Each cache miss
			// starts a new one-shot task.
			readerTask.execute(viewholder, myDriver.id);
		}
		viewholder.myDriverName.setText(myDriver.name);
		viewholder.myDriverAge.setText("驾龄: " + myDriver.age + "年");
		viewholder.myDriverID.setText("身份证: " + myDriver.identity);
		viewholder.myDriverCallTime.setText("呼叫时间:" + myDriver.callTime);

		// button init
		viewholder.myDriverImageButtonCall
				.setBackgroundResource(R.drawable.bt_mydriver_call);
		viewholder.myDriverImageButtonCall.setAdjustViewBounds(true);
		viewholder.myDriverImageButtonCall.setScaleType(ScaleType.FIT_XY);
		// Each listener holds this row's driver, so a click acts on that driver rather than on the
		// shared myDriver field. The same listener class serves both buttons and tells them apart
		// by view id.
		viewholder.myDriverImageButtonCall
				.setOnClickListener(new MyDriverListItemButtonListener(myDriver));

		viewholder.myDriverImageButtonSms
				.setBackgroundResource(R.drawable.bt_mydriver_sms);
		viewholder.myDriverImageButtonSms.setAdjustViewBounds(true);
		viewholder.myDriverImageButtonSms.setScaleType(ScaleType.FIT_XY);
		viewholder.myDriverImageButtonSms
				.setOnClickListener(new MyDriverListItemButtonListener(myDriver));

		return convertView;
	}

	private class MyDriverListItemButtonListener implements OnClickListener {

		// the driver of the row this listener belongs to
		private final MyDriver driver;

		MyDriverListItemButtonListener(MyDriver driver) {
			this.driver = driver;
		}

		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.myDriver_call:
				// Builds a direct-dial intent from the driver's phone number. Before dialing, the
				// current time is formatted with the year-month-day pattern, written into
				// driver.callTime and saved with insertCall. Because that driver object is the
				// list element, the row shows the new time on its next redraw.
				intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ driver.phoneNumber));
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy年MM月dd日    HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());
				String str = formatter.format(curDate);
				driver.callTime = str;
				dbUtils.insertCall(mContext, driver);
				break;
			case R.id.myDriver_sms:
				// An smsto URI with no number opens messaging without a recipient, and the
				// sms_body extra fills in the message text.
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
				intent.putExtra("sms_body", "快来下载城市代驾客户端体验代驾吧!");
				break;
			}
			mContext.startActivity(intent);
		}
	}

	private class ViewHolder {
		private ImageView myDriverImage;
		private TextView myDriverName;
		private TextView myDriverAge;
		private TextView myDriverID;
		// 呼叫历史
		private TextView myDriverCallTime;
		private ImageButton myDriverImageButtonCall;
		private ImageButton myDriverImageButtonSms;
	}

	// 图片缓存技术
	public static HashMap<String, Bitmap> cacheImageHeadMap = null;

	class ImageReaderTask extends AsyncTask<Object, Void, Bitmap> {
		ViewHolder mHolder;
		int driverID;

		@Override
		protected Bitmap doInBackground(Object... params) {
			mHolder = (ViewHolder) params[0];
			driverID = (Integer) params[1];
			// decodeFile returns null when the file is missing or cannot be decoded. In that case
			// onPostExecute caches nothing and the default image stays.
			Bitmap bitmap = BitmapFactory
					.decodeFile("/data/data/com.galrevio.nj/files/" + driverID
							+ ".png");
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				cacheImage(Integer.toString(driverID), bitmap);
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
}
