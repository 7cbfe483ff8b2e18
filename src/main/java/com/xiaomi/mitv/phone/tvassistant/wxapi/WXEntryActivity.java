/*
 * Receives the outcome of a WeChat request. On creation it obtains an IWXAPI, registers the app
 * ID, and passes its launching intent to the SDK, which calls back onReq or onResp on this object.
 * Incoming requests are ignored. For a response, onResp logs the code, shows a toast chosen by
 * resp.errCode, and closes the activity.
 */
package com.xiaomi.mitv.phone.tvassistant.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.xiaomi.mitv.phone.tvassistant.R;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        wxApi.registerApp("YOUR_WX_APP_ID");
        // Passing this activity as the handler is what routes the intent's content to onReq or
        // onResp.
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i("WXEntryActivity", "resp.errCode:" + resp.errCode + ",resp.errStr:" + resp.errStr);

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Toast.makeText(getApplicationContext(), R.string.screen_shot_share_success, Toast.LENGTH_SHORT).show();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(getApplicationContext(), R.string.screen_shot_share_cancel, Toast.LENGTH_SHORT).show();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(getApplicationContext(), R.string.screen_shot_share_deny, Toast.LENGTH_SHORT).show();
                break;
            default:
                // Any code other than OK, user cancel and auth denied gets the generic message.
                Toast.makeText(getApplicationContext(), R.string.screen_shot_share_unknown, Toast.LENGTH_SHORT).show();
                break;
        }
        // Runs after every branch, so the activity closes once any response has been reported.
        finish();
    }

}
