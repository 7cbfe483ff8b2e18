/*
 * Encodes and decodes play-control payloads as byte arrays, and each build method stores its
 * result in the inherited data field. Most payloads are a run of entries, each made of a one-byte
 * code followed by a fixed-size number, a single byte, or a two-byte length and that many string
 * bytes. The static pack helpers write these entries and the parse methods read them back. Every
 * constructor except the no-argument one fills fields from parcel objects and then calls one build
 * method, so a new instance already carries its encoded payload. Parse methods fill fields as they
 * go and return 0 on success or -1 at the first bad entry, leaving any fields read before it set.
 */
package com.evlerio.airkan.protocol;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelReverseRequest;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoURL;

import java.util.ArrayList;
import java.util.List;

public class PlayCtrlData extends Packet {

	/**
	 * Log tag used by every message from this class.
	 */
	private String tag = "PlayCtrlData";

    /**
     * Play state carried by the play payload: m_length and m_pos travel as four-byte values under
     * codes 1 and 2, and m_url and m_title as length-prefixed strings under codes 3 and 4.
     */
    private int m_length = 0;
    private int m_pos = 0;
    private String m_title = null;
    private String m_url = null;
    /**
     * Source name and type are filled only by parseSource.
     */
    private String m_playSource = null;
    private byte m_playSourceType = 0;
    /**
     * Each control byte is a one-byte payload written by its set method and read by its get
     * method; m_curStatus is filled only by parseStatus.
     */
    private byte m_ctrlLevel = 0;
    private byte m_ctrlMode = 0;
    private byte m_ctrlType = 0;
    private int m_curStatus = 0;

    /**
     * Query flags and values; the request form encodes only the codes of flags equal to 1, and the
     * answer form encodes those codes together with their values.
     */
    private ParcelQueryData mQueryData = null;

    /**
     * URL entries under code 5. The info constructor clears the list before filling it, but
     * parsePlayData appends to it, so parsing twice into one instance keeps the entries from both
     * calls.
     */
    private ArrayList<MusicMessage> mVideoUrls = new ArrayList<>();

    /**
     * Optional entry encoded by VideoInfo.toBytes and placed after the URL block in the play
     * payload; null means the entry is left out.
     */
    private VideoInfo mVideoInfo = null;

    /**
     * Text decoded by the last setParsedText call, using the platform default charset.
     */
    private String mParsedText = null;

    private String mDeviceName = null;

    /**
     * Set by the reverse-request constructor or by parseReverseRequest; only its code byte is
     * encoded.
     */
    private ParcelReverseRequest mReverseRequest = null;

    /**
     * JSON text sent under code 18, written and kept only when video info mode is on.
     */
    private String mMusicJsonMetadata = null;

    /**
     * String under code 13. buildSpParameters sends it as the whole payload, and parsePlayData
     * reads it as one entry of the play payload.
     */
    private String mSetupParameters = null;

    /**
     * Read under code 19 by parsePlayData; no build method here writes it.
     */
    private String mUserAgent = null;

    /**
     * Creates an instance with no payload built, for use with the parse methods.
     */
    public PlayCtrlData() {
    }


    /**
     * Builds a five-byte seek payload, made of code 2 followed by the position as four bytes,
     * which is the form parseSeekData accepts.
     */
    public PlayCtrlData(int pos) {
        m_pos = pos;
        buildPosition();
    }

    /**
     * A type of 1 builds a query request of bare codes, and any other value builds the answer
     * carrying each flagged value. The log call reads the query fields, so query must not be null.
     */
    public PlayCtrlData(ParcelQueryData query, byte type){
        mQueryData = query;

        Logger.debug(tag, "len:" + mQueryData.length + " pos:"
                + mQueryData.position + " title:" + mQueryData.title
                + " url:" + mQueryData.url);
        if(1 == type) {
            buildQuery();
        }
        else {
            buildQueryData();
        }
    }

    /**
     * When is_non_request is true, the payload is the single byte flag and reverseRequest is not
     * stored; otherwise the payload is code 2 followed by the request code.
     */
    public PlayCtrlData(ParcelReverseRequest reverseRequest, int flag, boolean is_non_request) {
    	if(!is_non_request) {
	        mReverseRequest = reverseRequest;
	        buildReverseRequest();
    	}
    	else {
            buildSingleByte(flag);
    	}
    }


    /**
     * Copies the basic info, turns every URL parcel into a MusicMessage and the optional video
     * info into a VideoInfo, then encodes them all. useVideoInfo selects full URL entries with a
     * two-byte count plus the JSON metadata, or basic entries with a one-byte count and no
     * metadata, so the receiver must parse with the same flag.
     */
    public PlayCtrlData(ParcelVideoBasicInfo info, List<ParcelVideoURL> urls, ParcelEvlerioVideoInfo videoInfo, boolean useVideoInfo) {
        m_length = info.length;
        m_pos = info.position;
        m_url = info.url;
        m_title = info.title;
        mDeviceName = info.deviceName;
        mMusicJsonMetadata = info.metadata;
        mVideoUrls.clear();
        if(null != urls) {
        	for(int i = 0; i < urls.size(); ++i) {
        		mVideoUrls.add(new MusicMessage(urls.get(i).resolution, urls.get(i).label, urls.get(i).url, urls.get(i).width, urls.get(i).height));
        	}
        }
        mVideoInfo = null;

        if(null != videoInfo) {
            mVideoInfo = new VideoInfo(
                    videoInfo.mediaId,
                    videoInfo.ci,
                    videoInfo.source);
        }
        buildPlayData(useVideoInfo);
    }

