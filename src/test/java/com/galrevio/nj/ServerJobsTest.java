/*
 * Drives the jobs that post to the app's server through HttpImpl. Each test checks both the
 * screens and what the server keeps, by reading it back with the same post helper. Before each
 * test the device phone number is fixed. register() makes a fresh account whenever a test needs
 * its own user id. Touches go through the window with tap and touch, so the app's own touch
 * handling runs. Background work is awaited with waitFor.
 */
package com.galrevio.nj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.galrevio.nj.activity.DriverDetailsActivity;
import com.galrevio.nj.activity.DriverListActivity;
import com.galrevio.nj.activity.EditComment;
import com.galrevio.nj.activity.MainGroupActivity;
import com.galrevio.nj.activity.MyDriverActivity;
import com.galrevio.nj.activity.SettingActivity;
import com.galrevio.nj.activity.SplashActivity;
import com.galrevio.nj.application.MyApplication;
import com.galrevio.nj.datapersist.DBUtils;
import com.galrevio.nj.httpImpl.HttpImpl;
import com.galrevio.nj.httpImpl.RequestMessage;
import com.galrevio.nj.model.DriverDetails;
import com.galrevio.nj.model.MyDriver;
import com.galrevio.nj.utils.ImageLoader;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the app's server; the server stand-in must be running (stubs/with-server.sh). */
public class ServerJobsTest extends AppCase {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void myPhone() {
		// Setting the line-1 number before every test gives the app the same local phone each
		// time.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13812345678");
	}

	/**
	 * params alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException. The
	 * result is whatever HttpImpl returns, including null on failure.
	 */
	private static String post(String url, String... params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (int i = 0; i < params.length; i += 2)
			list.add(new BasicNameValuePair(params[i], params[i + 1]));
		RequestMessage message = new RequestMessage();
		message.setRequestUrl(url);
		message.setMessageParams(list);
		HttpImpl http = new HttpImpl();
		http.RequestInit(message, null);
		return http.SendToServerAndGetResponse();
	}

	private static String register() {
		String answer = post(SplashActivity.REGISTER_URL, "loginname", "test", "passwd", "pw");
		// The new id is the text from the fourth character up to the first comma. A null answer,
		// or an answer with no comma, throws here.
		return answer.substring(3, answer.indexOf(","));
	}

	/** A finger's tap on the middle of the view, given to the window as a touch would be. */
	private static void tap(View view) {
		// The centre is taken in window coordinates and dispatched to the root view, so the event
		// travels the same path a finger would.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		touch(view.getRootView(), x, y, x, y);
	}

