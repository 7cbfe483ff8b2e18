/* Stand-in for a payment channel of the MIOT store SDK (not served): every payment answers
 * unpaid (resultStatus 6001, cancelled); no payment is made. */
package com.xiaomi.miot.store.ucashier;

import android.app.Activity;
import android.content.Intent;

import com.xiaomi.miot.store.api.ICallback;
import com.xiaomi.miot.store.api.IPayProvider;

import java.util.HashMap;
import java.util.Map;

public class UCashierProvider implements IPayProvider {
    public UCashierProvider(com.xiaomi.mitv.phone.tvassistant.util.PayHandler handler) {
    }

    public String name() {
        return "ucashier";
    }

    public void pay(Activity activity, String params, ICallback payResultCallback) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        payResultCallback.callback(result);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