    /**
     * The whole payload is one code 13 entry; a null string gives an entry of zero length.
     */
    public PlayCtrlData(String setupParameters) {
        mSetupParameters = setupParameters;
        buildSpParameters();
    }


    /**
     * Walks the array as a sequence of entries, switching on the code byte at i and moving i past
     * each entry's header and body. An unknown code, a negative length or an entry running past
     * the end stops parsing with -1. An empty array returns 0 with nothing set. The value of
     * useVideoInfo must match the sender's, because it changes the layout of code 5 and decides
     * whether code 18 is kept.
     */
    public int parsePlayData(byte[] bytes, boolean useVideoInfo) {
        int i = 0;
        int len = 0;
        short urlLen = 0;
        byte[] tmp = null;
        while(i < bytes.length) {
            switch(bytes[i]) {
            // Fixed entry of the code plus four bytes, so i advances by 5; a length entry at 0
            // followed by a position entry at 5 ends exactly at 10.
            case 1: // length
                if(!hasBytes(bytes, i + 1, 4)) {
                    Logger. error(tag, "data length error during parsing length");
                    return -1;
                }
                tmp = new byte[4];
                System.arraycopy(bytes, i+1, tmp, 0, 4);
                m_length = ByteUtil.bytesToInt(tmp);
                Logger.verbose(tag, "len:" + m_length);
                i += 5;
                break;
            case 2: // position
                if(!hasBytes(bytes, i + 1, 4)) {
                    Logger. error(tag, "data length error during parsing position");
                    return -1;
                }
                tmp = new byte[4];
                System.arraycopy(bytes, i+1, tmp, 0, 4);
                m_pos = ByteUtil.bytesToInt(tmp);
                Logger.debug(tag, "pos:" + m_pos);
                i += 5;
                break;
            // Layout is the code, a two-byte length, then the string. With a decoded length of 5
            // starting at i 0, i becomes 3 after the header and 8 after the text.
            case 3: // url
                Logger. debug(tag, "to parse url, i:" + i);
                if(!hasBytes(bytes, i + 1, 2)) {
                    Logger. error(tag, "data length error during parsing url");
                    return -1;
                }
                tmp = new byte[2];
                System.arraycopy(bytes, i+1, tmp, 0, 2);
                urlLen = ByteUtil.bytesToShort(tmp);
                Logger. debug(tag, "url len:" + urlLen);
                i += 3;
                // The two-byte length is held in a signed short, so a value with its top bit set
                // comes back negative and is rejected here before any array is allocated.
                if(urlLen < 0) {
                    Logger. error(tag, "invalid data length error during parsing url");
                    return -1;
                }
                // The check runs after the header has been skipped, so i already points at the
                // first text byte.
                if((i + urlLen) > bytes.length) {
                    Logger. error(tag, "data length error during parsing url");
                    return -1;
                }
                tmp = new byte[urlLen];
                System.arraycopy(bytes, i, tmp, 0, urlLen);
                m_url = new String(tmp);
                i += urlLen;
                break;
            case 4: // title
                if(!hasBytes(bytes, i + 1, 2)) {
                    Logger. error(tag, "data length error during parsing title");
                    return -1;
                }
                tmp = new byte[2];
                System.arraycopy(bytes, i+1, tmp, 0, 2);
                len = ByteUtil.bytesToShort(tmp);
                i += 3;
                // A negative length and one that runs past the end are rejected by the same check.
                if(len < 0 || (i + len) > bytes.length) {
                    Logger. error(tag, "data length error during parsing title");
                    return -1;
                }
                tmp = new byte[len];
                System.arraycopy(bytes, i, tmp, 0, len);
                m_title = new String(tmp);
                i += len;
                break;
            // Layout depends on useVideoInfo: full mode uses a two-byte count and basic mode a
            // one-byte count. In both modes each URL is a two-byte length followed by that many
            // bytes, which are handed to MusicMessage.
            case 5: // video urls
                if (useVideoInfo) {
                    if (!hasBytes(bytes, i + 1, 2)) {
                        Logger.error(tag, "data length error during parsing video urls");
                        return -1;
                    }
                    tmp = new byte[2];
                    int parsedDataLen = 0;
                    System.arraycopy(bytes, (i + 1), tmp, 0, 2);
                    int count = ByteUtil.bytesToShort(tmp);
                    // offset counts from the code byte, so one code byte plus two count bytes puts
                    // the first entry at 3. parsedDataLen then marks the end of each entry: with
                    // entries of 10 and 4 bytes, offset goes 3, 15, 21 and i advances by 21.
                    int offset = 3;
                    for (short k = 0; k < count; k++) {
                        MusicMessage videoUrl = new MusicMessage();
                        if (!hasBytes(bytes, i + offset, 2)) {
                            Logger.error(tag, "data length error during parsing video urls");
                            return -1;
                        }
                        tmp = new byte[2];
                        System.arraycopy(bytes, (i + offset), tmp, 0, 2);
                        int videoLen = ByteUtil.bytesToShort(tmp);
                        // hasBytes rejects a negative videoLen as well as one that runs past the
                        // end, so no separate sign check is needed.
                        if (!hasBytes(bytes, i + offset + 2, videoLen)) {
                            Logger.error(tag, "data length error during parsing video urls");
                            return -1;
                        }
                        parsedDataLen = videoLen + offset + 2;
                        tmp = new byte[videoLen];
                        System.arraycopy(bytes, (i + offset + 2), tmp, 0, videoLen);
                        if (videoUrl.parseFull(tmp) != 0) {
                            Logger.error(tag, "parse Video URL failed");
                            return -1;
                        }
                        mVideoUrls.add(videoUrl);
                        offset = parsedDataLen;
                    }
                    Logger.debug(tag, "parse urls success:" + count);
                    i = i + offset;
                }
                else {
                    if (!hasBytes(bytes, i + 1, 1)) {
                        Logger.error(tag, "data length error during parsing video urls");
                        return -1;
                    }
                    // The count is a single signed byte, so a count byte with its top bit set
                    // makes the loop below run zero times.
                    int count = bytes[(i + 1)];
                    int tempLength = 0;
                    // Entries start after the code and count bytes, and each one moves offset by
                    // its length plus its two length bytes; entries of 10 and 4 bytes take offset
                    // from 2 to 14 to 20.
                    int offset = 2;
                    for (byte k = 0; k < count; k++) {
                        MusicMessage videoUrl = new MusicMessage();
                        if (!hasBytes(bytes, i + offset, 2)) {
                            Logger.error(tag, "data length error during parsing video urls");
                            return -1;
                        }
                        tmp = new byte[2];
                        System.arraycopy(bytes, (i + offset), tmp, 0, 2);
                        tempLength = ByteUtil.bytesToShort(tmp);
                        if (!hasBytes(bytes, i + offset + 2, tempLength)) {
                            Logger.error(tag, "data length error during parsing video urls");
                            return -1;
                        }
                        tmp = new byte[tempLength];
                        System.arraycopy(bytes, (i + offset + 2), tmp, 0, tempLength);
                        if (videoUrl.parseBasic(tmp) != 0) {
                            Logger.error(tag, "parse Video URL failed");
                            return -1;
                        }
                        mVideoUrls.add(videoUrl);
                        offset += tempLength + 2;
                    }
                    Logger.debug(tag, "parse urls success:" + count);
                    i += offset;
                }
                break;
            case 6: // evlerio video info
                // The object is created before the size checks, so a failed parse still leaves
                // mVideoInfo non-null.
                mVideoInfo = new VideoInfo();
                if(!hasBytes(bytes, i + 1, 1)) {
                    Logger. error(tag, "data length error during parsing Evlerio Video Info");
                    return -1;
                }
                // One signed length byte, then the body; i advances by the body length plus the
                // code and length bytes, and a negative length fails hasBytes.
                len = bytes[i + 1];
                if(!hasBytes(bytes, i + 2, len)) {
                    Logger. error(tag, "data length error during parsing Evlerio Video Info");
                    return -1;
                }
                tmp = new byte[len];
                System.arraycopy(bytes, (i + 2), tmp, 0, len);
                if(0 != mVideoInfo.parse(tmp)) {
                    Logger. error(tag, "parse Evlerio Video Info failed");
                    return -1;
                }
                Logger. debug(tag, "parse Evlerio Video Info success.");
                i += len + 2;
                break;
            case 14: // device name
                if(!hasBytes(bytes, i + 1, 2)) {
                    Logger. error(tag, "data length error during parsing device name");
                    return -1;
                }
                tmp = new byte[2];
                System.arraycopy(bytes, i + 1, tmp, 0, 2);
                len = ByteUtil.bytesToShort(tmp);
                i += 3;

                // A negative length and one that runs past the end are rejected together, as in
                // the title entry.
                if(len < 0 || i + len > bytes.length) {
                	Logger. error(tag, "data length error during parsing device name");
                    return -1;
                }
                tmp = new byte[len];
                System.arraycopy(bytes, i, tmp, 0, len);
                mDeviceName = new String(tmp);
                i += len;
                break;
            // Same layout as the url entry: code, two-byte length, then the string.
            case 13: // setup parameters
                Logger. debug(tag, "to parse sp parameters, i:" + i);
                if(!hasBytes(bytes, i + 1, 2)) {
                    Logger. error(tag, "data length error during parsing sp parameters");
                    return -1;
                }
                tmp = new byte[2];
                System.arraycopy(bytes, i + 1, tmp, 0, 2);
                len = ByteUtil.bytesToShort(tmp);
                Logger. debug(tag, "sp parameters:" + len);
                i += 3;
                if(len < 0) {
                    Logger. error(tag, "invalid data length error during parsing sp parameters");
                    return -1;
                }
                if((i + len) > bytes.length) {
                    Logger. error(tag, "data length error during parsing sp parameters");
                    return -1;
                }
                tmp = new byte[len];
                System.arraycopy(bytes, i, tmp, 0, len);
                mSetupParameters = new String(tmp);
                i += len;
                break;
            case 18: // music metadata
            	{
                    // get the metadata string
                    if(!hasBytes(bytes, i + 1, 2)) {
                        Logger. error(tag, "data length error during parsing music meta data");
                        return -1;
                    }
                    tmp = new byte[2];
                    System.arraycopy(bytes, i + 1, tmp, 0, 2);
                    len = ByteUtil.bytesToShort(tmp);
                    Logger. debug(tag, "metadata len:" + len);
                    i += 3;
                    if(len < 0) {
                        Logger. error(tag, "invalid data length error during parsing music meta data");
                        return -1;
                    }
                    if ((i + len) > bytes.length) {
                        Logger. error(tag, "data length error during parsing music meta data");
                        return -1;
                    }
                    tmp = new byte[len];
                    System.arraycopy(bytes, i, tmp, 0, len);
                    // The bytes are skipped in either mode but stored only when video info mode is
                    // on, which matches the builder writing code 18 only in that mode.
                    if(useVideoInfo) {
                        mMusicJsonMetadata = new String(tmp);
                    }
                    i += len;
                    Logger.debug(tag, "mMusicJsonMetadata: " + mMusicJsonMetadata);
            	}
            	break;
            // User agent string, in the same layout as the url entry.
            case 19: // user agent
                if(!hasBytes(bytes, i + 1, 2)) {
                    Logger. error(tag, "data length error during parsing ua");
                    return -1;
                }
                Logger. debug(tag, "to parse url, i:" + i);
                tmp = new byte[2];
                System.arraycopy(bytes, i + 1, tmp, 0, 2);
                len = ByteUtil.bytesToShort(tmp);
                Logger. debug(tag, "ua len:" + len);
                i += 3;
                if(len < 0) {
                    Logger. error(tag, "invalid data length error during parsing ua");
                    return -1;
                }
                if((i + len) > bytes.length) {
                    Logger. error(tag, "data length error during parsing url");
                    return -1;
                }
                tmp = new byte[len];
                System.arraycopy(bytes, i, tmp, 0, len);
                mUserAgent = new String(tmp);
                i += len;
                break;
                
            // Any other code ends parsing, because there is no way to know the size of an unknown
            // entry.
            default:
                Logger. error(tag, "subcode error");
                return -1;
            }
        }

        Logger. debug(tag, "parse paly data success.");
        return 0;
    }

