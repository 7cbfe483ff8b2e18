/*
 * Extends a clickable entry with an icon resource, subtitle, hint and sort order, kept as public
 * mutable fields. The name argument becomes the title, and checked starts false.
 */
package com.fenrerex.assistant.tools.item;

import android.view.View;

@SuppressWarnings("serial")
public class TitledItem  extends ClickableItem {
    public int iconRes;
    public String subtitle;
    public String hint;
    public int sortOrder;

    public TitledItem(int id, String name, String desc, String hint, String subtitle, int iconRes,
                      int sortOrder, View.OnClickListener listener) {
        super(id, name, desc, listener);
        this.iconRes = iconRes;
        this.subtitle = subtitle;
        this.hint = hint;
        this.sortOrder = sortOrder;
    }
}
