package com.evlerio.airkan.protocol;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoInfo;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.photo.ParcelSliderType;

import java.util.ArrayList;
import java.util.List;

public class BottomBarPopup extends DeleteConfirmPopup {
    private String tag = "PhotoCtrlData";
    private int tcpPort = 0;
    private short screenWidth = 0;
    private short screenHeight = 0;
    private int photoSdkVersion = 100;
    private byte errorCode;
    private String errorMessage;
    private ParcelPhotoQueryData queryData = null;
    private int[] handles = null;
    private ParcelSliderType[] sliderTypes = null;
    private ParcelPhotoInfo[] photoInfos = null;
    private byte showType = 1;
    private byte showSubtype = 1;
    private short showHandle = 0;
    private byte sliderShowType = 0;
    private boolean clean = false;
    private short cleanHandle = -1;
    private String deviceName = null;
    private String mobileIp = null;
    private int viewParams[] = null;
    private float scale = 1;
    private short rotation;
    private short syncVersion = 256;
    private int checkedHandle = 0;
    private boolean flipped = false;
    private float rotationAngle = 0;
    private int syncTime = 0;

    public BottomBarPopup() {
        this.errorMessage = null;
        this.errorCode = 0;
    }

    public BottomBarPopup(byte errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        makeErrorCode();
    }

    public BottomBarPopup(int rotation, boolean flipped, float rotationAngle) {
        this.errorMessage = null;
        this.errorCode = 0;
        this.rotation = (short) rotation;
        this.flipped = flipped;
        this.rotationAngle = rotationAngle;
        makeRotate();
    }

    public BottomBarPopup(String deviceInfo, boolean isDeviceName) {
        this.errorMessage = null;
        this.errorCode = 0;
        if (isDeviceName) {
            deviceName = deviceInfo;
            Logger.debug(tag, "device name:" + deviceName);
            makeDeviceName();
        } else {
            mobileIp = deviceInfo;
            makeMobileIp();
        }
    }

    @Override
    public int parseOfferData(byte data[]) {
        int i = 0;
        while (i < data.length) {
            byte bytType = data[i];
            Logger.debug(tag, "photo ctrl data type:" + (int) bytType);
            byte[] dst = null;
            switch (bytType) {
                case 1: {
                    if (!hasBytes(data, i + 1, 4)) {
                        Logger.error(tag, "data length error during parsing offer data");
                        return -1;
                    }
                    dst = new byte[4];
                    System.arraycopy(data, i + 1, dst, 0, 4);
                    tcpPort = ByteUtil.bytesToInt(dst);
                    Logger.debug(tag, "tcp port:" + tcpPort);
                    i += 5;
                }
                break;
                case 2: {
                    if (!hasBytes(data, i + 1, 2)) {
                        Logger.error(tag, "data length error during parsing offer data");
                        return -1;
                    }
                    dst = new byte[2];
                    System.arraycopy(data, i + 1, dst, 0, 2);
                    screenWidth = ByteUtil.bytesToShort(dst);
                    Logger.debug(tag, "screen width:" + screenWidth);
                    i += 3;
                }
                break;
                case 3: {
                    Logger.debug(tag, "to parse height, i:" + i);
                    if (!hasBytes(data, i + 1, 2)) {
                        Logger.error(tag, "data length error during parsing offer data");
                        return -1;
                    }
                    dst = new byte[2];
                    System.arraycopy(data, i + 1, dst, 0, 2);
                    screenHeight = ByteUtil.bytesToShort(dst);
                    Logger.debug(tag, "screen height:" + screenHeight);
                    i += 3;
                }
                break;
                case 4: {
                    Logger.debug(tag, "to parse photo sdk version, i:" + i);
                    if (!hasBytes(data, i + 1, 4)) {
                        Logger.error(tag, "data length error during parsing offer data");
                        return -1;
                    }
                    dst = new byte[4];
                    System.arraycopy(data, i + 1, dst, 0, 4);
                    photoSdkVersion = ByteUtil.bytesToInt(dst);
                    Logger.debug(tag, "photo sdk version:" + photoSdkVersion);
                    i += 5;
                }
                break;
                default:
                    Logger.error(tag, "subcode error");
                    return -1;
            }
        }

        Logger.debug(tag, "parse offer data success.");

        return 0;
    }

