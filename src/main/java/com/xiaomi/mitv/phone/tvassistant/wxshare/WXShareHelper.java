/*
 * Sends WeChat share requests through an IWXAPI that the constructor creates and registers with
 * the app ID. Every public share method first asks the API whether WeChat is installed and, if
 * not, shows a toast and returns. Otherwise it wraps its content in a WXMediaMessage, tags the
 * request with a time-based transaction string, picks the chat or timeline scene from the type
 * argument and calls sendReq. shareImage also downloads the image with loadImageDataFromUrl, a
 * blocking HTTP GET, and turns it into a thumbnail of at most 32 KB attached to a webpage object
 * pointing at the image URL.
 */
package com.xiaomi.mitv.phone.tvassistant.wxshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WXShareHelper {
	private boolean registered = false;
	private IWXAPI wxApi;
    
	Context context;
	/**
	 * Values for the type argument. shareWebpage, shareWebpageWithThumb and shareText leave
	 * req.scene unassigned for any other value, while shareImage sends any value other than
	 * TYPE_FRIEND_CIRCLE to a chat session.
	 */
	public static int TYPE_FRIEND = 1;
    public static int TYPE_FRIEND_CIRCLE = 2;
    public WXShareHelper(Context context) {
    	this.context = context;
    	registerWXApi();
    }
    
    /**
     * Failures from creation or registration are only logged, so constructing the helper does not
     * throw because of them.
     */
    private void registerWXApi() {
    	//将应用 ID 注册到微信客户端
        try {
        	wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
        	wxApi.registerApp("YOUR_WX_APP_ID"); 
        } catch (Exception e) {
            Log.i("WXShare", "onCreate meet exception:" + e);
        }
        
    }
    
    //分享图文消息
    public void shareWebpage(int type, String title, String description, String url) {
    	// Builds a link card: the webpage object carries the URL and the message carries the title
    	// and description, with no thumbnail.
    	Log.i("WXShare", "shareUrl flag:" + type + " title:" + title + " description:" + description + " url:" + url);
    	
    	if (!wxApi.isWXAppInstalled()) {
			//提醒用户没有按照微信客户端
        	Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        	return;
		}
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		if (type == TYPE_FRIEND_CIRCLE) {
			Log.i("WXShare", "SHARE_TYPE_FRIEND_CIRCLE");
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (type == TYPE_FRIEND) {
        	Log.i("WXShare", "SHARE_TYPE_FRIEND");
        	req.scene = SendMessageToWX.Req.WXSceneSession;
        }
		wxApi.sendReq(req);

    }

    //分享图文消息
    public void shareWebpageWithThumb(int type, String title, String description, String url, Bitmap thumb) {
    	Log.i("WXShare", "shareWebUrl flag:" + type + " title:" + title + " description:" + description + " url:" + url);
    	
    	if (!wxApi.isWXAppInstalled()) {
			//提醒用户没有按照微信客户端
        	Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        	return;
		}
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		
		// The caller supplies the thumbnail bitmap as is; unlike shareImage, no size limit is
		// applied here.
		msg.setThumbImage(thumb);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		if (type == TYPE_FRIEND_CIRCLE) {
			Log.i("WXShare", "SHARE_TYPE_FRIEND_CIRCLE");
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (type == TYPE_FRIEND) {
        	Log.i("WXShare", "SHARE_TYPE_FRIEND");
        	req.scene = SendMessageToWX.Req.WXSceneSession;
        }
		wxApi.sendReq(req);

    }
    
    //分享文本消息
    public void shareText(int type, String title, String description, String url) {
    	Log.i("WXShare", "shareUrl flag:" + type + " title:" + title + " description:" + description + " url:" + url);
    	
    	if (!wxApi.isWXAppInstalled()) {
			//提醒用户没有按照微信客户端
        	Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        	return;
		}
		
		WXTextObject textObj = new WXTextObject();
		// For title "A", description "B" and url "u" the text is "A\nB\nu"; a null argument
		// appears as the word null because of string concatenation.
		textObj.text = title + "\n" + description + "\n" + url;
		
		WXMediaMessage msg = new WXMediaMessage(textObj);
		msg.title = title;
		msg.description = description;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// This is the same value buildTransaction(null) would produce: a bare millisecond
		// timestamp without a type prefix.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		if (type == TYPE_FRIEND_CIRCLE) {
			Log.i("WXShare", "SHARE_TYPE_FRIEND_CIRCLE");
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if (type == TYPE_FRIEND) {
        	Log.i("WXShare", "SHARE_TYPE_FRIEND");
        	req.scene = SendMessageToWX.Req.WXSceneSession;
        }
		wxApi.sendReq(req);

    }
    
    /**
     * PNG is lossless, so the quality value 100 does not change the output. Recycling happens
     * after compress has written every byte to the stream, so the returned array is unaffected.
     */
    private byte[] compressToPng(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = os.toByteArray();
        try {
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 分享图片
    public void shareImage(String imgUrl, int type) {
    	Log.i("WXShare", "shareImageUrl shareType:" + type + " imgUrl:" + imgUrl);
    	
    	if (!wxApi.isWXAppInstalled()) {
    		Toast.makeText(context, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	// A null URL is rejected before any network access.
    	if (imgUrl == null) {
    		Toast.makeText(context, "分享失败！", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	byte[] imageArray = null;
    	try {
    		imageArray = loadImageDataFromUrl(imgUrl);
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		// Checked in finally so it covers both a thrown download and an empty result;
    		// loadImageDataFromUrl returns an empty array when reading the body fails. The return
    		// here ends the method before any message is built.
    		if (null == imageArray || 0 == imageArray.length) {
    			Toast.makeText(context, "不能获取图片数据，分享失败！", Toast.LENGTH_SHORT).show();
        		return;
    		}
    	}
    	// The image travels as a web page link to imgUrl, with the downloaded bytes used only for
    	// the thumbnail.
    	WXWebpageObject webpage = new WXWebpageObject();
    	webpage.webpageUrl = imgUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "截屏秀分享";
		
		Bitmap bmp = null;
		
    	try {
    		bmp =  BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
    		// Scaled to exactly 240x135 without keeping the source aspect ratio, and compressToPng
    		// recycles this scaled copy. If the bytes are not a decodable image, bmp is null, this
    		// call throws, and thumbData stays unset, which the finally check turns into a failure
    		// toast.
    		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 240, 135, true);
    		msg.thumbData = compressToPng(thumbBmp, true);
    		Log.i("WXShare", "shareImageUrl thumbData.length:" + msg.thumbData.length);
    		// 缩略图超过 32KB 时反复以 JPEG 压缩
    		while (msg.thumbData.length > 32 * 1024) {
    			// Each pass decodes the previous bytes and re-encodes them as JPEG at quality 50.
    			// The limit is 32 * 1024 = 32768 bytes, so a 40000-byte PNG needs at least one
    			// pass.
    			Bitmap compressedBmp = BitmapFactory.decodeByteArray(msg.thumbData, 0, msg.thumbData.length);
        		ByteArrayOutputStream os = new ByteArrayOutputStream();
        		compressedBmp.compress(Bitmap.CompressFormat.JPEG, 50, os);
        		msg.thumbData = os.toByteArray();
        		Log.i("WXShare", "shareImageUrl after compress thumbData.length:" + msg.thumbData.length);
    		}
    		bmp.recycle();
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		// Also runs when scaling or compression throws, so the full-size decoded bitmap is
    		// released on that path too.
    		if (null != bmp) {
    			bmp.recycle();
    		}
    		if (null == msg.thumbData || 0 == msg.thumbData.length) {
        		Toast.makeText(context, "分享失败！", Toast.LENGTH_SHORT).show();
        		return;
        	}
    	}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		if (type == TYPE_FRIEND_CIRCLE) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
        	req.scene = SendMessageToWX.Req.WXSceneSession;
        }
		
		wxApi.sendReq(req);
    }

    /**
     * Appends the current time in milliseconds to the type, e.g. "img" followed by the millisecond
     * count. Two calls with the same type in the same millisecond give equal strings.
     */
    private String buildTransaction(final String type) {
    	return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    //--URL加载图片
    public static byte[] loadImageDataFromUrl(String urlString) throws Exception {
          // Runs synchronously on the calling thread. Exceptions from execute propagate to the
          // caller, and shareImage catches them.
          DefaultHttpClient httpClient = new DefaultHttpClient();
          HttpGet get = new HttpGet(urlString);

          HttpResponse response = httpClient.execute(get);
          int resStatu = response.getStatusLine().getStatusCode();
          // A non-200 status is only logged; the body is still read and returned, so the caller
          // receives the error response's bytes.
          if (resStatu != HttpStatus.SC_OK) {
        	  Log.i("WXShare", "loadImageDataFromUrl Request URL failed, error code =" + resStatu);
          }
          HttpEntity entity = response.getEntity();
          
          // A null entity is only logged; the getContent call below then throws inside the try, is
          // caught, and the method returns an empty array.
          if (entity == null) {
              Log.i("WXShare", "loadImageDataFromUrl HttpEntity is null");
          }
          
          InputStream is = null;
          ByteArrayOutputStream outstream = new ByteArrayOutputStream();
          try{
              is = entity.getContent();

              byte[] buffer = new byte[1024];
              int i = -1;
              // Copies the body in chunks of up to 1024 bytes until read signals end of stream
              // with -1. If reading fails midway, the bytes read so far are still returned.
              while((i = is.read(buffer)) != -1){
                  outstream.write(buffer, 0, i);
              }
          }
          catch(Exception e){
              Log.i("WXShare", "loadImageDataFromUrl Exception:" + e);
          }finally{
              if(outstream != null){
                  outstream.close();
              }
              if(is != null){
                  is.close();
              }
          }
          
          // Closing a ByteArrayOutputStream has no effect, so its contents remain available here
          // after the finally block.
          byte[] imageArray = outstream.toByteArray();
          Log.i("WXShare", "loadImageDataFromUrl imageArray.length:" + imageArray.length);
          return imageArray;
    }
}
