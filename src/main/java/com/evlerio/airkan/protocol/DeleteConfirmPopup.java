package com.evlerio.airkan.protocol;

/**
 * Base of the photo control payload (BottomBarPopup, its tag is "PhotoCtrlData"): the parse and
 * make steps of each photo control code.
 */
public abstract class DeleteConfirmPopup extends Packet {

    public abstract int parseOfferData(byte[] data);

    public abstract int parseCleanData(byte[] data);

    public abstract int parsePhotoPush(byte[] data);

    public abstract int parsePhotoShow(byte[] data);

    public abstract byte[] makeDeviceName();

    public abstract byte[] makeMobileIp();

    public abstract int parseDeviceName(byte[] data);

    public abstract int parseMobileIp(byte[] data);

    public abstract int parseErrorCode(byte[] data);

    public abstract int makeErrorCode();

    public abstract int parseHandles(byte[] data);

    public abstract int parseQuery(byte[] data);

    public abstract int makeQuery();

    public abstract int parseQueryResult(byte[] data);

    public abstract int makeQueryResult();

    public abstract int makeRotate();

    public abstract int parseRotate(byte[] data);
}
