/*
 * Builds and parses playback control messages held in the inherited data field. Each message is 3
 * bytes of outer header, a 7-byte PlayCtrlHeader with a command code and payload length, then the
 * payload, so parse reads payloads from offset 10. parse decodes the header, dispatches on the
 * code to a PlayCtrlData parser, and returns that code on success or -1; the header and decoded
 * payload stay in fields for the getters. The make methods choose a code and hand off to
 * makeControlPacket, which builds both headers, joins them with the payload into data, and returns
 * 0 or -1.
 */
package com.evlerio.airkan.protocol;

import com.evlerio.airkan.common.Logger;
import com.evlerio.remotecontroller.packet.RCHeader;

/**
 * 播放控制Packet
 */
public class PlayControlPacket extends Packet {
    private String tag = "PlayCtrlPkt";
    /**
     * Replaced by parse and by makeControlPacket once that gets past its payload check, so it
     * reflects the last message handled.
     */
    private PlayCtrlHeader header = null;
    /**
     * Decoded payload of the last parsed message; parse assigns a new instance per payload-bearing
     * code and leaves it unchanged for codes 2 to 4, unknown codes and rejected lengths.
     */
    private PlayCtrlData data2 = null;

    /**
     * recvData is a whole received message including the 3 outer header bytes. Returns the command
     * code when the message is recognised and its payload decodes, otherwise -1.
     */
    public int parse(byte[] recvData) {
        int ret = -1;

        byte[] playHeader = new byte[7];
        try {
            // Skips the 3 outer header bytes; if recvData is too short the exception is only
            // logged and the header is built from the zero-filled buffer, so parsing carries on.
            System.arraycopy(recvData, 3, playHeader, 0, 7);
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.error(tag, "Parse PlayControlPacket failed by ArrayIndexOutOfBoundsException");
        }
        header = new PlayCtrlHeader(playHeader);
        Logger.verbose(tag, "play control header parsed");
        short length = header.getLength();
        // Rejects a declared payload longer than what arrived after the 10 header bytes; a length
        // of 5 needs recvData of at least 15 bytes.
        if (length + 3 + 7 > recvData.length) {
            Logger.debug(tag, "paly data length is not correct");
        } else {
            byte code = header.getCode();
            switch (code) {
                case 1:
                    Logger.debug(tag, "to parse play");
                    byte[] data = new byte[length];
                    // The payload starts right after the 3 outer and 7 play-control header bytes;
                    // false selects the non-music form of play data, which code 16 parses with
                    // true.
                    System.arraycopy(recvData, 10, data, 0, data.length);
                    data2 = new PlayCtrlData();
                    if (data2.parsePlayData(data, false) < 0) {
                        Logger.debug(tag, "parse play data control data failed.");
                    } else {
                        ret = 1;
                    }
                    break;
                // Stop, pause and resume carry no payload, so only the code is returned and data2
                // keeps its previous value.
                case 2:
                    Logger.debug(tag, "to parse stop");
                    ret = 2;
                    break;
                case 3:
                    Logger.debug(tag, "to parse pause");
                    ret = 3;
                    break;
                case 4:
                    Logger.debug(tag, "to parse resume");
                    ret = 4;
                    break;
                case 5:
                    Logger.debug(tag, "to parse seek");
                    // Seek always reads a fixed 5 bytes from offset 10, checked against recvData's
                    // actual size rather than the header length.
                    byte[] seekData = new byte[5];
                    if (recvData.length < 10 + seekData.length) {
                        Logger.debug(tag, "parse seek data control data failed.");
                        break;
                    }
                    System.arraycopy(recvData, 10, seekData, 0, seekData.length);
                    data2 = new PlayCtrlData();
                    if (data2.parseSeekData(seekData) < 0) {
                        Logger.debug(tag, "parse seek data control data failed.");
                    } else {
                        ret = 5;
                    }
                    break;
                case 6:
                    Logger.debug(tag, "to parse response");
                    byte[] response = new byte[length];
                    System.arraycopy(recvData, 10, response, 0, response.length);
                    data2 = new PlayCtrlData();
                    if (data2.parseSource(response) < 0) {
                        Logger.debug(tag, "parse response data control data failed.");
                    } else {
                        ret = 6;
                    }
                    break;
                case 7:
                    Logger.verbose(tag, "to parse query");
                    byte[] query = new byte[length];
                    System.arraycopy(recvData, 10, query, 0, query.length);
                    data2 = new PlayCtrlData();
                    if (data2.parseQuery(query) < 0) {
                        Logger.debug(tag, "parse query data control data failed.");
                    } else {
                        ret = 7;
                    }
                    break;
                case 8:
                    Logger.verbose(tag, "to parse query result");
                    byte[] queryRes = new byte[length];
                    System.arraycopy(recvData, 10, queryRes, 0, queryRes.length);
                    data2 = new PlayCtrlData();
                    if (data2.parseQueryData(queryRes) < 0) {
                        Logger.error(tag, "parse query result data control data failed.");
                    } else {
                        ret = 8;
                    }
                    break;
                // Volume here, and resolution (12) and source (13) below, each take the single
                // byte at offset 10; recvData.length <= 10 means that byte is absent.
                case 14:
                    Logger.debug(tag, "to parse set volume");
                    byte[] setVolume = new byte[1];
                    if (recvData.length <= 10) {
                        Logger.debug(tag, "parse set volume control data failed.");
                        break;
                    }
                    setVolume[0] = recvData[10];
                    data2 = new PlayCtrlData();
                    if (data2.getCtrlType(setVolume) < 0) {
                        Logger.debug(tag, "parse set volume control data failed.");
                    } else {
                        ret = 14;
                    }
                    break;
                // Codes 9 and 10 use different parsers: a request payload goes to
                // parseReverseRequest, an ack payload to parseStatus.
                case 9:
                    Logger.debug(tag, "to parse reverse request");
                    byte[] reverseReq = new byte[length];
                    System.arraycopy(recvData, 10, reverseReq, 0, reverseReq.length);
                    data2 = new PlayCtrlData();
                    if (data2.parseReverseRequest(reverseReq) < 0) {
                        Logger.error(tag, "parse reverse data control data failed.");
                    } else {
                        ret = 9;
                    }
                    break;
                case 10:
                    Logger.debug(tag, "to parse reverse request ack");
                    byte[] reverseData = new byte[length];
                    System.arraycopy(recvData, 10, reverseData, 0, reverseData.length);
                    data2 = new PlayCtrlData();
                    if (data2.parseStatus(reverseData) < 0) {
                        Logger.error(tag, "parse reverse ack data control data failed.");
                    } else {
                        ret = 10;
                    }
                    break;
                case 12:
                    Logger.debug(tag, "to parse set resolution");
                    byte[] setResolution = new byte[1];
                    if (recvData.length <= 10) {
                        Logger.debug(tag, "parse set resolution control data failed.");
                        break;
                    }
                    setResolution[0] = recvData[10];
                    data2 = new PlayCtrlData();
                    if (data2.getCtrlLevel(setResolution) < 0) {
                        Logger.debug(tag, "parse set resolution control data failed.");
                    } else {
                        ret = 12;
                    }
                    break;
                case 13:
                    Logger.debug(tag, "to parse set source");
                    byte[] setSource = new byte[1];
                    if (recvData.length <= 10) {
                        Logger.debug(tag, "parse set source control data failed.");
                        break;
                    }
                    setSource[0] = recvData[10];
                    data2 = new PlayCtrlData();
                    if (data2.getCtrlMode(setSource) < 0) {
                        Logger.debug(tag, "parse set source control data failed.");
                    } else {
                        ret = 13;
                    }
                    break;
                case 15:
                    Logger.debug(tag, "to parse inform");
                    byte[] informData = new byte[length];
                    System.arraycopy(recvData, 10, informData, 0, informData.length);
                    data2 = new PlayCtrlData();
                    if (data2.setParsedText(informData) < 0) {
                        Logger.debug(tag, "parse inform data failed.");
                    } else {
                        ret = 15;
                    }
                    break;
                case 16:
                    Logger.debug(tag, "to parse music play");
                    byte[] musicPlayData = new byte[length];
                    System.arraycopy(recvData, 10, musicPlayData, 0, musicPlayData.length);
                    data2 = new PlayCtrlData();
                    if (data2.parsePlayData(musicPlayData, true) < 0) {
                        Logger.debug(tag, "parse play data control data failed.");
                    } else {
                        ret = 16;
                    }
                    break;
                // Any code without a case, such as 11, leaves ret at -1.
                default:
                    Logger.debug(tag, "invalid code");
                    break;
            }
        }

        return ret;
    }

