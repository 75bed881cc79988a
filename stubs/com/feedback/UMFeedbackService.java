/*
 * Stand-in for the com.feedback SDK, which no registry serves. There is no feedback server here:
 * the feedback screen is a dialog, and what is sent is written to the log.
 */
package com.feedback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

public class UMFeedbackService {

	public static void enableNewReplyNotification(Context context, NotificationType type) {
		Log.i("UMFeedbackService", "new reply notification: " + type);
	}

	public static void openUmengFeedbackSDK(Context context) {
		final EditText content = new EditText(context);
		content.setHint("请输入您的意见");
		new AlertDialog.Builder(context)
				.setTitle("意见反馈")
				.setView(content)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i("UMFeedbackService", "feedback: " + content.getText());
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
