/* Stand-in for the MIOT store SDK (shop and payment; not served): only what the app calls. */
/* The store's page: shows the store URL it was opened with (no web view of the shop here). */
package com.xiaomi.miot.store.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MiotStoreMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(String.valueOf(getIntent().getData()));
        setContentView(view);
    }
}
