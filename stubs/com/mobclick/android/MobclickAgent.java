/* Stand-in for the com.mobclick.android analytics SDK, which no registry serves: logs each call. */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	public static void setDefaultReportPolicy(Context context, int policy) {
		Log.i("MobclickAgent", "report policy " + policy);
	}

	public static void onError(Context context) {
		Log.i("MobclickAgent", "error reports on");
	}

	public static void onResume(Context context) {
		Log.i("MobclickAgent", "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i("MobclickAgent", "pause " + context.getClass().getSimpleName());
	}
}
