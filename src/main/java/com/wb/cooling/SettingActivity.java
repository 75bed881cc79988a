/*
 * Drives a settings screen whose main job is an auto-cooling schedule: a stored on/off flag and an
 * interval in minutes, kept in the "config" preferences file, decide whether a repeating alarm
 * broadcasts to AutoCoolReceiver. onCreate wires the views, builds the interval dialog and then
 * restores saved state, starting the alarm at once if the flag is set. Tapping the auto row flips
 * the flag, either scheduling the alarm or cancelling it and broadcasting "stop.service". Picking
 * an interval in the dialog saves it and posts message 200, whose handler broadcasts the stop
 * action, reschedules with the new interval and closes the dialog.
 */
package com.wb.cooling;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.feedback.UMFeedbackService;
import com.nono.IUpdateListener;
import com.nono.TheConnect;
import com.wb.cooling.receiver.AutoCoolReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Other rows open update checking, feedback, sharing, a server screen, an about box and, only when
 * TheConnect allows ads, a recommendation list.
 */
public class SettingActivity extends Activity implements OnClickListener {

	private ImageView mBack, mAutoIcon;
	private LinearLayout mQuick, mAuto, mUpdate, mFeekback, mShare, mServer,
			mAbout,mRecommend;
	private RelativeLayout mItem1, mItem2, mItem3, mItem4, mItem5;
	private ImageView mIcon1, mIcon2, mIcon3, mIcon4, mIcon5;
	private Dialog dialog;
	private TextView mText;
	private Context context;
	private SharedPreferences sp;
	private static String CONFIG = "config";
	/**
	 * Keys and file name shared by every read and write of the schedule; each reader must use the
	 * same defaults to agree on unset values.
	 */
	private static String ISAUTO = "isauto";// 是否开启自动降温
	private static String AUTOTIME = "auto_time";// 间隔时间
	private boolean flag = false;
	private int autotime = 0;
	/**
	 * Holds the five interval icons from the dialog so that all can be reset to unselected before
	 * one is marked.
	 */
	private List<ImageView> list = new ArrayList<ImageView>();
	private AlarmManager am;
	/**
	 * Set only by autoCooling; autoConfig's cancel branch relies on an earlier autoCooling call
	 * having filled both.
	 */
	private PendingIntent dIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Order matters: init creates sp and the main views, and initDialog fills list and mIcon1
		// to mIcon5, both of which initAuto reads.
		init();
		
		if(TheConnect.getInstance(getApplicationContext()).isShowAd()){
			mRecommend.setVisibility(View.VISIBLE);
		}else{
			mRecommend.setVisibility(View.GONE);
		}
		
