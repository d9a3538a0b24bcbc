/*
 * Holds static helpers: one turns a numbered JSON object into an array, one reads the device's
 * phone number, and one writes a bitmap as a PNG under the app's files directory.
 */
package com.galrevio.nj.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {

	public static final String FILES_DIR = "/data/data/com.galrevio.nj/files/";

	/**
	 * 把以"0"、"1"……为键的JSON对象转成由其值组成的JSON数组
	 */
	public static String normalizationJSON(String jsonString) {
		JSONArray array = new JSONArray();
		try {
			JSONObject object = new JSONObject(jsonString);
			for (int i = 0; object.has(Integer.toString(i)); i++) {
				array.put(object.get(Integer.toString(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array.toString();
	}

	/**
	 * 本机号码
	 */
	public static String getLocalNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

	/**
	 * 把图片以PNG格式存为 files/<bitName>.png
	 */
	public static void saveMyBitmap(String bitName, Bitmap mBitmap)
			throws IOException {
		File dir = new File(FILES_DIR);
		// mkdirs makes the directory when it is missing; its result is ignored because an existing
		// directory also returns false.
		dir.mkdirs();
		// Any earlier file with the same name is overwritten.
		FileOutputStream out = new FileOutputStream(new File(dir, bitName
				+ ".png"));
		try {
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} finally {
			// Closing in finally releases the file even when compress or flush throws; the
			// exception still reaches the caller.
			out.close();
		}
	}
}
