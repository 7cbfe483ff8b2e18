/*
 * Models one on-screen comment (content, timestamp, movement type with parameters, display
 * attributes) together with the media, user and app it belongs to, and converts it to and from
 * JSON. toJSONObject nests the comment's own fields under "bullet_data" and keeps the ids at the
 * top level. loadData reads the same layout back, requiring content and move type and treating
 * time and attributes as optional. The move type travels as one comma string built by getMoveType
 * and split by parseMoveType, and the nested Attribute class does the same for six integer display
 * settings.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BulletInfo {
    private static final String TAG = "DanmuInfo";
    private static final String JSON_KEY_TIME = "time";
    private static final String JSON_KEY_CONTENT = "content";
    private static final String JSON_KEY_MOVE_TYPE = "move_type";
    private static final String JSON_KEY_CONTENT_ATTRIBUTE = "content_attribute";
    private static final String JSON_KEY_BULLET_DATA = "bullet_data";
    private static final String JSON_KEY_MEIDA_CI = "ci";
    private static final String JSON_KEY_MEDIA_ID = "media_id";
    private static final String JSON_KEY_USER_ID = "user_id";
    private static final String JSON_KEY_APP_ID = "app_id";

    /**
     * Six integer display settings carried as one comma-separated string in the order contentType,
     * textSize, textColor, alpha, typeface, bgcolor. toString writes that order and loadData reads
     * it back by position.
     */
    public static class Attribute {
        private enum AtrributeName {
            CONTENTTYPE,
            TEXTSIZE,
            TEXTCOLOR,
            ALPHA,
            TYPEFACE,
            BGCOLOR,
            UNKNOWN
        }

        int contentType;
        int textSize;
        int textColor;
        int alpha;
        int typeface;
        int bgcolor;
        /**
         * Holds the names in enum order. A position in the comma string maps through this array to
         * an AtrributeName constant, so the array and the enum must keep the same order.
         */
        String[] mAttributeNames;

        public Attribute(int contentType, int textSize, int textColor, int alpha, int typeface, int bgcolor) {
            this.contentType = contentType;
            this.textSize = textSize;
            this.textColor = textColor;
            this.alpha = alpha;
            this.typeface = typeface;
            this.bgcolor = bgcolor;
            mAttributeNames = new String[]{"CONTENTTYPE", "TEXTSIZE", "TEXTCOLOR", "ALPHA", "TYPEFACE", "BGCOLOR"};
        }

        /**
         * These defaults apply whenever a bullet carries no content_attribute.
         */
        public Attribute() {
            contentType = 0;
            textSize = 30;
            textColor = 16777215;
            alpha = 255;
            typeface = 1;
            bgcolor = 0;
            mAttributeNames = new String[]{"CONTENTTYPE", "TEXTSIZE", "TEXTCOLOR", "ALPHA", "TYPEFACE", "BGCOLOR"};
        }

        @Override
        public String toString() {
            return contentType + "," + textSize + "," + textColor + "," + alpha + "," + typeface + "," + bgcolor;
        }

        /**
         * Needs at least six pieces and ignores any past the sixth, so "0,30" fails. Fields are
         * set one by one, which means a bad value at position 3 leaves positions 0 to 2 already
         * changed before returning false. BulletInfo.loadData therefore works on a fresh Attribute
         * and keeps it only on success.
         */
        private boolean loadData(String str) {
            boolean ret = false;

            if (str == null || str.isEmpty()) {
                Log.e(TAG, "attribute is invalid");
                return ret;
            }
            String[] strs = str.split(",");
            if (strs.length < mAttributeNames.length) {
                for (int i = mAttributeNames.length - strs.length - 1; i < mAttributeNames.length; i++) {
                    Log.e(TAG, getAttributeName(i) + " is null or empty");
                }
                return ret;
            }
            // set attribute to value
            for (int i = 0; i < strs.length; i++) {
                if (i >= mAttributeNames.length) {
                    break;
                }

                String attributeValue = strs[i];
                if (attributeValue == null || attributeValue.isEmpty()) {
                    Log.e(TAG, getAttributeName(i) + " is null or empty");
                    return ret;
                }
                if (!setAttributeValue(i, attributeValue)) {
                    return ret;
                }
            }
            return true;
        }

        private String getAttributeName(int attributeIndex) {
            if (attributeIndex < 0 || attributeIndex >= mAttributeNames.length) {
                return "unknown";
            } else {
                return mAttributeNames[attributeIndex];
            }
        }

        private boolean setAttributeValue(int attributeIndex, String attributeValue) {
            boolean ret = true;
            int value = StringToint(attributeValue);
            if (value == -1000) {
                Log.e(TAG, "the format of " + getAttributeName(attributeIndex) + " is invalid");
                return false;
            }
            // set value by type
            switch (AtrributeName.valueOf(getAttributeName(attributeIndex))) {
            case CONTENTTYPE:
                contentType = value;
                break;

            case TEXTSIZE:
                textSize = value;
                break;

            case TEXTCOLOR:
                textColor = value;
                break;

            case ALPHA:
                alpha = value;
                break;

            case TYPEFACE:
                typeface = value;
                break;

            case BGCOLOR:
                bgcolor = value;
                break;
            }
            return ret;
        }

        // returns -1000 when the string is not an integer
        private int StringToint(String str) {
            int ret = -1000;
            try {
                ret = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

    private List<String> mMoveParam;
    private int moveTypeId;
    private Attribute mAttribute;
    private String mContent;
    private long time;
    private String mUserId;
    private String mMediaId; // media_id
    private String mAppId;
    private String mCi;

    /**
     * A new bullet starts with move type 1, no move parameters and the default attributes.
     */
    public BulletInfo() {
        moveTypeId = 1;
        mAttribute = new Attribute();
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setContent(String mContent) {
        this.mContent = mContent;
    }

    public void setMoveTypeId(int id) {
        moveTypeId = id;
    }

    public void setMoveParam(List<String> param) {
        mMoveParam = param;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setMediaId(String mediaId) {
        mMediaId = mediaId;
    }

    public void setCi(String ci) {
        mCi = ci;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public void setAttribute(Attribute attribute) {
        mAttribute = attribute;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Returns null if building fails. Null strings, such as an unset media id, are left out of the
     * object rather than written.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            JSONObject bulletData = new JSONObject();
            if (mAttribute != null) {
                bulletData.put(JSON_KEY_CONTENT_ATTRIBUTE, mAttribute.toString());
            }
            bulletData.put(JSON_KEY_CONTENT, mContent);
            bulletData.put(JSON_KEY_TIME, time);
            bulletData.put(JSON_KEY_MOVE_TYPE, getMoveType());

            obj.put(JSON_KEY_MEDIA_ID, mMediaId);
            obj.put(JSON_KEY_MEIDA_CI, mCi);

            obj.put(JSON_KEY_USER_ID, mUserId);
            obj.put(JSON_KEY_BULLET_DATA, bulletData);
            obj.put(JSON_KEY_APP_ID, mAppId);
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }


    /**
     * Returns true only after every present field has parsed. Fields are assigned as they are
     * read, so a failure part way through (for example a bad move type after the content was read)
     * leaves the earlier fields changed on this object. A JSON without bullet_data is still
     * accepted and sets only the top-level ids.
     */
    public boolean loadData(String json) {
        boolean success = false;
        if (json == null || json.isEmpty()) {
            return success;
        }
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has(JSON_KEY_BULLET_DATA)) {
                JSONObject bulletData = obj.getJSONObject(JSON_KEY_BULLET_DATA);
                if (null != bulletData) {
                    // load mContent
                    if (!bulletData.has(JSON_KEY_CONTENT)) {
                        Log.d(TAG, "bullet content is not exist.");
                        return success;
                    }
                    mContent = bulletData.getString(JSON_KEY_CONTENT);
                    if (mContent == null || mContent.isEmpty()) {
                        Log.d(TAG, "bullet content is not vaild.");
                        return success;
                    }
                    // load moveTypeId and params
                    if (!bulletData.has(JSON_KEY_MOVE_TYPE)) {
                        Log.d(TAG, "move type is not exist.");
                        return success;
                    }
                    // A first piece that is not a number fails the whole load.
                    if (!this.parseMoveType(bulletData.getString(JSON_KEY_MOVE_TYPE))) {
                        return success;
                    }

                    if (bulletData.has(JSON_KEY_TIME)) {
                        time = bulletData.getLong(JSON_KEY_TIME);
                    }

                    // validate attribute
                    if (bulletData.has(JSON_KEY_CONTENT_ATTRIBUTE)) {
                        Attribute attribute = new Attribute();
                        // A malformed attribute string rejects the whole bullet; mAttribute is
                        // replaced only once all six values have parsed.
                        if (!attribute.loadData(bulletData.getString(JSON_KEY_CONTENT_ATTRIBUTE))) {
                            return success;
                        }
                        mAttribute = attribute;
                    }

                }
            }

            if (obj.has(JSON_KEY_MEDIA_ID)) {
                mMediaId = obj.getString(JSON_KEY_MEDIA_ID);
            }
            if (obj.has(JSON_KEY_MEIDA_CI)) {
                mCi = obj.getString(JSON_KEY_MEIDA_CI);
            }
            if (obj.has(JSON_KEY_USER_ID)) {
                mUserId = obj.getString(JSON_KEY_USER_ID);
                Log.d(TAG, "user_id:" + mUserId);
            } else {
                Log.d(TAG, "user_id is not exist.");
            }

            if (obj.has(JSON_KEY_APP_ID)) {
                mAppId = obj.getString(JSON_KEY_APP_ID);
            }

            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "load data error :" + e.getMessage());
        }
        return success;
    }

    /**
     * Joins the id and the parameters with commas: id 2 with ["a","b"] gives "2,a,b", and no
     * parameters gives "2". Parameters that join to an empty string, such as a single "", also
     * give just the id.
     */
    private String getMoveType() {
        String str = "";
        if (mMoveParam != null && !mMoveParam.isEmpty()) {
            for (int i = 0; i < mMoveParam.size() - 1; i++) {
                str += mMoveParam.get(i) + ",";
            }
            if (mMoveParam.size() - 1 >= 0) {
                str += mMoveParam.get(mMoveParam.size() - 1);
            }
            if (!str.isEmpty()) {
                str = moveTypeId + "," + str;
            } else {
                str += moveTypeId;
            }
        } else {
            str += moveTypeId;
        }
        return str;
    }

    /**
     * Reverses getMoveType: "2,a,b" sets moveTypeId to 2 and the parameters to ["a","b"], and "2"
     * gives an empty parameter list. split drops trailing empty pieces, so an input of only commas
     * such as ",," yields no pieces and fails here.
     */
    private boolean parseMoveType(String str) {
        boolean success = true;
        // parse movetype info
        if (str != null && !str.isEmpty()) {
            // parse moveTypeId
            String[] values = str.split(",");
            if (values.length < 1) {
                Log.e(TAG, "movetype is invalid");
                success = false;
            } else {
                try {
                    // If parsing fails here, moveTypeId keeps its earlier value and mMoveParam is
                    // left untouched.
                    moveTypeId = Integer.parseInt(values[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.e(TAG, "move type id is invalid format");
                    return false;
                }
                // parse moveTypeParams
                List<String> param = new ArrayList<String>();
                for (int i = 1; i < values.length; i++) {
                    param.add(values[i]);
                }
                mMoveParam = param;
                success = true;
            }
        } else {
            Log.e(TAG, "movetype is null or empty");
            success = false;
        }
        return success;
    }
}