    // 清除图片
    public BottomBarPopup(boolean clean, int show_phtot_handle) {
        this.clean = clean;
        showHandle = (short) show_phtot_handle;
        makeCleanData();
    }

    /*
        clean被设成true，只发送byte 1给remote
        clean被设成false，需要remote清理的图片handle
     */
    @Override
    public int parseCleanData(byte[] data) {
        Logger.debug(tag, "parse clean data:" + data.length);
        if (4 == data.length) {
            Logger.debug(tag, "parse clean data:" + data[0] + ", " + data[1] + ", " + data[2] + ", " + data[3]);
        }

        if (0 < data.length) {
            if (true == (1 == data[0])) {
                clean = true;
            } else if (true == (0 == data[0]) & (4 == data.length)) {
                clean = false;
                if (data[1] != 10) {
                    return -2;
                }
                byte handle[] = new byte[2];
                System.arraycopy(data, 2, handle, 0, 2);
                cleanHandle = ByteUtil.bytesToShort(handle);
            }
            Logger.debug(tag, "parse clean data success.");
            return 0;
        }
        return -1;
    }

    public byte[] makeCleanData() {
        if (clean) {
            data = new byte[1];
            data[0] = 1;
        } else {
            byte[] handle = encodeHandle((byte) 10, showHandle);
            data = new byte[1];
            data[0] = 0;
            data = ByteArrays.concat(data, handle);
            Logger.debug(tag, "make clean data success. len:" + data.length);
        }
        return data;
    }

    public BottomBarPopup(ParcelPhotoInfo[] photoInfo) {
        this.errorMessage = null;
        this.errorCode = 0;
        photoInfos = photoInfo;
        makePushData();
    }

    @Override
    public int parsePhotoPush(byte data[]) {
        if (0 == data.length) {
            Logger.error(tag, "data length error during parsing photo push");
            return -1;
        }
        byte count = data[0];
        if (count < 0) {
            Logger.error(tag, "count error during parsing photo push");
            return -1;
        }
        photoInfos = (ParcelPhotoInfo[]) ParcelPhotoInfo.CREATOR.newArray(count);
        for (int k = 0; k < count; k++) {
            photoInfos[k] = new ParcelPhotoInfo();
        }
        int i = 1;
        int index = 0;
        while (true) {
            if ((i >= data.length) || (index >= count)) {
                break;
            }

            int dataLen = data[i];
            int j = 0;
            i++;
            while (j < dataLen) {
                if (i + j >= data.length || index >= count) {
                    Logger.error(tag, "data length error during parsing photo push");
                    return -1;
                }
                byte bytType = data[i + j];
                Logger.debug(tag, "photo ctrl data type:" + (int) bytType);
                switch (bytType) {
                    case 10: {
                        if (!hasBytes(data, i + j + 1, 2)) {
                            Logger.error(tag, "data length error during parsing photo push");
                            return -1;
                        }
                        byte[] dst = new byte[2];
                        System.arraycopy(data, i + j + 1, dst, 0, 2);
                        photoInfos[index].handle = ByteUtil.bytesToShort(dst);
                        Logger.debug(tag, "file handle:" + (short) photoInfos[index].handle);
                        j += 3;
                    }
                    break;
                    case 11: {
                        if (!hasBytes(data, i + j + 1, 1)) {
                            Logger.error(tag, "data length error during parsing photo push");
                            return -1;
                        }
                        byte bytCount = data[i + j + 1];
                        if (!hasBytes(data, i + j + 2, bytCount)) {
                            Logger.error(tag, "data length error during parsing photo push");
                            return -1;
                        }
                        byte[] dst = new byte[bytCount];
                        System.arraycopy(data, i + j + 1 + 1, dst, 0, bytCount);
                        photoInfos[index].title = new String(dst);
                        Logger.debug(tag, "file title:" + photoInfos[index].title);
                        j += 2 + bytCount;
                    }
                    break;
                    default:
                        Logger.error(tag, "subcode error");
                        return -1;
                }
            }
            i += j;
            index++;
        }
        Logger.debug(tag, "parse photo push success.");

        return 0;
    }

