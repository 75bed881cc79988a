/*
 * Builds a focusable drop-down menu from the mypopupwindow layout and routes taps on its entries
 * to five actions: an offers screen, an update check, feedback, a share chooser and an about
 * dialog. The constructor sends each clickable entry to this window's own onClick, which closes
 * the menu before acting. So every action runs with the menu already gone. The stored context
 * starts activities and builds dialogs. In the update callback it is also cast to Activity, so the
 * window must be created from an Activity. Update results arrive later through IUpdateListener and
 * are reported with short toasts.
 */
package com.wb.cooling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.feedback.UMFeedbackService;
import com.nono.IUpdateListener;
import com.nono.TheConnect;

/**
 * 自定义PopupWindow
 */
public class MPopWindow extends PopupWindow implements View.OnClickListener{

	private View mMenuView;
	private Context context;
	/**
	 * tv_line gets no click listener; its only job here is to follow tv_ads in visibility.
	 */
	private TextView tv_ads,tv_line,check_update,feed_back,share,about_us;
	
	public MPopWindow(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the root's own layout attributes are not applied and the
		// window size comes from the WRAP_CONTENT calls below.
		mMenuView = inflater.inflate(R.layout.mypopupwindow, null);
		tv_ads = (TextView)mMenuView.findViewById(R.id.tv_ads);
		tv_line = (TextView)mMenuView.findViewById(R.id.tv_line);
		check_update = (TextView)mMenuView.findViewById(R.id.check_update);
		feed_back = (TextView)mMenuView.findViewById(R.id.feed_back);
		share = (TextView)mMenuView.findViewById(R.id.share);
		about_us = (TextView)mMenuView.findViewById(R.id.about_us);
		check_update.setOnClickListener(this);
		feed_back.setOnClickListener(this);
		share.setOnClickListener(this);
		about_us.setOnClickListener(this);
		tv_ads.setOnClickListener(this);
		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// Setting a background drawable along with focusability is what lets the popup close on an
		// outside touch or the back key.
		ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.white));
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		 //mMenuView添加OnTouchListener监听，不拦截触摸事件
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_OUTSIDE){
                }
                return false;
            }
        });
        //是否显示广告入口
        if(TheConnect.getInstance(context).isShowAd()){
    		// The ad entry and its divider are shown or removed together, decided once here; a
    		// reused instance keeps this choice even if isShowAd() later changes.
    		tv_ads.setVisibility(View.VISIBLE);
    		tv_line.setVisibility(View.VISIBLE);
        }else{
        	tv_ads.setVisibility(View.GONE);
    		tv_line.setVisibility(View.GONE);
        }
	}

	@Override
	public void onClick(View v) {
		// Dismissing before the switch closes the menu on every tap, including ids that match no
		// case.
		dismiss();
		switch (v.getId()) {
		case R.id.tv_ads:
			TheConnect.getInstance(context.getApplicationContext()).showAppOffers(context,false);
			break;
		case R.id.check_update:
			showToast("正在检查更新，稍等。。。");
			checkAndUpdate();
			break;
		case R.id.feed_back:
			UMFeedbackService.openUmengFeedbackSDK(context);//反馈，直接启动其它activity
			break;
		case R.id.share:
			// The download link is softUrl from TheConnect's update message, read at tap time.
			String str =  "要问为您的手机降温吗？快来下载安卓降温省电神器，下载地址是："+TheConnect.getInstance(context).getUpdateMsg().softUrl;
			shareFriends(context,"软件分享",str);
			break;
		case R.id.about_us:
			aboutUs();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 关于我们
	 */
	private void aboutUs(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String str = "长时间用手机，软件功耗和硬件功耗使得手机温度过高，屏幕过热，安卓降温省电神器可以帮助你降低手机的温度，使你的手机回到正常的使用温度，延长手机的使用寿命。";
		builder.setMessage(str);
		builder.setTitle("关于我们");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dia = builder.create();
		// Outside taps cannot close the dialog, so only the confirm button or the back key closes
		// it.
		dia.setCanceledOnTouchOutside(false);
		dia.show();
	}
	
	/**
	 * 分享软件，文字
	 * @param context
	 * @param shareSubject 分享主题
	 * @param belowText	分享内容
	 */
	private void shareFriends (Context context, String shareSubject, String belowText) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        intent.putExtra(Intent.EXTRA_TEXT, belowText);
        // NEW_TASK lets the chooser start even when the passed context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(Intent.createChooser(intent, "软件分享"));
    }
	
	public void showToast(String text){
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	public void checkAndUpdate(){
		TheConnect.getInstance(context.getApplicationContext()).update(context,new IUpdateListener(){
			@Override
			public void onUpdateReturned(int status) {
				// Status values outside 0 to 3 fall to default and show no toast.
				switch(status){
				case 0:// 有新版本
					showToast("新版本");
					// The cast requires the context given to the constructor to be an Activity;
					// any other context throws ClassCastException here.
					TheConnect.getInstance(context.getApplicationContext()).showUpdateDialog((Activity)context);
					break;
				case 1:// 没有新版本
					showToast("没有新版本");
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
}
