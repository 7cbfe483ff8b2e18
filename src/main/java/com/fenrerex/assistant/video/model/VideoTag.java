/*
 * Plain holder for a video tag with name, title, icon, code and count; count starts at 0 and the
 * string fields start null.
 */
package com.fenrerex.assistant.video.model;

public class VideoTag {

    private String name;
    private String title;
    private String icon;
    private String code;
    private int count = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * code has a setter and no getter in this class.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
