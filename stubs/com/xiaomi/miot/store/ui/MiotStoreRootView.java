/* Stand-in for the MIOT store SDK (shop and payment; not served): only what the app calls. */
/* The store's React root view: here a page that names the store module and URL it was opened
 * with (no JavaScript runs). */
package com.xiaomi.miot.store.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

public class MiotStoreRootView extends TextView {
    public MiotStoreRootView(Context context, String module, Bundle props) {
        super(context);
        setText(module + " " + props.getString("uri"));
    }

    /** True when the page went back itself; the store page has no history here. */
    public boolean onBackPress() {
        return false;
    }
}
