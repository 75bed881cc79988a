/*
 * Tests PhoneUse on the host: CPU load and total memory come from the machine's own /proc files,
 * so they are checked by range or against a second read of the same file, while free memory and
 * the process list are set on the shadow ActivityManager.
 */
package com.wb.cooling.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneUseTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	private final PhoneUse phoneUse = new PhoneUse(app);

	@Test
	public void cpuUseIsAPercentSinceBootThenSinceTheLastCall() throws Exception {
		// Three calls 50 ms apart: the first covers the time since boot, the later ones a short
		// interval that may hold no new ticks and then gives 0.
		for (int i = 0; i < 3; i++) {
			float use = phoneUse.readUsage();
			assertTrue("cpu " + use, use >= 0 && use <= 100);
			Thread.sleep(50);
		}
	}

	@Test
	public void memoryIsInGigabytes() throws Exception {
		long kb = 0;
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			if (line.startsWith("MemTotal:")) {
				kb = Long.parseLong(line.replaceAll("\\D+", ""));
			}
		}
		// Same parsing and scale as readTotal, with a tolerance for float rounding.
		assertEquals(kb / 1024F / 1024F, phoneUse.readTotal(), 1e-6);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// 3L << 29 is 1.5 × 2^30 bytes, so 1.5 GiB.
		mi.availMem = 3L << 29;
		shadowOf(am).setMemoryInfo(mi);
		assertEquals(1.5F, phoneUse.getLeftMem(), 1e-6);
	}

	private static RunningAppProcessInfo process(String pkg, int importance) {
		RunningAppProcessInfo info = new RunningAppProcessInfo(pkg, 1, new String[] {pkg});
		info.importance = importance;
		return info;
	}

	@Test
	public void coolingSparesTheAppItselfAndVisibleApps() {
		// Only the last package ended is recorded, so the spared ones come after the ended one.
		shadowOf(am).setProcesses(Arrays.asList(
				process("com.background", RunningAppProcessInfo.IMPORTANCE_CACHED),
				process(app.getPackageName(), RunningAppProcessInfo.IMPORTANCE_CACHED),
				process("com.visible", RunningAppProcessInfo.IMPORTANCE_VISIBLE)));
		phoneUse.cooling();
		assertEquals("com.background", shadowOf(am).getBackgroundPackage());
	}
}
