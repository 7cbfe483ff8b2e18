/*
 * Adds a category and an app detail to the shared title, subtitle and tags; both are plain
 * references, null until set.
 */
package com.xiaomi.mitv.socialtv.common.net.app.model;

public class AppGroup extends AppBase {
	
	private AppInfo.AppCategory category;
    private AppDetail detail;

    public AppGroup() {
        super();
    }

    public AppInfo.AppCategory getCategory() {
		return category;
	}

	public void setCategory(AppInfo.AppCategory category) {
		this.category = category;
	}

    public AppDetail getDetail() {
        return detail;
    }

    public void setDetail(AppDetail detail) {
        this.detail = detail;
    }
}
