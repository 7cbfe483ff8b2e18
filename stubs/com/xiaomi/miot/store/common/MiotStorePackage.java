/* Stand-in for the MIOT store SDK (shop and payment; not served): only what the app calls. */
package com.xiaomi.miot.store.common;

import android.content.Intent;

import com.facebook.react.ReactPackage;

public class MiotStorePackage implements ReactPackage {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
