/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk; the served opensdk is another package):
 * WeChat counts as installed; a sent request is kept in IWXAPI.lastRequest and answered at once
 * with ERR_OK through the app's .wxapi.WXEntryActivity, as WeChat does. */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
    public String transaction;
}
