/*
 * Pluggable payment backend, registered under name() and given one activity result while its pay
 * flow is pending.
 */
package com.xiaomi.miot.store.api;

import android.app.Activity;
import android.content.Intent;

public interface IPayProvider {

    public String name();

    public void pay(Activity activity, String params, ICallback payResultCallback);

    public boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
