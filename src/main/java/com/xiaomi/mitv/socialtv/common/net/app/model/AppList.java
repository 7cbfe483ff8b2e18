/*
 * Holds an ordered list of app overviews for one category, along with a selected index; setting
 * the category also copies its title into the shared title.
 */
package com.xiaomi.mitv.socialtv.common.net.app.model;

import java.util.ArrayList;
import java.util.List;

public class AppList extends AppCollection {

	private AppInfo.AppCategory category;

    /**
     * addItem skips null, so the list holds no nulls. getItem returns null for an out-of-range
     * index.
     */
    private List<AppInfo.AppOverview> items = new ArrayList<AppInfo.AppOverview>();

	private int selectedIndex;
	
	public AppList() {
		super();
	}
	
	public AppInfo.AppCategory getCategory() {
		return category;
	}

	public void setCategory(AppInfo.AppCategory category) {
		this.category = category;
        // A null category clears the field but leaves the previous title in place.
        if (category != null) {
            setTitle(category.getTitle());
        }
	}
	
	public void addItem(AppInfo.AppOverview item) {
        if (item != null) {
            items.add(item);
        }
    }

    public AppInfo.AppOverview getItem(int index) {
        return index < 0 || index >= items.size() ? null : items.get(index);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }
}
