/*
 * Handles push SDK callbacks the same way as MyPushReceiver. Pass-through content from the two
 * accepted topics is sent through MiTVAssistantApplication.getPushReceiver() with what = 2.
 * Command results become a log string sent with what = 1 for a successful register and 3
 * otherwise. Confirmed topic subscribes and unsubscribes update the flags in the last_desire
 * preferences.
 */
package com.xiaomi.mitv.phone.tvassistant.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.mitv.phone.tvassistant.MiTVAssistantApplication;
import com.xiaomi.mitv.phone.tvassistant.R;

import java.util.List;

@SuppressLint("NewApi")
public class MyPushReceiverV2 extends PushMessageReceiver {
	private static String TAG = "MiTVAssistantPushReceiver";
	private static String ACTION = "com.xiaomi.mitv.phone.tvassistant.CCR";
	public static String PUSH_ALARM_ACTION = "com.xiaomi.mitv.phone.tvassistant.PUSH_ALARM";
	public static String PUSH_CONNECTEDNOW_ACTION = "com.xiaomi.mitv.phone.tvassistant.CONNECTEDNOW";
	private static int ott = 0;
	private static int MAX_NOTIFICATION_MSG = 6; // 最大的推送消息个数
	/**
	 * 收到的最高版本号
	 */
	private static int SUPPORTED_MSG_VERSION = 1;
	/**
	 * 不用的消息类型标识
	 */
	private static int MSG_TYPE_UNUSED = 2;
	
	private static String movieType = "movie";
	private static String apkType = "apk";
	private static String adType = "AD";
	private static String videoType = "3video";
	
	/**
	 * Values written to ott: TYPE_CNTV (0) for the cntv_new topic and TYPE_GITV (1) for gitv_new.
	 */
	private static int TYPE_CNTV = 0;
	private static int TYPE_GITV = 1;

	@Override
	public void onReceiveMessage(Context context, MiPushMessage message) {
		Log.i(TAG, "onReceiveMessage is called. " + message.toString());
		String msg = message.getContent();
		String currentTopic = message.getTopic();
		Log.i(TAG, "currentTopic: " + currentTopic);
		// A message with no topic bypasses this check and is still forwarded; a topic matching
		// neither name, compared ignoring case, ends the method without sending anything.
		if (currentTopic != null) {
			if("mitv.assist.media.cntv_new".equalsIgnoreCase(currentTopic)){
				ott = TYPE_CNTV;
			}else if("mitv.assist.media.gitv_new".equalsIgnoreCase(currentTopic)){
				ott = TYPE_GITV;
			}else{
				Log.w(TAG, "illegal topic");
				return;
			}
		}
		ott = TYPE_GITV;
		// 接收透传消息
		Message mm = Message.obtain();
		// what = 2 lets the handler tell pass-through content apart from command results, which
		// use 1 or 3.
		mm.obj = msg;
		Log.e(TAG, msg);
		mm.what = 2;
		MiTVAssistantApplication.getPushReceiver(). sendMessage(mm);
	}


	@Override
	public void onCommandResult(Context context, MiPushCommandMessage commandResult) {
		Log.i(TAG, "onCommandResult is called. " + commandResult.toString());
		String command = commandResult.getCommand();
		List<String> arg = commandResult.getCommandArguments();
		// The ternaries avoid IndexOutOfBoundsException: a null list gives two nulls, and a
		// one-entry list gives only cmdArg1.
		String cmdArg1 = ((arg != null && arg.size() > 0) ? arg.get(0) : null);
		String cmdArg2 = ((arg != null && arg.size() > 1) ? arg.get(1) : null);
		String log;
		int what;
		// Success means a result code of 0. Only a successful register sends what = 1; every
		// failure and every other command sends 3, with a localized text where one exists.
		if ("register".equals(command)) {
			if (commandResult.getResultCode() == 0L) {
				log = "Register push success.";
				what = 1;
			} else {
				log = context.getString(R.string.register_fail);
				what = 3;
			}
		} else if ("set-alias".equals(command)) {
			if (commandResult.getResultCode() == 0L) {
				log = context.getString(R.string.set_alias_success, cmdArg1);
				what = 3;
			} else {
				log = context.getString(R.string.set_alias_fail,
						commandResult.getReason());
				what = 3;
			}
		} else if ("unset-alias".equals(command)) {
			if (commandResult.getResultCode() == 0L) {
				log = context.getString(R.string.unset_alias_success, cmdArg1);
				what = 3;
			} else {
				log = context.getString(R.string.unset_alias_fail,
						commandResult.getReason());
				what = 3;
			}
		} else if ("subscribe-topic".equals(command)) {
			if (commandResult.getResultCode() == 0L) {
				log = context.getString(R.string.subscribe_topic_success,
						cmdArg1);
				SharedPreferences topicPre = context.getSharedPreferences("last_desire", Context.MODE_PRIVATE);
				String desirTopic = topicPre.getString("last_push_topic", "");
				// The success flag is stored only when the confirmed topic matches last_push_topic
				// ignoring case; an empty stored value matches nothing but an empty argument.
				if(cmdArg1 != null && cmdArg1.equalsIgnoreCase(desirTopic)){
					context.getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit().putBoolean("topic_subscrib_done", true).commit();
				}
				what = 3;
			} else {
				log = context.getString(R.string.subscribe_topic_fail,
						commandResult.getReason());
				what = 3;
			}
		} else if ("unsubscibe-topic".equals(command)) {
			if (commandResult.getResultCode() == 0L) {
				log = context.getString(R.string.unsubscribe_topic_success,
						cmdArg1);
				SharedPreferences topicPre = context.getSharedPreferences("last_desire", Context.MODE_PRIVATE);
				String desirTopic = topicPre.getString("last_unsub_topic", "");
				// The flag is set and the stored topic is reset to "" in two separate commits, so
				// a repeated confirmation for that topic finds nothing to match.
				if(cmdArg1 != null && cmdArg1.equalsIgnoreCase(desirTopic)){
					context.getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit().putBoolean("topic_unsub_done", true).commit();
					context.getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit().putString("last_unsub_topic", "").commit();
				}
				what = 3;
			} else {
				log = context.getString(R.string.unsubscribe_topic_fail,
						commandResult.getReason());
				what = 3;
			}
		} else if ("accept-time".equals(command)) {
			if (commandResult.getResultCode() == 0L) {
				log = context.getString(R.string.set_accept_time_success,
						cmdArg1, cmdArg2);
				what = 3;
			} else {
				log = context.getString(R.string.set_accept_time_fail,
						commandResult.getReason());
				what = 3;
			}
		} else {
			// Any other command forwards the SDK's reason text unchanged as the log.
			log = commandResult.getReason();
			what = 3;
		}
		Log.i(TAG, "received push command: " + log);
		Message mm = Message.obtain();
		mm.obj = log;
		mm.what = what;
		MiTVAssistantApplication.getPushReceiver().sendMessage(mm);
	}

}
