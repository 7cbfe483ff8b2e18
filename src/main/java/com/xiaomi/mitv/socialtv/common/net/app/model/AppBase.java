/*
 * Holds the title, subtitle and ordered tag list shared by the app model classes built on it;
 * subclasses add their own content on top of these.
 */
package com.xiaomi.mitv.socialtv.common.net.app.model;

import java.util.ArrayList;
import java.util.List;

public abstract class AppBase implements Banner {

    private String title;
    private String subtitle;
	
	/**
	 * Never null, because setTags and addTag change the contents of this list in place rather than
	 * replacing it.
	 */
	private List<AppInfo.AppTag> tags = new ArrayList<AppInfo.AppTag>();
	
	protected AppBase() {
		
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * Replaces all tags with the given ones; null or an empty list just clears them.
	 */
	public void setTags(List<AppInfo.AppTag> tags) {
		this.tags.clear();
        if (tags != null && tags.size() > 0) {
            this.tags.addAll(tags);
        }
	}

    public void addTag(AppInfo.AppTag tag) {
        if (tag != null) {
            this.tags.add(tag);
        }
    }

    /**
     * Gives null instead of throwing for an index outside 0..size-1, e.g. index 3 when there are
     * three tags.
     */
    public AppInfo.AppTag getTag(int index) {
        return index < 0 || index >= tags.size() ? null : tags.get(index);
    }
}
