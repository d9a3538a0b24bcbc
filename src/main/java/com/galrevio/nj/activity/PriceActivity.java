/*
 * Shows the price page for the current user in a WebView, keyed by the id stored in usr_info, and
 * lets the back key step back through the page history.
 */
package com.galrevio.nj.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrevio.nj.R;

public class PriceActivity extends Activity
{
	private WebView myWeb;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.price_layout);
		
		loadWeb();
	}
	
	private void loadWeb()
	{
		SharedPreferences userInfo = getSharedPreferences("usr_info", MODE_PRIVATE);
		// A missing id is concatenated as the text "null", so the page is still requested.
		String urlString = "http://www.driver-service.example/price.php?n=" + userInfo.getString("id", null);
		myWeb = (WebView)findViewById(R.id.price_web);
		myWeb.loadUrl(urlString);
		myWeb.setWebViewClient(new WebViewClient());
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
        // Back is consumed only while the WebView has history; otherwise returning false lets
        // default key handling proceed.
        if((keyCode == KeyEvent.KEYCODE_BACK)&&myWeb.canGoBack())  
        {  
            myWeb.goBack();   //返回前一个页面  
            return true;  
        }  
        else
        {
         	myWeb.setFocusable(false);
        }
        return false;  
    }
}
