/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk; the served opensdk is another package):
 * an image to share, given by its file path. */
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }
}