	private static void touch(View root, float x, float y, float x2, float y2) {
		// A MOVE is sent only when y changes, so a gesture with equal y values is a plain tap even
		// if x differs. The 500 ms of looper time lets delayed click and refresh handlers run.
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (y2 != y)
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x2, y2, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x2, y2, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static Intent nextStarted() {
		// Takes the next started activity off the application's queue, and returns null when none
		// is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void firstStartRegistersKeepsTheAccountAndOpensTheMainScreenLaterStartsOnlyFetchItAgain() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// Registration runs off the main thread, so the test waits until the account is saved.
		// Until the splash delay has passed, nothing must be started.
		waitFor(() -> userInfo().getString("loginname", null) != null);
		String id = userInfo().getString("id", null);
		assertEquals("demo_user", userInfo().getString("loginname", null));
		assertEquals("乘客", userInfo().getString("ziwei", null));
		assertEquals("32.04", userInfo().getString("y", null));
		assertNull(nextStarted());
		// After SPLASH_DISPLAY_TIME the splash must start the main screen and finish itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_DISPLAY_TIME));
		assertEquals(MainGroupActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// On a later start the nickname is overwritten so the test can see the account being
		// fetched again. The id must stay the same, and the server's next registration id must be
		// only one higher.
		userInfo().edit().putString("nickname", "old").commit();
		Robolectric.buildActivity(SplashActivity.class, launch).setup();
		waitFor(() -> !"old".equals(userInfo().getString("nickname", "old")));
		assertEquals(id, userInfo().getString("id", null));
		// no account was made in between
		assertEquals(Integer.parseInt(id) + 1, Integer.parseInt(register()));
	}

	@Test
	public void pullingTheListFillsItATapOpensARowAndTheMapMarksTheDrivers() throws Exception {
		// A fresh account and a location are stored, and the head-image file of driver 1001 is
		// deleted, so its reappearance proves that the pull downloaded it.
		userInfo().edit().putString("id", register()).putString("x", "118.78").putString("y", "32.04").commit();
		File headImage = new File("/data/data/com.galrevio.nj/files/1001.png");
		headImage.delete();
		MainGroupActivity main = Robolectric.buildActivity(MainGroupActivity.class).setup().get();
		main.findViewById(R.id.main_list_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		DriverListActivity listTab = (DriverListActivity) main.getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) listTab.findViewById(R.id.List_driverList);
		int[] at = new int[2];
		list.getLocationInWindow(at);
		// a swipe up at the top starts no refresh
		touch(list.getRootView(), at[0] + 100, at[1] + 200, at[0] + 100, at[1] + 20);
		// The wait and idle give a wrongly started refresh time to finish, so the count of 1
		// really means nothing was loaded.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// Before any data the adapter counts one row more than the drivers it holds. After the
		// pull it counts 4 for the 3 drivers, and the drivers sit at positions 1 to 3.
		assertEquals(1, list.getAdapter().getCount());
		// A drag down from near the top of the list starts the refresh.
		touch(list.getRootView(), at[0] + 100, at[1] + 20, at[0] + 100, at[1] + 200);
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals(3, MyApplication.driverList.size());

		// nearest first: 王师傅 (free, with comments), 李师傅 (busy, with comments), 赵师傅 (free, none)
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("王师傅", text(row, R.id.driver_name));
		assertEquals("空闲", text(row, R.id.driverState));
		// The rating bar's progress, the counts, the distance and the percentages are checked as
		// the row formats them from the server's data.
		assertEquals(5, ((RatingBar) row.findViewById(R.id.ratingbar)).getProgress());
		assertEquals("代驾: 356次", text(row, R.id.times_text));
		assertEquals("约0.4公里距离", text(row, R.id.distance));
		assertEquals("驾龄 : 12年", text(row, R.id.age));
		assertEquals("籍贯: 南京", text(row, R.id.where));
		assertEquals("好评:98%", text(row, R.id.ratingScore));
		assertEquals("忙碌", text(list.getAdapter().getView(2, null, list), R.id.driverState));
		assertEquals("赵师傅", text(list.getAdapter().getView(3, null, list), R.id.driver_name));
		// The file is polled until it decodes, because the download may still be writing it.
		waitFor(() -> headImage.exists() && readable(headImage));

		// pulled again: the shown rows stay whole until refreshed() hands the new list over
		Object fresh = listTab.refreshing();
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(4, list.getCount());
		listTab.refreshed(fresh);
		assertEquals(4, list.getAdapter().getCount());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Subtracting the first visible position turns adapter position 2, the busy driver, into
		// the index of its child view.
		tap(list.getChildAt(2 - list.getFirstVisiblePosition()));
		Intent details = nextStarted();
		assertEquals(DriverDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details intent carries the tapped driver as the Parcelable extra "key".
		assertEquals("李师傅", ((DriverDetails) details.getParcelableExtra("key")).nickname);

		main.findViewById(R.id.main_map_btn).performClick();
		MapView map = (MapView) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.bmapsView);
		// The map reads the shared driver list, so the three pulled drivers appear as three
		// markers.
		assertEquals(3, map.getChildCount());
	}

	@Test
	public void aDriverWhoseCommentsComeInAnotherFormIsListedToo() throws Exception {
		final DriverListActivity listTab = Robolectric.buildActivity(DriverListActivity.class).setup().get();
		// A subclass returns fixed JSON, so no server is involved: one driver has an empty comment
		// array and the other has null.
		listTab.httpImpl = new HttpImpl() {
			public String SendToServerAndGetResponse() {
				return "{\"1\":{\"id\":\"1001\",\"nickname\":\"王师傅\",\"allpinglun\":[]},"
						+ "\"2\":{\"id\":\"1003\",\"nickname\":\"赵师傅\",\"allpinglun\":null}}";
			}
		};
		// refreshing() runs on a daemon thread that is joined for at most five seconds, so a hang
		// fails the test instead of blocking the run.
		Thread pull = new Thread(new Runnable() {
			public void run() {
				listTab.refreshing();
			}
		});
		pull.setDaemon(true);
		pull.start();
		pull.join(5000);
		assertFalse("the pull hangs", pull.isAlive());
		assertEquals(2, MyApplication.driverList.size());
		assertEquals("赵师傅", MyApplication.driverList.get(1).nickname);
	}

	/** Whether the file decodes; a download may still be writing it. */
	private static boolean readable(File image) {
		try {
			// decodeFile returns null for a partly written file, and the NullPointerException that
			// follows is caught as a RuntimeException, so the file counts as unreadable.
			return BitmapFactory.decodeFile(image.getPath()).getWidth() > 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static DriverDetailsActivity details(String id, String name, String phone, int ifbusy) {
		// Every details driver is placed at the same fixed position; only id, name, phone and busy
		// state differ.
		DriverDetails driver = driver(Integer.parseInt(id), ifbusy, 118.78, 32.04);
		driver.nickname = name;
		driver.telphone = phone;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriverDetailsActivity.class);
		intent.putExtra("key", driver);
		return Robolectric.buildActivity(DriverDetailsActivity.class, intent).setup().get();
	}

	private static List<String> comments(DriverDetailsActivity details) throws Exception {
		final ListView list = (ListView) details.findViewById(R.id.commentList);
		// The comments load in the background, so the helper waits until the list has an adapter.
		// Each row is then read as phone, rating and text joined by single spaces.
		waitFor(() -> list.getAdapter() != null);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.add(text(row, R.id.comment_telphone) + " " + text(row, R.id.comment_rating) + " "
					+ text(row, R.id.comment_content));
		}
		return shown;
	}

	@Test
	public void detailsShowTheDriversCommentsWithPhonesMasked() throws Exception {
		// Driver 1001 must show two comments, and the first one's phone is shown with its middle
		// digits replaced by asterisks.
		List<String> shown = comments(details("1001", "王师傅", "13912345678", 0));
		assertEquals(2, shown.size());
		assertEquals("138****4567 5 开车很稳，准时到达", shown.get(0));
	}

	@Test
	public void aCommentWrittenThereReachesTheServerAnEmptyOneFailsBackGivesUp() throws Exception {
		DriverDetailsActivity details = details("1002", "李师傅", "13987654321", 1);
		// The details button must start EditComment for a result with request code 100.
		details.findViewById(R.id.details).performClick();
		ShadowActivity.IntentForResult forEdit = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(EditComment.class.getName(), forEdit.intent.getComponent().getClassName());
		assertEquals(100, forEdit.requestCode);

		EditComment edit = Robolectric.buildActivity(EditComment.class, forEdit.intent).setup().get();
		((TextView) edit.findViewById(R.id.edit_id)).setText("准时又礼貌");
		edit.ratingBar.setRating(3);
		edit.findViewById(R.id.edit_comment_btn).performClick();
		// The edit screen's result is handed back as Android would deliver it, and the test waits
		// for the posting thread to end. A new details screen then reads the comment back from the
		// server with its rating shown as 3.0.
		shadowOf(details).receiveResult(forEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitFor(() -> !details.postCommentThread.isAlive());
		assertTrue(comments(details("1002", "李师傅", "13987654321", 1)).contains("138****4567 3.0 准时又礼貌"));

		edit = Robolectric.buildActivity(EditComment.class, forEdit.intent).setup().get();
		// Sending with no text must end in the failure toast.
		edit.findViewById(R.id.edit_comment_btn).performClick();
		shadowOf(details).receiveResult(forEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitFor(() -> "评论失败".equals(ShadowToast.getTextOfLatestToast()));

		edit = Robolectric.buildActivity(EditComment.class, forEdit.intent).setup().get();
		// Leaving with back must cancel, which shows the give-up toast at once, with no wait
		// needed.
		edit.onBackPressed();
		shadowOf(details).receiveResult(forEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("放弃评论", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callingAFreeDriverDialsReportsAndListsItABusyDriversButtonDoesNothing() throws Exception {
		String me = register();
		userInfo().edit().putString("id", me).commit();
		DriverDetailsActivity busy = details("1002", "李师傅", "13987654321", 1);
		// A tap on the call button of a busy driver must start nothing.
		tap(busy.findViewById(R.id.isCanCall));
		assertNull(nextStarted());

		DriverDetailsActivity free = details("1003", "赵师傅", "13711112222", 0);
		// A tap on the call button of a free driver must place a call to its phone. It must also
		// store one local row for it, report the call to the server under the user's id, and list
		// it first on the my-driver tab.
		tap(free.findViewById(R.id.isCanCall));
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13711112222", dial.getDataString());
		waitFor(() -> DBUtils.GetInstance().queryUser(app).size() == 1);
		MyDriver stored = DBUtils.GetInstance().queryUser(app).get(0);
		assertEquals(1003, stored.id);
		assertTrue(post(MyDriverActivity.GET_MYDAIJIA, "whosid", me).contains("\"id\":\"1003\""));

		MainGroupActivity main = Robolectric.buildActivity(MainGroupActivity.class).setup().get();
		main.findViewById(R.id.main_mydriver_btn).performClick();
		ListView list = (ListView) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.mydriverList);
		assertEquals("赵师傅", text(list.getAdapter().getView(0, null, list), R.id.myDriverName));
	}

	@Test
	public void settingsSaveSendsTheProfileWithANewHeadImageAndTheBusyToggleIsKept() throws Exception {
		String me = register();
		userInfo().edit().putString("id", me).putString("nickname", "小王").commit();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// For an account that is not a driver, the busy toggle is hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.map_toggle_btn).getVisibility());
		Bitmap photo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF3366CC);
		settings.findViewById(R.id.setting_headImage).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		// The camera result carries a 30x20 bitmap as its data extra. The server's copy of the
		// head image must come back 30 pixels wide, which shows that this picture was the one
		// sent.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", photo));
		((TextView) settings.findViewById(R.id.name_editText)).setText("王小明");
		settings.findViewById(R.id.setting_right_btn).performClick();
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		String info = post(SplashActivity.GETINFO_URL, "whosid", me);
		assertTrue(info, info.contains("\"nickname\":\"王小明\""));
		Bitmap served = ImageLoader.loadImage("http://card.driverphotos.example/card/" + me + "/" + me + ".jpg");
		assertEquals(30, served.getWidth());

		// a driver account gets the busy toggle
		userInfo().edit().putString("id", "1001").putString("nickname", "王师傅").putString("ziwei", "司机").commit();
		// Resetting the toasts before each wait keeps an earlier success toast from satisfying it.
		ShadowToast.reset();
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		View toggle = settings.findViewById(R.id.map_toggle_btn);
		assertEquals(View.VISIBLE, toggle.getVisibility());
		// Each click flips ifbusy both in usr_info and on the server, first to 1 and then back to
		// 0.
		toggle.performClick();
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, userInfo().getInt("ifbusy", 0));
		assertTrue(post(SplashActivity.GETINFO_URL, "whosid", "1001").contains("\"ifbusy\":\"1\""));
		ShadowToast.reset();
		toggle.performClick();
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, userInfo().getInt("ifbusy", 1));

		// an account the server doesn't know is refused
		userInfo().edit().putString("id", "9999").commit();
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_right_btn).performClick();
		waitFor(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(post(SplashActivity.GETINFO_URL, "whosid", "1001").contains("\"ifbusy\":\"1\""));
	}
}
