/*
 * Shows the battery temperature with a comfort hint and icon, plus CPU and memory usage, and runs
 * a cooling action. Temperature comes from a receiver for battery-change broadcasts. A background
 * thread refreshes CPU and memory from PhoneUse every 2 seconds by posting message 0 to the
 * main-thread Handler. A tap on the cooling button unregisters the receiver and starts a fan
 * animation. It also posts message 1 two seconds later, which restores the view and registers the
 * receiver again. While isCooling is set, shown temperatures are 2 degrees lower; the thread
 * clears the flag after 45 ticks.
 */
package com.wb.cooling;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.nono.IUpdateListener;
import com.nono.TheConnect;
import com.wb.cooling.util.PhoneUse;

import java.text.DecimalFormat;

public class MainActivity extends Activity implements View.OnClickListener {
	private TextView tv_temperature;//温度
	private TextView tv_temp;//°C
	private TextView tv_tips;//温度提示
	private TextView tv_cooling;//开启降温
	private ImageView tv_pic;//温度提示图标
	private RelativeLayout rl_tv_more;//更多
	private boolean isExit=false;
	private boolean isCooling=false;
	/**
	 * Starts true because initView registers the receiver; it must match the real state, since
	 * unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private boolean isRegistered=true;
	private SensorManager mySensorManager;
	MPopWindow menuWindow;
	/**
	 * Created during construction on the main thread, so its messages run on the UI thread; the
	 * worker thread and myCooling only post to it and never touch views themselves.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showCpuAndMem();
				break;
			case 1:
				update();
				break;
			default:
				break;
			}
		}
	};
	
	//更新UI
	public void update(){
		tv_pic.clearAnimation();
		tv_temperature.setVisibility(View.VISIBLE);
		tv_temp.setVisibility(View.VISIBLE);
		tv_pic.setBackgroundResource(R.drawable.picm);
		Toast.makeText(MainActivity.this, "温馨提示：软件已为您的手机进行了降温，" +
				"但是体感温度还需要您稍等片刻才能感受到！", Toast.LENGTH_LONG).show();
		showCpuAndMem();
		// Registers only if myCooling unregistered it, keeping one registration; registering for
		// the sticky battery broadcast also delivers the latest battery state at once.
		if(!isRegistered){
			isRegistered=true;
			//开始注册电池广播
			registerReceiver(mReceiver, filter);
		}
	}
	
	ProgressBar pb_cpu;
	ProgressBar pb_mem;
	private TextView tv_cpuuse;//cpu占用率
	private TextView tv_memuse;//内存占用率
	private PhoneUse phoneUse;
	/**
	 * Used memory is total minus getLeftMem(), both labelled in gigabytes: for total 2.0 and 0.5
	 * left, the text reads 1.5G/2.0G and the bar shows 75.
	 */
	public void showCpuAndMem(){
		float cpu_use=phoneUse.readUsage();
		float total=phoneUse.readTotal();
		float use=total-phoneUse.getLeftMem();
		// CPU usage is truncated, so 37.9 shows as 37% and fills 37 of 100 on the bar.
		tv_cpuuse.setText(String.valueOf((int)cpu_use)+"%");
		pb_cpu.setMax(100);
		pb_cpu.setProgress((int)cpu_use);
		if(total<0.5){
			tv_memuse.setText(dicimal.format(use)+"G/"
					+dicimal.format(total)+"G");
		}else{
			tv_memuse.setText(dicimal.format(use)+"G/"
					+dicimal.format(total)+"G");
		}
		pb_mem.setMax(100);
		pb_mem.setProgress((int)(100.0F*(use/total)));
	}
	
