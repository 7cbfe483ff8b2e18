/*
 * Encodes and decodes a music message as type-tagged fields. Field tags are: 3 for url and 4 for
 * title, each a type byte, a 2-byte length and content; 16 for border, a type byte and 2 bytes; 17
 * for edit state and 8 for resolution, each a type byte and 1 byte. makeFullData pairs with
 * parseFull, and makeBasicData pairs with parseBasic. The make methods prepend a 2-byte body
 * length. The parse methods start reading at a type byte at offset 0 and do not read that prefix.
 */
package com.evlerio.airkan.protocol;

import com.evlerio.airkan.common.Logger;

public class MusicMessage extends Packet {

	private String tag = "VideoURL";
	private boolean hasUrl = false;
	private byte resolution = 0;
	private String url = null;
	private String title = null;
	private short border = 0;
	private byte editState = 0;

	public MusicMessage() {
		this.hasUrl = false;
		this.url = null;
		this.resolution = 0;
		this.title = null;
		this.border = 0;
		this.editState = 0;
	}

	/**
	 * When url is null, code, title, border and editState are ignored and keep their defaults.
	 */
	public MusicMessage(byte code, String title, String url, int border, int editState) {
		if (url == null) {
			hasUrl = false;
			this.url = null;
			resolution = 0;
			Logger.warn(tag, "music url is null");
		} else {
			hasUrl = true;
			resolution = code;
			this.title = title;
			this.border = (short)border;
			this.editState = (byte)editState;
			this.url = url;
		}
	}

	@Override
	public int parseFull(byte[] data) {

		int ret = 0;

		int i = 0;
		// Each pass consumes one field. An unknown type or too few bytes stops the loop with -1,
		// and fields parsed earlier keep their new values.
		while (i < data.length) {
			byte type = data[i];
			Logger.debug(tag, "type:" + type);
			if (type == 3) {
				// url
				Logger.debug(tag, "to parse url, i:" + i);
				// Needs at least the type byte plus two length bytes before reading the length.
				if (i + 3 > data.length) {
					Logger.error(tag, "data length error during parsing url");
					ret = -1;
					break;
				}
				byte[] len = new byte[2];
				// ++i skips the type byte and the later i += 2 skips the length. For example, at i
				// = 0 the content starts at index 3, and i ends at 3 + dataLen.
				System.arraycopy(data, ++i, len, 0, 2);
				short dataLen = ByteUtil.bytesToShort(len);
				Logger.debug(tag, "url len:" + dataLen);
				i += 2;
				// A length with the high bit set comes out negative as a short and is rejected.
				if (dataLen < 0) {
					ret = -1;
					Logger.error(tag, "invalid data length error during parsing url");
					break;
				} else if (i + dataLen <= data.length) {
					byte[] urlData = new byte[dataLen];
					System.arraycopy(data, i, urlData, 0, dataLen);
					// Decoded with the platform default charset, matching getBytes in
					// encodeString.
					url = new String(urlData);
					i += dataLen;
					Logger.debug(tag, "mUrl: " + url);
				} else {
					Logger.error(tag, "data length error during parsing url");
					ret = -1;
					break;
				}
			} else if (type == 4) {
				// title
				Logger.debug(tag, "to parse title, i:" + i);
				if (i + 3 > data.length) {
					Logger.error(tag, "data length error during parsing title");
					ret = -1;
					break;
				}
				byte[] len = new byte[2];
				System.arraycopy(data, ++i, len, 0, 2);
				short dataLen = ByteUtil.bytesToShort(len);
				Logger.debug(tag, "title len:" + dataLen);
				i += 2;
				if (dataLen < 0) {
					ret = -1;
					Logger.error(tag, "invalid data length error during parsing url");
					break;
				} else if (i + dataLen <= data.length) {
					byte[] urlData = new byte[dataLen];
					System.arraycopy(data, i, urlData, 0, dataLen);
					title = new String(urlData);
					i += dataLen;
					Logger.debug(tag, "mTitle: " + title);
				} else {
					Logger.error(tag, "data length error during parsing url");
					ret = -1;
					break;
				}
			} else if (type == 16) {
				// border
				if (i + 3 > data.length) {
					Logger.error(tag, "data length error during parsing border");
					ret = -1;
					break;
				}
				byte[] borderData = new byte[2];
				// Border has no length field: two fixed bytes follow the type byte, so i advances
				// by 3.
				System.arraycopy(data, i+1, borderData, 0, 2);
				border = ByteUtil.bytesToShort(borderData);
				i += 3;
				Logger.debug(tag, "border: " + border);
			} else if (type == 17) {
				// edit state
				if (i + 2 > data.length) {
					Logger.error(tag, "data length error during parsing edit state");
					ret = -1;
					break;
				}
				editState = data[++i];
				i++;
				Logger.debug(tag, "music edit state:" + editState);
			} else {
				Logger.warn(tag, "invalid type:" + type);
				ret = -1;
				break;
			}
		}

		return ret;
	}

