/*
 * Encodes and decodes version payloads as a run of fields, each led by a one-byte subcode: 1 is a
 * 4-byte int version code, 2 a length-prefixed description, 3 a one-byte result, 4 a
 * length-prefixed extra text. The building constructors encode a ProtocolInfo and optional extra
 * text into the inherited data field at once. parseVersion and parseVersionResult walk a received
 * payload field by field, filling info, result and text for the getters. Length prefixes are
 * two-byte big-endian counts of the string's bytes.
 */
package com.evlerio.airkan.protocol;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.ProtocolInfo;

public class VersionData extends Packet {
    private String tag = "VersionData";

    /**
     * Starts as an empty ProtocolInfo so the parsers can fill it on an instance made with the
     * no-argument constructor.
     */
    private ProtocolInfo info = new ProtocolInfo();
    /**
     * Stays 1 until parseVersionResult reads a subcode 3 field.
     */
    private byte result = 1;
    /**
     * Null means no extra field is encoded; the two-argument constructor turns a null extra into
     * an empty string, so the field is then sent with zero length.
     */
    private String text = null;

    public VersionData() {
    }

    public VersionData(ProtocolInfo info) {
        this.info = info;

        buildVersionBytes();
    }

    public VersionData(ProtocolInfo info, String extra) {
        this.info = info;
        this.text = (extra == null) ? "" : extra;

        buildVersionBytes();
    }

    /**
     * Accepts subcodes 1, 2 and 4 in any order, and a repeated field overwrites the earlier value.
     * Returns 0 once the whole array is consumed, -1 on an unknown subcode or bad description
     * length; an empty array returns 0 with nothing set.
     */
    public int parseVersion(byte[] versionBytes) {
        int ret = 0;

        int byteIndex = 0;
        int dataLength = versionBytes.length;

        while (byteIndex < dataLength) {
            byte subCode = versionBytes[byteIndex];

            Logger.debug(tag, "subcode:" + subCode);

            switch (subCode) {
                case 1:
                    Logger.debug(tag, "to parse version, i:" + byteIndex);

                    byte[] versionByte = new byte[4];
                    // The four bytes after the subcode are read as a big-endian int, and the index
                    // then steps past all five.
                    System.arraycopy(versionBytes, byteIndex + 1, versionByte, 0, versionByte.length);

                    int version;
                    version = ByteUtil.bytesToInt(versionByte);
                    Logger.debug(tag, "version:" + version);
                    info.setCode(version);

                    byteIndex = byteIndex + 5;
                    break;
                case 4:
                    Logger.debug(tag, "to parse extra text, i:" + byteIndex);

                    byte[] extraLength = new byte[2];
                    System.arraycopy(versionBytes, byteIndex + 1, extraLength, 0, extraLength.length);
                    short extraLen;
                    // The layout is subcode, two length bytes, then that many text bytes; 04 00 02
                    // followed by two bytes sets text from those two bytes and advances the index
                    // by 5.
                    extraLen = ByteUtil.bytesToShort(extraLength);
                    byte[] extraByte = new byte[extraLen];
                    System.arraycopy(versionBytes, byteIndex + 3, extraByte, 0, extraByte.length);
                    this.text = new String(extraByte);

                    byteIndex = byteIndex + 3 + extraLen;
                    break;
                case 2:
                    Logger.debug(tag, "to parse version text, i:" + byteIndex);

                    byte[] verTextLen = new byte[2];
                    System.arraycopy(versionBytes, byteIndex + 1, verTextLen, 0, verTextLen.length);
                    short verTextLength;
                    verTextLength = ByteUtil.bytesToShort(verTextLen);
                    Logger.debug(tag, "ver text len:" + verTextLength);

                    // The index now points at the first text byte, so the bounds check below
                    // measures from there.
                    byteIndex = byteIndex + 3;

                    // A negative length (top bit set in the length bytes) or text running past the
                    // array end fails the whole parse.
                    if (verTextLength < 0) {
                        Logger.error(tag, "invalid data length error during parsing version text");
                        return -1;
                    } else if (verTextLength + byteIndex > versionBytes.length) {
                        Logger.error(tag, "data length error during parsing version text");
                        return -1;
                    }

                    byte[] verTextByte = new byte[verTextLength];
                    System.arraycopy(versionBytes, byteIndex, verTextByte, 0, verTextByte.length);
                    String verText = new String(verTextByte);
                    info.setDescription(verText);

                    byteIndex = byteIndex + verTextLength;
                    break;
                default:
                    Logger.error(tag, "subcode error");
                    ret = -1;
                    break;
            }

            // Parsing stops at the first unknown subcode, since without its size the next field's
            // start cannot be found.
            if (ret < 0) {
                return ret;
            }
        }
        Logger.debug(tag, "parse version data success.");

        return ret;
    }