    public PlayCtrlData getData2() {
        return data2;
    }

    public PlayCtrlHeader getHeader() {
        return header;
    }

    /**
     * Code 16 marks music play and 1 ordinary play, matching the two parsePlayData modes in parse;
     * the result is makeControlPacket's 0 or -1.
     */
    public int makePlayPacket(PlayCtrlData data2, boolean isMusic) {
        int ret = 0;

        byte code = 1;
        if (isMusic) {
            code = 16;
        }
        ret = makeControlPacket(data2, code);

        Logger.debug(tag, "make play packet success");

        return ret;
    }

    /**
     * Builds a code 10 message, the code parse decodes through parseStatus, and puts sequence into
     * the play-control header through the three-argument PlayCtrlHeader constructor.
     */
    public int makeReversePacket(int sequence, PlayCtrlData data2) {
        int ret = 0;

        ret = makeControlPacket(sequence, data2, (byte) 10);

        Logger.verbose(tag, "make reverse packet success");

        return ret;
    }

    public int makeQueryPacket(PlayCtrlData data2) {
        int ret = 0;

        ret = makeControlPacket(data2, (byte) 7);

        Logger.verbose(tag, "make query packet success");

        return ret;
    }

    public int makeStopPacket() {
        int ret = 0;

        // Stop, pause and resume pass null data, so makeControlPacket writes length 0 and only the
        // two headers.
        ret = makeControlPacket(null, (byte) 2);

        Logger.verbose(tag, "make stop packet success");

        return ret;
    }

