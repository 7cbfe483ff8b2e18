/*
 * Holds a list of UDTPackageInfo items kept by UDTInfos, plus an optional JSON object passed
 * through unchanged, and converts both to and from one JSON object. The items travel as an array
 * under the key "PkgInfos", and each element goes through UDTPackageInfo's own converter. The
 * extra object travels under "extradata".
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import com.xiaomi.mitv.socialtv.common.udt.channel.serial.JsonConverter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UDTPackageInfos extends UDTInfos<UDTPackageInfo> implements JsonConverter {
    public static final String TAG = "PkgInfos";
    public static final String EXTRA_DATA = "extradata";

    public static final JsonConverter.JsonStringReader<UDTPackageInfos> CREATOR = new JsonConverter.JsonStringReader<UDTPackageInfos>() {
        @Override
        public UDTPackageInfos fromJSONObject(JSONObject jsonObj) {
            if (jsonObj == null) {
                return null;
            }

            UDTPackageInfos udtPkgs = null;
            try {
                udtPkgs = new UDTPackageInfos();

                // A missing or null array still yields an empty collection rather than null.
                if (!jsonObj.isNull(TAG)) {
                    JSONArray pkgs = jsonObj.getJSONArray(TAG);

                    if (pkgs != null) {
                        for (int i = 0; i < pkgs.length(); i++) {
                            JSONObject pkgObj = pkgs.getJSONObject(i);
                            UDTPackageInfo pkg = UDTPackageInfo.CREATOR.fromJSONObject(pkgObj);

                            // Elements the item parser rejects are skipped, while a non-object
                            // element throws and discards the whole result.
                            if (pkg != null) {
                                udtPkgs.addItem(pkg);
                            }
                        }
                    }
                }
                // The extra object is stored as is, without being parsed further.
                if (!jsonObj.isNull(EXTRA_DATA)) {
                    udtPkgs.setExtraData(jsonObj.getJSONObject(EXTRA_DATA));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return udtPkgs;
        }

        @Override
        public UDTPackageInfos fromJSONString(String jsonStr) {
            if (jsonStr == null) {
                return null;
            }

            UDTPackageInfos retVal = null;
            try {
                retVal = fromJSONObject(new JSONObject(jsonStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return retVal;
        }
    };

    private JSONObject mExtraData;

    public UDTPackageInfos() {
        super();
    }

    @Override
    public JSONObject toJSONObject() {
        JSONArray jsonAry = new JSONArray();
        List<UDTPackageInfo> udtPkgInfos = getGroup();
        // Null items are skipped, so the array can be shorter than the group.
        for (UDTPackageInfo udtBaseInfo : udtPkgInfos) {
            if (udtBaseInfo != null) {
                jsonAry.put(udtBaseInfo.toJSONObject());
            }
        }

        JSONObject jsonObj = new JSONObject();
        try {
            // The array is always written, even when empty, so a reader always finds the key.
            jsonObj.put(TAG, jsonAry);
            if (mExtraData != null) {
                jsonObj.put(EXTRA_DATA, mExtraData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    public void setExtraData(JSONObject obj) {
        mExtraData = obj;
    }

    public JSONObject getExtraData() {
        return mExtraData;
    }
}
