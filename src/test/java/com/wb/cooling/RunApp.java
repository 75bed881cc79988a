/*
 * A command-line entry point that runs itself as a JUnit test, since Robolectric builds its
 * Android environment only inside its test runner. main passes its arguments on as system
 * properties, which the test reads, and exits 0 or 1 with the test's outcome.
 */
package com.wb.cooling;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app from its launcher activity under Robolectric, the host: the host delivers the
 * battery broadcast (temperature in tenths of a degree, the first argument) and this machine's
 * free memory, lets one refresh run, prints the screen's texts and the last toast, and writes a
 * screenshot (the second argument, target/main.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	public static void main(String[] args) {
		// Defaults: 365, that is 36.5 °C, and target/main.png.
		System.setProperty("run.temperature", args.length > 0 ? args[0] : "365");
		System.setProperty("run.screenshot", args.length > 1 ? args[1] : "target/main.png");
		boolean ok = JUnitCore.runClasses(RunApp.class).wasSuccessful();
		System.exit(ok ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// MemAvailable is in kB, so times 1024 gives the bytes availMem holds; a missing line
		// gives 0 free.
		mi.availMem = meminfoKb("MemAvailable:") * 1024;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("temperature", Integer.parseInt(System.getProperty("run.temperature"))));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits past the two-second refresh, then runs what has been posted to the main looper.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();

		View root = main.getWindow().getDecorView();
		printTexts(root);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		// setup has laid out the decor view, so its size is the emulated screen's; NATIVE graphics
		// mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = System.getProperty("run.screenshot");
		OutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file);
	}

	private static void printTexts(View view) {
		// Hidden and gone views are skipped with all their children; buttons are TextViews and
		// print their labels.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	private static long meminfoKb(String key) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
		try {
			for (String line; (line = reader.readLine()) != null; ) {
				if (line.startsWith(key)) {
					// Drops every non-digit, so "MemAvailable:  8123456 kB" yields 8123456.
					return Long.parseLong(line.replaceAll("\\D+", ""));
				}
			}
			return 0;
		} finally {
			reader.close();
		}
	}
}
