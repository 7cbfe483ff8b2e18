package com.evlerio.airkan.protocol;

import com.evlerio.airkan.common.Logger;

/**
 * The "Evlerio video info" block of a play request: [6][len][10][media id:8][11][ci:4][9][source:1],
 * with the sub-codes the query result uses for the same values.
 */
public class VideoInfo {
    private String tag = "VideoInfo";
    private long mediaId = 0;
    private int ci = 0;
    private byte source = 0;

    public VideoInfo() {
    }

    public VideoInfo(long mediaId, int ci, byte source) {
        this.mediaId = mediaId;
        this.ci = ci;
        this.source = source;
    }

    public int parse(byte[] bytes) {
        int i = 0;
        while (i < bytes.length) {
            byte[] tmp;
            switch (bytes[i]) {
                case 10:
                    if (i + 9 > bytes.length) {
                        return -1;
                    }
                    tmp = new byte[8];
                    System.arraycopy(bytes, i + 1, tmp, 0, 8);
                    mediaId = ByteUtil.bytesToLong(tmp);
                    i += 9;
                    break;
                case 11:
                    if (i + 5 > bytes.length) {
                        return -1;
                    }
                    tmp = new byte[4];
                    System.arraycopy(bytes, i + 1, tmp, 0, 4);
                    ci = ByteUtil.bytesToInt(tmp);
                    i += 5;
                    break;
                case 9:
                    if (i + 2 > bytes.length) {
                        return -1;
                    }
                    source = bytes[i + 1];
                    i += 2;
                    break;
                default:
                    Logger.error(tag, "subcode error");
                    return -1;
            }
        }
        return 0;
    }

    public byte[] toBytes() {
        byte[] body = ByteArrays.concat(PlayCtrlData.packLong((byte) 10, mediaId),
                PlayCtrlData.packInt((byte) 11, ci), PlayCtrlData.packPair((byte) 9, source));
        return ByteArrays.concat(new byte[]{6, (byte) body.length}, body);
    }
}
