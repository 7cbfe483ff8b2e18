/*
 * Holds a total count and a list of app overviews. The list is kept by reference and is null until
 * set, and nothing ties the total to its size.
 */
package com.xiaomi.mitv.socialtv.common.net.app.model;

import java.util.List;

public class AppListResult {

    private int total;
    private List<AppInfo.AppOverview> items;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<AppInfo.AppOverview> getItems() {
        return items;
    }

    public void setItems(List<AppInfo.AppOverview> items) {
        this.items = items;
    }
}
