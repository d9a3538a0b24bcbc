/*
 * Shows the user's profile from the "usr_info" preferences, lets the user change it and pick a
 * head image, and posts the changes to CHANGE_INFO. initViews fills the fields from the
 * preferences and wires the buttons. The commit button runs a worker thread: initActivityData
 * saves the fields, the bitmap is written to a file, and initRequestMessage builds a multipart
 * body that is then posted. The busy toggle sends a form request through HttpImpl, built by
 * initChangeInfoMessage. Both threads report SEND_OK or SEND_FAIL to SettingHandler, which updates
 * the UI on the main thread. Fields such as entity, responseString and cameraBitmap are shared
 * between these threads and the UI thread.
 */
package com.galrevio.nj.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galrevio.nj.R;
import com.galrevio.nj.httpImpl.HttpImpl;
import com.galrevio.nj.httpImpl.RequestMessage;
import com.galrevio.nj.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SettingActivity extends Activity {

	public ToggleButton toggleButton = null;
	public HttpImpl httpImpl = null;
	public RequestMessage requestMessage = new RequestMessage();
	public  List<NameValuePair> params = null;
	public SharedPreferences user_info = null;
	public Bitmap cameraBitmap = null;
	public MultipartEntity entity = null;
	public HttpResponse httpResponse = null;
	public ProgressBar progressBar = null;
	/**
	 * ifBusy holds the toggle's latest choice, 0 or 1, which is sent by initChangeInfoMessage;
	 * isBusyFromSharedPrefer is the stored value, read once in initViews.
	 */
	public int ifBusy = 0, isBusyFromSharedPrefer = 0;
	private EditText loginidEditText, nameEditText, sexEditText, cabEditText,
			numberEditText;
	private Button commitButton, dialUpButton, softProtocolButton;
	private ImageButton headImageButton;
	public HttpPost httpPost;
	public String responseString;
	private String phoneNumberText = null;
	private SettingHandler handler;
	private String sex, phoneString, nameString, sign, chexing;
	public String zhiweiString;
	/**
	 * DIALOG and SEND_OK are both 1 but never collide: one is a dialog id for onCreateDialog and
	 * the other is a msg.what for SettingHandler.
	 */
	public static final int DIALOG = 1, SEND_OK = 1, SEND_FAIL = 2;
	public static final String CHANGE_INFO = "http://api.example/changeinfo.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The handler is created on the main thread, so handleMessage runs there; worker threads
		// must go through it rather than touch views directly.
		handler = new SettingHandler();
		// Must come before initViews, which reads every field's starting text from user_info.
		user_info = getSharedPreferences("usr_info", MODE_PRIVATE);
		initViews();

	}

	/**
	 * Runs on the commit worker thread before initRequestMessage, which reads nameString, chexing,
	 * sex and phoneString. getText().toString() gives a string even when the field is empty, so
	 * the branches run then too and yield empty strings, not null.
	 */
	private void initActivityData() throws UnsupportedEncodingException {
		if (nameEditText.getText().toString() != null) {
			nameString = new String(nameEditText.getText().toString()
					.getBytes("UTF-8"), "UTF-8");
		}
		if (cabEditText.getText().toString() != null) {
			chexing = new String(cabEditText.getText().toString()
					.getBytes("UTF-8"), "UTF-8");
		}
		if (sexEditText.getText().toString() != null) {
			String sexText = sexEditText.getText().toString();
			sex = new String(sexText.getBytes("UTF-8"), "UTF-8");
		}
		phoneString = new String(numberEditText.getText().toString()
				.getBytes("UTF-8"), "UTF-8");
		SharedPreferences.Editor editor = user_info.edit();
		editor.putString("nickname", nameEditText.getText().toString());
		editor.putString("sex", sexEditText.getText().toString());
		editor.putString("chexing", cabEditText.getText().toString());
		editor.putString("telphone", numberEditText.getText().toString());
		if (phoneString != null && phoneString.startsWith("c")) {
			editor.putString("id", phoneString.substring(1));
		}
		editor.commit();
	}

	/**
	 * Must run after the bitmap has been saved, because the userfile part refers to that file
	 * path.
	 */
	private void initRequestMessage() {
		entity = new MultipartEntity();
		try {
			// With a stored id of "42", the filename part is "myHeadImage42".
			entity.addPart("filename", new StringBody("myHeadImage"
					+ user_info.getString("id", null)));
			if (nameString != null)
				entity.addPart("nickname", new StringBody(nameString, Charset
						.forName("UTF-8")));
			entity.addPart("userid",
					new StringBody(user_info.getString("id", null)));
			if (chexing != null)
				entity.addPart("chexing", new StringBody(chexing, Charset
						.forName("UTF-8")));
			if (sex != null)
				entity.addPart("sex", new StringBody(sex, Charset
						.forName("UTF-8")));
			entity.addPart("act", new StringBody("postok"));
			if (phoneString != null && !phoneString.startsWith("c"))
				entity.addPart("telphone", new StringBody(phoneString, Charset
						.forName("UTF-8")));
			// Added only when an image was picked in this session; the path is the same file that
			// initViews loads as the head image.
			if (cameraBitmap != null)
				entity.addPart("userfile", new FileBody(new File(
						"/data/data/com.galrevio.nj/files/myHeadImage.png")));
		} catch (UnsupportedEncodingException e) {
			// On an encoding error the partly built entity is kept, and the caller posts it
			// anyway.
			e.printStackTrace();
		}

	}

	/**
	 * 获取当前手机号
	 */
	private String getCurrentPhoneNumber() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number is called, and a fixed message is returned in place of null.
		return tm.getLine1Number() == null ? "未能获取到手机号" : tm.getLine1Number();
	}

	/**
	 * Fields with no stored value show empty, because setText(null) gives empty text.
	 */
	private void initViews() {
		loginidEditText = (EditText) findViewById(R.id.login_editText);
		loginidEditText.setText(user_info.getString("id", null));
		nameEditText = (EditText) findViewById(R.id.name_editText);
		nameEditText.setText(user_info.getString("nickname", null));
		sexEditText = (EditText) findViewById(R.id.sex_editText);
		sexEditText.setText(user_info.getString("sex", null));
		cabEditText = (EditText) findViewById(R.id.cab_editText);
		cabEditText.setText(user_info.getString("chexing", null));
		numberEditText = (EditText) findViewById(R.id.number_edit);
		numberEditText.setText(user_info.getString("telphone", null));
		// The progress bar is laid over the layout as extra content and stays hidden until a
		// commit starts.
		progressBar = new ProgressBar(this);
		LinearLayout layout = new LinearLayout(this);
		layout.addView(progressBar, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		progressBar.setVisibility(View.GONE);

		// 完成按钮
		commitButton = (Button) findViewById(R.id.setting_right_btn);
		commitButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Shown on the UI thread before the worker starts; SettingHandler hides it for
				// every message it gets.
				progressBar.setVisibility(View.VISIBLE);
				Thread commitThread = new Thread(new Runnable() {

					public void run() {
						try {
							// An encoding failure is only logged, and the post still goes ahead
							// with whatever fields were set.
							initActivityData();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							if (cameraBitmap != null) {
								// Saved before initRequestMessage so the FileBody file exists when
								// the request is built.
								Utils.saveMyBitmap("myHeadImage", cameraBitmap);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						initRequestMessage();
						httpPost = new HttpPost(CHANGE_INFO);
						httpPost.setEntity(entity);
						DefaultHttpClient client = new DefaultHttpClient();
						try {
							httpResponse = client.execute(httpPost);
							// Success needs both HTTP 200 and a body starting with "id=":
							// "id=42..." sends SEND_OK, while "error" or a 500 status sends
							// SEND_FAIL.
							if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								responseString = EntityUtils
										.toString(httpResponse.getEntity());

								if (responseString.startsWith("id=")) {
									handler.sendEmptyMessage(SEND_OK);
								} else {
									handler.sendEmptyMessage(SEND_FAIL);
								}

							} else {
								handler.sendEmptyMessage(SEND_FAIL);
							}

							// String.valueOf logs "null" when no body has been read yet; on a
							// non-200 status the field may still hold an earlier response.
							Log.e("change info", String.valueOf(responseString));
						} catch (Exception e) {
							// Network and parse errors also end as SEND_FAIL, so the progress bar
							// is still hidden.
							handler.sendEmptyMessage(SEND_FAIL);
						}
						// Reached on every path, because the catch does not rethrow, so the
						// client's connections are always released.
						client.getConnectionManager().shutdown();

					}
				});
				commitThread.start();
			}
		});

		// 图片按钮
		headImageButton = (ImageButton) findViewById(R.id.setting_headImage);
		Bitmap bm = BitmapFactory
				.decodeFile("/data/data/com.galrevio.nj/files/myHeadImage.png");
		// decodeFile returns null when the saved image is missing or can't be decoded, and the
		// bundled default is used instead.
		if (bm == null) {
			bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_head_image);
		}
		headImageButton.setBackgroundDrawable(new BitmapDrawable(bm));
		headImageButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Android builds the DIALOG dialog once through onCreateDialog and reuses it on
				// later calls.
				showDialog(DIALOG);
			}
		});
		// 拨号
		dialUpButton = (Button) findViewById(R.id.dial_up);
		dialUpButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// ACTION_CALL places the call right away instead of opening the dialer.
				Intent i = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:01000000000"));
				startActivity(i);
			}
		});

		// 软件协议
		softProtocolButton = (Button) findViewById(R.id.soft_protal);
		softProtocolButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent it = new Intent(SettingActivity.this,
						PolicyActivity.class);
				startActivity(it);
			}
		});

		// ToggleButton
		toggleButton = (ToggleButton) findViewById(R.id.map_toggle_btn);
		// The "ziwei" key is written by SplashActivity's GetInfoThread; the toggle is shown only
		// when the value is exactly "司机".
		zhiweiString = user_info.getString("ziwei", null);

		if (zhiweiString != null && zhiweiString.equals("司机")) {
			toggleButton.setVisibility(View.VISIBLE);

		} else {
			toggleButton.setVisibility(View.GONE);
		}
		isBusyFromSharedPrefer = user_info.getInt("ifbusy", 0);
		// The checked state is restored before the listener is attached at 287, so restoring it
		// sends no request.
		if (isBusyFromSharedPrefer == 1) {
			toggleButton.setChecked(true);
		} else {
			toggleButton.setChecked(false);
		}
		toggleButton
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Set on the UI thread before the worker starts, so initChangeInfoMessage
						// sees the new value.
						if (isChecked) {
							ifBusy = 1;
						} else {
							ifBusy = 0;
						}
						Thread changeinfoThread = new Thread(new Runnable() {

							public void run() {
								initChangeInfoMessage();
								httpImpl = new HttpImpl();
								httpImpl.RequestInit(requestMessage,
										SettingActivity.this);
								responseString = httpImpl
										.SendToServerAndGetResponse();
								// HttpImpl may return null; null or any text not starting with
								// "id=" counts as failure.
								if (responseString != null
										&& responseString.startsWith("id=")) {
									handler.sendEmptyMessage(SEND_OK);
								} else {
									handler.sendEmptyMessage(SEND_FAIL);
								}

							}
						});
						changeinfoThread.start();

					}
				});

	}

	/**
	 * Builds the form parameters for the busy-state request from stored credentials, id and
	 * nickname, plus ifBusy, and replaces requestMessage with a new one. The loginname and passwd
	 * it reads are the ones stored by SplashActivity's GetInfoThread.
	 */
	protected void initChangeInfoMessage() {
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginname", user_info.getString(
				"loginname", null)));
		params.add(new BasicNameValuePair("passwd", user_info.getString(
				"passwd", null)));
		params.add(new BasicNameValuePair("userid", user_info.getString("id",
				null)));
		params.add(new BasicNameValuePair("nickname", user_info.getString(
				"nickname", null)));
		params.add(new BasicNameValuePair("ifbusy", Integer.toString(ifBusy)));

		requestMessage = new RequestMessage();
		params.add(new BasicNameValuePair("act", "postok"));
		requestMessage.setRequestUrl(CHANGE_INFO);
		requestMessage.setMessageParams(params);

	}

	private class SettingHandler extends Handler {

		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			switch (msg.what) {
			case SEND_OK:
				SharedPreferences.Editor editor = user_info.edit();
				// The stored flag follows the toggle's state at this moment, and a successful
				// profile commit writes it as well: if the toggle is checked, ifbusy becomes 1
				// after a profile save too.
				if (toggleButton.isChecked()) {
					editor.putInt("ifbusy", 1);
				} else {
					editor.putInt("ifbusy", 0);
				}
				editor.commit();
				Toast.makeText(SettingActivity.this, "修改成功", Toast.LENGTH_SHORT)
						.show();
				break;
			case SEND_FAIL:
				Toast.makeText(SettingActivity.this, "修改失败", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}

		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.choose);
			builder.setItems(R.array.setting_pic,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// which indexes R.array.setting_pic, where 0 is the camera and 1 the
							// picker; onActivityResult ignores the matching request codes 0 and 1.
							switch (which) {
							case 0:

								Intent cameraIntent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// Without an output Uri, the camera returns a small bitmap under
								// the "data" extra.
								startActivityForResult(cameraIntent, 0);
								break;
							case 1:
								Intent intent = new Intent(
										Intent.ACTION_GET_CONTENT);
								intent.addCategory(Intent.CATEGORY_OPENABLE);
								intent.setType("image/*");
								// These extras ask for a square 80x80 crop returned as data; a
								// picker that ignores them returns only a Uri, which
								// onActivityResult handles.
								intent.putExtra("crop", "true");
								intent.putExtra("aspectX", 1);
								intent.putExtra("aspectY", 1);
								intent.putExtra("outputX", 80);
								intent.putExtra("outputY", 80);
								intent.putExtra("return-data", true);
								startActivityForResult(intent, 1);
								break;
							default:
								break;
							}

						}
					});
			dialog = builder.create();
			break;

		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty result leaves cameraBitmap and the button image unchanged.
		if (data != null) {
			if (resultCode == Activity.RESULT_OK) {
				// 取出bundle中的Bitmap；图库只给出图片的Uri时从Uri读取
				if (data.getExtras() != null) {
					// If there are extras but no "data" entry, cameraBitmap becomes null.
					cameraBitmap = (Bitmap) data.getExtras().get("data");
				} else {
					try {
						InputStream in = getContentResolver().openInputStream(
								data.getData());
						cameraBitmap = BitmapFactory.decodeStream(in);
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				headImageButton.setBackgroundDrawable(new BitmapDrawable(
						cameraBitmap));

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// recycle frees the pixel memory of an image picked in this session; the button's drawable
		// wraps this same bitmap, but the activity is being destroyed.
		if (cameraBitmap != null) {
			cameraBitmap.recycle();
		}
	}

}