    private byte[] makePushData() {
        byte count = (byte) photoInfos.length;
        List<byte[]> array = new ArrayList<byte[]>(count);
        for (int i = 0; i < count; i = (byte) i + 1) {
            byte[] lenPrefix = new byte[1];
            byte[] handle = encodeHandle((byte) 10, photoInfos[i].handle);
            if (null != photoInfos[i].title) {
                byte[] titleBytes = photoInfos[i].title.getBytes();
                byte bytLen = (byte) Math.min(titleBytes.length, Byte.MAX_VALUE - handle.length - 2);
                byte[] title = new byte[2 + bytLen];
                title[0] = 11;
                title[1] = bytLen;
                System.arraycopy(titleBytes, 0, title, 2, bytLen);
                lenPrefix[0] = (byte) (handle.length + title.length);
                array.add(i, ByteArrays.concat(lenPrefix, handle, title));
            } else {
                lenPrefix[0] = (byte) handle.length;
                array.add(i, ByteArrays.concat(lenPrefix, handle));
            }
        }
        data = ByteArrays.concat(new byte[]{count}, ByteArrays.concat(array.toArray(new byte[count][])));
        Logger.debug(tag, "make push data success. len:" + data.length);
        return data;
    }

    @Override
    public int parsePhotoShow(byte data[]) {
        int i = 0;
        byte type;

        if (3 > data.length) {
            Logger.error(tag, "data length error during parsing photo show");
            return -1;
        }
        showType = data[i++];
        showSubtype = data[i++];

        type = data[i++];
        Logger.debug(tag, "photo ctrl data type:" + (int) showType);
        byte[] dst = null;
        switch (showType) {
            case 1: {
                if (10 == type) {
                    if (!hasBytes(data, i, 2)) {
                        Logger.error(tag, "data length error during parsing photo show");
                        return -1;
                    }
                    dst = new byte[2];
                    System.arraycopy(data, i, dst, 0, 2);
                    showHandle = ByteUtil.bytesToShort(dst);
                    Logger.debug(tag, "handle:" + showHandle);
                    i += 2;
                } else {
                    Logger.debug(tag, "show handle type error");
                }
                break;
            }
            case 2: {
                if (12 == type) {
                    if (!hasBytes(data, i, 1)) {
                        Logger.error(tag, "data length error during parsing photo show");
                        return -1;
                    }
                    sliderShowType = data[i++];
                    Logger.debug(tag, "SliderShowType:" + (short) sliderShowType);
                } else {
                    Logger.debug(tag, "show handle type error");
                }
            }
            break;
            default:
                Logger.error(tag, "subcode error");
                return -1;
        }

        Logger.debug(tag, "parse photo show success.");
        return 0;
    }

    /*
        type 1 shows the file with showHandle,
        type 2 starts a slider show of sliderShowType.
     */
    public BottomBarPopup(short type, short sliderShowType, short showHandle, short subType) {
        this.showHandle = showHandle;
        this.sliderShowType = (byte) (sliderShowType & 0xff);
        showType = (byte) (type & 0xff);
        showSubtype = (byte) (subType & 0xff);
        makeShowData();
    }

    private byte[] makeShowData() {
        Logger.debug(tag, "show in PhotoControlData3");
        if (showType == 1) {
            byte[] showInfo = null;
            showInfo = encodeHandle((byte) 10, showHandle);
            data = new byte[showInfo.length + 1 + 1];
            data[0] = showType;
            data[1] = showSubtype;
            System.arraycopy(showInfo, 0, data, 2, showInfo.length);
        } else if (showType == 2) {
            data = new byte[1 + 1 + 1 + 1];
            data[0] = showType;
            data[1] = showSubtype;
            data[2] = 12;
            data[3] = sliderShowType;
        }
        Logger.debug(tag, "make show data success. len:" + data.length + data[0] + ", " + data[1] + ", " + data[2]);
        return data;
    }


    public BottomBarPopup(byte[] bytData) {
        this.errorMessage = null;
        this.errorCode = 0;
        this.data = bytData.clone();
    }

    @Override
    public byte[] makeDeviceName() {
        byte[] data = new byte[0];
        if (null != deviceName) {
            data = encodeString((byte) 13, deviceName);
        }
        this.data = data.clone();
        return this.data;
    }

    @Override
    public byte[] makeMobileIp() {
        byte[] data = new byte[0];
        if (null != mobileIp) {
            data = encodeString((byte) 14, mobileIp);
        }
        this.data = data.clone();
        return this.data;
    }

