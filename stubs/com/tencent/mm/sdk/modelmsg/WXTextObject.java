/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk; the served opensdk is another package):
 * WeChat counts as installed; a sent request is kept in IWXAPI.lastRequest and answered at once
 * with ERR_OK through the app's .wxapi.WXEntryActivity, as WeChat does. */
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