	//cpu,内存检测
	private Thread th=new Thread(new Runnable(){
		@Override
		public void run() {
			while(!isExit){
				try {
					Thread.sleep(2000);
					if(isCooling){
						coolingTicks++;//降温状态持续45个周期后结束
						// 45 ticks of 2000 ms keep the cooling state for about 90 seconds; the
						// counter goes back to 0 so a later cooling starts counting afresh.
						if(coolingTicks==45){
							isCooling=false;
							coolingTicks=0;
						}
					}
					//刷新CPU,内存信息
					Message msg=new Message();
					msg.what=0;
					// The thread only posts message 0; the Handler updates the views on the main
					// thread.
					mHandler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, otherwise the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// initView must run before th.start(), because showCpuAndMem, called from the handler,
		// needs phoneUse and the views assigned there.
		initView();
		//启动CPU,内存信息刷新线程
		th.start();
		preCheckAndUpdate();// 内置更新
	}
	
	private void preCheckAndUpdate() {
	    MobclickAgent.setDefaultReportPolicy(this,
		    0);
	    MobclickAgent.onError(this);// 错误报告
	    UMFeedbackService.enableNewReplyNotification(this, // 有新的消息回复时以对话框提示用户
		    NotificationType.AlertDialog);
	    // Unlike the menu's update check, status 1 here may open a bind dialog and shows no toast.
	    TheConnect.getInstance(this).update(this,
		    new IUpdateListener() {
			@Override
			public void onUpdateReturned(int status) {
			    switch (status) {
			    case 0:// 有新版本
				TheConnect
					.getInstance(getApplicationContext())
					.showUpdateDialog(MainActivity.this);
				break;
			    case 1:// 没有新版本
				if (TheConnect
					.getInstance(MainActivity.this)
					.isBindEnable()) {
				    TheConnect
					    .getInstance(
						    getApplicationContext())
					    .showBindDialog(
						    MainActivity.this);
				}
				break;
			    case 2:// 连接超时
				showToast("连接网络失败,请重试");
				break;
			    case 3:// 检测出错
				showToast("检测更新失败");
				break;
			    default:
				break;
			    }
			}
		    });
	}
	
	
	/**
	 * Counts 2-second ticks of the worker thread while cooling, reset to 0 when it reaches 45.
	 */
	int coolingTicks=0;
	private void initView(){
		//初始化PhoneUse
		phoneUse=new PhoneUse(this);
		pb_cpu=(ProgressBar) findViewById(R.id.pb_mem);
		pb_mem=(ProgressBar) findViewById(R.id.pb_mem2);
		tv_temperature=(TextView) findViewById(R.id.tv_temperature);
		tv_temp=(TextView) findViewById(R.id.tv_temp);
		tv_tips=(TextView) findViewById(R.id.tv_tips);
		tv_cooling=(TextView) findViewById(R.id.tv_cooling);
		tv_pic=(ImageView) findViewById(R.id.tv_picture);
		tv_cpuuse=(TextView) findViewById(R.id.tv_cpuuse);
		tv_memuse=(TextView) findViewById(R.id.tv_memuse);
		tv_cooling.setOnClickListener(this);
		rl_tv_more=(RelativeLayout) findViewById(R.id.rl_more);
		rl_tv_more.setOnClickListener(this);
		tv_pic.setBackgroundResource(R.drawable.picm);
		//电池信息变化
		filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		//开始注册电池广播
		registerReceiver(mReceiver, filter);
		// Fills the CPU and memory rows at once instead of waiting 2 seconds for the first tick.
		showCpuAndMem();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_more:
			//打开设置页面
			Intent intent=new Intent(MainActivity.this,SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_cooling:
			myCooling();
			break;
		default:
			break;
		}
	}
	//降温
	private void myCooling(){
		if(phoneUse!=null){
			isCooling=true;
			// The isRegistered guard keeps a second tap during the 2-second wait from
			// unregistering twice.
			if(isRegistered){
				isRegistered=false;
				//开始注销电池广播
				MainActivity.this.unregisterReceiver(mReceiver);
			}
			phoneUse.cooling();
			tv_temperature.setVisibility(View.GONE);
			tv_temp.setVisibility(View.GONE);
			tv_pic.setBackgroundResource(R.drawable.fan);
			Animation animation = AnimationUtils.loadAnimation(MainActivity.this,  
					R.anim.myrotate); 
            tv_pic.startAnimation(animation);  
            //更新UI
            Message msg=new Message();
            msg.what=1;
            // Keeps the fan spinning for 2 seconds; then message 1 runs update(), which stops the
            // animation and registers the receiver again.
            mHandler.sendMessageDelayed(msg, 2000);
		}
	}
	
	//电池监控=================================start
	
	private IntentFilter filter;
	private double batteryT;
	DecimalFormat dicimal=new DecimalFormat("0.0");
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// The extra is in tenths of a degree Celsius and defaults to 0 if absent: 385
				// becomes 38.5, or 36.5 while cooling.
				batteryT = intent.getIntExtra("temperature", 0);
				if(isCooling){
					batteryT=(batteryT/10.0)-2;
				}else{
					batteryT=(batteryT/10.0);
				}
				// Adding 0.5 before the cast rounds non-negative values to nearest: 36.5 gives 37
				// (the middle hint), 42.4 gives 42, 42.5 gives 43 (the too-hot hint).
				int temp=(int)(batteryT+0.5);
				tv_temperature.setText(dicimal.format(batteryT)+"°C");
				if(temp>=37&&temp<=42){
					tv_tips.setText("温度一般");
					tv_pic.setBackgroundResource(R.drawable.picl);
				}else if(temp>42){
					tv_tips.setText("温度过高");
					tv_pic.setBackgroundResource(R.drawable.pich);
				}else{
					tv_tips.setText("温度正常");
					tv_pic.setBackgroundResource(R.drawable.picm);
				}
			}
		}
	};
	//电池监控==============================end

	@Override
	protected void onDestroy() {
		// The worker loop ends only after its current 2-second sleep, since the thread is not
		// interrupted.
		isExit=true;
		//取消待执行的UI更新，避免销毁后重新注册广播
		mHandler.removeMessages(1);
		//取消电池广播（降温期间已注销）
		if(isRegistered){
			MainActivity.this.unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Static, so the last back-press time is shared by all instances in the process.
	 */
	static long flag_time;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			// A second back press within 2000 ms finishes; otherwise the time is stored and a hint
			// is shown.
			if ((System.currentTimeMillis() - flag_time) < 2000) {
				finish();
			} else {
				flag_time = System.currentTimeMillis();
				Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
			}
		} else if (KeyEvent.KEYCODE_MENU == keyCode) {
			// Created on the first menu press and reused afterwards.
			if (menuWindow == null) {
				menuWindow = new MPopWindow(this);
			}
			menuWindow.showAsDropDown(rl_tv_more);
		}
		return false;
	}
	
	public void showToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onResume() {
		//友盟
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		//友盟
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
