/*
 * Payment provider named "alipay" that runs the SDK's PayTask off the UI thread in an AsyncTask.
 * In onPostExecute it parses the result string into a map and hands that map to the callback.
 */
package com.xiaomi.miot.store.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.xiaomi.miot.store.api.ICallback;
import com.xiaomi.miot.store.api.IPayProvider;

import java.util.HashMap;
import java.util.Map;

public class AlipayProvider implements IPayProvider {

	@Override
	public String name() {
		return "alipay";
	}

	@Override
	public void pay(final Activity activity, final String payStr,
			final ICallback uiCallback) {
		// A null or empty order string reports null at once, without starting the task.
		if (TextUtils.isEmpty(payStr)) {
			uiCallback.callback(null);
			return;
		}
		
		new AsyncTask<Void, Void, String>() {

			// Takes the text between "key={" and the last '}', e.g. "memo={ok}" gives "ok".
			private String gatValue(String content, String key) {
				String prefix = key + "={";
				return content.substring(content.indexOf(prefix)
						+ prefix.length(), content.lastIndexOf("}"));
			}

			@Override
			protected String doInBackground(Void... params) {
				PayTask payTask = new PayTask(activity);
				return payTask.pay(payStr);
			}

			@Override
			protected void onPostExecute(String result) {
				Map<String,String> retMap = new HashMap<String,String>();
				if (!TextUtils.isEmpty(result)) {
					String[] ret = result.split(";");
					for (String r :ret) {
						// resultStatus is tested before result, because it also starts with
						// "result".
						if (r.startsWith("resultStatus")) {
							retMap.put("resultStatus", gatValue(r,"resultStatus"));
						} else if (r.startsWith("result")) {
							retMap.put("result", gatValue(r,"result"));
						} else if (r.startsWith("memo")) {
							retMap.put("memo", gatValue(r,"memo"));
						}
					} 
				}
				// An empty result still reports an empty map, not null.
				uiCallback.callback(retMap);
			}

		}.execute();

	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

}