    /**
     * Joins the entries in a fixed order. Length and position always come first, then url, title
     * and device name when they are non-null, then the URL block with its optional metadata, then
     * the video info bytes. Null strings are left out rather than sent empty.
     */
    private byte[] buildPlayData(boolean useVideoInfo) {
        byte[] bLen = packInt((byte) 1, m_length);
        byte[] bPos = packInt((byte) 2, m_pos);
        byte[] bUrl = null;
        if(null != m_url) {
            bUrl = packString((byte) 3, m_url);
        }

        byte[] bTitle = null;
        if(null != m_title) {
            bTitle = packString((byte) 4, m_title);
        }

        byte[] bDevicename = null;
        if(null != mDeviceName) {
            bDevicename = packString((byte) 14, mDeviceName);
        }
        // The four branches only choose which optional pieces to join; the result always keeps the
        // order length, position, url, title.
        if(null != bUrl) {
            if(null != bTitle) {
                Logger. debug(tag, "make: len, pos, url and title.");
                data = ByteArrays.concat(bLen, bPos, bUrl, bTitle);
            } else {
                Logger. debug(tag, "make: len, pos, url.");
                data = ByteArrays.concat(bLen, bPos, bUrl);
            }
        } else if(null != bTitle) {
            Logger. debug(tag, "make: len, pos and title.");
            data = ByteArrays.concat(bLen, bPos, bTitle);
        } else {
            Logger. debug(tag, "make: len, pos.");
            data = ByteArrays.concat(bLen, bPos);
        }

        if(null != bDevicename) {
            Logger. debug(tag, "make: add devicename.");
            data = ByteArrays.concat(data, bDevicename);
        }
        // bVideoUrls starts empty, so with no usable URLs and no metadata its length stays 0 and
        // the whole block is left out below.
        byte[] bVideoUrls = new byte[0];
        byte[] bCount = new byte[]{5};
        byte[] bJsonMetadata = null;
        if (useVideoInfo) {
            short count = 0;
            // Entries for which makeFullData returns null are skipped and not counted, so the
            // count written matches the entries present. The parser expects each entry as a
            // two-byte length followed by its body.
            for (MusicMessage url : mVideoUrls) {
                byte[] bVideoUrl = url.makeFullData();
                if (null != bVideoUrl) {
                    bVideoUrls = ByteArrays.concat(bVideoUrls, bVideoUrl);
                    ++count;
                }
                Logger. debug(tag, "bvus len:" + bVideoUrls.length);
            }
            // Code 5 and the two-byte count are added only when at least one entry was written;
            // with zero entries the code 5 entry is left out entirely.
            if (0 < count) {
                bVideoUrls = ByteArrays.concat(bCount, ByteUtil.shortToBytes(count), bVideoUrls);
            }

            // Metadata is appended after the URL block, so it is still sent when there are no URL
            // entries.
            if (null != mMusicJsonMetadata) {
                bJsonMetadata = packString((byte) 18, mMusicJsonMetadata);
                bVideoUrls = ByteArrays.concat(bVideoUrls, bJsonMetadata);
            }
        }
        else {
        	// A one-element array lets the count go straight into concat as the single count byte.
        	// The count must stay within a signed byte for the parser to read it back as positive.
        	byte[] count = new byte[]{0};
            for (MusicMessage url : mVideoUrls) {
                byte[] bVideoUrl = url.makeBasicData();
                if (null != bVideoUrl) {
                    bVideoUrls = ByteArrays.concat(bVideoUrls, bVideoUrl);
                    count[0]++;
                }
                Logger. debug(tag, "bvus len:" + bVideoUrls.length);
            }
            if (0 < count[0]) {
                bVideoUrls = ByteArrays.concat(bCount, count, bVideoUrls);
            }
        }
        byte[] bDk = new byte[0];
        if(null != mVideoInfo) {
            bDk = mVideoInfo.toBytes();
            Logger. debug(tag, "bdvi len:" + bDk.length);
        }
        // Adds the URL block and the video info bytes to data, skipping whichever of them is
        // empty.
        if(0 == bVideoUrls.length) {
            if(0 != bDk.length) {
                data = ByteArrays.concat(data, bDk);
            }
        } else {
            if(0 == bDk.length) {
                data = ByteArrays.concat(data, bVideoUrls);
            } else {
                data = ByteArrays.concat(data, bVideoUrls, bDk);
            }
        }
        Logger. debug(tag, "parse paly data success. len:" + data.length);
        return data;
    }

