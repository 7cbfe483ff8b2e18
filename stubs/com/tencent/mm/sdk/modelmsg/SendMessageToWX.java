/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk; the served opensdk is another package):
 * WeChat counts as installed; a sent request is kept in IWXAPI.lastRequest and answered at once
 * with ERR_OK through the app's .wxapi.WXEntryActivity, as WeChat does. */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
