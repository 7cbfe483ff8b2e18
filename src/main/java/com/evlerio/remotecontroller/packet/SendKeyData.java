/*
 * Serializes a KeyEvent's fields into a sequence of type-tagged fields and rebuilds a KeyEvent
 * from such bytes. The KeyEvent constructor copies the event's fields and encodes at once into the
 * inherited data array. Receivers use the no-argument constructor, then call parse to fill the
 * fields and build keyEvent. encodeInt, encodeLong and encodeString produce the tagged fields that
 * encode joins and parse walks. decode handles a separate form, a code byte plus an optional
 * remark string, and stores them in code and remark.
 */
package com.evlerio.remotecontroller.packet;

import android.view.KeyEvent;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.protocol.ByteArrays;
import com.evlerio.airkan.protocol.ByteUtil;
import com.evlerio.airkan.protocol.Packet;

public class SendKeyData extends Packet {

    private String tag = "SendKeyData";

    /**
     * code and remark are set only by decode and read through their getters.
     */
    private byte code = 0;
    private String remark = null;
    /**
     * Set at the end of a successful parse.
     */
    private KeyEvent keyEvent = null;

    /**
     * These mirror the KeyEvent fields. The KeyEvent constructor fills them before encoding, and
     * parse fills them while decoding.
     */
    private int mMetaState;
    private int mAction;
    private int mKeyCode;
    private int mScanCode;
    private int mRepeatCount;
    private int mFlags;
    private long mDownTime;
    private long mEventTime;
    private String mCharacters;
    private int mDeviceId;
    private int mSource;
    /**
     * Free text carried under type 12; encode omits it when it is null or empty.
     */
    private String extra;
    /*
     * Each field starts with a one-byte type. Int fields carry 4 bytes, long
     * fields 8 bytes, and string fields a 2-byte length followed by the bytes.
     */

    public SendKeyData() {

    }

    /**
     * Every field is read before encode runs, so data reflects the event as it was at
     * construction. getCharacters returns null except for ACTION_MULTIPLE events that carry
     * characters, and in that case type 9 is left out.
     */
    public SendKeyData(final KeyEvent event, final String extra) {
        this.mMetaState = event.getMetaState();
        this.mAction = event.getAction();
        this.mKeyCode = event.getKeyCode();
        this.mScanCode = event.getScanCode();
        this.mRepeatCount = event.getRepeatCount();
        this.mFlags = event.getFlags();
        this.mDownTime = event.getDownTime();
        this.mEventTime = event.getEventTime();
        this.mCharacters = event.getCharacters();
        this.mDeviceId = event.getDeviceId();
        this.mSource = event.getSource();
        this.extra = extra;

        encode();
    }

