/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk; the served opensdk is another package):
 * WeChat counts as installed; a sent request is kept in IWXAPI.lastRequest and answered at once
 * with ERR_OK through the app's .wxapi.WXEntryActivity, as WeChat does. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class IWXAPI {
    public static volatile BaseReq lastRequest;
    private final Context context;

    IWXAPI(Context context) {
        this.context = context;
    }

    public boolean registerApp(String appId) {
        return true;
    }

    public boolean isWXAppInstalled() {
        return true;
    }

    public boolean sendReq(BaseReq req) {
        lastRequest = req;
        Intent answer = new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        answer.putExtra("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_OK);
        answer.putExtra("_wxapi_baseresp_transaction", req.transaction);
        try {
            context.startActivity(answer);
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra("_wxapi_baseresp_errcode")) return false;
        BaseResp resp = new BaseResp();
        resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", 0);
        resp.transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
        handler.onResp(resp);
        return true;
    }
}
