/*
 * Holds the display data for one clickable list entry: an id, title, description, a checked flag
 * and the click listener to run. Both constructors set every field, with the four-argument one
 * starting checked as false. Only checked can change afterwards, through setChecked.
 */
package com.fenrerex.assistant.tools.item;

import android.view.View;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ClickableItem implements Serializable {
    private int id;
    private String title;
    private String description;
    /**
     * Stays false unless the five-argument constructor or setChecked sets it.
     */
    private boolean checked = false;
    private View.OnClickListener listener;

    public ClickableItem(int id, String title, String desc, boolean checked, View.OnClickListener listener) {
        super();
        this.id = id;
        this.title = title;
        this.description = desc;
        this.checked = checked;
        this.listener = listener;
    }

    public ClickableItem(int id, String title, String desc, View.OnClickListener listener) {
        this(id, title, desc, false, listener);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public View.OnClickListener getListener() {
        return listener;
    }
}
