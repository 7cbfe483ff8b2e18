/*
 * Decodes a send-key packet and acts only on its response form. The header id is mapped through
 * KeyIndexTable. If it is found, the key data's error code and remark go to the video service
 * callback's onDataSent with the current session id. A request returns 1 without action, a
 * response returns 2 whatever the delivery outcome, and a parse error or any other code returns
 * -1. A dead callback clears ClientThread's shared callback field.
 */
package com.evlerio.remotecontroller.phone;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.evlerio.airkan.common.Logger;
import com.evlerio.remotecontroller.packet.KeyIndexTable;
import com.evlerio.remotecontroller.packet.SendKeyData;
import com.evlerio.remotecontroller.packet.SendKeyPacket;
import com.evlerio.remotecontroller.phone.callback.RcServiceCallback;

public class RemoteControlHandler {

    private static String logTag = "RCHandler";

    public static int handleRemoteControlPacket(byte[] packet) {

        SendKeyPacket sendKeyPacket = new SendKeyPacket();
        // Read once so the null check and the call use the same reference.
        RcServiceCallback callback = ClientThread.videoServiceCallback;
        int cmd;
        String msg;

        cmd = sendKeyPacket.parse(packet);
        if (cmd < 0) {
            Logger.debug(logTag, "parse play control packet error.");
            return -1;
        }
        // Narrowed to a byte, so only the low 8 bits of the parse result choose the case.
        switch ((byte) cmd) {
            case 1: // request
                Logger.debug(logTag, "does not support send");
                return 1;
            case 2: // response
                Logger.debug(logTag, "to process response");

                byte errValue;
                int id = sendKeyPacket.getHeader().getId();
                SendKeyData pcData= sendKeyPacket.getKeyData();

                // The key data's code byte is reported as the error value and its remark as the
                // message.
                errValue = pcData.getCode();
                msg = pcData.getRemark();

                Logger.debug(logTag, "id[" + id + "] errcode[" + errValue + "] msg:" + msg);

                // Only a positive index counts as found; otherwise the raw id is logged and
                // nothing is reported.
                byte realIdValue = KeyIndexTable.indexOfKeyId(id);
                if(realIdValue > 0){
                    Logger.debug(logTag, "id found.");
                    if(null != callback){
                        try {
                            callback.onDataSent(SessionIds.getSessionId(), realIdValue, errValue, msg);
                            Logger.debug(logTag, "send response to activity");
                        }catch(DeadObjectException e){
                            Logger.warn(logTag, "sVideoServiceCallback dead:" + e.toString());
                            // Clears the shared field so later packets skip the dead binder.
                            ClientThread.videoServiceCallback = null;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }else{
                        Logger.warn(logTag, "callback is not available");
                    }

                }else{
                    Logger.debug(logTag, "id not found:" + id);
                }

                return 2;

            default:
                Logger.warn(logTag, "invalid code");
                return -1;
        }
    }
}
