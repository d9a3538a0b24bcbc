/*
 * Drives the main tab screen and each of its tabs with no server involved. openTab builds a new
 * MainGroupActivity and returns whichever tab activity its LocalActivityManager holds. The tests
 * then press buttons, click dialog buttons, and read intents that the shadows record. Data comes
 * only from the usr_info preferences, the shared driver list and the local database, and each test
 * prepares these before it opens a tab.
 */
package com.galrevio.nj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.galrevio.nj.activity.DriverListActivity;
import com.galrevio.nj.activity.EditComment;
import com.galrevio.nj.activity.MainGroupActivity;
import com.galrevio.nj.activity.MyDriverActivity;
import com.galrevio.nj.activity.PolicyActivity;
import com.galrevio.nj.activity.PriceActivity;
import com.galrevio.nj.activity.SearchDriverActivity;
import com.galrevio.nj.activity.SettingActivity;
import com.galrevio.nj.application.MyApplication;
import com.galrevio.nj.datapersist.DBUtils;
import com.galrevio.nj.model.MyDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** The main screen and its tabs, without the server. */
public class MainScreenTest extends AppCase {

	/**
	 * Set by every openTab call, so each test works on the screen it built last.
	 */
	private MainGroupActivity main;

	/**
	 * The map tab is shown on start, so it needs no click; any other button is clicked once before
	 * the current tab activity is returned.
	 */
	private Activity openTab(int buttonId) {
		main = Robolectric.buildActivity(MainGroupActivity.class).setup().get();
		if (buttonId != R.id.main_map_btn)
			main.findViewById(buttonId).performClick();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void opensOnTheMapAndEachTabButtonShowsItsScreen() {
		// A fresh screen must already hold the map tab.
		assertTrue(openTab(R.id.main_map_btn) instanceof SearchDriverActivity);
		int[] buttons = { R.id.main_list_btn, R.id.main_mydriver_btn, R.id.main_price_btn, R.id.main_setting_btn,
				R.id.main_map_btn };
		Class<?>[] screens = { DriverListActivity.class, MyDriverActivity.class, PriceActivity.class,
				SettingActivity.class, SearchDriverActivity.class };
		// The buttons are clicked in order and end on the map again, so a tab is also shown when
		// it is opened a second time. Each shown tab's window must be placed inside
		// main_context_layout.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Activity tab = main.getLocalActivityManager().getCurrentActivity();
			assertSame(screens[i], tab.getClass());
			assertSame(tab.getWindow().getDecorView().getParent(), main.findViewById(R.id.main_context_layout));
		}
	}

	/**
	 * The negative button must leave the activity running, and the positive one must finish it;
	 * idling the looper lets each button's handler run before the check.
	 */
	@Test
	public void backAsksBeforeLeaving() {
		openTab(R.id.main_map_btn);
		main.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确认退出吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void finishBroadcastClosesIt() {
		openTab(R.id.main_map_btn);
		// Only a receiver registered for the finish action by this activity's own context is
		// triggered, so receivers from other activities in the test are left alone.
		for (ShadowApplication.Wrapper registered : shadowOf(main.getApplication()).getRegisteredReceivers()) {
			if (registered.intentFilter.hasAction("FINISH_ACTIVITY_ACTION") && registered.context == main.getBaseContext()) {
				// Android hands a receiver that an activity registered that activity as its context
				registered.broadcastReceiver.onReceive(main, new Intent("FINISH_ACTIVITY_ACTION"));
			}
		}
		assertTrue(main.isFinishing());
	}

	/**
	 * The user is centred at 118.78, 32.04. Driver 1001 is idle at 118.781, 32.041, east and north
	 * of the centre. Driver 1002 is busy at 118.779, 32.039, west and south. Markers are added in
	 * list order, so child 0 is the idle one and child 1 the busy one.
	 */
	@Test
	public void mapMarksEachKnownDriverBusyOnesApart() {
		userInfo().edit().putString("x", "118.78").putString("y", "32.04").commit();
		MyApplication.driverList.add(driver(1001, 0, 118.781, 32.041));
		MyApplication.driverList.add(driver(1002, 1, 118.779, 32.039));
		MapView map = (MapView) openTab(R.id.main_map_btn).findViewById(R.id.bmapsView);
		assertEquals(2, map.getChildCount());
		ImageView idle = (ImageView) map.getChildAt(0), busy = (ImageView) map.getChildAt(1);
		assertEquals(R.drawable.idle, shadowOf(idle.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.busy, shadowOf(busy.getDrawable()).getCreatedFromResId());
		// east and north of the centre lie right of and above it
		assertTrue(idle.getLeft() > busy.getLeft() && idle.getTop() < busy.getTop());
	}

	/**
	 * With an empty database the "no driver" view shows and the list is hidden.
	 */
	@Test
	public void myDriversListsStoredDriversLatestFirstOrSaysThereAreNone() {
		Activity empty = openTab(R.id.main_mydriver_btn);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.nodriver).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.mydriverList).getVisibility());

