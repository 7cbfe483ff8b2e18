/*
 * Pluggable share backend, looked up by name() in share and given one activity result while its
 * flow is pending.
 */
package com.xiaomi.miot.store.api;

import android.app.Activity;
import android.content.Intent;

public interface IShareProvider {

    public String name();

    public void share(Activity activity, String share, ICallback result);

    public boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
