/*
 * Shows the user's saved drivers from the local database, read through DBUtils, in a list, or a
 * "nodriver" message when none are stored. While the screen is created, a background thread posts
 * the stored user id to GET_MYDAIJIA through HttpImpl and keeps the reply in responseString, where
 * it is only logged. The displayed list comes from the database alone.
 */
package com.galrevio.nj.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galrevio.nj.R;
import com.galrevio.nj.adapter.MyDriverListAdapter;
import com.galrevio.nj.datapersist.DBUtils;
import com.galrevio.nj.httpImpl.HttpImpl;
import com.galrevio.nj.httpImpl.RequestMessage;
import com.galrevio.nj.model.MyDriver;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MyDriverActivity extends Activity
{
	LinearLayout driverListLinearLayout = null;
	List<MyDriver> myDriverList = null;
	MyDriverListAdapter myDriverListAdapter = null;
	ListView myDriverListView = null;
	
	public static final String GET_MYDAIJIA = "http://www.driver-service.example/getmydaijia.php";
	public static Gson gson = new Gson();
	public String responseString;
	public HttpImpl httpImpl = null;
	public RequestMessage requestMessage = new RequestMessage();
	List<NameValuePair> params = null;
	HttpClient httpClient = null;
	public SharedPreferences user_info = null;
	public DBUtils dbUtils = null;
	private TextView noTextView = null;
	
	/**
	 * Reads user_info, so it must run after onCreate assigns the preferences; a missing "id" is
	 * sent as a null "whosid" value.
	 */
	private void initRequestMessage()
	{
		
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("whosid", user_info.getString("id", null)));
		Log.e("xxxxxid", user_info.getString("id", null));
		params.add(new BasicNameValuePair("act", "postok"));
		requestMessage.setRequestUrl(GET_MYDAIJIA);
		requestMessage.setMessageParams(params);
	}
	
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mydriver_layout);
        
        driverListLinearLayout = (LinearLayout) findViewById(R.id.mydriverListLL);
        myDriverListView = (ListView)findViewById(R.id.mydriverList);
        user_info = getSharedPreferences("usr_info", MODE_PRIVATE);
        dbUtils = DBUtils.GetInstance();
        // Read on the UI thread before the network request starts; nothing in the request path
        // changes this list.
        myDriverList = dbUtils.queryUser(this);
        // The catch covers only creating and starting the thread; an exception thrown inside run
        // happens on the new thread and does not reach this handler.
        try
        {
        	new Thread(new Runnable()
        	{
        		public void run()
        		{		
        			initRequestMessage();
        			httpImpl = new HttpImpl();
        			httpImpl.RequestInit(requestMessage, MyDriverActivity.this);
        			responseString = httpImpl.SendToServerAndGetResponse();
        			Log.e("xxxxx", String.valueOf(responseString));
        		}
        	}).start();
        }
        catch(Exception e)
        {
        	Log.i("my driver response", "Exception");
        	e.printStackTrace();
        }
        // An empty result hides the ListView and shows the nodriver text; otherwise the adapter is
        // built from the database list.
        if(myDriverList.size()==0)
        {
        	noTextView = (TextView)findViewById(R.id.nodriver);
        	myDriverListView.setVisibility(View.GONE);
            noTextView.setVisibility(View.VISIBLE);
        }
        else
        {
	        myDriverListAdapter = new MyDriverListAdapter(MyDriverActivity.this, myDriverList);  
		    myDriverListView.setAdapter(myDriverListAdapter);
        }
    }
}