    @Override
    public int parseDeviceName(byte[] data) {
        int i = 0;

        if (0 == data.length) {
            Logger.error(tag, "data length error during parsing device name");
            return -1;
        }
        byte bytSubcode = data[i++];
        Logger.debug(tag, "subcode:" + bytSubcode);
        if (bytSubcode == 13) {
            if (!hasBytes(data, i, 2)) {
                Logger.error(tag, "data length error during parsing device name");
                return -1;
            }
            byte[] dst = new byte[2];
            System.arraycopy(data, i, dst, 0, 2);
            short length = ByteUtil.bytesToShort(dst);
            i += 2;
            if (!hasBytes(data, i, length)) {
                Logger.error(tag, "data length error during parsing device name");
                return -1;
            }

            dst = new byte[length];
            System.arraycopy(data, i, dst, 0, length);
            deviceName = new String(dst);
            Logger.info(tag, "photo deviceName: " + deviceName);
        } else {
            Logger.error(tag, "photo request subcode error");
            return -1;
        }
        return 0;
    }

    @Override
    public int parseMobileIp(byte[] data) {
        int i = 0;

        if (0 == data.length) {
            Logger.error(tag, "data length error during parsing local ip");
            return -1;
        }
        byte bytSubcode = data[i++];
        Logger.debug(tag, "subcode:" + bytSubcode);
        if (bytSubcode == 14) {
            if (!hasBytes(data, i, 2)) {
                Logger.error(tag, "data length error during parsing local ip");
                return -1;
            }
            byte[] dst = new byte[2];
            System.arraycopy(data, i, dst, 0, 2);
            short length = ByteUtil.bytesToShort(dst);
            i += 2;
            if (!hasBytes(data, i, length)) {
                Logger.error(tag, "data length error during parsing local ip");
                return -1;
            }

            dst = new byte[length];
            System.arraycopy(data, i, dst, 0, length);
            mobileIp = new String(dst);
            Logger.info(tag, "photo mobile ip: " + mobileIp);
        } else {
            Logger.error(tag, "photo close subcode error");
            return -1;
        }
        return 0;
    }

    @Override
    public int parseErrorCode(byte[] data) {
        if (0 == data.length) {
            Logger.error(tag, "data length error during parsing error code");
            return -1;
        }
        errorCode = data[0];
        if (data.length > 1) {
            byte[] msg = new byte[data.length - 1];
            System.arraycopy(data, 1, msg, 0, data.length - 1);
            errorMessage = new String(msg);
        }

        return 0;
    }

    @Override
    public int makeErrorCode() {
        byte[] data_code = new byte[1];
        data_code[0] = errorCode;
        if (errorMessage != null) {
            byte[] msg = errorMessage.getBytes();
            Logger.debug(tag, "make: errorcode, message.");
            data = ByteArrays.concat(data_code, msg);
        } else {
            Logger.debug(tag, "make: errorcode.");
            data = data_code.clone();
        }

        return 0;
    }

    @Override
    public int parseHandles(byte[] data) {
        int i = 0;
        int j;
        if (0 == data.length) {
            Logger.error(tag, "data length error during parsing handles");
            return -1;
        }
        byte count = data[i++];
        if (!hasBytes(data, 1, count * 3)) {
            Logger.error(tag, "data length error during parsing handles");
            return -1;
        }
        handles = new int[count];
        for (i = 0; i < count; i++) {
            j = 1;
            if ((byte) data[i * 3 + j] == 10) {
                byte[] handle = new byte[2];
                handle[0] = data[i * 3 + j + 1];
                handle[1] = data[i * 3 + j + 2];
                handles[i] = ByteUtil.bytesToShort(handle);
            }
        }
        return 0;
    }

