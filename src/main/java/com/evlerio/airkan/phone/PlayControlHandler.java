/*
 * Decodes play-control packets from the server and passes the supported ones to the video-service
 * callback in ClientThread. processPacket parses the bytes into a PlayControlPacket and switches
 * on the returned code. Responses, query results, reverse requests and inform messages go to the
 * callback; every other code is only logged. A reverse request is answered with an ack that
 * carries the callback's result, built in the same packet object and queued through enqueuePacket.
 * Some messages first call AirkanClientService.beginSession. A dead remote callback clears the
 * shared field.
 */
package com.evlerio.airkan.phone;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.PacketQueue;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelReverseRequest;
import com.evlerio.airkan.phone.callback.VideoServiceCallback;
import com.evlerio.airkan.protocol.PlayCtrlData;
import com.evlerio.airkan.protocol.PlayCtrlIdList;
import com.evlerio.airkan.protocol.PlayControlPacket;

public class PlayControlHandler {
    private static String logTag = "PlayCtrlHdl";

    public PlayControlHandler() {

    }


    /**
     * Returns the handled code (1 to 10, or 15), or -1 for a parse failure or an unlisted code.
     */
    public static int processPacket(byte[] packet) {
        PlayControlPacket ppa = new PlayControlPacket();
        // Read once per packet. Clearing the shared field later in this call does not affect the
        // local copy.
        VideoServiceCallback callback = ClientThread.sVideoServiceCallback;
        int ret;
        int nResult = -1;

        nResult = ppa.parse(packet);
        if (nResult < 0) {
            Logger.debug(logTag, "parse play control packet error.");
            return -1;
        }

        ret = nResult;

        // The byte cast means only the low 8 bits of the parse result choose the case.
        switch ((byte)ret) {
            case 1:
                Logger.debug(logTag, "does not support play");
                ret = 1;
                break;
            case 2:
                Logger.debug(logTag, "does not support stop");
                ret = 2;
                break;
            case 3:
                Logger.debug(logTag, "does not support pause");
                ret = 3;
                break;
            case 4:
                Logger.debug(logTag, "does not support resume");
                ret = 4;
                break;
            case 5:
                Logger.debug(logTag, "does not support seek");
                ret = 5;
                break;
            case 6:
                Logger.debug(logTag, "to process response");
                int id = ppa.getHeader().getId();
                    // In a response, the values from getSourceType and getSourceName are used as
                    // the error code and the message.
                    PlayCtrlData pcd = ppa.getData2();
                    byte error = pcd.getSourceType();
                    String msg = pcd.getSourceName();
                Logger.debug(logTag, "id[" + id + "] errcode[" + error + "] msg:" + msg);
                byte iId = PlayCtrlIdList.findIndex(id);
                if(iId > 0){
                    Logger.debug(logTag, "id found.");
                    // When the id maps to index 1 and the error code is non-zero, beginSession
                    // runs before the callback is notified. It runs even when no callback is
                    // registered.
                    if(1 == iId && 0 != error){
                        AirkanClientService.beginSession();
                    }
                    if(null != callback){
                        try {
                            callback.onStatusMessage(AppData.getRequestId(), iId, error, msg);
                            Logger.debug(logTag, "send response to activity");
                        } catch (DeadObjectException e){
                            Logger.warn(logTag, "sVideoServiceCallback dead:" + e.toString());
                            ClientThread.sVideoServiceCallback = null;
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
                // pcd2 is declared in case 8, but Java switch scope makes it visible in cases 9
                // and 15 as well. Those cases assign it before reading it, because jumping to
                // their label skips this initializer.
                PlayCtrlData pcd2 = ppa.getData2();
                ParcelQueryData ppqd = pcd2.getQueryData();
                if(null != callback){
                    try {
                        callback.onQueryResult(AppData.getRequestId(), ppqd);
                        Logger.debug(logTag, "send query result to activity");
                    } catch (DeadObjectException e){
                        Logger.warn(logTag, "sVideoServiceCallback dead:" + e.toString());
                        ClientThread.sVideoServiceCallback = null;
                    } catch (RemoteException e){
                        e.printStackTrace();
                    }
                } else {
                    Logger.warn(logTag, "callback is not available");
                }
                ret = 8;
                break;
            case 9:
                Logger.debug(logTag, "to parse reverse request");
                pcd2 = ppa.getData2();
                ParcelReverseRequest prr = pcd2.getReverseRequest();
                if(null != callback){
                    try {
                        // The int that onReverseRequest returns becomes the ack payload, wrapped
                        // in a PlayCtrlData built with a null first argument.
                        int result = callback.onReverseRequest(prr);
                        Logger.debug(logTag, "send reverse to activity");
                        PlayCtrlData playCtrlData = new PlayCtrlData(null, result, true);
                        // The ack reuses the request's header id. It is queued as type 3 only if
                        // the callback exists and returned normally; if makeReversePacket fails,
                        // nothing is sent.
                        int response = ppa.makeReversePacket(ppa.getHeader().getId(), playCtrlData);
                        if (response == 0) {
                            Logger.debug(logTag, "make ReverseRequest success");
                            byte[] data2 = ppa.getData();
                            enqueuePacket((byte) 3, data2);
                            Logger.debug(logTag, "add ReverseRequest ack to queue success");
                        } else {
                            Logger.debug(logTag, "make ReverseRequest ack failed");
                        }
                        Logger.debug(logTag, "call reverse request success");
                    } catch (DeadObjectException e){
                        Logger.warn(logTag, "sVideoServiceCallback dead:" + e.toString());
                        ClientThread.sVideoServiceCallback = null;
                    } catch (RemoteException e){
                        e.printStackTrace();
                    }
                } else {
                    Logger.warn(logTag, "callback is not available");
                }
                ret = 9;
                break;
            case 10:
                // An incoming ack is only logged; nothing is forwarded.
                Logger.debug(logTag, "to parse reverse request ack");
                ret = 10;
                break;
            case 15:
                Logger.debug(logTag, "to process inform");
                pcd2 = ppa.getData2();
                String message = pcd2.getParsedText();
                Logger.debug(logTag, "message:"+message);
                // beginSession runs on every inform message before the callback check.
                AirkanClientService.beginSession();
                if(null != callback){
                    try {
                        callback.onUriChanged(message);
                        Logger.debug(logTag, "send information to activity");
                    } catch (DeadObjectException e){
                        Logger.warn(logTag, "sVideoServiceCallback dead:" + e.toString());
                        ClientThread.sVideoServiceCallback = null;
                    } catch (RemoteException e){
                        e.printStackTrace();
                    }
                } else {
                    Logger.warn(logTag, "callback is not available");
                }
                ret = 15;
                break;
            default:
                Logger.debug(logTag, "invalid code");
                ret = -1;
                break;
        }

        return ret;
    }

    /**
     * Retries enqueue with no delay or retry limit until it returns 0, so the caller blocks for as
     * long as the queue refuses. Always returns 0.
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
