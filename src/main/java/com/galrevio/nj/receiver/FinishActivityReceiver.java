/*
 * Finishes the activity that registered it whenever the broadcast it was registered for arrives.
 */
package com.galrevio.nj.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到FINISH_ACTIVITY_ACTION广播时关闭注册它的Activity
 */
public class FinishActivityReceiver extends BroadcastReceiver {

	/**
	 * The cast requires the receiving context to be an Activity; any other context throws
	 * ClassCastException.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		((Activity) context).finish();
	}
}
