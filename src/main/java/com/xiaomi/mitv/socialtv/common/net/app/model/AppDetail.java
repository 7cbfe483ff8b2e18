/*
 * Pairs one app overview with a category list. The list is never null: setCategories clears it and
 * copies the given entries in, so null or empty input leaves it empty.
 */
package com.xiaomi.mitv.socialtv.common.net.app.model;

import java.util.ArrayList;
import java.util.List;

public class AppDetail {

    private AppInfo.AppOverview overview;

    private List<AppInfo.AppCategory> categories = new ArrayList<AppInfo.AppCategory>();

    public AppDetail() {

    }

    public AppInfo.AppOverview getOverview() {
        return overview;
    }

    public void setOverview(AppInfo.AppOverview overview) {
        this.overview = overview;
    }

    public void setCategories(List<AppInfo.AppCategory> categories) {
        this.categories.clear();
        if (categories != null && categories.size() > 0) {
            this.categories.addAll(categories);
        }
    }
}
