/*
 * Shows a splash screen for SPLASH_DISPLAY_TIME ms and then opens MainGroupActivity, while
 * background threads make sure a user id exists and refresh the stored profile. If "usr_info" has
 * no "id", a thread posts fixed registration values to REGISTER_URL, cuts the id out of the reply,
 * stores it and then starts GetInfoThread; otherwise GetInfoThread starts at once with the stored
 * id. GetInfoThread fetches the profile from GETINFO_URL, decodes it with Gson and rewrites the
 * preference file. The timer does not wait for these threads.
 */
package com.galrevio.nj.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galrevio.nj.R;
import com.galrevio.nj.application.MyApplication;
import com.galrevio.nj.httpImpl.HttpImpl;
import com.galrevio.nj.httpImpl.RequestMessage;
import com.galrevio.nj.model.DriverDetails;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SplashActivity extends Activity {

	public static final int SPLASH_DISPLAY_TIME = 3000;
	public static final String REGISTER_URL = "http://api.example/registerone.php",
			GETINFO_URL = "http://api.example/getinfo.php";
	public static Gson gson = new Gson();
	public static Thread getInfoThread = null;
	public String responseString;
	public HttpImpl httpImpl = null;
	public RequestMessage requestMessage = new RequestMessage();
	public MyApplication app = null;
	public InputStream inputStream = null;
	List<NameValuePair> params = null;
	/**
	 * Static, written by the registration thread or by onCreate before any GetInfoThread starts,
	 * and read by that thread.
	 */
	public static String whosid = null;
	SharedPreferences sharedPreferences = null;
	SharedPreferences.Editor sharedpreferencesEditor = null;

	/**
	 * Called in onCreate on every launch, even when a stored id means the registration request is
	 * never sent.
	 */
	private void initRequestMessage() {
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginname", "demo_user"));
		params.add(new BasicNameValuePair("passwd", "PASSWORD_PLACEHOLDER"));
		params.add(new BasicNameValuePair("appname", "daijia"));
		params.add(new BasicNameValuePair("act", "postok"));
		requestMessage.setRequestUrl(REGISTER_URL);
		requestMessage.setMessageParams(params);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		app = (MyApplication) getApplication();
		initRequestMessage();
		sharedPreferences = getSharedPreferences("usr_info", MODE_PRIVATE);
		if (sharedPreferences.getString("id", null) == null) {
			Log.e("error", "usr_info shared is null");

			Thread thread = new Thread(new Runnable() {
				public void run() {

					httpImpl = new HttpImpl();
					httpImpl.RequestInit(requestMessage, SplashActivity.this);

					responseString = httpImpl.SendToServerAndGetResponse();
					if (responseString != null) {
						// 响应形如 "id=<id>..loginname..."，截取其中的id
						int index = new StringBuffer(responseString)
								.indexOf("loginname");
						// Also catches -1 when "loginname" is absent; an index of 6 or more leaves
						// at least one id character.
						if (index < 6) {
							return;
						}
						whosid = responseString.substring(3, index - 2);
						SharedPreferences.Editor editor = sharedPreferences
								.edit();
						editor.putString("id", whosid);
						editor.commit();
						Log.e("whosid", whosid);
						// Started only after the id is stored, so whosid is set when it runs.
						GetInfoThread getInfoThread = new GetInfoThread();
						getInfoThread.start();

					}

				}
			});
			thread.start();

		} else {
			whosid = sharedPreferences.getString("id", null);
			GetInfoThread getInfoThread = new GetInfoThread();
			getInfoThread.start();
		}
		Handler handler = new Handler();
		// The handler posts to the main thread; after 3000 ms it opens the main screen, and finish
		// removes the splash from the back stack.
		handler.postDelayed(new Runnable() {

			public void run() {
				Intent it = new Intent(SplashActivity.this,
						MainGroupActivity.class);
				startActivity(it);
				finish();
			}
		}, SPLASH_DISPLAY_TIME);
	}

	/**
	 * Fetches the profile for whosid and replaces the whole "usr_info" file with it;
	 * SettingActivity later reads these keys.
	 */
	private class GetInfoThread extends Thread {

		public void run() {
			RequestMessage getinfoRequestMessage = new RequestMessage();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("whosid", whosid));
			params.add(new BasicNameValuePair("act", "postok"));
			getinfoRequestMessage.setRequestUrl(GETINFO_URL);
			getinfoRequestMessage.setMessageParams(params);
			httpImpl = new HttpImpl();
			httpImpl.RequestInit(getinfoRequestMessage, SplashActivity.this);

			String response = httpImpl.SendToServerAndGetResponse();
			if (response != null) {
				// 切割{}中的内容
				StringBuffer buffer = new StringBuffer(response);
				// The search starts at index 1, so a brace at position 0 is skipped:
				// "[{\"id\":5}]" gives start 1, while "{\"id\":5}" gives -1 and returns.
				int start = buffer.indexOf("{", 1);
				if (start == -1) {
					return;
				}
				// The last character is dropped: "[{\"id\":5}]" becomes "{\"id\":5}".
				String targetString = buffer.substring(
						start, buffer.length() - 1);

				DriverDetails driver = gson.fromJson(targetString,
						new TypeToken<DriverDetails>() {
						}.getType());
				if (driver == null) {
					return;
				}

				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Clearing first drops every key, including ones SettingActivity wrote, that this
				// list does not rewrite; commit applies the whole set at once.
				editor.clear();
				// The numeric id is stored as decimal text, 42 becoming "42", to match the string
				// id read elsewhere.
				editor.putString("id", Integer.toString(driver.id));
				editor.putString("loginname", driver.loginname);
				editor.putString("passwd", driver.passwd);
				editor.putString("createtime", driver.createtime);
				editor.putString("ip", driver.ip);
				// The coordinates are stored as text, e.g. 116.4 becomes "116.4".
				editor.putString("x", Double.toString(driver.x));
				editor.putString("y", Double.toString(driver.y));
				editor.putString("nickname", driver.nickname);
				editor.putString("sign", driver.sign);
				editor.putString("sex", driver.sex);
				editor.putString("chepaihao", driver.chepaihao);
				editor.putString("chexing", driver.chexing);
				editor.putString("jialing", driver.jialing);
				editor.putString("jiazhaoleixing", driver.jiazhaoleixing);
				editor.putString("thefile", driver.thefile);
				editor.putString("vipdate", driver.vipdate);
				editor.putString("appname", driver.appname);
				editor.putString("ziwei", driver.ziwei);
				editor.putString("xinji", driver.xinji);
				editor.putString("daijiacisu", driver.daijiacisu);
				editor.putInt("haoping", driver.haoping);
				editor.putString("jiazhaohao", driver.jiazhaohao);
				editor.putString("naliren", driver.naliren);
				editor.putString("telphone", driver.telphone);
				// Stored as an int because SettingActivity reads it with getInt to restore the
				// busy toggle.
				editor.putInt("ifbusy", driver.ifbusy);
				editor.putString("updatetime", driver.updatetime);

				editor.commit();

			}

		}
	}

}
