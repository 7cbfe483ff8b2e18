/*
 * Decodes photo-control packets from the server and passes the supported ones to the photo-service
 * callback held in ClientThread. processPacket parses the bytes into a PhotoCtrlPacket and
 * switches on the code the parse returns. For offer, response, query-result, pull and path
 * messages it reads the payload and calls the matching callback method. Every other code is only
 * logged. A pull is also answered: the reply is built in the same packet object and put on
 * ClientThread.messageQueue through enqueuePacket. When the remote callback has died, the shared
 * callback field is cleared so that later packets skip it.
 */
package com.evlerio.airkan.phone;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.PacketQueue;
import com.evlerio.airkan.common.aidl.photo.ParcelOfferData;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.photo.ParcelSliderType;
import com.evlerio.airkan.phone.callback.PhotoServiceCallback;
import com.evlerio.airkan.protocol.PhotoCtrlIdList;
import com.evlerio.airkan.protocol.PhotoCtrlPacket;
import com.evlerio.airkan.protocol.BottomBarPopup;

public class PhotoControlHandler {
    private static String logTag = "PhotoCtrlHdl";

    public PhotoControlHandler() {

    }

    /**
     * Returns the code it handled (1 to 10, or 13), or -1. A failed parse and an unlisted code
     * both give -1, so a caller cannot tell them apart.
     */
    public static int processPacket(byte[] packet) {
        PhotoCtrlPacket ppa = new PhotoCtrlPacket();
        // The callback is read once per packet. If a DeadObjectException clears the shared field
        // during this call, the local copy is unchanged, but later packets see null.
        PhotoServiceCallback callback = ClientThread.sPhotoServiceCallback;
        int ret;
        int nResult = -1;

        nResult = ppa.parse(packet);
        if (nResult < 0) {
            Logger.debug(logTag, "parse photo control packet error.");
            return -1;
        }

        ret = nResult;

        // The byte cast means only the low 8 bits of the parse result pick the case. For example,
        // a result of 258 reaches case 2 and returns 2.
        switch ((byte)ret) {
        case 1:
            Logger.debug(logTag, "does not support request");
            ret = 1;
            break;
        case 2:
            Logger.debug(logTag, "to process offer");
            BottomBarPopup pcd = ppa.getPayloadData();
            ParcelOfferData data = new ParcelOfferData();
            Logger.debug(logTag, "port["+pcd.getTcpPort()+"] height["+pcd.getScreenHeight()
                    +"] width:"+pcd.getScreenWidth()+" server ip:"+ClientThread.serverAddress);
            // Port, height and width come from the payload. The IP comes from the server address
            // ClientThread already holds, not from the packet.
            data.port = pcd.getTcpPort();
            data.height = pcd.getScreenHeight();
            data.width = pcd.getScreenWidth();
            data.ip = ClientThread.serverAddress;
            data.photoServiceVersion = pcd.getPhotoSdkVersion();
            // The SDK version from the offer is stored in ClientThread before the callback check,
            // so it is recorded even when no callback is registered.
            ClientThread.mOfferRVer = pcd.getPhotoSdkVersion();
            if(null != callback){
                try {
                    callback.onOffer(AppData.getRequestId(), data);
                    Logger.info(logTag, "send offer to activity");
                } catch (DeadObjectException e){
                    Logger.warn(logTag, "sPhotoServiceCallback dead:" + e.toString());
                    ClientThread.sPhotoServiceCallback = null;
                } catch (RemoteException e){
                    e.printStackTrace();
                }
            } else {
                Logger.warn(logTag, "callback is not available");
            }
            ret = 2;
            break;
        case 3:
            Logger.debug(logTag, "does not support push");
            ret = 3;
            break;
        case 4:
            Logger.debug(logTag, "does not support show");
            ret = 4;
            break;
        case 5:
            Logger.debug(logTag, "does not support clean");
            ret = 5;
            break;
        case 6:
            Logger.debug(logTag, "to process response");
            int id = ppa.getHeader().getId();
            BottomBarPopup pcd1 = ppa.getPayloadData();
            byte error = pcd1.getErrorCode();
            String msg = pcd1.getErrorMessage();
            Logger.debug(logTag, "id[" + id + "] errcode[" + error + "] msg:" + msg);
            // The header id is mapped to an index in PhotoCtrlIdList. Only a positive index is
            // forwarded, and the method returns 6 whether or not the id was found.
            byte iId = PhotoCtrlIdList.findIndex(id);
            if(iId > 0){
                Logger.debug(logTag, "id found.");
                if(null != callback){
                    try {
                        callback.onMessage(AppData.getRequestId(), iId, error, msg);
                        Logger.debug(logTag, "send response to activity");
                    } catch (DeadObjectException e){
                        Logger.warn(logTag, "sPhotoServiceCallback dead:" + e.toString());
                        ClientThread.sPhotoServiceCallback = null;
                    } catch (RemoteException e){
                        e.printStackTrace();
                    }
                } else {
                    Logger.warn(logTag, "callback is not available");
                }
            } else {
                Logger.warn(logTag, "id not found.");
            }
            ret = 6;
            break;
        case 7:
            Logger.debug(logTag, "does not support query");
            ret = 7;
            break;
        case 8:
            BottomBarPopup pcd2 = ppa.getPayloadData();
            ParcelPhotoQueryData ppqd = pcd2.getQueryData();
            // The slider types are forwarded together with the query data in one onQueryResult
            // call.
            ParcelSliderType[] ppst = pcd2.getSliderTypes();
            if(null != callback){
                try {
                    callback.onQueryResult(AppData.getRequestId(), ppqd, ppst);
                    Logger.debug(logTag, "send query result to activity");
                } catch (DeadObjectException e){
                    Logger.warn(logTag, "sPhotoServiceCallback dead:" + e.toString());
                    ClientThread.sPhotoServiceCallback = null;
                } catch (RemoteException e){
                    e.printStackTrace();
                }
            } else {
                Logger.warn(logTag, "callback is not available");
            }
            ret = 8;
            break;
        case 9:
            Logger.debug(logTag, "does not support close");
            ret = 9;
            break;
        case 10:
            Logger.debug(logTag, "photo pull is coming");
            BottomBarPopup pcd3 = ppa.getPayloadData();
            int[] ids = pcd3.getHandles();
            if(null != callback){
                try {
                    callback.onPhotoIds(ids);
                    Logger.debug(logTag, "send pull list to activity");
                    // The reply reuses ppa and takes the incoming header id, so the server can
                    // match it to its pull. It is queued only after onPhotoIds returns normally;
                    // with no callback, or if the call throws, no reply is sent.
                    int sid = ppa.getHeader().getId();
                    BottomBarPopup response = new BottomBarPopup((byte)0, "pull success");
                    int res = ppa.makeResponse(sid, response);
                    if (res == 0) {
                        Logger.debug(logTag, "make pull response success");
                        byte[] data2 = ppa.getData();
                        // The call blocks until the queue accepts the reply, and the reply is sent
                        // as type 9.
                        enqueuePacket((byte) 9, data2);
                        Logger.debug(logTag, "add pull response to queue success");
                    } else {
                        Logger.debug(logTag, "make pull response failed");
                    }
                    Logger.debug(logTag, "call photo pull success");
                } catch (DeadObjectException e){
                    Logger.warn(logTag, "sPhotoServiceCallback dead:" + e.toString());
                    ClientThread.sPhotoServiceCallback = null;
                } catch (RemoteException e){
                    e.printStackTrace();
                }
            } else {
                Logger.warn(logTag, "callback is not available");
            }
            ret = 10;
            break;
        case 13:
            Logger.debug(logTag, "to save handle and MD5 mapping");
            BottomBarPopup pcd4 = ppa.getPayloadData();
            // The bytes are decoded with the platform default charset before being passed to
            // onUriChanged.
            String path = new String(pcd4.getData());
            Logger.debug(logTag, "pcd.getData() " + path);
            if(null != callback){
                try {
                    callback.onUriChanged(path);
                    Logger.info(logTag, "send build handle map response to activity");
                } catch (DeadObjectException e){
                    Logger.warn(logTag, "sPhotoServiceCallback dead:" + e.toString());
                    ClientThread.sPhotoServiceCallback = null;
                } catch (RemoteException e){
                    e.printStackTrace();
                }
            } else {
                Logger.warn(logTag, "callback is not available");
            }

            ret = 13;
            break;
        default:
            Logger.debug(logTag, "invalid code");
            ret = -1;
            break;
        }

        return ret;
    }

    /**
     * Calls enqueue repeatedly, with no delay and no retry limit, until it returns 0. The calling
     * thread therefore spins for as long as the queue refuses, and the method itself always
     * returns 0.
     */
    public static int enqueuePacket(byte type, byte[] data) {

        PacketQueue mpq = ClientThread.messageQueue;
        int ret = -1;

        // Retries until the packet has been queued
        do {
            ret = mpq.enqueue(type, data, 1);
            if(0 != ret){
                Logger.warn(logTag, "add to queue failed, try again");
            }
        } while (0 != ret);
        return 0;
    }
}
