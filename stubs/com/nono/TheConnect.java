/*
 * Stand-in for the com.nono update and ad SDK, which no registry serves. The update check is a small
 * working client: it reads the server address in the system property nono.update.url, whose body is
 * in java.util.Properties form (versionCode, softUrl). Account binding (a sign-in service) and the
 * ad wall are not rebuilt: binding is never enabled, and the ad wall is a dialog with no offers.
 */
package com.nono;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class TheConnect {

	private static TheConnect instance;
	private UpdateMsg updateMsg = new UpdateMsg();

	public static synchronized TheConnect getInstance(Context context) {
		if (instance == null) {
			instance = new TheConnect();
		}
		return instance;
	}

	/** Checks on a background thread, then calls the listener on the main thread. */
	public void update(final Context context, final IUpdateListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int status = check(context);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onUpdateReturned(status);
					}
				});
			}
		}).start();
	}

	private int check(Context context) {
		String address = System.getProperty("nono.update.url");
		if (address == null || address.length() == 0) {
			return 2;
		}
		Properties answer = new Properties();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			InputStream in = conn.getInputStream();
			try {
				answer.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w("TheConnect", "update server not reached: " + e);
			return 2;
		}
		UpdateMsg msg = new UpdateMsg();
		try {
			msg.versionCode = Integer.parseInt(answer.getProperty("versionCode", "").trim());
			msg.softUrl = answer.getProperty("softUrl", "");
			updateMsg = msg;
			int installed = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
			return msg.versionCode > installed ? 0 : 1;
		} catch (NumberFormatException e) {
			return 3;
		} catch (PackageManager.NameNotFoundException e) {
			return 3;
		}
	}

	public UpdateMsg getUpdateMsg() {
		return updateMsg;
	}

	public void showUpdateDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("发现新版本")
				.setMessage("有新版本可以下载，是否现在更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateMsg.softUrl)));
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	/** Account binding is a sign-in service, not rebuilt here: never enabled. */
	public boolean isBindEnable() {
		return false;
	}

	public void showBindDialog(Activity activity) {
		Log.i("TheConnect", "account binding is not available");
	}

	/** The ad wall's entry is shown; the wall itself has no offers here. */
	public boolean isShowAd() {
		return true;
	}

	public void showAppOffers(Context context, boolean flag) {
		new AlertDialog.Builder(context)
				.setTitle("精品推荐")
				.setMessage("暂无推荐应用")
				.setPositiveButton("确认", null)
				.show();
	}
}