    @Override
    public int parseQuery(byte[] data) {
        int i = 0;

        queryData = new ParcelPhotoQueryData();
        while (i < data.length) {
            int dataType = data[i];
            switch (dataType) {
                case 1:
                    Logger.debug(tag, "query show");
                    queryData.hasShowing = 1;
                    i++;
                    break;

                case 2:
                    Logger.debug(tag, "query availability");
                    queryData.hasAvailability = 1;
                    if (!hasBytes(data, i + 1, 3)) {
                        Logger.error(tag, "data length error during parsing query");
                        return -1;
                    }
                    dataType = data[i + 1];     // 1 byte type
                    if ((byte) dataType != 10) {
                        Logger.error(tag, "not supported data type:" + (int) dataType);
                        return -1;
                    }
                    i += 2;
                    byte[] handle = new byte[2];
                    System.arraycopy(data, i, handle, 0, 2);
                    queryData.checkedHandle = ByteUtil.bytesToShort(handle);
                    i += 2;
                    Logger.debug(tag, "check handle:" + queryData.checkedHandle);
                    break;

                case 3:
                    Logger.debug(tag, "query slide show type");
                    queryData.hasSliderTypes = 1;
                    i++;
                    break;

                default:
                    Logger.error(tag, "subcode error");
                    return -1;
            }
        }

        Logger.debug(tag, "parse query success.");
        return 0;
    }

    @Override
    public int makeQuery() {
        int dataIndex = 0;
        byte[] preData = new byte[6];

        if (1 == queryData.hasShowing) {
            preData[dataIndex] = 1;
            ++dataIndex;
            Logger.debug(tag, "make query showing");
        }
        if (1 == queryData.hasAvailability) {
            preData[dataIndex] = 2;
            ++dataIndex;
            byte[] handle = encodeHandle((byte) 10, queryData.checkedHandle);
            System.arraycopy(handle, 0, preData, dataIndex, handle.length);
            dataIndex += handle.length;
            Logger.debug(tag, "make check availability");
        }

        if (1 == queryData.hasSliderTypes) {
            preData[dataIndex] = 3;
            ++dataIndex;
            Logger.debug(tag, "make query slider type");
        }

        if (0 == dataIndex) {
            Logger.error(tag, "error of query data");
            return -1;
        }
        data = new byte[dataIndex];
        System.arraycopy(preData, 0, data, 0, dataIndex);

        Logger.debug(tag, "make photo query success.");

        return 0;
    }

    @Override
    public int parseQueryResult(byte[] data) {
        queryData = new ParcelPhotoQueryData();

        int i = 0;
        byte t;
        while (i < data.length) {
            int dataType = data[i];
            switch (dataType) {
                case 1:
                    if (!hasBytes(data, i + 1, 3)) {
                        Logger.error(tag, "data length error during parsing query result");
                        return -1;
                    }
                    t = data[i + 1];
                    queryData.hasShowing = 1;
                    if ((byte) t != 10) {
                        Logger.error(tag, "not supported data type:" + t);
                        return -1;
                    }
                    i += 2;
                    byte[] handle = new byte[2];
                    System.arraycopy(data, i, handle, 0, 2);
                    queryData.showingHandle = ByteUtil.bytesToShort(handle);
                    i += 2;
                    Logger.debug(tag, "showing handle:" + queryData.showingHandle);
                    break;

                case 2:
                    queryData.hasAvailability = 1;
                    if (!hasBytes(data, i + 1, 1)) {
                        Logger.error(tag, "data length error during parsing query result");
                        return -1;
                    }
                    queryData.checkedStatus = data[i + 1];
                    queryData.checkedHandle = -1;
                    Logger.debug(tag, "status:" + queryData.checkedStatus);
                    i += 2;
                    break;

                case 4:
                    queryData.hasAvailability = 1;
                    if (!hasBytes(data, i + 1, 3)) {
                        Logger.error(tag, "data length error during parsing query result");
                        return -1;
                    }
                    t = data[i + 1];
                    if ((byte) t != 10) {
                        Logger.error(tag, "not supported data type:" + t);
                        return -1;
                    }
                    i += 2;
                    byte[] handle1 = new byte[2];
                    System.arraycopy(data, i, handle1, 0, 2);
                    queryData.checkedHandle = ByteUtil.bytesToShort(handle1);
                    i += 2;
                    Logger.debug(tag, "check availability handle:" + queryData.checkedHandle);
                    break;

                case 3:
                    queryData.hasSliderTypes = 1;

                    if (!hasBytes(data, i + 1, 1)) {
                        Logger.error(tag, "data length error during parsing query result");
                        return -1;
                    }
                    byte sliderSize = data[i + 1];
                    if (sliderSize < 0) {
                        Logger.error(tag, "slider count error during parsing query result");
                        return -1;
                    }
                    queryData.sliderTypeCount = sliderSize;
                    sliderTypes = (ParcelSliderType[]) ParcelSliderType.CREATOR.newArray(sliderSize);

                    i += 2;
                    int sliderIndex = 0;
                    while ((i < data.length) && sliderIndex < sliderSize) {
                        byte k = data[i];
                        i++;
                        if (!hasBytes(data, i, k)) {
                            Logger.error(tag, "data length error during parsing query result");
                            return -1;
                        }
                        ParcelSliderType p = new ParcelSliderType();
                        int z = 0;
                        while (z < k) {
                            byte ty = data[i + z];
                            Logger.debug(tag, "photo ctrl data type:" + (int) ty);
                            switch (ty) {
                                case 12: {
                                    if (!hasBytes(data, i + z + 1, 1)) {
                                        Logger.error(tag, "data length error during parsing query result");
                                        return -1;
                                    }
                                    p.type = data[i + z + 1];
                                    Logger.debug(tag, "type handle:" + (int) p.type);

                                    z += 2;
                                    break;
                                }

                                case 11: {
                                    if (!hasBytes(data, i + z + 1, 1)) {
                                        Logger.error(tag, "data length error during parsing query result");
                                        return -1;
                                    }
                                    t = data[i + z + 1];
                                    if (!hasBytes(data, i + z + 2, t)) {
                                        Logger.error(tag, "data length error during parsing query result");
                                        return -1;
                                    }
                                    byte[] dst = new byte[t];
                                    System.arraycopy(data, i + z + 1 + 1, dst, 0, t);
                                    p.title = new String(dst);
                                    Logger.debug(tag, "file title:" + p.title);
                                    z += 2 + t;
                                    break;
                                }

                                default:
                                    Logger.error(tag, "queyr result subcode error");
                                    return -1;
                            }
                        }
                        sliderTypes[sliderIndex] = p;
                        sliderIndex++;
                        i += k;
                        Logger.debug(tag, "k value:" + i);
                    }
                    break;

                default:
                    Logger.error(tag, "subcode error");
                    return -1;
            }
        }

        Logger.debug(tag, "parse query result success.");
        return 0;
    }


