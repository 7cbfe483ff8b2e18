/*
 * Decodes a play-control packet and routes it by command code. A parse failure or unknown code
 * returns -1, and a request is only logged and returns 1. A response is reported to the video
 * service callback with the current session id and returns 2, and an inform carries text that is
 * forwarded as a message and returns 3. The callback is read once from ClientThread's shared
 * static field. If a remote call reports the far side dead, that shared field is cleared, so later
 * handlers find no callback.
 */
package com.evlerio.remotecontroller.phone;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.protocol.PlayCtrlData;
import com.evlerio.airkan.protocol.PlayCtrlIdList;
import com.evlerio.remotecontroller.packet.PlayCtrlPacket;
import com.evlerio.remotecontroller.phone.callback.RcServiceCallback;

public class PlayControlHandler {

    private static String logTag = "PlayCtrlHdl";

    public static int handlePlayControlPacket(byte[] packet) {

        PlayCtrlPacket playCtrlPacket = new PlayCtrlPacket();
        // Captured once so the null check and the remote calls below use the same reference even
        // if another thread replaces the shared field.
        RcServiceCallback callback = ClientThread.videoServiceCallback;
        int cmd;
        String msg;

        cmd = playCtrlPacket.parse(packet);
        if(cmd < 0) {
            Logger.debug(logTag, "parse play control packet error.");
            return -1;
        }
        // The parse result is narrowed to a byte before matching, so only its low 8 bits select
        // the case; for example 258 would match case 2.
        switch ((byte) cmd) {
            case 1: // request
                Logger.debug(logTag, "does not support play");
                return 1;
            case 2: // response
                Logger.debug(logTag, "to process response");

                byte errValue;
                int id = playCtrlPacket.getHeader().getId();
                PlayCtrlData pcData = playCtrlPacket.getPlayData();

                // A response carries its error code in the data's source-type byte and its message
                // in the source-name field.
                errValue = pcData.getSourceType();
                msg = pcData.getSourceName();

                Logger.debug(logTag, "id[" + id + "] errcode[" + errValue + "] msg:" + msg);

                // Maps the header id to a local index; only a positive index counts as found,
                // otherwise the response is logged and dropped.
                byte realIdValue = PlayCtrlIdList.findIndex(id);
                if(realIdValue > 0){
                    Logger.debug(logTag, "id found.");
                    if(null != callback){
                        try {
                            callback.onDataReceived(SessionIds.getSessionId(), realIdValue, errValue, msg);
                            Logger.debug(logTag, "send response to activity");
                        }catch(DeadObjectException e){
                            Logger.warn(logTag, "sVideoServiceCallback dead:" + e.toString());
                            // Clears the shared field, not just the local copy, so later packets
                            // stop calling the dead binder.
                            ClientThread.videoServiceCallback = null;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }else{
                        Logger.warn(logTag, "callback is not available");
                    }

                }else{
                    Logger.warn(logTag, "id not found.");
                }

                // Returns 2 whether or not the callback was reached.
                return 2;

            case 3: // inform
                Logger.debug(logTag, "to process inform");
                // Inform packets carry parsed text rather than an id and error code, so no index
                // lookup is done.
                msg = playCtrlPacket.getPlayData().getParsedText();
                Logger.debug(logTag, "message:" + msg);

                if(null != callback){
                    try {
                        callback.onMessage(msg);
                        Logger.debug(logTag, "send information to activity");
                    }catch(DeadObjectException e){
                        Logger.warn(logTag, "sVideoServiceCallback dead:" + e.toString());
                        ClientThread.videoServiceCallback = null;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }else{
                    Logger.warn(logTag, "callback is not available");
                }

                return 3;
            default:
                Logger.debug(logTag, "invalid code");
                return -1;
        }
    }
}
