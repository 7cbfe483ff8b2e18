/*
 * Builds and parses play-control packets, which nest a 7-byte PlayCtrlHeader inside a 3-byte
 * RCHeader and follow it with optional PlayCtrlData bytes. makePlayPacket sends type 1 through
 * makePlayControl, which sizes both headers from the payload and stores the joined bytes in the
 * inherited data array. parse reads the same layout back, picks a PlayCtrlData parser by the play
 * header's code, and returns that code or -1. The header and playData fields hold the most recent
 * build or parse and are exposed through the getters.
 */
package com.evlerio.remotecontroller.packet;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.protocol.ByteArrays;
import com.evlerio.airkan.protocol.Packet;
import com.evlerio.airkan.protocol.PlayCtrlData;
import com.evlerio.airkan.protocol.PlayCtrlHeader;

public class PlayCtrlPacket extends Packet {

    private String tag = "PlayCtrlPkt";
    private PlayCtrlHeader header = null;
    private PlayCtrlData playData = null;

    /**
     * Passes the play type 1 to makePlayControl and returns its result, 0 on success or -1.
     */
    public int makePlayPacket(PlayCtrlData playData) {
        int ret = makePlayControl(playData, (byte) 1);

        Logger.debug(tag, "make play packet success");
        return ret;
    }

    /**
     * A null playData is allowed and yields a header-only packet whose play header declares length
     * 0. A non-null playData whose getData is null fails with -1 before any header is built.
     */
    private int makePlayControl(PlayCtrlData playData, byte playControlType) {
        int ret = 0;
        byte[] playDataArray = null;
        short lengthData = 0;

        if (playData != null) {
            playDataArray = playData.getData();
            if (playDataArray == null) {
                Logger.error(tag, "data is null");
                return -1;
            }
            lengthData = (short) playDataArray.length;
        }

        header = new PlayCtrlHeader(playControlType, lengthData);

        byte[] playHeaderArray = header.getData();
        if (playHeaderArray == null) {
            Logger.error(tag, "play control header is null");
            ret = -1;
        } else {
            // The RC header length covers everything after the RC header itself: 20 data bytes
            // plus the 7-byte play header declare 27.
            short lengthPacket = (short) (lengthData + (short) playHeaderArray.length);

            RCHeader rcHeader = new RCHeader((byte) 3, lengthPacket);
            byte[] rcHeaderArray = rcHeader.getData();
            if (rcHeaderArray == null) {
                Logger.error(tag, "rc header is null");
                ret = -1;
            } else {
                // An empty payload skips the third array, so only the two headers are joined.
                if (lengthData == 0) {
                    data = ByteArrays.concat(rcHeaderArray, playHeaderArray);
                } else {
                    data = ByteArrays.concat(rcHeaderArray, playHeaderArray, playDataArray);
                }
                Logger.debug(tag, "make play control packet success");
            }
        }
        return ret;
    }

    /**
     * Returns the play header code 1, 2 or 3 when the matching PlayCtrlData parser succeeds, and
     * -1 on a too-short packet, an unknown code or a failed parse. A packet under 10 bytes makes
     * the header copy throw ArrayIndexOutOfBoundsException.
     */
    public int parse(byte[] packet) {
        int ret = -1;

        // 3-byte RC header followed by the 7-byte play control header
        byte[] playHeaderArray = new byte[7];
        System.arraycopy(packet, 3, playHeaderArray, 0,
                playHeaderArray.length);

        header = new PlayCtrlHeader(playHeaderArray);
        Logger.debug(tag, "play control header parsed");

        short lenData = header.getLength();
        Logger.debug(tag, "data length:" + lenData);
        // Rejects a declared length that would run past the end: with 10 header bytes, a 25-byte
        // packet accepts at most 15 data bytes.
        if (lenData + 3 + 7 > packet.length) {
            Logger.debug(tag, "paly data length is not correct");
            return ret;
        }

        // header has already been replaced at this point, but playData is replaced only inside a
        // known case. A packet that fails the length check or carries an unknown code therefore
        // leaves the earlier playData in place.
        switch (header.getCode()) {
            case 1:
                Logger.debug(tag, "to parse play");
                byte[] playDataArray = new byte[lenData];
                // Offset 10 is 3 + 7, the first byte past both headers, and each case copies
                // exactly lenData bytes from there.
                System.arraycopy(packet, 10,
                        playDataArray,
                        0, lenData);
                playData = new PlayCtrlData();
                int r = playData.parsePlayData(playDataArray, false);
                if (r < 0) {
                    Logger.debug(tag, "parse play data control data failed.");
                } else {
                    ret = 1;
                }
                break;
            case 2:
                Logger.debug(tag, "to parse response");
                byte[] dataArray = new byte[lenData];
                System.arraycopy(packet, 10,
                        dataArray,
                        0, lenData);
                playData = new PlayCtrlData();
                r = playData.parseSource(dataArray);
                if (r < 0) {
                    Logger.debug(tag, "parse response data control data failed.");
                } else {
                    ret = 2;
                }
                break;
            case 3:
                Logger.debug(tag, "to parse inform");
                byte[] playData2 = new byte[lenData];
                System.arraycopy(packet, 10,
                        playData2,
                        0, lenData);
                playData = new PlayCtrlData();
                int r2 = playData.setParsedText(playData2);
                if (r2 < 0) {
                    Logger.debug(tag, "parse inform data failed.");
                } else {
                    ret = 3;
                }
                break;
            default:
                Logger.debug(tag, "invalid code");
                break;
        }

        return ret;
    }

    public PlayCtrlData getPlayData() {
        return playData;
    }

    public PlayCtrlHeader getHeader() {
        return header;
    }
}
