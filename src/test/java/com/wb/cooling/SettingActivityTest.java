/*
 * Drives SettingActivity under Robolectric against the preferences file config, whose keys isauto
 * and auto_time hold the auto-cool switch and its interval in minutes, and the shadow
 * AlarmManager, which must hold exactly one repeating alarm for AutoCoolReceiver while the switch
 * is on. It also covers the update check against a local server, the share text built from the
 * stored download address, the dialogs of the other rows and the terms screen.
 */
package com.wb.cooling;

import static com.wb.cooling.Helpers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.wb.cooling.receiver.AutoCoolReceiver;
import com.wb.cooling.service.AutoCoolServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final SharedPreferences sp = app.getSharedPreferences("config", Context.MODE_PRIVATE);

	private SettingActivity start() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static int imageOf(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Counts all alarms, not only the next, so a leftover alarm from an earlier interval fails; 20
	 * minutes must be a 1200000 ms repeat on the elapsed-time clock that wakes the device.
	 */
	private void assertOneAlarmEvery(int minutes) {
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(minutes * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(AutoCoolReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@After
	public void tearDown() {
		Helpers.stopServer();
		System.clearProperty("nono.update.url");
	}

	@Test
	public void autoCoolingOnSchedulesTheAlarmAndOffCancelsItAndStopsTheService() {
		SettingActivity setting = start();
		// With no saved switch, auto cooling starts off and the interval row is disabled.
		assertFalse(setting.findViewById(R.id.layout_quick).isEnabled());
		setting.findViewById(R.id.layout_auto).performClick();
		assertTrue(sp.getBoolean("isauto", false));
		assertEquals(R.drawable.trun_on, imageOf(setting.findViewById(R.id.imgv_auto)));
		assertTrue(setting.findViewById(R.id.layout_quick).isEnabled());
		// The first switch-on uses 20 minutes when auto_time was never saved.
		assertOneAlarmEvery(20);

		// Started by hand so that switching off has a service to stop.
		app.startService(new Intent(app, AutoCoolServer.class));
		setting.findViewById(R.id.layout_auto).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sp.getBoolean("isauto", true));
		assertEquals(R.drawable.trun_off, imageOf(setting.findViewById(R.id.imgv_auto)));
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertEquals(AutoCoolServer.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void reopeningRestoresTheSwitchAndTheAlarm() {
		// commit writes at once, so the values are in place when the activity reads them on
		// create.
		sp.edit().putBoolean("isauto", true).putInt("auto_time", 10).commit();
		SettingActivity setting = start();
		assertEquals(R.drawable.trun_on, imageOf(setting.findViewById(R.id.imgv_auto)));
		// The saved 10 marks its icon selected and the default 20 unselected.
		setting.findViewById(R.id.layout_quick).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.selected, imageOf(dialog.findViewById(R.id.item_icon_10min)));
		assertEquals(R.drawable.select, imageOf(dialog.findViewById(R.id.item_icon_20min)));
		// Opening the screen alone schedules the 10-minute alarm, with no click on the switch.
		assertOneAlarmEvery(10);
	}

	@Test
	public void intervalDialogStoresAndReschedules() {
		SettingActivity setting = start();
		setting.findViewById(R.id.layout_auto).performClick();
		setting.findViewById(R.id.layout_quick).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Choosing 30 saves it, moves the mark, toasts, closes the dialog and replaces the
		// 20-minute alarm rather than adding one.
		dialog.findViewById(R.id.item_30min).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, sp.getInt("auto_time", 0));
		assertEquals(R.drawable.selected, imageOf(dialog.findViewById(R.id.item_icon_30min)));
		assertEquals(R.drawable.select, imageOf(dialog.findViewById(R.id.item_icon_20min)));
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		assertOneAlarmEvery(30);
	}

	private void checkUpdate(SettingActivity setting, String toast) throws Exception {
		// Clearing earlier toasts makes waitUntil wait for this check's toast, not an old one.
		ShadowToast.reset();
		setting.findViewById(R.id.layout_update).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkUpdateGivesEachOutcome() throws Exception {
		SettingActivity setting = start();
		// Each body maps to a status of the check: versionCode 1 gives 1, a toast and no dialog; 2
		// gives 0, a toast and the update dialog; a missing versionCode fails to parse and gives
		// 3; an unreachable port gives 2.
		Helpers.serveUpdate("versionCode=1\nsoftUrl=http://127.0.0.1/cooling.apk\n");
		checkUpdate(setting, "没有新版本");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Helpers.serveUpdate("versionCode=2\nsoftUrl=http://127.0.0.1/cooling.apk\n");
		checkUpdate(setting, "新版本");
		assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		Helpers.serveUpdate("softUrl=http://127.0.0.1/cooling.apk\n");
		checkUpdate(setting, "检测更新失败");

		// Binding port 0 and stopping at once leaves a port that was free and is now closed, so
		// the connection is refused instead of waiting out the 5 s timeout.
		HttpServer closed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int port = closed.getAddress().getPort();
		closed.stop(0);
		System.setProperty("nono.update.url", "http://127.0.0.1:" + port + "/");
		checkUpdate(setting, "连接网络失败,请重试");
	}

	@Test
	public void shareOffersTheDownloadAddressFromTheUpdateServer() throws Exception {
		Helpers.serveUpdate("versionCode=1\nsoftUrl=http://127.0.0.1/share.apk\n");
		SettingActivity setting = start();
		// The check stores softUrl in TheConnect and sharing reads it from there, so it must
		// finish first.
		checkUpdate(setting, "没有新版本");
		setting.findViewById(R.id.layout_share).performClick();
		Intent chooser = shadowOf(setting).getNextStartedActivity();
		// Sharing wraps an ACTION_SEND intent in a chooser.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("下载地址是：http://127.0.0.1/share.apk"));
	}

	@Test
	public void feedbackAboutAndRecommendOpenTheirDialogs() {
		SettingActivity setting = start();
		setting.findViewById(R.id.layout_feedback).performClick();
		assertEquals("意见反馈", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		setting.findViewById(R.id.layout_about).performClick();
		assertEquals("关于我们", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(setting.findViewById(R.id.layout_recommend).isShown());
		setting.findViewById(R.id.layout_recommend).performClick();
		assertEquals("精品推荐", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void termsOpenTheServerScreenAndBackImagesClose() {
		SettingActivity setting = start();
		setting.findViewById(R.id.layout_server).performClick();
		Intent intent = shadowOf(setting).getNextStartedActivity();
		assertEquals(ServerActivity.class.getName(), intent.getComponent().getClassName());

		ServerActivity server = Robolectric.buildActivity(ServerActivity.class, intent).setup().get();
		// The terms text is HTML in the string resource; the view must show its rendered form,
		// without tags.
		String expected = Html.fromHtml(server.getString(R.string.server_text6)).toString();
		assertEquals(expected, ((TextView) server.findViewById(R.id.server_text6)).getText().toString());
		assertFalse(expected.contains("<b>"));
		// Both screens close from their back images.
		server.findViewById(R.id.back).performClick();
		assertTrue(server.isFinishing());

		setting.findViewById(R.id.back).performClick();
		assertTrue(setting.isFinishing());
	}
}
