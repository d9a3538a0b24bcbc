/*
 * Downloads an image over HTTP with a one-off Apache HttpClient and decodes it to a Bitmap. When
 * decoding succeeds, the Bitmap is passed to Utils.saveMyBitmap under a name cut from the URL.
 */
package com.galrevio.nj.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 加载图
 * 
 */
public class ImageLoader {
	public static Bitmap loadImage(String url) {
		Bitmap bitmap = null;
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			Log.e("请求头像", is.toString());
			// decodeStream yields null when the bytes do not decode as an image, so nothing is
			// saved.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			if (bitmap != null) {
				// The name is the four characters before the last four; for example, a URL ending
				// "ab1234.png" gives "1234". A URL shorter than eight characters makes substring
				// throw, and the catch blocks here do not handle that.
				Utils.saveMyBitmap(url.substring(url.length() - 8, url.length() - 4), bitmap);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This also runs after either caught exception, releasing the client's connections.
		client.getConnectionManager().shutdown();
		// 下载失败时返回null
		return bitmap;
	}
}
