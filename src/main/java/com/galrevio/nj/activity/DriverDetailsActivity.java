/*
 * Shows one driver's profile, passed in through the intent as a Parcelable under "key", loads that
 * driver's comments from the server, and lets the user call the driver or post a rated comment.
 * Each network request runs on its own plain Thread through the shared HttpImpl. Results come back
 * to the UI thread as DriverDetailsHandler messages. Before each request is sent, its builder
 * method replaces the shared requestMessage and params fields, and the thread then writes the
 * reply into responseString. onCreate binds the views first, then reads driverDetails, then fills
 * the views, and only then starts the comment query, because each step dereferences what the one
 * before it set.
 */
package com.galrevio.nj.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galrevio.nj.R;
import com.galrevio.nj.adapter.CommentListAdapter;
import com.galrevio.nj.datapersist.DBUtils;
import com.galrevio.nj.httpImpl.HttpImpl;
import com.galrevio.nj.httpImpl.RequestMessage;
import com.galrevio.nj.model.Comment;
import com.galrevio.nj.model.DriverDetails;
import com.galrevio.nj.model.MyDriver;
import com.galrevio.nj.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DriverDetailsActivity extends Activity {

    public static final String QUERY_COMMENT_URL = "http://api.example/getonepinglun.php";
    public static final String POST_COMMENT_URL = "http://api.example/pinglun.php";
    public static final String POST_MYDRIVER_URL = "http://api.example/wodedaijia.php";
    /**
     * Message codes for DriverDetailsHandler: GET_COMMENT_OK carries the parsed comment list in
     * obj, and POST_COMMENT_FAIL carries nothing.
     */
    public static final int GET_COMMENT_OK = 1;
    public static final int POST_COMMENT_FAIL = 2;
	public DriverDetails driverDetails = null;
	public static Gson gson = new Gson();
	private Button backButton;
	private Button commentButton;
	private ImageButton isCanCallImage;
	private TextView mDriverAgeAndBornCity;
	private TextView mDriverIdentityID;
	private TextView mDriverTimes;
	private ImageView mHeadImage;
	private TextView mName;
	private RatingBar mRatingBar;
	public RequestMessage requestMessage;
	public HttpImpl httpImpl = null;
	List<NameValuePair> params = null;
	private String driverTelephone = null;
	public CommentListAdapter commentListAdapter = null;
	List<Comment> commentList = new ArrayList<Comment>();
	ListView commListView = null;
	public DriverDetailsHandler handler = null;
	public SharedPreferences sharedPreferences = null;
	public Thread getCommentThread;
	public Thread postCommentThread;
	public Boolean threadFlag = true;
    public String myID = null;
    public String responseString; 
    public StringBuffer responseBuffer;
    /**
     * Starts true and is set to false after the first call-button press, so only that first press
     * uploads to the server; every press still records the call locally.
     */
    public Boolean uploadCallHistoryThreadFlag = true;
    public DBUtils dbUtils = null;
    

    /**
     * Created in onCreate with no Looper argument, so it is bound to the main thread and may touch
     * views that the worker threads cannot.
     */
    private class DriverDetailsHandler extends Handler{
		
		public void handleMessage(Message msg){
			
			switch (msg.what) {
			case GET_COMMENT_OK:
				// A new adapter replaces any earlier one each time a comment list arrives.
				commentListAdapter = new CommentListAdapter(DriverDetailsActivity.this, (List<Comment>)msg.obj);
				commListView.setAdapter(commentListAdapter);
				break;
			case POST_COMMENT_FAIL:
				Toast.makeText(DriverDetailsActivity.this, "评论失败", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driverdetails_layout);
		initViews();
		httpImpl = new HttpImpl();
		handler  = new DriverDetailsHandler();
		// Must be read before initData and the comment thread run, since both dereference
		// driverDetails without a null check.
		driverDetails = getIntent().getParcelableExtra("key");
		initData();
		getCommentThread = new Thread(new Runnable(){

			@Override
			public void run() {
				initGetCommentRequestMessage();
				httpImpl.RequestInit(requestMessage, DriverDetailsActivity.this);
				String response = httpImpl.SendToServerAndGetResponse();
				// A null response leaves responseBuffer null, so the loop is skipped and the text
				// parsed is "[]", giving an empty list.
				responseBuffer = response == null ? null : new StringBuffer(response);
				// Collect the "{...}" objects of the response into a JSON array
				StringBuffer targetBuffer = new StringBuffer();
				// Scanning starts at index 1, past the response's first character, and picks out
				// each '{' up to the first '}' after it, so each comment object must contain no
				// nested braces. For [{"a":1},{"b":2}] the first pass copies {"a":1} (braces at 1
				// and 7), moves start to 8, and adds a comma because the next '}' is at 15, not 8.
				int start = 0;
				int end = 0;
				if(responseBuffer != null){
					start = 1;
					while(start < responseBuffer.length()){
						end = responseBuffer.indexOf("}", start);
						start = responseBuffer.indexOf("{", start);
						if(start == -1){
							break;
						}
						targetBuffer.append(responseBuffer.substring(start, end+1));
						start = end + 1;
						
						// A comma is left out only when the character right after the copied
						// object is itself '}'.
						if(responseBuffer.indexOf("}", start) != start){
							targetBuffer.append(',');
						}
					}
				}
				// Wrapping the joined objects in brackets makes one JSON array for Gson.
				targetBuffer.insert(0, '[');
				targetBuffer.insert(targetBuffer.length(), ']');
				responseString = targetBuffer.toString();
				Log.e("ask comment", responseString);
				// The anonymous TypeToken subclass keeps the LinkedList<Comment> element type,
				// which a plain class literal would lose to erasure.
				LinkedList<Comment> commentList = gson.fromJson(responseString, new TypeToken<LinkedList<Comment>>(){}.getType());
				Log.e("ask comment", commentList.size()+"");
				// The list is handed to the handler because the adapter may only be set on the UI
				// thread.
				Message message = handler.obtainMessage();
				message.what = GET_COMMENT_OK;
				message.obj = commentList;
				handler.sendMessage(message);
			}
		
		});
		getCommentThread.start();
	}
	
	private void initGetCommentRequestMessage(){
		requestMessage = new RequestMessage();
		params = new ArrayList<NameValuePair>();
		// The driver's phone number is the only key the comment query sends besides act=postok.
		params.add(new BasicNameValuePair("driversphone", driverDetails.telphone));
		params.add(new BasicNameValuePair("act", "postok"));
		requestMessage.setRequestUrl(QUERY_COMMENT_URL);
		requestMessage.setMessageParams(params);
	}
	
	/**
	 * Reads commentContent and rating, which onActivityResult sets before it starts the thread
	 * that calls this method.
	 */
	private void initPostCommentRequestMessage(){
		requestMessage = new RequestMessage();
		params = new ArrayList<NameValuePair>();
		String usersphone = Utils.getLocalNumber(DriverDetailsActivity.this);
		params.add(new BasicNameValuePair("driversphone", driverDetails.telphone));
		params.add(new BasicNameValuePair("usersphone", usersphone));
		params.add(new BasicNameValuePair("pinglun", commentContent));
		params.add(new BasicNameValuePair("fenshu", String.valueOf(rating)));
		params.add(new BasicNameValuePair("act", "postok"));
		requestMessage.setRequestUrl(POST_COMMENT_URL);
		requestMessage.setMessageParams(params);
	}
	
    private void initPostMyDriverMessage(){
    	requestMessage = new RequestMessage();
    	params = new ArrayList<NameValuePair>();
    	// myID comes from the "usr_info" preferences and is null when no "id" has been saved, and
    	// driverDetails.id is sent as text.
    	params.add(new BasicNameValuePair("userid", myID));
    	params.add(new BasicNameValuePair("whosid", driverDetails.id + ""));
    	params.add(new BasicNameValuePair("act", "postok"));
    	requestMessage.setRequestUrl(POST_MYDRIVER_URL);
    	requestMessage.setMessageParams(params);
    }
	
	
	private void initData(){
		driverTelephone = driverDetails.telphone;
		dbUtils = DBUtils.GetInstance();
		mName.setText(driverDetails.nickname);
		// xinji must be an integer string, or parseInt throws. The value is divided by 20 with
		// integer division, so "80" becomes 4 and "99" also becomes 4.
		int starNum = Integer.parseInt(driverDetails.xinji)/20;
		mRatingBar.setIsIndicator(false);
		mRatingBar.setProgress(starNum);
		mRatingBar.setIsIndicator(true);
		// The avatar is read from the app's files directory as "<id>.png", and decodeFile returns
		// null when the file is missing or cannot be decoded, which falls back to the default
		// image.
		Bitmap bit = BitmapFactory.decodeFile("/data/data/com.galrevio.nj/files/"+driverDetails.id+".png");
		if(bit != null){
			mHeadImage.setImageBitmap(bit);
		} else {
			mHeadImage.setImageResource(R.drawable.default_head_image);
		}
		mDriverTimes.setText("代驾: "+driverDetails.daijiacisu+"次");
		mDriverIdentityID.setText("身份证: "+driverDetails.jiazhaohao);
		mDriverAgeAndBornCity.setText("驾龄: "+driverDetails.jialing+"年 "+"籍贯 "+driverDetails.naliren);
		// Only ifbusy equal to 1 disables the call button; every other value enables it.
		if(driverDetails.ifbusy == 1){
			isCanCallImage.setBackgroundResource(R.drawable.cannot_call);
			isCanCallImage.setClickable(false);
		} else {
			isCanCallImage.setBackgroundResource(R.drawable.can_call);
			isCanCallImage.setClickable(true);
		}
		sharedPreferences = getSharedPreferences("usr_info",MODE_PRIVATE);
		myID = sharedPreferences.getString("id", null);
	}

	private void initViews(){
		mHeadImage = (ImageView) findViewById(R.id.headImage);
		mName = (TextView) findViewById(R.id.driverdetails_name);
		mRatingBar = (RatingBar) findViewById(R.id.driverdetails_ratingbar);
		mDriverTimes = (TextView) findViewById(R.id.driverdetails_times);
		mDriverIdentityID = (TextView) findViewById(R.id.driverdetails_id);
		mDriverAgeAndBornCity = (TextView) findViewById(R.id.driverdetails_ageandborncity);
		commListView = (ListView) findViewById(R.id.commentList);
		isCanCallImage = (ImageButton) findViewById(R.id.isCanCall);
		isCanCallImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly rather than opening the dialer, which needs
				// the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+ driverDetails.telphone));
				startActivity(intent);
				Thread uploadCallHistoryThread = new Thread(new Runnable(){

					@Override
					public void run() {
						if(uploadCallHistoryThreadFlag){
							initPostMyDriverMessage();
							httpImpl.RequestInit(requestMessage, DriverDetailsActivity.this);
							responseString = httpImpl.SendToServerAndGetResponse();
							// Server success is recognised only by the reply text ending in 成功; a
							// failed upload is only logged by omission, and the local record below
							// is written anyway.
							if(responseString != null && responseString.endsWith("成功")){
								Log.e("DriverDetails", "upload mydriver success");
							}
						}
						uploadCallHistoryThreadFlag = false;
						MyDriver myDriver = new MyDriver();
						myDriver.name = driverDetails.nickname;
						// jialing must be an integer string; parseInt throws here on the worker
						// thread otherwise.
						myDriver.age = Integer.parseInt(driverDetails.jialing);
						myDriver.identity = driverDetails.jiazhaohao;
						myDriver.phoneNumber = driverDetails.telphone;
						myDriver.id = driverDetails.id;
				        // The call time is stored as this formatted text, not as a timestamp
				        // number.
				        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy年MM月dd日    HH:mm:ss");       
				        Date curDate =  new Date(System.currentTimeMillis());//获取当前时间       
				        String str = formatter.format(curDate); 
				        myDriver.callTime = str;
						dbUtils.insertCall(DriverDetailsActivity.this, myDriver);
					}
				});
				uploadCallHistoryThread.start();
			}
		});
		
		
		commentButton = (Button) findViewById(R.id.details);
		commentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 100 is the value onActivityResult checks to recognise the comment
				// editor's reply.
				startActivityForResult(new Intent(DriverDetailsActivity.this, EditComment.class), 100);
			}
		});
		
		backButton = (Button) findViewById(R.id.driverdetails_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	/**
	 * Set from the editor's result on the UI thread and read by initPostCommentRequestMessage on
	 * the post thread.
	 */
	private String commentContent;
	private float rating;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			if(resultCode  == RESULT_OK){
				// A missing "rating" extra defaults to 0.
				commentContent = data.getStringExtra("comment_content");
				rating = data.getFloatExtra("rating", 0);
				postCommentThread = new Thread(new Runnable(){

					@Override
					public void run() {
						initPostCommentRequestMessage();
						httpImpl.RequestInit(requestMessage, DriverDetailsActivity.this);
						responseString = httpImpl.SendToServerAndGetResponse();
						Log.e("commnet", String.valueOf(responseString));
						// A null reply or any reply not ending in 成功 posts POST_COMMENT_FAIL,
						// which shows the failure toast. A successful post only sets threadFlag,
						// and the comment list on screen is not reloaded.
						if(responseString != null && responseString.endsWith("成功")){
							threadFlag = true;
							
						} else {
							handler.sendEmptyMessage(POST_COMMENT_FAIL);
						}
					}
				});
				postCommentThread.start();
			} else {
				// Any result other than RESULT_OK, including backing out of the editor, shows the
				// gave-up-commenting toast and sends nothing.
				Toast.makeText(this, "放弃评论", Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
