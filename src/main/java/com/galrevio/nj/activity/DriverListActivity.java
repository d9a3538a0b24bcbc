/*
 * Shows the driver list stored in the static MyApplication.driverList and reloads it when the
 * RefreshListView asks for a refresh. refreshing builds a request from the usr_info preferences
 * and sends it through HttpImpl. It then rewrites the reply into a JSON array, parses it with Gson
 * and stores the list back in the static field, and refreshed rebuilds the adapter from it.
 * Tapping a row opens DriverDetailsActivity with that driver as a Parcelable under "key".
 */
package com.galrevio.nj.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galrevio.nj.R;
import com.galrevio.nj.adapter.ListViewDriverListAdapter;
import com.galrevio.nj.application.MyApplication;
import com.galrevio.nj.httpImpl.HttpImpl;
import com.galrevio.nj.httpImpl.RequestMessage;
import com.galrevio.nj.model.DriverDetails;
import com.galrevio.nj.utils.RefreshListView;
import com.galrevio.nj.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DriverListActivity extends Activity implements RefreshListView.RefreshListener
{
	public String responseString;
	public static Gson gson = new Gson(); 
	public static final String ASK_DRIVER = "http://www.driver-service.example/askdriver.php";
	
	private ListViewDriverListAdapter listAdapter = null;
	private RefreshListView listView = null;
	private MyApplication app = null;
	public List<DriverDetails> myDriversList = null;
	
	public HttpImpl httpImpl = new HttpImpl();
	public RequestMessage requestMessage = new RequestMessage();
	public List<NameValuePair> params = null;
	private SharedPreferences user_info = null;
	
		@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.listlayout);
        listView = (RefreshListView) findViewById(R.id.List_driverList);
        listView.setOnRefreshListener(this);
        
        app = (MyApplication) getApplication();
        myDriversList = MyApplication.driverList;
        listAdapter = new ListViewDriverListAdapter(DriverListActivity.this, MyApplication.driverList);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    		{
    			Log.e("listview index", String.valueOf(position));
    			// Positions are shifted down by one before indexing, so position 1 maps to element
    			// 0 of the shared list.
    			DriverDetails myDriver = MyApplication.driverList.get(position-1);
    			Intent intent = new Intent(DriverListActivity.this, DriverDetailsActivity.class);
    			Bundle bundle=new Bundle();
    			bundle.putParcelable("key", myDriver);
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			intent.putExtras(bundle);
    			startActivity(intent);
    		}
    	});
    }
	
	/**
	 * Rebuilt before each send so the latest stored x and y are used; a key missing from usr_info
	 * is sent as a null value.
	 */
	private void initRequestMessage()
	{
		user_info = getSharedPreferences("usr_info", MODE_PRIVATE);
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loginname", user_info.getString("loginname", null)));
		params.add(new BasicNameValuePair("passwd", user_info.getString("passwd", null)));
		params.add(new BasicNameValuePair("userid", user_info.getString("id", null)));
		params.add(new BasicNameValuePair("x", user_info.getString("x", null)));
		params.add(new BasicNameValuePair("y", user_info.getString("y", null)));
		params.add(new BasicNameValuePair("act", "postok"));
		requestMessage.setRequestUrl(ASK_DRIVER);
		requestMessage.setMessageParams(params);
	}
	
	@Override
	public Object refreshing() 
	{
		Log.e("refreshing", "refreshing");
		initRequestMessage();
		httpImpl.RequestInit(requestMessage, this);
		responseString = httpImpl.SendToServerAndGetResponse();
		if (null != responseString)
		{
			StringBuffer targetBuffer = new StringBuffer(); // 存储整个请求中的内容，包括评论部分
			int index = 1; // 本轮查找的起始位置
			// Scans one driver object per pass; starting at 1 means a brace at position 0 is never
			// taken as a record's start.
			while(index < responseString.length())
			{
				int start = responseString.indexOf("{", index); // "{"在字符串中的位置
				int end = responseString.indexOf("}", index); // "}"在字符串中的位置
				if (start == -1) { // 完成
					break;
				}
				
				// 没有评论的司机
				int index_no_pinglun = responseString.indexOf("\"allpinglun\":null", start);
				// Example: in {"0":{"allpinglun":null},"1":{"allpinglun":null}} the first record's
				// brace is followed by a comma, so the next "}" and the next "}}" differ and a
				// comma is appended; the second record's brace is followed by the outer one, so
				// both searches match there and scanning stops.
				if (index_no_pinglun > start && index_no_pinglun < end)
				{
					String subsString = responseString.substring(start, end + 1);
					targetBuffer.append(subsString);
					index = end + 1;
					if (responseString.indexOf("}", index_no_pinglun) != responseString.indexOf("}}", index_no_pinglun))
					{
						targetBuffer.append(',');
						continue;
					}
					else
					{
						break;
					}
				}
				else
				{
					// 带有评论的司机
					int index_has_pinglun = responseString.indexOf("\"allpinglun\":{\"", start);
					if (index_has_pinglun > start && index_has_pinglun < end)
					{
						// The nested object begins at the first brace after the record's opening
						// one and ends at the second brace of the first "}}}"; that span goes
						// through Utils.normalizationJSON before being appended.
						int commentStringStart = responseString.indexOf("{", start + 1);
						int commentStringEnd = responseString.indexOf("}}}", start + 1) + 1; // 已经是该评论值的第一个"}"，后面还有一个"}"
						Log.e("comment string", 
								responseString.substring(commentStringStart, commentStringEnd + 1));
						String commentString = Utils.normalizationJSON(
								responseString.substring(commentStringStart, commentStringEnd + 1));
						Log.e("commentString json", commentString);
						String not_commentString = responseString.substring(start, commentStringStart);
						targetBuffer.append(not_commentString);
						targetBuffer.append(commentString);
						// A "}}}" that also begins the first "}}}}" means the outer brace follows,
						// so this is the last record; if no "}}}}" exists the two positions differ
						// and the record is closed with a comma instead.
						if (responseString.indexOf("}}}}", start + 1) != responseString.indexOf("}}}", start + 1))
						{
							targetBuffer.append("},");
							index = commentStringEnd + 2;
						}
						else
						{
							targetBuffer.append("}");
							break;
						}
					}
					else
					{
						// 评论是别的形式的司机，整条照录
						targetBuffer.append(responseString.substring(start, end + 1));
						index = end + 1;
						// A comma follows unless "}}" starts right at this record's closing brace,
						// which marks the last record.
						if (responseString.indexOf("}}", end) != end)
						{
							targetBuffer.append(',');
						}
					}
				}
			}
			
			// Brackets turn the comma-joined objects into a JSON array for Gson; the parsed list
			// replaces the shared static one so other screens see it.
			targetBuffer.insert(0, '[');
			targetBuffer.insert(targetBuffer.length(), ']');
			Log.e("ask driver", targetBuffer.toString());
			myDriversList = gson.fromJson(targetBuffer.toString(), 
				new TypeToken<ArrayList<DriverDetails>>(){}.getType());
			MyApplication.driverList = myDriversList;
		}
		// If the server returned null, the previous list is returned unchanged.
		return myDriversList;
	}
	
	@Override
	public void refreshed(Object obj) 
	{
		Log.e("refreshed", "refreshed");
		listAdapter = new ListViewDriverListAdapter(DriverListActivity.this, MyApplication.driverList);
		listView.setAdapter(listAdapter);
	}

	@Override
	public void more() 
	{	
		
	}
}
