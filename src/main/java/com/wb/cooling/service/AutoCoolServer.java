/*
 * Runs cooling through PhoneUse on every start request; binding returns null, so the service is
 * driven only by startService calls.
 */
package com.wb.cooling.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.wb.cooling.util.PhoneUse;

public class AutoCoolServer extends Service {

	private PhoneUse mPhoneUse;
	private int startCount;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPhoneUse = new PhoneUse(this);
		System.out.println("服务创建");
		// Counts start requests since this service instance was created.
		startCount=0;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		startCount++;
		mPhoneUse.cooling();
	}
}
