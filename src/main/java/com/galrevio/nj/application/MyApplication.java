/*
 * Holds process-wide state: a map manager built when the application starts, and the static driver
 * list that the map and list screens share.
 */
package com.galrevio.nj.application;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.galrevio.nj.model.DriverDetails;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

	/**
	 * Stays null until the application's onCreate runs, which builds it with the application as
	 * its context.
	 */
	public static BMapManager mBMapManager = null;
	// 地图和司机列表共用的司机数据
	public static List<DriverDetails> driverList = new ArrayList<DriverDetails>();

	@Override
	public void onCreate() {
		super.onCreate();
		mBMapManager = new BMapManager(this);
	}
}
