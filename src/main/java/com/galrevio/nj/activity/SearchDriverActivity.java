/*
 * Shows a map centred on the position stored in the usr_info preferences and puts one marker on it
 * for each entry of the shared driver list, choosing the busy or idle picture from each driver's
 * ifbusy value.
 */
package com.galrevio.nj.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.baidu.mapapi.map.MapView;
import com.galrevio.nj.R;
import com.galrevio.nj.application.MyApplication;
import com.galrevio.nj.model.DriverDetails;

/**
 * 地图：以用户所在位置为中心，标出每个司机，空闲和忙碌分开显示
 */
public class SearchDriverActivity extends Activity {

	private MapView mapView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maplayout);
		mapView = (MapView) findViewById(R.id.bmapsView);
		SharedPreferences user_info = getSharedPreferences("usr_info",
				MODE_PRIVATE);
		// When x or y was never stored, the default "0" centres the map on 0,0; a stored value
		// that is not a number makes parseDouble throw, and the screen fails to open.
		mapView.setCenter(Double.parseDouble(user_info.getString("x", "0")),
				Double.parseDouble(user_info.getString("y", "0")));
		// The markers come from the list as it stands when onCreate runs.
		for (DriverDetails driver : MyApplication.driverList) {
			mapView.addMarker(driver.x, driver.y,
					driver.ifbusy == 1 ? R.drawable.busy : R.drawable.idle);
		}
	}
}
