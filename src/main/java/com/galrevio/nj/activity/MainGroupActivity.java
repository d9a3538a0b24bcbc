/*
 * Hosts the app's five main screens as tabs: a bottom RadioGroup picks which child activity runs
 * inside main_context_layout, and only one child exists at a time. Each selection records a tab
 * number from 1 to 5 in the static CURRENT_ACTIVITY and restarts the child through
 * startSubActivity, and launch shows the map screen. While the group lives it keeps a
 * FinishActivityReceiver registered for "FINISH_ACTIVITY_ACTION". It also starts the shared
 * MyApplication.mBMapManager on resume and destroys it on destroy. Back asks for confirmation
 * before finishing.
 */
package com.galrevio.nj.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galrevio.nj.R;
import com.galrevio.nj.application.MyApplication;
import com.galrevio.nj.receiver.FinishActivityReceiver;

public class MainGroupActivity extends ActivityGroup
{
	private LocalActivityManager localActivityManager;
	private RadioGroup radioGroup;
	private LinearLayout mMainContextLayout;
	public RadioButton tempRadioButton = null;
	public BroadcastReceiver receiver; 
	/**
	 * Set by the tab listener to 1 for map, 2 for list, 3 for my drivers, 4 for price and 5 for
	 * settings.
	 */
	public static int CURRENT_ACTIVITY;
	private static final int DIALOG_EXIT = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.e("MainGroupActivity", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		initViews();
		this.receiver = new FinishActivityReceiver();
		// Registered here and unregistered in onDestroy, so the receiver lives as long as this
		// group.
		registerReceiver(receiver, new IntentFilter("FINISH_ACTIVITY_ACTION"));
	}
	@Override
	protected void onDestroy() 
	{	Log.e("MainGroupActivity", "onDestroy");
		unregisterReceiver(this.receiver);
		if (MyApplication.mBMapManager != null)
		{
			MyApplication.mBMapManager.destroy();
			// Clearing the field after destroy makes the null check in onResume skip start, so a
			// destroyed manager is never restarted.
			MyApplication.mBMapManager = null;
		}
		super.onDestroy();
	}
	@Override
	protected void onPause()
	{Log.e("MainGroupActivity", "onPause");
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		Log.e("MainGroupActivity", "onResume");
		if (MyApplication.mBMapManager != null) 
		{
			MyApplication.mBMapManager.start();
		}
		super.onResume();
	}
	@Override
	protected void onStop()
	{
		Log.e("MainGroupActivity", "onStop");
		super.onStop();
	}
	private void initViews() 
	{
		// Supplies the manager that startSubActivity uses to embed child activities in this group.
		localActivityManager = getLocalActivityManager();
		radioGroup = (RadioGroup) findViewById(R.id.main_bottom_radiogroup);
		mMainContextLayout = (LinearLayout) findViewById(R.id.main_context_layout);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				Intent intent = null;
				// Each case re-checks its button, sets CURRENT_ACTIVITY and swaps in the matching
				// activity; an id not listed leaves the current child running.
				switch (checkedId) 
				{
					case R.id.main_map_btn:
						tempRadioButton = (RadioButton) findViewById(R.id.main_map_btn);
						if (tempRadioButton != null)
							tempRadioButton.setChecked(true);
						CURRENT_ACTIVITY = 1;
						intent = new Intent(MainGroupActivity.this, SearchDriverActivity.class);
						startSubActivity(intent);
						break;
					case R.id.main_list_btn:
						tempRadioButton = (RadioButton) findViewById(R.id.main_list_btn);
						if (tempRadioButton != null)
							tempRadioButton.setChecked(true);
						CURRENT_ACTIVITY = 2;
						intent = new Intent(MainGroupActivity.this, DriverListActivity.class);
						startSubActivity(intent);
						break;
					case R.id.main_mydriver_btn:
						tempRadioButton = (RadioButton) findViewById(R.id.main_mydriver_btn);
						if (tempRadioButton != null)
							tempRadioButton.setChecked(true);
						CURRENT_ACTIVITY = 3;
						intent = new Intent(MainGroupActivity.this, MyDriverActivity.class);
						startSubActivity(intent);
						break;
					case R.id.main_price_btn:
						tempRadioButton = (RadioButton) findViewById(R.id.main_price_btn);
						if (tempRadioButton != null)
							tempRadioButton.setChecked(true);
						CURRENT_ACTIVITY = 4;
						intent = new Intent(MainGroupActivity.this, PriceActivity.class);
						startSubActivity(intent);
						break;
					case R.id.main_setting_btn:
						tempRadioButton = (RadioButton) findViewById(R.id.main_setting_btn);
						if (tempRadioButton != null)
							tempRadioButton.setChecked(true);
						CURRENT_ACTIVITY = 5;
						intent = new Intent(MainGroupActivity.this, SettingActivity.class);
						startSubActivity(intent);
						break;
				}
			}
		});
		
		// 程序刚启动时显示地图
		CURRENT_ACTIVITY = 1;
		Intent intent = new Intent(this, SearchDriverActivity.class);
		RadioButton mapButton = (RadioButton)findViewById(R.id.main_map_btn);
		mapButton.setChecked(true);
		startSubActivity(intent);
	}
    /**
     * Destroys the current child under the fixed id "subActivity" and clears every local activity
     * before starting the new one under the same id. Each tab switch therefore creates a fresh
     * instance, and the previous tab's state is lost. The new child's decor view is then added to
     * the emptied container at full width and height, which is what makes it visible.
     */
    private void startSubActivity(Intent intent) 
    {
        mMainContextLayout.removeAllViews();
        localActivityManager.destroyActivity("subActivity", true);
        localActivityManager.removeAllActivities();
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Window subActivityWindow = localActivityManager.startActivity( "subActivity", intent);
        mMainContextLayout.addView(subActivityWindow.getDecorView(),LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    }
    /**
     * Back never finishes the group directly; it opens the exit confirmation dialog instead.
     */
    public void onBackPressed () 
    {
        dialog();
    }
	protected void dialog() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认退出吗？");
		builder.setTitle("提示");
		// Confirm dismisses the dialog and finishes the group, which leads to onDestroy and its
		// cleanup; cancel only dismisses.
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				MainGroupActivity.this.finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
