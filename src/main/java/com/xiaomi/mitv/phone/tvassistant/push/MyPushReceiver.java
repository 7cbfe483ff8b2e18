/*
 * Receives push SDK callbacks and turns each one into a Message passed to
 * MiTVAssistantApplication.getPushReceiver().sendMessage. Pass-through content is accepted only
 * from two topics and sent with what = 2. Command results send a log string, with what = 1 for a
 * successful register and 3 for everything else. Confirmed subscribe and unsubscribe results are
 * checked against topics recorded in the last_desire preferences, which unsubOldTopic resets a
 * single time.
 */
package com.xiaomi.mitv.phone.tvassistant.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.mitv.phone.tvassistant.MiTVAssistantApplication;
import com.xiaomi.mitv.phone.tvassistant.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class MyPushReceiver extends PushMessageReceiver {
	public static final String PUSH_REGISTER_OK = "Register push success.";
	private static String TAG = "MiTVAssistantPushReceiver";
	private static String action = "com.xiaomi.mitv.phone.tvassistant.CCR";
	public static String PUSH_ALARM_ACTION = "com.xiaomi.mitv.phone.tvassistant.PUSH_ALARM";
	public static String PUSH_CONNECTEDNOW_ACTION = "com.xiaomi.mitv.phone.tvassistant.CONNECTEDNOW";
	/**
	 * Holds which accepted topic the last pass-through message came from: 0 for cntv_new, 1 for
	 * gitv_new.
	 */
	private static int ott = 0;
	private static int MAX_NOTIFICATION_MSG = 4;
	private static int SUPPORTED_MSG_VERSION = 1;

	@Override
	public void onReceiveMessage(Context context, MiPushMessage message) {
		Log.i(TAG, "onReceiveMessage is called. " + message.toString());
		String msg = message.getContent();
		String currentTopic = message.getTopic();
		Log.i(TAG, "currentTopic: " + currentTopic);
		// A null topic skips this check, so the message is still forwarded and ott keeps its old
		// value; a non-null topic that matches neither name, ignoring case, is dropped.
		if (currentTopic != null) {
			if("mitv.assist.media.cntv_new".equalsIgnoreCase(currentTopic)){
				ott = 0;
			}else if("mitv.assist.media.gitv_new".equalsIgnoreCase(currentTopic)){
				ott = 1;
			}else{
				Log.w(TAG, "illegal topic");
				return;
			}
		}
		// 接收透传消息
		Message mm = Message.obtain();
		// The content is forwarded as is, and what = 2 marks it as a pass-through payload rather
		// than a command result.
		mm.obj = msg;
		Log.e(TAG, msg);
		mm.what = 2;
		MiTVAssistantApplication.getPushReceiver().sendMessage(mm);
	}


	@Override
	public void onCommandResult(Context context, MiPushCommandMessage commandResult) {
		Log.i(TAG, "onCommandResult is called. " + commandResult.toString());
		String command = commandResult.getCommand();
		List<String> arg = commandResult.getCommandArguments();
		// A missing or short argument list gives null instead of throwing; for example, a
		// one-entry list gives cmdArg1 as that entry and cmdArg2 as null.
		String cmdArg1 = ((arg != null && arg.size() > 0) ? arg.get(0) : null);
		String cmdArg2 = ((arg != null && arg.size() > 1) ? arg.get(1) : null);
		String log;
		int what;
		// A result code of 0 counts as success. Each branch sets both log and what, and only a
		// successful register uses what = 1 (its text equals PUSH_REGISTER_OK).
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
				// The done flag is set only when the confirmed topic equals, ignoring case, the
				// one stored under last_push_topic; a confirmation for any other topic leaves the
				// flag as it was.
				SharedPreferences topicPre = context.getSharedPreferences("last_desire", Context.MODE_PRIVATE);
				String desirTopic = topicPre.getString("last_push_topic", "");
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
				// After a match the stored topic is cleared to "", so a later confirmation for the
				// same topic no longer matches.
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
			log = commandResult.getReason();
			what = 3;
		}
		Log.i(TAG, "received push command: " + log);
		Message mm = Message.obtain();
		mm.obj = log;
		mm.what = what;
		MiTVAssistantApplication.getPushReceiver().sendMessage(mm);
	}

	@SuppressLint("SimpleDateFormat")
	public static String getSimpleDate() {
		// Uses a 12-hour clock with no AM/PM marker, so 14:05 and 02:05 print the same, in the
		// default locale and time zone.
		return new SimpleDateFormat("MM-dd hh:mm:ss").format(new Date());
	}

	// Unsubscribes the legacy topics once and remembers that it was done
	private static void unsubOldTopic() {
		// Runs only while unsubflag is false. The flag is set only at the end, so an exception
		// part-way through leaves the whole sequence to run again next time.
		if (!MiTVAssistantApplication.getInstance().getApplicationContext().getSharedPreferences("last_desire", Context.MODE_PRIVATE)
				.getBoolean("unsubflag", false)) {
			Log.i(TAG, "enter unsubOldTopic");
			// Clears the recorded subscribe and unsubscribe topics and marks unsubscribing done
			// before sending the requests, so their confirmations in onCommandResult find no
			// stored topic to match.
			MiTVAssistantApplication.getInstance().getApplicationContext().getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit()
					.putString("last_push_topic", "").commit();
			MiTVAssistantApplication.getInstance().getApplicationContext().getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit()
					.putBoolean("topic_subscrib_done", false).commit();
			MiTVAssistantApplication.getInstance().getApplicationContext().getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit()
					.putString("last_unsub_topic", "").commit();
			MiTVAssistantApplication.getInstance().getApplicationContext().getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit()
					.putBoolean("topic_unsub_done", true).commit();
			MiPushClient.unsubscribe(MiTVAssistantApplication.getInstance().getApplicationContext(), "mitv.assist.media.cntv",
					null);
			// Blocks the calling thread for one second between the two requests; an interrupt is
			// only printed, and the second request is still sent.
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			MiPushClient.unsubscribe(MiTVAssistantApplication.getInstance().getApplicationContext(), "mitv.assist.media.gitv",
					null);
			MiTVAssistantApplication.getInstance().getApplicationContext().getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit()
					.putBoolean("unsubflag", true).commit();
		}
	}

}
