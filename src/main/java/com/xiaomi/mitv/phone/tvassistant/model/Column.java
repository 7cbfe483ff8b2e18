/*
 * Builds a Column from JSON, taking the object's "name" and turning each entry of its "column"
 * array into a ColumnItem with a name, banner and id.
 */
package com.xiaomi.mitv.phone.tvassistant.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Column {
    public String name;
    public ColumnItem[] items;

    public static class ColumnItem {
        public String name;
        public String banner;
        public int id;
    }

    /**
     * Returns null if "column" is missing or is not an array, or if any entry is not an object.
     * Missing name, banner or id fields in an entry become "" or 0.
     */
    public static Column parse(JSONObject obj) {
        Column ret = new Column();
        try {
            JSONArray arr = obj.getJSONArray("column");
            ret.name = obj.optString("name");
            ColumnItem[] items = new ColumnItem[arr.length()];
            for (int i = 0; i < items.length; i++) {
                ColumnItem item = new ColumnItem();
                // obj is reused for each entry, which works because the column's own name is read
                // before the loop.
                obj = arr.getJSONObject(i);
                item.name = obj.optString("name");
                item.banner = obj.optString("banner");
                item.id = obj.optInt("id");
                items[i] = item;
            }
            ret.items = items;
        } catch (JSONException e) {
            ret = null;
            e.printStackTrace();
        }
        return ret;
    }
}
