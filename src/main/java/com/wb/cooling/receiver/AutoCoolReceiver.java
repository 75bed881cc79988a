/*
 * Starts or stops the AutoCoolServer service in response to a broadcast, choosing which by the
 * intent's action.
 */
package com.wb.cooling.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wb.cooling.service.AutoCoolServer;

public class AutoCoolReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("接收广播：" + intent.getAction());
		// Only the exact action "stop.service" stops the service; any other action, including a
		// null one, starts it.
		if ("stop.service".equals(intent.getAction())) {
			context.stopService(new Intent(context, AutoCoolServer.class));
		} else {
			context.startService(new Intent(context, AutoCoolServer.class));
		}
	}
}
