package com.evlerio.airkan.protocol;

import com.evlerio.airkan.common.Logger;
import com.evlerio.remotecontroller.packet.RCHeader;

/**
 * Photo control packet (Airkan type 9): the 7-byte control header [code][id:4][len:2] as for play
 * control, then the BottomBarPopup payload. Codes 1 request, 2 offer, 3 push, 4 show, 5 clean,
 * 6 response, 7 query, 8 query result, 9 close, 10 pull come from the handlers; the codes of view
 * sync (11), rotate (12), handle map (13, as its response) and the new show (14) are not recoverable
 * from the code and are given here.
 */
public class PhotoCtrlPacket extends Packet {
    private String tag = "PhotoCtrlPkt";
    private static int idCounter = 0;
    private PlayCtrlHeader header = null;
    private BottomBarPopup payload = null;

    public int parse(byte[] recvData) {
        if (recvData == null || recvData.length < 10) {
            Logger.error(tag, "photo control packet too short");
            return -1;
        }
        byte[] head = new byte[7];
        System.arraycopy(recvData, 3, head, 0, 7);
        header = new PlayCtrlHeader(head);
        int length = header.getLength();
        if (length < 0 || length + 10 > recvData.length) {
            Logger.debug(tag, "photo data length is not correct");
            return -1;
        }
        byte[] body = new byte[length];
        System.arraycopy(recvData, 10, body, 0, length);
        payload = new BottomBarPopup(body);
        int r = 0;
        byte code = header.getCode();
        switch (code) {
            case 2:
                r = payload.parseOfferData(body);
                break;
            case 6:
                r = payload.parseErrorCode(body);
                break;
            case 8:
                r = payload.parseQueryResult(body);
                break;
            case 10:
                r = payload.parseHandles(body);
                break;
            default:
                break;
        }
        if (r < 0) {
            Logger.error(tag, "parse photo control data failed, code:" + code);
            return -1;
        }
        return code;
    }

    public BottomBarPopup getPayloadData() {
        return payload;
    }

    public PlayCtrlHeader getHeader() {
        return header;
    }

    public int makeRequest(BottomBarPopup p) {
        return make(p, (byte) 1, -1);
    }

    public int makePushList(BottomBarPopup p) {
        return make(p, (byte) 3, -1);
    }

    public int makeShow(BottomBarPopup p) {
        return make(p, (byte) 4, -1);
    }

    public int makeCleanList(BottomBarPopup p) {
        return make(p, (byte) 5, -1);
    }

    public int makeResponse(int sequence, BottomBarPopup p) {
        return make(p, (byte) 6, sequence);
    }

    public int makeQuery(BottomBarPopup p) {
        return make(p, (byte) 7, -1);
    }

    public int makeClose(BottomBarPopup p) {
        return make(p, (byte) 9, -1);
    }

    public int makePhotoViewReset(BottomBarPopup p) {
        return make(p, (byte) 11, -1);
    }

    public int makeRotate(BottomBarPopup p) {
        return make(p, (byte) 12, -1);
    }

    public int makeBuildHandleMap(BottomBarPopup p) {
        return make(p, (byte) 13, -1);
    }

    public int makeShowWithNewWay(BottomBarPopup p) {
        return make(p, (byte) 14, -1);
    }

    // a new request (sequence -1) takes the next id and is recorded for its response
    private int make(BottomBarPopup p, byte code, int sequence) {
        byte[] body = p.getData();
        if (body == null) {
            Logger.error(tag, "data is null");
            return -1;
        }
        int id = sequence;
        if (sequence < 0) {
            synchronized (PhotoCtrlPacket.class) {
                id = ++idCounter;
            }
            PhotoCtrlIdList.setId(code, id);
        }
        header = new PlayCtrlHeader(id, code, (short) body.length);
        RCHeader airkanHeader = new RCHeader((byte) 9, (short) (body.length + 7));
        data = ByteArrays.concat(airkanHeader.getData(), header.getData(), body);
        return 0;
    }
}
