/*
 * Gives the phone's CPU load from /proc/stat, its total memory from /proc/meminfo and its free
 * memory from ActivityManager as floats, and ends background processes. readUsage keeps the last
 * counters in fields, so each call on one instance measures only the time since the call before
 * it. Both /proc readers give 0 when the file or line is missing.
 */
package com.wb.cooling.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * CPU and memory figures of the phone, and cooling by ending background apps.
 */
public class PhoneUse {

	private Context context;
	private ActivityManager am;
	// /proc/stat counters at the previous readUsage call; 0 before the first, so it measures
	// since boot.
	private long lastTotal = 0;
	private long lastIdle = 0;

	public PhoneUse(Context context) {
		this.context = context;
		am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}

	//CPU占用率(%)，自上次调用以来
	public float readUsage() {
		// The trailing space matches only the all-core line, not cpu0, cpu1 and so on.
		String line = readLine("/proc/stat", "cpu ");
		if (line == null) {
			return 0;
		}
		// cpu user nice system idle iowait irq softirq steal; guest time is already in user and nice.
		String[] toks = line.trim().split("\\s+");
		long total = 0;
		// Fields 1 to 8, user through steal, make the total, so index 0, the label, is never
		// parsed.
		for (int i = 1; i < toks.length && i <= 8; i++) {
			total += Long.parseLong(toks[i]);
		}
		// iowait counts as idle time here.
		long idle = Long.parseLong(toks[4]) + (toks.length > 5 ? Long.parseLong(toks[5]) : 0);
		long dTotal = total - lastTotal;
		long dIdle = idle - lastIdle;
		lastTotal = total;
		lastIdle = idle;
		// The counters are stored before this check, so a call with no new ticks still moves the
		// baseline and returns 0 rather than dividing by zero.
		if (dTotal <= 0) {
			return 0;
		}
		// Busy share of the interval: total 1000 and idle 800 before, 1200 and 900 now, give (200
		// - 100) / 200 = 50%.
		return 100.0F * (dTotal - dIdle) / dTotal;
	}

	//总内存(G)
	public float readTotal() {
		String line = readLine("/proc/meminfo", "MemTotal:");
		if (line == null) {
			return 0;
		}
		long kb = Long.parseLong(line.replaceAll("\\D+", ""));
		// The digits are kB, so 8388608 kB gives 8.0 binary gigabytes.
		return kb / 1024F / 1024F;
	}

	//可用内存(G)
	public float getLeftMem() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// availMem is in bytes; 1610612736 gives 1.5.
		return mi.availMem / 1024F / 1024F / 1024F;
	}

	//降温：结束后台应用
	public void cooling() {
		List<RunningAppProcessInfo> list = am.getRunningAppProcesses();
		if (list == null) {
			return;
		}
		for (RunningAppProcessInfo info : list) {
			// Importance numbers grow as a process matters less, so perceptible, service and
			// cached processes are ended but visible and foreground ones never are; every package
			// of such a process except this app's own is ended.
			if (info.importance > RunningAppProcessInfo.IMPORTANCE_VISIBLE && info.pkgList != null) {
				for (String pkg : info.pkgList) {
					if (!pkg.equals(context.getPackageName())) {
						am.killBackgroundProcesses(pkg);
					}
				}
			}
		}
	}

	// The first line of the file that starts with prefix, or null when there is none or the file
	// can't be read.
	private String readLine(String file, String prefix) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith(prefix)) {
						return line;
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