    @Override
    public int makeQueryResult() {
        int dataIndex = 0;
        byte[] preData = new byte[1490];
        if (1 == queryData.hasShowing) {
            preData[dataIndex] = 1;
            ++dataIndex;
            byte[] handle = encodeHandle((byte) 10, queryData.showingHandle);
            System.arraycopy(handle, 0, preData, dataIndex, handle.length);
            dataIndex += handle.length;
            Logger.debug(tag, "add showing handle:" + queryData.showingHandle + " datalen:" + dataIndex);
        }
        if (1 == queryData.hasAvailability) {
            preData[dataIndex] = 2;
            ++dataIndex;
            preData[dataIndex] = queryData.checkedStatus;
            ++dataIndex;
            Logger.debug(tag, "add check availability:" + queryData.checkedStatus + " datalen:" + dataIndex);
        }

        // check checked handle
        Logger.error(tag, "add checked handle in query result: " + checkedHandle);
        if (checkedHandle > 16777216 && 1 == queryData.hasAvailability) {
            preData[dataIndex] = 4;
            ++dataIndex;
            byte[] handle = encodeHandle((byte) 10, queryData.checkedHandle);
            System.arraycopy(handle, 0, preData, dataIndex, handle.length);
            dataIndex += handle.length;
            Logger.debug(tag, "add check availability handle:" + queryData.checkedHandle + " datalen:" + dataIndex);
        }

        if (1 == queryData.hasSliderTypes) {
            byte sliderSize = (byte) sliderTypes.length;
            byte sliderData[];
            Logger.debug(tag, "query result make, parcelSliderType length:" + sliderSize);
            preData[dataIndex] = 3;
            ++dataIndex;
            preData[dataIndex] = sliderSize;
            ++dataIndex;

            int offset = 0;
            for (byte i = 0; i < sliderSize; i++) {
                Logger.debug(tag, "query result make, parcelSliderType :" + i + "; Title: " + sliderTypes[i].title);
                sliderData = new byte[1];
                byte[] sliderType = {12, (byte) sliderTypes[i].type};

                if (null != sliderTypes[i].title) {
                    byte bytLen = (byte) sliderTypes[i].title.getBytes().length;
                    byte[] sliderTitle = new byte[2 + bytLen];
                    sliderTitle[0] = 11;
                    sliderTitle[1] = bytLen;
                    System.arraycopy(sliderTypes[i].title.getBytes(), 0, sliderTitle, 2, bytLen);
                    sliderData[0] = (byte) (sliderType.length + sliderTitle.length);
                    System.arraycopy(ByteArrays.concat(sliderData, sliderType, sliderTitle), 0, preData, dataIndex + offset, sliderData[0] + 1);
                } else {
                    sliderData[0] = (byte) sliderType.length;
                    System.arraycopy(ByteArrays.concat(sliderData, sliderType), 0, preData, dataIndex + offset, sliderData[0] + 1);
                }

                offset += sliderData[0] + 1;
            }

            dataIndex += offset;
        }

        if (0 == dataIndex) {
            Logger.error(tag, "no query result.");
            return -1;
        }

        data = new byte[dataIndex];
        System.arraycopy(preData, 0, data, 0, dataIndex);
        Logger.debug(tag, "make photo query result success. datalen:" + dataIndex);
        return 0;
    }