		initDialog();
		initAuto();
	}

	/**
	 * Restores the toggle and the interval selection from preferences; when the flag is on it also
	 * enables the interval row and reschedules the alarm.
	 */
	private void initAuto() {
		flag = sp.getBoolean(ISAUTO, false);
		// An unset interval defaults to 20 minutes, matching the default in autoConfig.
		autotime = sp.getInt(AUTOTIME, 20);
		if (flag) {
			mAutoIcon.setImageResource(R.drawable.trun_on);
			mQuick.setEnabled(true);
			mText.setTextColor(getResources().getColor(R.color.black));

			Log.i("AUTO", "自动降温开启,间隔为：" + autotime);
			autoCooling(autotime); // 开启自动降温
		}

		// Marks the icon for the stored interval; a value outside 5, 10, 20, 30 and 60 leaves
		// every icon as inflated.
		switch (autotime) {
		case 5:
			for (ImageView iv : list) {
				iv.setImageResource(R.drawable.select);
			}
			mIcon1.setImageResource(R.drawable.selected);
			break;

		case 10:
			for (ImageView iv : list) {
				iv.setImageResource(R.drawable.select);
			}
			mIcon2.setImageResource(R.drawable.selected);
			break;
		case 20:
			for (ImageView iv : list) {
				iv.setImageResource(R.drawable.select);
			}
			mIcon3.setImageResource(R.drawable.selected);
			break;
		case 30:
			for (ImageView iv : list) {
				iv.setImageResource(R.drawable.select);
			}
			mIcon4.setImageResource(R.drawable.selected);
			break;
		case 60:
			for (ImageView iv : list) {
				iv.setImageResource(R.drawable.select);
			}
			mIcon5.setImageResource(R.drawable.selected);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the interval dialog once; it is shown repeatedly from the quick row and never
	 * rebuilt.
	 */
	private void initDialog() {
		dialog = new Dialog(this, R.style.MyDialog);

		View view = View.inflate(this, R.layout.dialog_autotime, null);
		mItem1 = (RelativeLayout) view.findViewById(R.id.item_5min);
		mItem2 = (RelativeLayout) view.findViewById(R.id.item_10min);
		mItem3 = (RelativeLayout) view.findViewById(R.id.item_20min);
		mItem4 = (RelativeLayout) view.findViewById(R.id.item_30min);
		mItem5 = (RelativeLayout) view.findViewById(R.id.item_60min);
		mIcon1 = (ImageView) view.findViewById(R.id.item_icon_5min);
		mIcon2 = (ImageView) view.findViewById(R.id.item_icon_10min);
		mIcon3 = (ImageView) view.findViewById(R.id.item_icon_20min);
		mIcon4 = (ImageView) view.findViewById(R.id.item_icon_30min);
		mIcon5 = (ImageView) view.findViewById(R.id.item_icon_60min);

		list.add(mIcon1);
		list.add(mIcon2);
		list.add(mIcon3);
		list.add(mIcon4);
		list.add(mIcon5);

		mItem1.setOnClickListener(listener);
		mItem2.setOnClickListener(listener);
		mItem3.setOnClickListener(listener);
		mItem4.setOnClickListener(listener);
		mItem5.setOnClickListener(listener);

		dialog.setContentView(view);

	}

	private void init() {
		context = this;
		mBack = (ImageView) findViewById(R.id.back);
		mAutoIcon = (ImageView) findViewById(R.id.imgv_auto);
		mText=(TextView) findViewById(R.id.layout_quick_txt);
		mRecommend=(LinearLayout) findViewById(R.id.layout_recommend);
		mAuto = (LinearLayout) findViewById(R.id.layout_auto);
		mQuick = (LinearLayout) findViewById(R.id.layout_quick);
		// Disabled until auto-cooling is on, so the interval dialog can only be opened while the
		// schedule is active.
		mQuick.setEnabled(false);
		mUpdate = (LinearLayout) findViewById(R.id.layout_update);
		mFeekback = (LinearLayout) findViewById(R.id.layout_feedback);
		mShare = (LinearLayout) findViewById(R.id.layout_share);
		mServer = (LinearLayout) findViewById(R.id.layout_server);
		mAbout = (LinearLayout) findViewById(R.id.layout_about);

		mBack.setOnClickListener(this);
		mRecommend.setOnClickListener(this);
		mAuto.setOnClickListener(this);
		mQuick.setOnClickListener(this); 
		mUpdate.setOnClickListener(this);
		mFeekback.setOnClickListener(this);
		mShare.setOnClickListener(this);
		mServer.setOnClickListener(this);
		mAbout.setOnClickListener(this);

		sp = this.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);

	}

	@Override
	public void onClick(View v) {
		// Dispatches clicks for the main screen's rows; the dialog items use the separate listener
		// field instead.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.layout_recommend:
			TheConnect.getInstance(getApplicationContext()).showAppOffers(this, false);
			break;
		case R.id.layout_auto:
			autoConfig();
			break;

		case R.id.layout_quick:
			dialog.show();
			break;

		case R.id.layout_update:
			checkAndUpdate();
			break;

		case R.id.layout_feedback:
			UMFeedbackService.openUmengFeedbackSDK(context);
			break;

		case R.id.layout_share:
			// The share text appends the download URL taken from TheConnect's update message.
			String text = "要问为您的手机降温吗？快来下载安卓降温省电神器，下载地址是："+TheConnect.getInstance(context).getUpdateMsg().softUrl;
			shareFriends(context, "软件分享", text);
			break;

		case R.id.layout_server:
			Intent intent = new Intent(SettingActivity.this,
					ServerActivity.class);
			startActivity(intent);
			break;

		case R.id.layout_about:
			aboutUs();
			break;

		default:
			break;
		}
	}
	/**
	 * Status 0 means a newer version exists and opens the update dialog; 1 to 3 only show a toast,
	 * and any other code shows nothing.
	 */
	public void checkAndUpdate(){
		TheConnect.getInstance(context.getApplicationContext()).update(context,new IUpdateListener() {
			@Override
			public void onUpdateReturned(int status) {
				switch (status) {
				case 0:
					showToast("新版本");
					// The cast holds because context is this activity.
					TheConnect.getInstance(context.getApplicationContext()).showUpdateDialog((Activity) context);
					break;
				case 1:
					showToast("没有新版本");
					break;
				case 2:
					showToast("连接网络失败,请重试");
					break;
				case 3:
					showToast("检测更新失败");
					break;
				}
			}
		});
	}
	private void shareFriends(Context context, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// NEW_TASK lets the chooser start even when the given context is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(intent, "软件分享"));
	}

	private void aboutUs() {
		Builder builder = new Builder(context);
		builder.setMessage("长时间用手机，软件功耗和硬件功耗使得手机温度过高，屏幕过热，安卓降温省电神器可以帮助你降低手机的温度，使你的手机回到正常的使用温度，延长手机的使用寿命。");
		builder.setTitle("关于我们");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dia = builder.create();
		dia.setCanceledOnTouchOutside(false);
		dia.show();
	}

	/**
	 * Decides by the stored flag rather than the field, then writes the opposite value with commit
	 * before acting on it.
	 */
	private void autoConfig() {
		flag = sp.getBoolean(ISAUTO, false);
		if (!flag) {
			mAutoIcon.setImageResource(R.drawable.trun_on);
			mQuick.setEnabled(true);
			mText.setTextColor(getResources().getColor(R.color.black));
			Editor ed = sp.edit();
			ed.putBoolean(ISAUTO, true);
			ed.commit();
			// Uses the saved interval, or 20 when none was chosen yet.
			autotime = sp.getInt(AUTOTIME, 20);
			Log.i("AUTO", "开启自动降温,间隔为：" + autotime);
			autoCooling(autotime); // 开启自动降温
		} else {
			mAutoIcon.setImageResource(R.drawable.trun_off);
			mQuick.setEnabled(false);
			mText.setTextColor(getResources().getColor(R.color.enable));
			Editor ed = sp.edit();
			ed.putBoolean(ISAUTO, false);
			ed.commit();
			Log.i("AUTO", "关闭自动降温");
			// Cancelling needs the PendingIntent from the last autoCooling call; the stop
			// broadcast then tells listeners to halt any running cooling work.
			am.cancel(dIntent);
			Intent intent = new Intent();// 创建Intent对象
			intent.setAction("stop.service");
			context.sendBroadcast(intent);
		}

	}

	/**
	 * Schedules the repeating broadcast; the same intent and request code 0 yield a matching
	 * PendingIntent, so calling again replaces the earlier alarm instead of adding one.
	 */
	private void autoCooling(int time) {
		Intent intent = new Intent(this, AutoCoolReceiver.class);
		dIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, time);
		// The first trigger is the current elapsed time, so the first broadcast fires immediately;
		// the Calendar value above is not used.
		long firsttime = SystemClock.elapsedRealtime();
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// 每隔 time 分钟发送一次广播
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firsttime, time * 60
				* 1000, dIntent);
	}

	/**
	 * Handles message 200, posted after an interval is saved, on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 200:
				Intent intent = new Intent();// 创建Intent对象
				intent.setAction("stop.service");
				context.sendBroadcast(intent);
				
				Toast.makeText(SettingActivity.this, "设置成功", Toast.LENGTH_SHORT)
						.show();
				// The default of 0 is not reached in practice, since the listener commits the
				// interval before posting the message.
				autotime = sp.getInt(AUTOTIME, 0);
				Log.i("AUTO", "自动降温间隔修改成功,间隔为：" + autotime);
				// Reschedules even though autotime changed, e.g. picking 30 gives a repeat of 30 ×
				// 60 × 1000 = 1,800,000 ms.
				autoCooling(autotime);
				dialog.cancel();
				break;
			}
		}
	};

	/**
	 * Each item clears all icons, marks its own, commits its minutes synchronously and posts
	 * message 200, so the handler reads the new value.
	 */
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Editor ed = sp.edit();
			switch (v.getId()) {
			case R.id.item_5min:
				for (ImageView iv : list) {
					iv.setImageResource(R.drawable.select);
				}
				mIcon1.setImageResource(R.drawable.selected);
				ed.putInt(AUTOTIME, 5);
				ed.commit();
				handler.sendEmptyMessage(200);
				break;

			case R.id.item_10min:
				for (ImageView iv : list) {
					iv.setImageResource(R.drawable.select);
				}
				mIcon2.setImageResource(R.drawable.selected);
				ed.putInt(AUTOTIME, 10);
				ed.commit();
				handler.sendEmptyMessage(200);
				break;
			case R.id.item_20min:
				for (ImageView iv : list) {
					iv.setImageResource(R.drawable.select);
				}
				mIcon3.setImageResource(R.drawable.selected);
				ed.putInt(AUTOTIME, 20);
				ed.commit();
				handler.sendEmptyMessage(200);
				break;
			case R.id.item_30min:
				for (ImageView iv : list) {
					iv.setImageResource(R.drawable.select);
				}
				mIcon4.setImageResource(R.drawable.selected);
				ed.putInt(AUTOTIME, 30);
				ed.commit();
				handler.sendEmptyMessage(200);
				break;
			case R.id.item_60min:
				for (ImageView iv : list) {
					iv.setImageResource(R.drawable.select);
				}
				mIcon5.setImageResource(R.drawable.selected);
				ed.putInt(AUTOTIME, 60);
				ed.commit();
				handler.sendEmptyMessage(200);
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Short toast tied to this activity; used by the update callback.
	 */
	public void showToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