    /**
     * Walks the array one tagged field at a time, advancing i by 1 plus the field's width until i
     * reaches the end. It returns 0 after building keyEvent, or -1 on an unknown type or a bad
     * string length. Fields may come in any order and a repeated type overwrites the earlier
     * value. An absent type keeps whatever the field held, which is 0 for a fresh object. A -1
     * return leaves keyEvent unchanged, but fields parsed before the failure stay set.
     */
    public int parse(final byte[] data) {
        int ret = 0;
        int i = 0;

        while (i < data.length) {
            byte subType = data[i];
            Logger.debug(tag, "subcode:" + subType);
            switch (subType) {
                case 1:
                    byte[] metaState = new byte[4];
                    // A fixed-width field cut short by the end of the array makes System.arraycopy
                    // throw ArrayIndexOutOfBoundsException.
                    System.arraycopy(data, i + 1, metaState, 0,
                            metaState.length);
                    mMetaState = ByteUtil.bytesToInt(metaState);
                    Logger.debug(tag, "mMetaState:" + mMetaState);
                    // Skips the type byte and the 4 value bytes, so a field at i = 0 moves i to 5.
                    i += 5;
                    break;
                case 2:
                    byte[] action = new byte[4];
                    System.arraycopy(data, i + 1, action, 0,
                            action.length);
                    mAction = ByteUtil.bytesToInt(action);
                    Logger.debug(tag, "mAction:" + mAction);
                    i += 5;
                    break;
                case 3:
                    byte[] keyCode = new byte[4];
                    System.arraycopy(data, i + 1, keyCode, 0,
                            keyCode.length);
                    mKeyCode = ByteUtil.bytesToInt(keyCode);
                    Logger.debug(tag, "mKeyCode:" + mKeyCode);
                    i += 5;
                    break;
                case 4:
                    byte[] scanCode = new byte[4];
                    System.arraycopy(data, i + 1, scanCode, 0,
                            scanCode.length);
                    mScanCode = ByteUtil.bytesToInt(scanCode);
                    Logger.debug(tag, "mScanCode:" + mScanCode);
                    i += 5;
                    break;
                case 5:
                    byte[] repeatCount = new byte[4];
                    System.arraycopy(data, i + 1, repeatCount, 0,
                            repeatCount.length);
                    mRepeatCount = ByteUtil.bytesToInt(repeatCount);
                    Logger.debug(tag, "mRepeatCount:" + mRepeatCount);
                    i += 5;
                    break;
                case 6:
                    byte[] flags = new byte[4];
                    System.arraycopy(data, i + 1, flags, 0,
                            flags.length);
                    mFlags = ByteUtil.bytesToInt(flags);
                    Logger.debug(tag, "mFlags:" + mFlags);
                    i += 5;
                    break;
                case 7:
                    // Long fields carry 8 bytes, so the step is 9; a long at i = 40 moves i to 49.
                    byte[] downTime = new byte[8];
                    System.arraycopy(data, i + 1, downTime, 0,
                            downTime.length);
                    mDownTime = ByteUtil.bytesToLong(downTime);
                    Logger.debug(tag, "mDownTime:" + mDownTime);
                    i += 9;
                    break;
                case 8:
                    byte[] eventTime = new byte[8];
                    System.arraycopy(data, i + 1, eventTime, 0,
                            eventTime.length);
                    mEventTime = ByteUtil.bytesToLong(eventTime);
                    Logger.debug(tag, "mEventTime:" + mEventTime);
                    i += 9;
                    break;
                case 9:
                    Logger.debug(tag, "to parse charaters, i:" + i);
                    byte[] charactersLen = new byte[2];
                    System.arraycopy(data, i + 1, charactersLen, 0,
                            charactersLen.length);
                    short len = ByteUtil.bytesToShort(charactersLen);
                    Logger.debug(tag, "characters len:" + len);

                    // Moves past the type byte and the 2-byte length, so i now points at the first
                    // text byte.
                    i += 3;

                    // A negative length is rejected here because it cannot size an array.
                    if (len < 0) {
                        Logger.error(tag, "invalid data length error during parsing characters");
                        return -1;
                    }
                    // Rejects text that reaches past the end: at i = 61 with len 5 the array must
                    // hold at least 66 bytes.
                    if (len + i > data.length) {
                        Logger.error(tag, "data length error during parsing characters");
                        return -1;
                    }
                    byte[] charactersArray = new byte[len];
                    System.arraycopy(data, i, charactersArray, 0, charactersArray.length);
                    // Bytes are decoded with the platform default charset, the same one
                    // String.getBytes uses in encodeString.
                    mCharacters = new String(charactersArray);
                    i += len;
                    break;
                case 10:
                    byte[] deviceId = new byte[4];
                    System.arraycopy(data, i + 1, deviceId, 0,
                            deviceId.length);
                    mDeviceId = ByteUtil.bytesToInt(deviceId);
                    Logger.debug(tag, "mDeviceId:" + mDeviceId);
                    i += 5;
                    break;
                case 11:
                    byte[] source = new byte[4];
                    System.arraycopy(data, i + 1, source, 0,
                            source.length);
                    mSource = ByteUtil.bytesToInt(source);
                    Logger.debug(tag, "mSource:" + mSource);
                    i += 5;
                    break;
                case 12:
                    Logger.debug(tag, "to parse extra, i:" + i);
                    byte[] extraLen = new byte[2];
                    System.arraycopy(data, i + 1, extraLen, 0,
                            extraLen.length);
                    // Reuses len declared in case 9, since all cases of a Java switch share one
                    // scope.
                    len = ByteUtil.bytesToShort(extraLen);
                    Logger.debug(tag, "extra len:" + len);

                    i += 3;

                    if (len < 0) {
                        Logger.error(tag, "invalid data length error during parsing extra");
                        return -1;
                    }
                    if (len + i > data.length) {
                        Logger.error(tag, "data length error during parsing extra");
                        return -1;
                    }
                    byte[] extraArray = new byte[len];
                    System.arraycopy(data, i, extraArray, 0, extraArray.length);
                    extra = new String(extraArray);
                    i += len;
                    break;
                default:
                    Logger.error(tag, "subcode error");
                    return -1;
            }
        }

        // Only the ten numeric fields go into the KeyEvent; mCharacters and extra stay in their
        // own fields. The argument order follows the ten-argument KeyEvent constructor, not the
        // type order on the wire.
        keyEvent = new KeyEvent(mDownTime, mEventTime, mAction, mKeyCode,
                mRepeatCount, mMetaState, mDeviceId, mScanCode, mFlags,
                mSource);

        Logger.debug(tag, "parse send data success.");
        return ret;
    }