    private byte[] buildSpParameters() {
        data = packString((byte) 13, mSetupParameters);

        Logger. debug(tag, "make sp parameters.");
        Logger. debug(tag, "parse paly data success. len:" + data.length);
        return data;
    }

    /**
     * Accepts only the five-byte form that buildPosition makes. unpackInt ignores the code byte
     * and reads the next four bytes as the position.
     */
    public int parseSeekData(byte[] bytes) {
        if(bytes.length != 5) {
            Logger. error(tag, "seek data length is not correct");
            return -1;
        }

        m_pos = unpackInt(bytes);
        return 0;
    }

    public byte[] buildPosition() {
        data = packInt((byte) 2, m_pos);
        return data;
    }

    /**
     * Two bytes, code 2 and the request code, which is exactly the form parseReverseRequest
     * accepts; mReverseRequest must be set first.
     */
    public byte[] buildReverseRequest() {
        data = packPair((byte) 2, mReverseRequest.code);
        return data;
    }

    /**
     * Only the low eight bits of flag are kept.
     */
    public byte[] buildSingleByte(int flag) {
        data = new byte[1];
        data[0] = (byte)flag;
        return data;
    }

    /**
     * Rejects anything that is not two bytes beginning with code 2. The second byte becomes the
     * code of a new request object, which replaces any earlier one.
     */
    public int parseReverseRequest(byte[] bytes) {
        if((bytes.length != 2) || (2 != bytes[0])) {
            return -1;
        }

        mReverseRequest = new ParcelReverseRequest();
        mReverseRequest.code = bytes[1];
        return 0;
    }