    public BottomBarPopup(int version, int[] viewParams, float scale) {
        this.errorMessage = null;
        this.errorCode = 0;
        clean = false;
        if (6 > viewParams.length) {
            Logger.info(tag, "Parameter number error!");
        } else {
            this.rotation = (short) version;
            this.viewParams = viewParams;
            this.scale = scale;
            makeViewSync();
        }
    }

    public BottomBarPopup(int version, int[] viewParams, float scale, int delta) {
        this.errorMessage = null;
        this.errorCode = 0;
        clean = false;
        Logger.debug(tag, "PhotoControlData, delta" + delta);
        if (6 > viewParams.length) {
            Logger.info(tag, "Parameter number error!");
        } else {
            syncVersion = 257;
            this.rotation = (short) version;
            this.viewParams = viewParams;
            this.scale = scale;
            syncTime = delta;
            makeViewSyncWithTime();
        }
    }

    public BottomBarPopup(ParcelPhotoQueryData queryData, List<?> parcelSliderType,
                          boolean sQuery, int checkedHandle) {
        this.errorMessage = null;
        this.errorCode = 0;
        this.queryData = queryData;
        this.checkedHandle = checkedHandle;
        sliderTypes = (ParcelSliderType[]) ParcelSliderType.CREATOR.newArray(parcelSliderType.size());
        for (int i = 0; i < parcelSliderType.size(); i++) {
            sliderTypes[i] = (ParcelSliderType) parcelSliderType.get(i);
        }
        if (sQuery) {
            makeQuery();
        } else {
            makeQueryResult();
        }
    }

    public int parseViewSync(byte[] data) {
        int i = 0;
        if (20 > data.length) {
            return -1;
        }

        viewParams = new int[6];
        byte[] buf2 = new byte[2];
        byte[] buf4 = new byte[4];

        System.arraycopy(data, i, buf2, 0, 2);
        syncVersion = ByteUtil.bytesToShort(buf2);
        i += 2;

        System.arraycopy(data, i, buf2, 0, 2);
        rotation = ByteUtil.bytesToShort(buf2);
        i += 2;

        System.arraycopy(data, i, buf2, 0, 2);
        viewParams[0] = ByteUtil.bytesToShort(buf2);
        i += 2;

        System.arraycopy(data, i, buf2, 0, 2);
        viewParams[1] = ByteUtil.bytesToShort(buf2);
        i += 2;

        System.arraycopy(data, i, buf2, 0, 2);
        viewParams[2] = ByteUtil.bytesToShort(buf2);
        i += 2;

        System.arraycopy(data, i, buf2, 0, 2);
        viewParams[3] = ByteUtil.bytesToShort(buf2);
        i += 2;

        System.arraycopy(data, i, buf2, 0, 2);
        viewParams[4] = ByteUtil.bytesToShort(buf2);
        i += 2;

        System.arraycopy(data, i, buf2, 0, 2);
        viewParams[5] = ByteUtil.bytesToShort(buf2);
        i += 2;

        System.arraycopy(data, i, buf4, 0, 4);
        scale = ByteUtil.bytesToFloat(buf4);
        i += 4;

        // newer versions append the sync time
        if (syncVersion >= 257) {
            if (!hasBytes(data, i, 4)) {
                return -1;
            }
            System.arraycopy(data, i, buf4, 0, 4);
            syncTime = ByteUtil.bytesToInt(buf4);
        }

        return 0;
    }

