/*
 * Stand-in for the map SDK's engine manager, which can't be had here. There is no engine to run:
 * start() and destroy() do nothing.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}

	public boolean start() {
		return true;
	}

	public void destroy() {
	}
}