    /**
     * A single byte is the status; any other length leaves m_curStatus unchanged and returns -1.
     */
    public int parseStatus(byte[] bytes) {
        if(bytes.length == 1) {
            m_curStatus = bytes[0];
            return 0;
        }
        return -1;
    }

    /**
     * The first byte is the source type and any remaining bytes are the source name in the
     * platform default charset. A one-byte array leaves the earlier name in place. The array needs
     * at least one byte, and the method returns 0 whenever it finishes.
     */
    public int parseSource(byte[] bytes){
        m_playSourceType = bytes[0];
        if(bytes.length > 1) {
            byte[] tmp = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, tmp, 0, bytes.length - 1);
            m_playSource = new String(tmp);
        }

        return 0;
    }

    /**
     * Request form of a query: each byte is a code asking for one value, so every entry is one
     * byte long. A fresh ParcelQueryData replaces the old one first. A repeated code sets the same
     * flag again, and an empty array succeeds with no flags set.
     */
    public int parseQuery(byte[] bytes) {
        mQueryData =  new ParcelQueryData();

        int i = 0;
        while(i < bytes.length) {
            switch(bytes[i]) {
            case 1:
                Logger. debug(tag, "query length");
                mQueryData.hasLength = 1;
                i += 1;
                break;
            case 2:
                Logger. debug(tag, "query position");
                mQueryData.hasPosition = 1;
                i += 1;
                break;
            case 3:
                Logger. debug(tag, "query url");
                mQueryData.hasUrl = 1;
                i += 1;
                break;
            case 4:
                Logger. debug(tag, "query title");
                mQueryData.hasTitle = 1;
                i += 1;
                break;
            case 7:
                Logger. debug(tag, "query play status");
                mQueryData.hasPlayStatus = 1;
                i += 1;
                break;
            case 8:
                Logger. debug(tag, "query resolution");
                mQueryData.hasResolution = 1;
                i += 1;
                break;
            case 9:
                Logger. debug(tag, "query source");
                mQueryData.hasSource = 1;
                i += 1;
                break;
            case 10:
                Logger. debug(tag, "query mediaid");
                mQueryData.hasMediaId = 1;
                i += 1;
                break;
            case 11:
                Logger. debug(tag, "query ci");
                mQueryData.hasCi = 1;
                i += 1;
                break;
            case 12:
                Logger. debug(tag, "query volume");
                mQueryData.hasVolume = 1;
                i += 1;
                break;
            default:
                Logger. error(tag, "subcode error");
                return -1;
            }
        }

        Logger. debug(tag, "parse query success.");
        return 0;
    }

    /**
     * Writes one code byte per flag equal to 1, in the fixed order 1, 2, 3, 4, 7, 8, 9, 10, 11,
     * 12. There are ten flags, so the ten-byte buffer always has room. With no flag set it returns
     * -1 and leaves data as it was; otherwise data is trimmed to the codes written, so length and
     * url alone give {1, 3}.
     */
    public int buildQuery() {
        byte[] tmp = new byte[10];
        int len = 0;
        if(1 == mQueryData.hasLength) {
            tmp[0] = 1;
            len += 1;
            Logger. debug(tag, "make query length");
        }
        if(1 == mQueryData.hasPosition) {
            tmp[len] = 2;
            len += 1;
            Logger. debug(tag, "make query position");
        }
        if(1 == mQueryData.hasUrl) {
            tmp[len] = 3;
            len += 1;
            Logger. debug(tag, "make query url");
        }
        if(1 == mQueryData.hasTitle) {
            tmp[len] = 4;
            len += 1;
            Logger. debug(tag, "make query title");
        }
        if(1 == mQueryData.hasPlayStatus) {
            tmp[len] = 7;
            len += 1;
            Logger. debug(tag, "make query play status");
        }
        if(1 == mQueryData.hasResolution) {
            tmp[len] = 8;
            len += 1;
            Logger. debug(tag, "make query resolution");
        }
        if(1 == mQueryData.hasSource) {
            tmp[len] = 9;
            len += 1;
            Logger. debug(tag, "make query source");
        }
        if(1 == mQueryData.hasMediaId) {
            tmp[len] = 10;
            len += 1;
            Logger. debug(tag, "make query mediaid");
        }
        if(1 == mQueryData.hasCi) {
            tmp[len] = 11;
            len += 1;
            Logger. debug(tag, "make query ci");
        }
        if(1 == mQueryData.hasVolume) {
            tmp[len] = 12;
            len += 1;
            Logger. debug(tag, "make query volume");
        }

        if(0 == len) {
            Logger. error(tag, "error of query data");
            return -1;
        } else {
            data = new byte[len];
            for(int i = 0; i < len; i++) {
                data[i] = tmp[i];
            }
            Logger. debug(tag, "make query success.");
            return 0;
        }
    }

    /**
     * Answer form of a query: each code is followed by a value of a size fixed per code. Length,
     * position and ci take 4 bytes and the media id takes 8. Url and title take a two-byte length
     * and a string, play status takes two flag bytes, and resolution, source and volume take one
     * byte each. A new ParcelQueryData replaces the old one before parsing.
     */
    public int parseQueryData(byte[] bytes) {
        mQueryData = new ParcelQueryData();
        byte[] tmp = null;
        int i = 0;
        int len = 0;

        while(i < bytes.length) {
            switch(bytes[i]) {
            case 1:
                mQueryData.hasLength = 1;
                if(!hasBytes(bytes, i + 1, 4)) {
                    Logger. error(tag, "data length error during parsing length");
                    return -1;
                }
                tmp = new byte[4];
                System.arraycopy(bytes, i+1, tmp, 0, 4);
                mQueryData.length= ByteUtil.bytesToInt(tmp);
                Logger. debug(tag, "len:" + mQueryData.length );
                i += 5;
                break;
            case 2:
                mQueryData.hasPosition = 1;
                if(!hasBytes(bytes, i + 1, 4)) {
                    Logger. error(tag, "data length error during parsing position");
                    return -1;
                }
                tmp = new byte[4];
                System.arraycopy(bytes, i+1, tmp, 0, 4);
                mQueryData.position = ByteUtil.bytesToInt(tmp);
                Logger. debug(tag, "pos:" + mQueryData.position);
                i += 5;
                break;
            case 3:
                mQueryData.hasUrl = 1;
                if(!hasBytes(bytes, i + 1, 2)) {
                    Logger. error(tag, "data length error during parsing url");
                    return -1;
                }
                tmp = new byte[2];
                System.arraycopy(bytes, i+1, tmp, 0, 2);
                len = ByteUtil.bytesToShort(tmp);
                i += 3;
                if(len < 0 || i + len > bytes.length) {
                    Logger. error(tag, "data length error during parsing url");
                    return -1;
                }
                tmp = new byte[len];
                System.arraycopy(bytes, i, tmp, 0, len);
                mQueryData.url = new String(tmp);
                Logger. debug(tag, "url:" + mQueryData.url);
                i += len;
                break;
            case 4:
                mQueryData.hasTitle = 1;
                if(!hasBytes(bytes, i + 1, 2)) {
                    Logger. error(tag, "data length error during parsing title");
                    return -1;
                }
                tmp = new byte[2];
                System.arraycopy(bytes, i+1, tmp, 0, 2);
                len = ByteUtil.bytesToShort(tmp);
                i += 3;
                if(len < 0 || i + len > bytes.length) {
                    Logger. error(tag, "data length error during parsing url");
                    return -1;
                }
                tmp = new byte[len];
                System.arraycopy(bytes, i, tmp, 0, len);
                mQueryData.title = new String(tmp);
                Logger. debug(tag, "title:" + mQueryData.title);
                i += len;
                break;
            case 7:
                mQueryData.hasPlayStatus = 1;
                if(!hasBytes(bytes, i + 1, 2)) {
                    Logger. error(tag, "data length error during parsing play status");
                    return -1;
                }
                // Any value other than 1 reads as false for each flag.
                mQueryData.playing = bytes[i+1] == 1 ? true : false;
                mQueryData.pausing = bytes[i+2] == 1 ? true : false;
                Logger. debug(tag, "playing:" + mQueryData.playing + " pausing:" + mQueryData.pausing);
                i += 3;
                break;
            case 8:
                mQueryData.hasResolution = 1;
                if(!hasBytes(bytes, i + 1, 1)) {
                    Logger. error(tag, "data length error during parsing resolution");
                    return -1;
                }
                mQueryData.resolution = bytes[i + 1];
                Logger. debug(tag, "resolution:" + mQueryData.resolution);
                i += 2;
                break;
            case 9:
                mQueryData.hasSource = 1;
                if(!hasBytes(bytes, i + 1, 1)) {
                    Logger. error(tag, "data length error during parsing source");
                    return -1;
                }
                mQueryData.source = bytes[i + 1];
                Logger. debug(tag, "source:" + mQueryData.source);
                i += 2;
                break;
            case 10:
                mQueryData.hasMediaId = 1;
                if(!hasBytes(bytes, i + 1, 8)) {
                    Logger. error(tag, "data length error during parsing mediaid");
                    return -1;
                }
                tmp = new byte[8];
                System.arraycopy(bytes, i+1, tmp, 0, 8);
                mQueryData.mediaId = ByteUtil.bytesToLong(tmp);
                Logger. debug(tag, "mediaid:" + mQueryData.mediaId);
                i += 9;
                break;
            case 11:
                mQueryData.hasCi = 1;
                if(!hasBytes(bytes, i + 1, 4)) {
                    Logger. error(tag, "data length error during parsing ci");
                    return -1;
                }
                tmp = new byte[4];
                System.arraycopy(bytes, i+1, tmp, 0, 4);
                mQueryData.ci = ByteUtil.bytesToInt(tmp);
                Logger. debug(tag, "ci:" + mQueryData.ci );
                i += 5;
                break;
            case 12:
                if(!hasBytes(bytes, i + 1, 1)) {
                    Logger. error(tag, "data length error during parsing volume");
                    return -1;
                }
            	mQueryData.hasVolume = 1;
            	mQueryData.volume = bytes[i + 1];
            	Logger.debug(tag, "volume:" + mQueryData.volume);
            	i += 2;
            	break;
            default:
                Logger. error(tag, "subcode error");
                return -1;
            }
        }

        return 0;
    }

    /**
     * Packs every flagged value into a scratch buffer, then copies the used part into data. The
     * buffer holds the url and title bytes plus 1490 more, while all headers and fixed-size
     * entries together take at most 39 bytes, so len never reaches the end.
     */
    public int buildQueryData() {
        byte[] tmp = new byte[1490 + (null != mQueryData.url ? mQueryData.url.getBytes().length : 0)
                + (null != mQueryData.title ? mQueryData.title.getBytes().length : 0)];
        int len = 0;
        byte[] bLen = null;
        if(1 == mQueryData.hasLength) {
            bLen = packInt((byte) 1, mQueryData.length);
            System.arraycopy(bLen, 0, tmp, len, bLen.length);
            len += bLen.length;
            Logger. verbose(tag, "add query length:" + mQueryData.length + " datalen:" + len);
        }
        byte[] bPos = null;
        if(1 == mQueryData.hasPosition) {
            bPos = packInt((byte) 2, mQueryData.position);
            System.arraycopy(bPos, 0, tmp, len, bPos.length);
            len += bPos.length;
            Logger. verbose(tag, "add query position:" + mQueryData.position + " datalen:" + len);
        }
        byte[] bUrl = null;
        if(1 == mQueryData.hasUrl) {
            bUrl = packString((byte) 3, mQueryData.url);
            System.arraycopy(bUrl, 0, tmp, len, bUrl.length);
            len += bUrl.length;
            Logger. verbose(tag, "add query url:" + mQueryData.url + " datalen:" + len);
        }
        byte[] bTitle = null;
        if(1 == mQueryData.hasTitle) {
            bTitle = packString((byte) 4, mQueryData.title);
            System.arraycopy(bTitle, 0, tmp, len, bTitle.length);
            len += bTitle.length;
            Logger. verbose(tag, "add query title:" + mQueryData.title + " datalen:" + len);
        }
        // Play status is code 7 followed by one byte each for playing and pausing, 1 for true and
        // 0 for false.
        byte[] bStatus = null;
        if(1 == mQueryData.hasPlayStatus) {
            bStatus = new byte[3];
            bStatus[0] = 7;
            bStatus[1] = (byte)(mQueryData.playing ? 1 : 0);
            bStatus[2] = (byte)(mQueryData.pausing ? 1 : 0);
            System.arraycopy(bStatus, 0, tmp, len, bStatus.length);
            len += bStatus.length;
            Logger. verbose(tag, "add query play status:" + mQueryData.playing + mQueryData.pausing + " datalen:" + len);
        }
        byte[] bResolution = null;
        if(1 == mQueryData.hasResolution) {
            bResolution = packPair((byte) 8, mQueryData.resolution);
            System.arraycopy(bResolution, 0, tmp, len, bResolution.length);
            len += bResolution.length;
            Logger. verbose(tag, "add query resolution:" + mQueryData.resolution + " datalen:" + len);
        }
        byte[] bPlaySource = null;
        if(1 == mQueryData.hasSource) {
            bPlaySource = packPair((byte) 9, mQueryData.source);
            System.arraycopy(bPlaySource, 0, tmp, len, bPlaySource.length);
            len += bPlaySource.length;
            Logger. verbose(tag, "add query playsource:" + mQueryData.source + " datalen:" + len);
        }
        byte[] bMediaid = null;
        if(1 == mQueryData.hasMediaId) {
            bMediaid = packLong((byte) 10, mQueryData.mediaId);
            System.arraycopy(bMediaid, 0, tmp, len, bMediaid.length);
            len += bMediaid.length;
            Logger. verbose(tag, "add query mediaid:" + mQueryData.mediaId + " datalen:" + len);
        }
        byte[] bPosid = null;
        if(1 == mQueryData.hasCi) {
            bPosid = packInt((byte) 11, mQueryData.ci);
            System.arraycopy(bPosid, 0, tmp, len, bPosid.length);
            len += bPosid.length;
            Logger. verbose(tag, "add query ci:" + mQueryData.ci + " datalen:" + len);
        }
        byte[] bVolume = null;
        if(1 == mQueryData.hasVolume) {
            bVolume = packPair((byte) 12, mQueryData.volume);
            System.arraycopy(bVolume, 0, tmp, len, bVolume.length);
            len += bVolume.length;
            Logger. verbose(tag, "add query volume:" + mQueryData.volume + " datalen:" + len);
        }
        // With no flag set nothing is written, -1 is returned and data keeps its earlier value.
        if(0 == len) {
            Logger. error(tag, "no query result.");
            return -1;
        } else {
            data = new byte[len];
            System.arraycopy(tmp, 0, data, 0, len);
            Logger. verbose(tag, "make query result success. datalen:" + len);
            return 0;
        }
    }

    /**
     * Stores and returns the first byte of a control payload; null gives 0, and a non-null array
     * must hold at least one byte.
     */
    public byte getCtrlLevel(byte[] bytes) {
        if(null == bytes) {
        	m_ctrlLevel = 0;
        }
        else {
        	m_ctrlLevel = bytes[0];
        }

        return m_ctrlLevel;
    }

    /**
     * Stores the level and makes it the one-byte payload, the form that getCtrlLevel reads back.
     */
    public byte[] setCtrlLevel(byte ctrl_level) {
        m_ctrlLevel = ctrl_level;
        data = new byte[1];
        data[0] = m_ctrlLevel;
        return data;
    }

    /**
     * Null gives 0; otherwise the first byte is stored and returned, so a non-null array must not
     * be empty.
     */
    public byte getCtrlMode(byte[] bytes) {
        if(null == bytes) {
            m_ctrlMode = 0;
        }
        else {
            m_ctrlMode = bytes[0];
        }

        return m_ctrlMode;
    }

    /**
     * One-byte payload, read back by getCtrlMode.
     */
    public byte[] setCtrlMode(byte ctrl_mode) {
        m_ctrlMode = ctrl_mode;
        data = new byte[1];
        data[0] = m_ctrlMode;
        return data;
    }

    /**
     * Null gives 0; otherwise the first byte is stored and returned, so a non-null array must not
     * be empty.
     */
    public byte getCtrlType(byte[] bytes) {
        if(null == bytes) {
            m_ctrlType = 0;
        }
        else {
            m_ctrlType = bytes[0];
        }

        return m_ctrlType;
    }

    /**
     * One-byte payload, read back by getCtrlType.
     */
    public byte[] setCtrlType(byte ctrl_type) {
        m_ctrlType = ctrl_type;
        data = new byte[1];
        data[0] = m_ctrlType;
        return data;
    }

    /**
     * Keeps the array itself as data without copying it and decodes it with the platform default
     * charset; null clears both. It returns 0 in every case.
     */
    public int setParsedText(byte[] bytes) {
        if(null == bytes) {
            data = null;
            mParsedText = null;
        }
        else {
            data = bytes;
            mParsedText = new String(data);
        }
        return 0;
    }

    public byte getSourceType() {
        return m_playSourceType;
    }

    public String getSourceName(){
        return m_playSource;
    }

    public ParcelQueryData getQueryData() {
        return mQueryData;
    }

    public String getParsedText() {
        return mParsedText;
    }

    public ParcelReverseRequest getReverseRequest() {
        return mReverseRequest;
    }

    /**
     * Checks that count bytes starting at offset lie inside the array. Comparing against
     * bytes.length - count, instead of adding offset and count, avoids int overflow. For a 10-byte
     * array, offset 6 with count 4 passes and count 5 fails, and any negative offset or count
     * fails.
     */
    private static boolean hasBytes(byte[] bytes, int offset, int count) {
        return offset >= 0 && count >= 0 && offset <= bytes.length - count;
    }

    /**
     * Nine bytes: the code, then the eight bytes that longToBytes returns.
     */
    public static byte[] packLong(byte code, long data) {
        byte[] longBytes = ByteUtil.longToBytes(data);
        // 1 byte code  and 8 bytes data
        byte[] bytes = new byte[9];
        bytes[0] = code; // save code
        System.arraycopy(longBytes, 0, bytes, 1, 8); // save data

        return bytes;
    }

    /**
     * Five bytes: the code, then the four bytes from intToBytes, which unpackInt reads back.
     */
    public static byte[] packInt(byte code, int data) {
        byte[] intBytes = ByteUtil.intToBytes(data);
        // 1 byte code  and 4 bytes data
        byte[] bytes = new byte[5];
        bytes[0] = code; // save code
        System.arraycopy(intBytes, 0, bytes, 1, 4); // save data

        return bytes;
    }

    /**
     * Skips byte 0, the code, and decodes bytes 1 to 4, so the array needs at least five bytes.
     */
    public static int unpackInt(byte[] bytes) {
        byte[] tmp = new byte[4];
        System.arraycopy(bytes, 1, tmp, 0, 4);
        
        return ByteUtil.bytesToInt(tmp);
    }

    /**
     * Two-byte entry used for single-byte values such as resolution, source, volume and the
     * reverse request code.
     */
    public static byte[] packPair(byte key, byte value) {
        byte[] bytes = new byte[2];
        bytes[0] = key; // save code
        bytes[1] = value; // save data

        return bytes;
    }

    /**
     * Code, two-byte length, then the text in the platform default charset; a null text encodes as
     * a zero length with no body. The length counts encoded bytes, not characters, so a character
     * that encodes to several bytes adds that many to the length.
     */
    public static byte[] packString(byte code, String text) {
        byte[] textBytes = null;
        if (null != text) {
            textBytes = text.getBytes();
        } else {
        	textBytes = new byte[0];
        }
        byte[] textLenBytes = ByteUtil.shortToBytes((short)textBytes.length);
        // 1 byte code + 2 bytes text length + text bytes
        byte[] bytes = new byte[textBytes.length + 3];
        bytes[0] = code; // save code
        System.arraycopy(textLenBytes, 0, bytes, 1, 2); // save text length
        System.arraycopy(textBytes, 0, bytes, 3, textBytes.length); // save text data

        return bytes;
    }


}