    public int makeViewSync() {
        int i = 0;
        data = new byte[20];
        byte[] buf2 = ByteUtil.shortToBytes(syncVersion);
        System.arraycopy(buf2, 0, data, i, 2);
        i += 2;

        buf2 = ByteUtil.shortToBytes(rotation);
        System.arraycopy(buf2, 0, data, i, 2);
        i += 2;
        for (int j = 0; j < 6; j++) {
            buf2 = ByteUtil.shortToBytes((short) viewParams[j]);
            System.arraycopy(buf2, 0, data, i, 2);
            i += 2;
        }
        byte[] buf4 = ByteUtil.floatToBytes(scale);
        System.arraycopy(buf4, 0, data, i, 4);
        Logger.debug(tag, "make view sync success");
        return 0;
    }

    public int makeViewSyncWithTime() {
        int i = 0;
        data = new byte[24];
        byte[] buf2 = ByteUtil.shortToBytes(syncVersion);
        System.arraycopy(buf2, 0, data, i, 2);
        i += 2;

        buf2 = ByteUtil.shortToBytes(rotation);
        System.arraycopy(buf2, 0, data, i, 2);
        i += 2;
        for (int j = 0; j < 6; j++) {
            buf2 = ByteUtil.shortToBytes((short) viewParams[j]);
            System.arraycopy(buf2, 0, data, i, 2);
            i += 2;
        }
        byte[] buf4 = ByteUtil.floatToBytes(scale);
        System.arraycopy(buf4, 0, data, i, 4);
        i += 4;
        buf4 = ByteUtil.intToBytes(syncTime);
        System.arraycopy(buf4, 0, data, i, 4);
        Logger.debug(tag, "make view sync with time success");
        return 0;
    }

    @Override
    public int makeRotate() {
        data = new byte[8];
        int i = 0;
        byte[] buf2 = ByteUtil.shortToBytes(rotation);
        System.arraycopy(buf2, 0, data, i, 2);
        i += 2;
        data[i] |= flipped ? 0x80 : 0;
        i += 2;
        byte[] buf = ByteUtil.floatToBytes(rotationAngle);
        System.arraycopy(buf, 0, data, i, 4);

        Logger.debug(tag, "make rotat success");
        return 0;
    }

    @Override
    public int parseRotate(byte[] data) {
        int i = 0;
        if (8 > data.length) {
            return -1;
        }
        byte[] buf2 = new byte[2];
        byte[] buf4 = new byte[4];

        System.arraycopy(data, i, buf2, 0, 2);
        rotation = ByteUtil.bytesToShort(buf2);
        i += 2;

        flipped = (data[i] & 0x80) != 0;
        i += 2;

        System.arraycopy(data, i, buf4, 0, 4);
        rotationAngle = ByteUtil.bytesToFloat(buf4);
        return 0;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public short getScreenWidth() {
        return screenWidth;
    }

    public short getScreenHeight() {
        return screenHeight;
    }

    public int getPhotoSdkVersion() {
        return photoSdkVersion;
    }

    public byte getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ParcelPhotoQueryData getQueryData() {
        return queryData;
    }

    public ParcelSliderType[] getSliderTypes() {
        return sliderTypes;
    }

    public int[] getHandles() {
        return handles;
    }

    public static byte[] encodeHandle(byte type, short handle) {
        byte[] buf = ByteUtil.shortToBytes(handle);
        byte[] data = new byte[3];
        data[0] = type;
        System.arraycopy(buf, 0, data, 1, 2);
        return data;
    }

    public static byte[] encodeString(byte type, String str) {
        byte[] strArray = new byte[0];
        if (null != str) {
            strArray = str.getBytes();
        }

        byte[] lenArray = ByteUtil.shortToBytes((short) strArray.length);

        byte[] data = new byte[3 + strArray.length];
        data[0] = type;
        System.arraycopy(lenArray, 0, data, 1, 2);
        System.arraycopy(strArray, 0, data, 3, strArray.length);

        return data;
    }

    public int getViewVersion() {
        return syncVersion;
    }

    private static boolean hasBytes(byte[] data, int offset, int count) {
        return offset >= 0 && count >= 0 && offset <= data.length - count;
    }
}