    public int makePausePacket() {
        int ret = 0;

        ret = makeControlPacket(null, (byte) 3);

        Logger.verbose(tag, "make pause packet success");

        return ret;
    }

    public int makeResumePacket() {
        int ret = 0;

        ret = makeControlPacket(null, (byte) 4);

        Logger.verbose(tag, "make resume packet success");

        return ret;
    }

    /**
     * Seek (5), resolution (12), source (13) and volume (14) builders log by result; the
     * PlayCtrlData passed in must already return encoded bytes from getData, or -1 comes back.
     */
    public int makeSeekPacket(PlayCtrlData data2) {
        int ret = 0;
        ret = makeControlPacket(data2, (byte) 5);
        if (ret == 0) {
            Logger.verbose(tag, "make seek packet success");
        } else {
            Logger.debug(tag, "make seek packet failed");
        }
        return ret;
    }

    public int makeResolutionPacket(PlayCtrlData data2) {
        int ret = 0;
        ret = makeControlPacket(data2, (byte) 12);
        if (ret == 0) {
            Logger.verbose(tag, "make resolution packet success");
        } else {
            Logger.debug(tag, "make resolution packet failed");
        }
        return ret;
    }

    public int makeSourcePacket(PlayCtrlData data2) {
        int ret = 0;
        ret = makeControlPacket(data2, (byte) 13);
        if (ret == 0) {
            Logger.verbose(tag, "make source packet success");
        } else {
            Logger.debug(tag, "make source packet failed");
        }
        return ret;
    }

    public int makeVolumePacket(PlayCtrlData data2) {
        int ret = 0;
        ret = makeControlPacket(data2, (byte) 14);
        if (ret == 0) {
            Logger.verbose(tag, "make volume packet success");
        } else {
            Logger.debug(tag, "make volume packet failed");
        }
        return ret;
    }

    /**
     * Takes the payload from data2.getData(), builds a PlayCtrlHeader from code and length and an
     * RCHeader of type 3 whose length covers the play-control header plus payload; with the 7
     * header bytes parse expects and a 5-byte payload, that length is 12. Returns 0 after storing
     * the message in the inherited data, or -1 if any part is null.
     */
    private int makeControlPacket(PlayCtrlData data2, byte code) {
        int ret = 0;
        short length = 0;
        byte[] data = null;
        // A null data2 is allowed and means a bare command, but a non-null data2 whose getData is
        // null is an error.
        if (data2 != null) {
            data = data2.getData();
            if (data == null) {
                Logger.error(tag, "data is null");
                return -1;
            }
            length = (short) data.length;
        }
        header = new PlayCtrlHeader(code, length);
        byte[] playCtrlHeader = header.getData();
        if (playCtrlHeader == null) {
            Logger.error(tag, "play control header is null");
            ret = -1;
        } else {
            short totalLength = (short) (length + playCtrlHeader.length);
            RCHeader aHeader = new RCHeader((byte) 3, totalLength);
            byte[] airkanHeader = aHeader.getData();
            if (airkanHeader == null) {
                Logger.error(tag, "airkan header is null");
                ret = -1;
            } else {
                // this.data is qualified because the local data shadows the inherited field; with
                // no payload only the two headers are joined.
                if (length == 0) {
                    this.data = ByteArrays.concat(airkanHeader, playCtrlHeader);
                } else {
                    this.data = ByteArrays.concat(airkanHeader, playCtrlHeader, data);
                }
                Logger.verbose(tag, "make play control packet success");
            }
        }
        return ret;
    }

    /**
     * Same steps as the two-argument form, except the sequence number also goes into the
     * PlayCtrlHeader.
     */
    private int makeControlPacket(int sequence, PlayCtrlData data2, byte code) {
        int ret = 0;
        short length = 0;
        byte[] data = null;
        if (data2 != null) {
            data = data2.getData();
            if (data == null) {
                Logger.error(tag, "data is null");
                return -1;
            }
            length = (short) data.length;
        }
        header = new PlayCtrlHeader(sequence, code, length);
        byte[] playCtrlHeader = header.getData();
        if (playCtrlHeader == null) {
            Logger.error(tag, "play control header is null");
            ret = -1;
        } else {
            short totalLength = (short) (length + playCtrlHeader.length);
            RCHeader aHeader = new RCHeader((byte) 3, totalLength);
            byte[] airkanHeader = aHeader.getData();
            if (airkanHeader == null) {
                Logger.error(tag, "airkan header is null");
                ret = -1;
            } else {
                if (length == 0) {
                    this.data = ByteArrays.concat(airkanHeader, playCtrlHeader);
                } else {
                    this.data = ByteArrays.concat(airkanHeader, playCtrlHeader, data);
                }
                Logger.verbose(tag, "make play control packet success");
            }
        }
        return ret;
    }
}
