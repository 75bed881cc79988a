/*
 * Checks the auto-cool pair: AutoCoolReceiver starts AutoCoolServer for an intent addressed to the
 * receiver and stops it for the stop.service action, and every start command of the service ends
 * the background apps the shadow ActivityManager lists at that moment.
 */
package com.wb.cooling;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.wb.cooling.receiver.AutoCoolReceiver;
import com.wb.cooling.service.AutoCoolServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

	@Test
	public void receiverStartsTheServiceOnTheAlarmAndStopsItOnStopService() {
		// An explicit intent to the receiver is what the alarm delivers; Robolectric records the
		// service start instead of running it.
		new AutoCoolReceiver().onReceive(app, new Intent(app, AutoCoolReceiver.class));
		assertEquals(AutoCoolServer.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		new AutoCoolReceiver().onReceive(app, new Intent("stop.service"));
		assertEquals(AutoCoolServer.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	private void running(String pkg) {
		RunningAppProcessInfo info = new RunningAppProcessInfo(pkg, 1, new String[] {pkg});
		info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		// Replaces the whole process list with one cached process, so each call forgets the one
		// before.
		shadowOf(am).setProcesses(Arrays.asList(info));
	}

	@Test
	public void serviceCoolsOnEachStart() {
		ServiceController<AutoCoolServer> service = Robolectric.buildService(AutoCoolServer.class).create();
		running("com.first");
		service.startCommand(0, 1);
		assertEquals("com.first", shadowOf(am).getBackgroundPackage());
		// A second start on the same created service must cool again with the new list, not only
		// on create.
		running("com.second");
		service.startCommand(0, 2);
		assertEquals("com.second", shadowOf(am).getBackgroundPackage());
	}
}
