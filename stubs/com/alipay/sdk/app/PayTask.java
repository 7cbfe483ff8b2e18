/* Stand-in for the Alipay SDK's PayTask (billing; not served): no payment is made, every pay()
 * answers unpaid: resultStatus 6001 (cancelled by the user), in the SDK's result format. */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
