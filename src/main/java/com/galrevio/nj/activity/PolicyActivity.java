/*
 * Shows the service's license page from a fixed URL in a WebView; the plain WebViewClient keeps
 * links opening inside that view rather than in an external browser.
 */
package com.galrevio.nj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrevio.nj.R;

public class PolicyActivity extends Activity 
{
	private WebView myWeb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.policy);
		loadWeb();
		
	}
	private void loadWeb()
	{
		String urlString = "http://www.driver-service.example/license.php";
		myWeb = (WebView)findViewById(R.id.policy_web);
		myWeb.loadUrl(urlString);
		myWeb.setWebViewClient(new WebViewClient());
	}
}
