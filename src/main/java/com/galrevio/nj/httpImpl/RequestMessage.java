/*
 * Carries one request, a URL and a list of form parameters, from the caller to HttpImpl, which
 * reads both when it sends.
 */
package com.galrevio.nj.httpImpl;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 一次请求：地址和参数
 */
public class RequestMessage {

	private String requestUrl;
	/**
	 * The setter stores the given list itself, so later changes to that list show up in the next
	 * request sent with this message.
	 */
	private List<NameValuePair> messageParams;

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public List<NameValuePair> getMessageParams() {
		return messageParams;
	}

	public void setMessageParams(List<NameValuePair> messageParams) {
		this.messageParams = messageParams;
	}
}