	@Override
	public byte[] makeFullData() {
		byte[] titlePair = null;
		// A null url is encoded as a url field with length 0, so makeFullData always writes a url
		// field.
		byte[] urlPair = encodeString((byte) 3, url);
		if (title != null) {
			titlePair = encodeString((byte) 4, title);
		}

        byte[] border_short = ByteUtil.shortToBytes(border);
        byte[] border_data = new byte[3];
        border_data[0] = 16;
        System.arraycopy(border_short, 0, border_data, 1, 2);

		byte[] stateData = encodePair((byte) 17, editState);

		int titleLen = 0;
		if (titlePair != null) {
			titleLen = titlePair.length;
		}
		// The sum is held in a short, so a body longer than 32767 bytes wraps to a wrong length.
		short len = 0;
		len += urlPair.length + titleLen;
		len += border_data.length;
		len += stateData.length;
		byte[] header = ByteUtil.shortToBytes(len);
		Logger.info(tag, "data content:" + header[0] + " : " + header[1]);

		// Title is written before url; parseFull accepts fields in any order.
		data = ByteArrays.concat(header, titlePair, urlPair, border_data,
                stateData);
		Logger.info(tag, "data content len:" + data.length);
		// Each byte is logged at error level, so this output shows at any level of 1 or more.
		for (int i = 0; i< data.length; ++i) {
			Logger.error(tag, "data content: " + data[i]);
		}
		return data;
	}

	@Override
	public byte[] makeBasicData() {
		// Resolution is always sent as the fixed pair {8, resolution}.
		byte[] resPair = {8, resolution};
		byte[] urlPair = null;
		if (url != null) {
			urlPair = encodeString((byte) 3, url);
		}

		if (urlPair != null) {
			// The prefix counts only the body that follows, not the 2 length bytes themselves.
			byte[] lenData = ByteUtil.shortToBytes((short)(resPair.length + urlPair.length));
			Logger.debug(tag, "make: res, url.");
			data = ByteArrays.concat(lenData, resPair, urlPair);
		} else {
			byte[] lenData = ByteUtil.shortToBytes((short)resPair.length);
			Logger.debug(tag, "make: res.");
			data = ByteArrays.concat(lenData, resPair);
		}

		Logger.debug(tag, "data len:" + data.length);

		return data;
	}

	public static byte[] encodeString(byte type, String data) {
		byte[] content;
		if (data != null)
			content = data.getBytes();
		else
			content = new byte[0];

		// The length is cast to a short, so content over 32767 bytes gets a wrong or negative
		// length on the wire.
		short len = (short)content.length;
		byte[] lenData = ByteUtil.shortToBytes(len);

		// Layout is the type at index 0, the length at indexes 1 and 2, and the content from index
		// 3.
		byte[] ret = new byte[content.length + 3];
		ret[0] = type;
		System.arraycopy(lenData, 0, ret, 1, 2);
		System.arraycopy(content, 0, ret, 3, content.length);
		return ret;
	}

    public static byte[] encodePair(byte type, byte data) {
        return new byte[]{type, data};
    }

	@Override
	public int parseBasic(byte[] data) {
		int ret = 0;

		int i = 0;
		// Only url (3) and resolution (8) are accepted here. A title, border or edit-state field
		// makes the parse return -1.
		while (i < data.length) {
			byte type = data[i];
			Logger.debug(tag, "type:" + type);
			if (type == 3) {
				// url
				Logger.debug(tag, "to parse url, i:" + i);
				if (i + 3 > data.length) {
					Logger.error(tag, "data length error during parsing url");
					ret = -1;
					break;
				}
				byte[] len = new byte[2];
				System.arraycopy(data, ++i, len, 0, 2);
				short dataLen = ByteUtil.bytesToShort(len);
				Logger.debug(tag, "url len:" + dataLen);
				i += 2;
				if (dataLen < 0) {
					ret = -1;
					Logger.error(tag, "invalid data length error during parsing url");
					break;
				} else if (i + dataLen <= data.length) {
					byte[] urlData = new byte[dataLen];
					System.arraycopy(data, i, urlData, 0, dataLen);
					url = new String(urlData);
					i += dataLen;
				} else {
					Logger.error(tag, "data length error during parsing url");
					ret = -1;
					break;
				}
			} else if (type == 8) {
				// resolution
				if (i + 2 > data.length) {
					Logger.error(tag, "data length error during parsing resolution");
					ret = -1;
					break;
				}
				resolution = data[++i];
				i++;
				Logger.debug(tag, "resolution:" + resolution);
			} else {
				Logger.warn(tag, "invalid type:" + type);
				ret = -1;
				break;
			}
		}

		return ret;
	}

}