		// The first and third inserts share id 1001, so replace leaves two rows. The third
		// insert's later time puts 1001 first.
		DBUtils.GetInstance().insertCall(main, myDriver(1001, "2026年01月02日    08:05:09"));
		DBUtils.GetInstance().insertCall(main, myDriver(1002, "2026年01月03日    08:05:09"));
		// calling a driver again updates its row
		DBUtils.GetInstance().insertCall(main, myDriver(1001, "2026年01月04日    08:05:09"));
		// Switching to the map and back makes the tab show the rows just stored.
		main.findViewById(R.id.main_map_btn).performClick();
		main.findViewById(R.id.main_mydriver_btn).performClick();
		ListView list = (ListView) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.mydriverList);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("司机1001", text(first, R.id.myDriverName));
		assertEquals("呼叫时间:2026年01月04日    08:05:09", text(first, R.id.callTime));

		// calling from the list records the call again, so that driver comes first
		list.getAdapter().getView(1, null, list).findViewById(R.id.myDriver_call).performClick();
		// The dial target is the phone that myDriver builds for 1002, and the repeated call makes
		// 1002 the newest row in the database.
		assertEquals("tel:13900001002", shadowOf(main.getApplication()).getNextStartedActivity().getDataString());
		assertEquals(1002, DBUtils.GetInstance().queryUser(main).get(0).id);
		first.findViewById(R.id.myDriver_sms).performClick();
		assertEquals(Intent.ACTION_SENDTO, shadowOf(main.getApplication()).getNextStartedActivity().getAction());
	}

	/**
	 * Builds a stored call whose phone is "1390000" followed by the id, which is what the dial
	 * check for 1002 expects.
	 */
	private static MyDriver myDriver(int id, String callTime) {
		MyDriver d = new MyDriver();
		d.id = id;
		d.name = "司机" + id;
		d.age = 6;
		d.phoneNumber = "1390000" + id;
		d.callTime = callTime;
		return d;
	}

	/**
	 * The price page is loaded with the user's stored id as its n parameter.
	 */
	@Test
	public void priceTabLoadsThePriceOfTheUser() {
		userInfo().edit().putString("id", "2001").commit();
		WebView web = (WebView) openTab(R.id.main_price_btn).findViewById(R.id.price_web);
		assertEquals("http://www.driver-service.example/price.php?n=2001", shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Item 0 of the head-image dialog must start a camera capture for a result, and item 1 must
	 * start a picture picker.
	 */
	@Test
	public void settingsHeadImageButtonOffersCameraAndPicture() {
		Activity settings = openTab(R.id.main_setting_btn);
		settings.findViewById(R.id.setting_headImage).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("拍照", dialog.getListView().getAdapter().getItem(0).toString());
		assertEquals("图片", dialog.getListView().getAdapter().getItem(1).toString());
		shadowOf(dialog).clickOnItem(0);
		Intent camera = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		// a gallery may hand back only the picture's Uri
		settings.findViewById(R.id.setting_headImage).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Intent gallery = shadowOf(settings).getNextStartedActivityForResult().intent;
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// A 40x40 PNG is registered for the picked Uri, so the screen can only get the image by
		// reading that Uri. The 40-pixel width of the new background proves it did.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(settings.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Drawable shown = settings.findViewById(R.id.setting_headImage).getBackground();
		assertEquals(40, ((BitmapDrawable) shown).getBitmap().getWidth());
	}

	@Test
	public void settingsDialsTheServiceAndOpensTheProtocol() {
		// The protocol intent that settings starts is used to build PolicyActivity, which must
		// load the license page into its WebView.
		Activity settings = openTab(R.id.main_setting_btn);
		settings.findViewById(R.id.dial_up).performClick();
		assertEquals("tel:01000000000", shadowOf(main.getApplication()).getNextStartedActivity().getDataString());
		settings.findViewById(R.id.soft_protal).performClick();
		Intent protocol = shadowOf(main.getApplication()).getNextStartedActivity();
		Activity policy = Robolectric.buildActivity(PolicyActivity.class, protocol).setup().get();
		WebView web = (WebView) policy.findViewById(R.id.policy_web);
		assertEquals("http://www.driver-service.example/license.php", shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * EditComment must finish with RESULT_OK and return the typed text as comment_content and the
	 * stars as the float extra rating, here 4.0.
	 */
	@Test
	public void editCommentHandsBackItsTextAndStars() {
		EditComment edit = Robolectric.buildActivity(EditComment.class).setup().get();
		((TextView) edit.findViewById(R.id.edit_id)).setText("很准时");
		edit.ratingBar.setRating(4);
		edit.findViewById(R.id.edit_comment_btn).performClick();
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("很准时", shadowOf(edit).getResultIntent().getStringExtra("comment_content"));
		assertEquals(4f, shadowOf(edit).getResultIntent().getFloatExtra("rating", 0), 0);
	}
}
