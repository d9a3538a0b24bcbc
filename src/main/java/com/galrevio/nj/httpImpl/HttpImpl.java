/*
 * Posts a RequestMessage's parameters as a UTF-8 form to its URL and returns the response body as
 * text. RequestInit must store the message first. Each SendToServerAndGetResponse then builds a
 * fresh client, sends once, and shuts the client down again. It returns null rather than throwing
 * when any exception occurs.
 */
package com.galrevio.nj.httpImpl;

import android.content.Context;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 把RequestMessage中的参数以POST方式发给服务器
 */
public class HttpImpl {

	/**
	 * If this is still null when a request is sent, the NullPointerException is caught below and
	 * the call returns null.
	 */
	private RequestMessage requestMessage = null;

	public void RequestInit(RequestMessage requestMessage, Context context) {
		this.requestMessage = requestMessage;
	}

	/**
	 * 每次调用都重新发送请求；失败或状态码不是200时返回null
	 */
	public String SendToServerAndGetResponse() {
		// A new client is made for every call and shut down in the finally block, so even the
		// early return of the body releases its connections.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(requestMessage.getRequestUrl());
			httpPost.setEntity(new UrlEncodedFormEntity(requestMessage
					.getMessageParams(), "UTF-8"));
			HttpResponse httpResponse = client.execute(httpPost);
			// Only status 200 yields a body; any other status is logged and falls through to null.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
			Log.e("HttpImpl", "status "
					+ httpResponse.getStatusLine().getStatusCode());
		} catch (Exception e) {
			Log.e("HttpImpl", "request failed: " + e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}
}