    /**
     * Always emits the ten fixed fields, types 1 to 8 and then 10 and 11: eight 5-byte ints and
     * two 9-byte longs, 58 bytes in all. Types 9 and 12 follow only when their strings are
     * non-empty; characters "ab" would add 5 bytes, making 63.
     */
    private byte[] encode() {

        byte[] metaStateData = encodeInt((byte) 1, mMetaState);
        byte[] actionData = encodeInt((byte) 2, mAction);
        byte[] keyCodeData = encodeInt((byte) 3, mKeyCode);
        byte[] scanCodeData = encodeInt((byte) 4, mScanCode);
        byte[] repeatCountData = encodeInt((byte) 5, mRepeatCount);
        byte[] flagsData = encodeInt((byte) 6, mFlags);
        byte[] downTimeData = encodeLong((byte) 7, mDownTime);
        byte[] eventTimeData = encodeLong((byte) 8, mEventTime);
        byte[] deviceIdData = encodeInt((byte) 10, mDeviceId);
        byte[] sourceData = encodeInt((byte) 11, mSource);
        byte[] charactersData = new byte[0];
        byte[] extraData = new byte[0];

        // Null and empty strings are both left out, so a receiver cannot tell them apart, and its
        // parse leaves the matching field untouched.
        if (mCharacters != null && mCharacters.length() > 0) {
            charactersData = encodeString((byte) 9, mCharacters);
        }

        if (extra != null && extra.length() > 0) {
            extraData = encodeString((byte) 12, extra);
        }

        // Three concat calls lay out the fixed fields first, then characters, then extra.
        data = ByteArrays.concat(metaStateData, actionData, keyCodeData, scanCodeData,
                repeatCountData, flagsData);
        data = ByteArrays.concat(data, downTimeData, eventTimeData, deviceIdData, sourceData);
        data = ByteArrays.concat(data, charactersData, extraData);

        Logger.debug(tag, "make send data success. len:" + data.length);
        return data;
    }

    /**
     * An empty array makes data[0] throw ArrayIndexOutOfBoundsException. A single-byte array sets
     * only code and leaves remark as it was. Any array with at least one byte returns 0.
     */
    public int decode(byte[] data) {
        code = data[0];

        if (data.length > 1) {
            byte[] remarkArray = new byte[data.length - 1];
            System.arraycopy(data, 1, remarkArray, 0, data.length - 1);
            remark = new String(remarkArray);
        }

        return 0;
    }

    public byte getCode() {
        return code;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Produces 9 bytes: the type followed by the first 8 bytes from ByteUtil.longToBytes. A
     * shorter result would make arraycopy throw.
     */
    public static byte[] encodeLong(byte type, long data) {

        byte[] dataArray = ByteUtil.longToBytes(data);
        byte[] source = new byte[9];
        source[0] = type;
        System.arraycopy(dataArray, 0, source, 1, 8);

        return source;
    }

    /**
     * Produces 5 bytes: the type, then the first 4 bytes of ByteUtil.intToBytes.
     */
    public static byte[] encodeInt(byte type, int data) {

        byte[] code = ByteUtil.intToBytes(data);
        byte[] source = new byte[5];
        source[0] = type;
        System.arraycopy(code, 0, source, 1, 4);

        return source;
    }

    /**
     * Produces the type, a 2-byte length from ByteUtil.shortToBytes and the text bytes, so "ab"
     * becomes 5 bytes with length 2. A null string encodes as length 0. The length is cast to
     * short, so text over 32767 encoded bytes does not keep its size.
     */
    public static byte[] encodeString(byte type, String data) {

        byte[] dataArray;
        if (data == null) {
            dataArray = new byte[0];
        } else {
            dataArray = data.getBytes();
        }

        byte[] dataLenArray = ByteUtil.shortToBytes((short) (dataArray.length));
        byte[] source = new byte[dataArray.length + 3];
        source[0] = type;
        System.arraycopy(dataLenArray, 0, source, 1,
                2);
        System.arraycopy(dataArray, 0, source,
                3, dataArray.length);

        return source;
    }

}
