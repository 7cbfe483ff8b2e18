/*
 * Tracks the TV address the phone is paired with. Whenever that address changes, it asks the TV
 * for its version, and for a version above 36 it also asks for account info and caches the isVip
 * flag. Requests go through a ManagedProxy of SocialRequest made by RemoteClient; bind starts it,
 * and unbind stops it and forgets the address. Every request goes to a new UdtClient aimed at the
 * device address held by AssistantDelegate. A failed version request clears the stored address,
 * pings the TV's HTTP controller and retries once.
 */
package com.xiaomi.mitv.phone.tvassistant.udt;

import android.text.TextUtils;
import android.util.Log;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.mitv.transport.common.json.IntentBuilder;
import com.xiaomi.mitv.http.HttpRequest;
import com.xiaomi.mitv.http.HttpResponse2;
import com.xiaomi.mitv.net.NetExecutor;
import com.xiaomi.mitv.net.RemoteClient;
import com.xiaomi.mitv.net.udt.UdtClient;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.rpc.Callback2;
import com.xiaomi.mitv.rpc.ManagedProxy;

import org.json.JSONObject;

public class SocialRequestManager {

    private ManagedProxy<SocialRequest> requestProxy = null;
    private String ip=null;
    /**
     * Stays 0 until a version response arrives, and also when the response lacks a version key.
     */
    private int version= 0;
    /**
     * -1 means unknown until an account response arrives; it then becomes 1 when isVip is 1 and 0
     * for any other value.
     */
    private int vipStatus = -1;

    public SocialRequestManager() {
        requestProxy = new RemoteClient(122344L, 10000).request(SocialRequest.class);
    }

    public SocialRequest getSocialRequest() {
        return requestProxy.getProxy();
    }

    /**
     * Built fresh on each call, so it follows the current device data; the peer address is null
     * when AssistantDelegate has no device data, and the ip passed to setIp is not used here.
     */
    public UdtClient getRemoteTarget() {
    	ParcelDeviceData deviceData = AssistantDelegate.getExistingInstance().getDeviceData();
    	String peerAddress = deviceData != null ? deviceData.address : null;
        return new UdtClient(1026, peerAddress, 9093);
    }

    /**
     * Passing the stored address again only logs. Any other value, including null, is stored,
     * resets vipStatus to unknown and starts a version request that may retry once.
     */
    public void setIp(String ip){
        if(this.ip!=null&&this.ip.equals(ip)){
            Log.d("SocialRequestManager","equal ip");
        }else{
            this.ip = ip;
            Log.d("SocialRequestManager","request ip:"+ip);
            vipStatus = -1;
            requestVersion(true, ip);
        }
    }

    /**
     * isRetriable caps retries at one, because the retry passes false; an empty or null ip sends
     * nothing.
     */
    private void requestVersion(boolean isRetriable, String ip){
        if(TextUtils.isEmpty(ip)){
            return;
        }
        requestProxy.getProxy().getVersion().respond(getRemoteTarget(), new Callback2() {
            @Override
            public void onSuccess(String s, byte[] bytes) {
                Log.d("SocialRequestManager","ver:"+s);
                IntentBuilder builder = new IntentBuilder(s);
                // optInt yields 0 when the key is absent, so such a TV never gets an account
                // request.
                version = builder.build().optInt("version");
                if(version>36){
                    requestAccountInfo();
                }
            }

            @Override
            public void onFailure(int i, String s) {
                Log.d("SocialRequestManager","failed code:"+i+",msg:"+s);
                // first failure
                SocialRequestManager.this.ip = null;
                if(isRetriable) {
                    // checkSocial is asynchronous, so the retry goes out without waiting for the
                    // HTTP check to finish.
                    checkSocial(ip);
                    requestVersion(false, ip);
                }
            }
        });
    }

    /**
     * Sends action=checkSocial to /controller on port 6095 of the given host asynchronously and
     * only logs the response; null does nothing.
     */
    public static void checkSocial(String ip){
        if(ip == null){
            return;
        }
        HttpRequest req = new HttpRequest.Builder(ip,
                "/controller").setProtocol(HttpRequest.Protocol.HTTP,6095).build();
        req.setParam("action","checkSocial");
        NetExecutor executor = new NetExecutor(AssistantDelegate.getExistingInstance().getContext(),req);
        executor.fetchString().executeAsync(new com.xiaomi.mitv.http.Callback2<HttpResponse2<String>>() {
            @Override
            public void onResult(HttpResponse2<String> response) {
                Log.d("SocialRequestManager","check social :"+response);
            }
        });
    }

    public void requestAccountInfo(){
        requestProxy.getProxy().getAccount().respond(getRemoteTarget(), new Callback2() {
            @Override
            public void onSuccess(String s, byte[] bytes) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A missing isVip counts as 0; if the body fails to parse, the exception is
                    // caught and vipStatus keeps its previous value.
                    int vip = jsonObject.optInt("isVip",0);

                    if(vip == 1){
                        vipStatus = 1;
                    }else{
                        vipStatus = 0;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, String s) {
                Log.d("SocialRequestManager","failed to get account info");
            }
        });
    }

    public void bind(){
        requestProxy.start();
    }

    /**
     * Forgetting the address makes the next setIp after a rebind start a fresh version request.
     */
    public void unbind(){
        ip = null;
        requestProxy.stop();
    }

    public int getVersion2(){
        return version;
    }

    public int getVipStatus(){
        return vipStatus;
    }
}
