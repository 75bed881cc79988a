/*
 * Drives MainActivity under Robolectric: a sticky ACTION_BATTERY_CHANGED broadcast sets the
 * temperature in tenths of a degree, which the screen shows with a tip and a picture per band, and
 * shadow ActivityManager data feed the memory readout, the cooling button and the menu. Update
 * checks go through TheConnect, which reads nono.update.url; tests that set it serve a local body,
 * and tearDown clears both so later tests see no address. tearDown also destroys the activity, so
 * every test must call start.
 */
package com.wb.cooling;

import static com.wb.cooling.Helpers.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nono.TheConnect;
import com.wb.cooling.util.PhoneUse;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String APK = "http://127.0.0.1/cooling.apk";

	private final Context app = RuntimeEnvironment.getApplication();
	private final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	private ActivityController<MainActivity> controller;

	private MainActivity start(int temperature) {
		// Sticky, so the value is waiting when the activity registers for battery changes.
		battery(temperature);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private void battery(int temperature) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", temperature));
		// Idling delivers a later broadcast to an activity already running, as the band-edge test
		// needs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static int picture(MainActivity main) {
		// The drawable resource the background came from tells the bands and the fan apart.
		return shadowOf(main.findViewById(R.id.tv_picture).getBackground()).getCreatedFromResId();
	}

	@After
	public void tearDown() {
		controller.destroy();
		Helpers.stopServer();
		System.clearProperty("nono.update.url");
	}

	@Test
	public void showsBatteryTemperatureWithItsBand() {
		MainActivity main = start(365);
		assertEquals("36.5°C", text(main, R.id.tv_temperature));
		assertEquals("温度一般", text(main, R.id.tv_tips));
		assertEquals(R.drawable.picl, picture(main));
	}

	@Test
	public void temperatureBandsAtTheirEdges() {
		// The bands change at 36.5 and 42.5 °C: 364 is still normal with picm, 424 still the
		// middle band with picl, and 425 the high one with pich.
		MainActivity main = start(364);
		assertEquals("温度正常", text(main, R.id.tv_tips));
		assertEquals(R.drawable.picm, picture(main));
		battery(424);
		assertEquals("温度一般", text(main, R.id.tv_tips));
		battery(425);
		assertEquals("42.5°C", text(main, R.id.tv_temperature));
		assertEquals("温度过高", text(main, R.id.tv_tips));
		assertEquals(R.drawable.pich, picture(main));
	}

	@Test
	public void refreshesCpuAndMemoryEveryTwoSeconds() throws Exception {
		MainActivity main = start(365);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// 1 GiB free; with readTotal's total T the screen must show (T-1)G/TG and the bar
		// 100*(T-1)/T, so T = 8 gives 7.0G/8.0G and 87.
		mi.availMem = 1L << 30;
		shadowOf(am).setMemoryInfo(mi);
		float total = new PhoneUse(app).readTotal();
		DecimalFormat format = new DecimalFormat("0.0");
		String memory = format.format(total - 1) + "G/" + format.format(total) + "G";
		// The figures appear only after the activity's timed refresh, so this waits instead of
		// reading at once.
		waitUntil(() -> memory.equals(text(main, R.id.tv_memuse)));
		assertEquals(memory, text(main, R.id.tv_memuse));
		assertEquals((int) (100 * (total - 1) / total), ((ProgressBar) main.findViewById(R.id.pb_mem2)).getProgress());
		// CPU load depends on the host, so only its form and range are checked.
		assertTrue(text(main, R.id.tv_cpuuse).matches("\\d{1,3}%"));
		int cpu = ((ProgressBar) main.findViewById(R.id.pb_mem)).getProgress();
		assertTrue(cpu >= 0 && cpu <= 100);
	}

	@Test
	public void coolingEndsBackgroundAppsSpinsTheFanAndShowsTwoDegreesLess() {
		MainActivity main = start(440);
		RunningAppProcessInfo other = new RunningAppProcessInfo("com.other", 1, new String[] {"com.other"});
		other.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(am).setProcesses(Arrays.asList(other));

		main.findViewById(R.id.tv_cooling).performClick();
		// getBackgroundPackage holds the last package passed to killBackgroundProcesses.
		assertEquals("com.other", shadowOf(am).getBackgroundPackage());
		assertEquals(R.drawable.fan, picture(main));
		assertEquals(View.GONE, main.findViewById(R.id.tv_temperature).getVisibility());

		// After 2 s of looper time the temperature view returns, showing 44.0 - 2 = 42.0 °C.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_temperature).getVisibility());
		assertEquals("42.0°C", text(main, R.id.tv_temperature));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("温馨提示：软件已为您的手机进行了降温"));
	}

	@Test
	public void moreOpensSettings() {
		MainActivity main = start(365);
		main.findViewById(R.id.rl_more).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backTwiceLeaves() {
		MainActivity main = start(365);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void updateCheckAtStartShowsTheUpdateDialogForANewVersion() throws Exception {
		Helpers.serveUpdate("versionCode=2\nsoftUrl=" + APK);
		start(365);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void updateCheckAtStartToastsANetworkFailure() throws Exception {
		// No address is set, so the check returns 2 and the activity toasts a connection failure.
		start(365);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("连接网络失败,请重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuKeyOpensThePopupMenuAndItsItemsWork() throws Exception {
		Helpers.serveUpdate("versionCode=1\nsoftUrl=" + APK);
		MainActivity main = start(365);
		// The share text takes its address from TheConnect's stored update message, so the startup
		// check must finish first.
		waitUntil(() -> APK.equals(TheConnect.getInstance(app).getUpdateMsg().softUrl));

		View menu = openMenu(main);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.tv_ads).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.tv_line).getVisibility());
		ColorDrawable background = (ColorDrawable) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getBackground();
		assertEquals(0xFFFFFFFF, background.getColor());

		menu.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("下载地址是：" + APK));

		openMenu(main).findViewById(R.id.about_us).performClick();
		assertEquals("关于我们", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		openMenu(main).findViewById(R.id.check_update).performClick();
		// This toast comes at once on click; the result toast follows when the background check
		// posts its answer.
		assertEquals("正在检查更新，稍等。。。", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> "没有新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("没有新版本", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Asserting the popup is showing makes a menu key that did nothing fail here, not at the item
	 * lookup.
	 */
	private static View openMenu(MainActivity main) {
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}
}