    /**
     * Writes the code field, then the description if present, then the extra text if set; code 5
     * with description "ab" and no extra gives 01 00 00 00 05 02 00 02 61 62, ten bytes. The
     * result is both stored in data and returned.
     */
    private byte[] buildVersionBytes() {
        byte[] versionBytes = encodeIntField((byte) 1, info.getCode());

        byte[] verTextBytes = null;
        byte[] extraBytes = encodeStringField((byte) 4, text);

        if (info.getDescription() != null) {
            verTextBytes = encodeStringField((byte) 2, info.getDescription());
        }

        if (verTextBytes != null) {
            Logger.debug(tag, "make: ver and text.");
            data = ByteArrays.concat(versionBytes, verTextBytes);
        } else {
            data = versionBytes;
        }

        // encodeStringField never returns null, so text alone decides whether the extra field is
        // appended.
        if (text != null && extraBytes != null) {
            data = ByteArrays.concat(data, extraBytes);
        }

        Logger.debug(tag, "make version data success. len:" + data.length);

        return data;
    }

    /**
     * Same walk as parseVersion but accepts subcodes 1, 3 and 4, so a description field here fails
     * as an unknown subcode.
     */
    public int parseVersionResult(byte[] versionBytes) {
        int ret = 0;

        int byteIndex = 0;
        int dataLength = versionBytes.length;

        while (byteIndex < dataLength) {
            byte subCode = versionBytes[byteIndex];

            Logger.debug(tag, "subcode:" + subCode);

            switch (subCode) {
                case 1:
                    Logger.debug(tag, "to parse version, i:" + byteIndex);

                    byte[] versionByte = new byte[4];
                    System.arraycopy(versionBytes, byteIndex + 1, versionByte, 0, versionByte.length);

                    int version;
                    version = ByteUtil.bytesToInt(versionByte);
                    Logger.debug(tag, "version:" + version);
                    info.setCode(version);

                    byteIndex = byteIndex + 5;
                    break;
                case 3:
                    Logger.debug(tag, "to parse version res, i:" + byteIndex);

                    byte[] versionRes = new byte[1];
                    System.arraycopy(versionBytes, byteIndex + 1, versionRes, 0, versionRes.length);

                    byte res;
                    res = versionRes[0];
                    Logger.debug(tag, "res:" + res);
                    result = res;

                    // A result field is the subcode plus one byte, so the index advances by 2.
                    byteIndex = byteIndex + 2;
                    break;
                case 4:
                    Logger.debug(tag, "to parse extra text, i:" + byteIndex);

                    byte[] extraLength = new byte[2];
                    System.arraycopy(versionBytes, byteIndex + 1, extraLength, 0, extraLength.length);
                    short extraLen;
                    extraLen = ByteUtil.bytesToShort(extraLength);
                    byte[] extraByte = new byte[extraLen];
                    System.arraycopy(versionBytes, byteIndex + 3, extraByte, 0, extraByte.length);
                    this.text = new String(extraByte);

                    byteIndex = byteIndex + 3 + extraLen;
                    break;
                default:
                    Logger.error(tag, "subcode error");
                    ret = -1;
                    break;
            }

            if (ret < 0) {
                return ret;
            }
        }
        Logger.debug(tag, "parse version data success.");

        return ret;
    }

    public ProtocolInfo getInfo() {
        return info;
    }

    public byte getResult() {
        return result;
    }

    public static byte[] encodeIntField(byte subCode, int value) {
        byte[] valueBytes = ByteUtil.intToBytes(value);
        byte[] data = new byte[5];

        data[0] = subCode;
        System.arraycopy(valueBytes, 0, data, 1, valueBytes.length);

        return data;
    }

    /**
     * A null value is encoded as a zero-length field, so the output is always 3 bytes plus the
     * string's bytes in the platform default charset.
     */
    public static byte[] encodeStringField(byte subCode, String value) {
        byte[] valueBytes = null;
        if (value != null) {
            valueBytes = value.getBytes();
        } else {
            valueBytes = new byte[0];
        }
        byte[] extraLength = ByteUtil.shortToBytes((short) valueBytes.length);
        byte[] data = new byte[1 + 2 + valueBytes.length];

        data[0] = subCode;
        System.arraycopy(extraLength, 0, data, 1, extraLength.length);
        System.arraycopy(valueBytes, 0, data, 1 + 2, valueBytes.length);

        return data;
    }

    public String getText() {
        return text;
    }
}
