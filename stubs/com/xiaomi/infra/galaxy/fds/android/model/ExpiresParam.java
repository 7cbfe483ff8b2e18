/* Stand-in for the Galaxy FDS (file store) Android SDK, which no registry serves: uploads go by
 * HTTP PUT to the file-store stand-in (files.fds.example, see standin.cloud.FileStoreApi). */
package com.xiaomi.infra.galaxy.fds.android.model;

public class ExpiresParam extends UserParam {
    private final long expires;

    public ExpiresParam(long expires) {
        this.expires = expires;
    }

    public long getExpires() {
        return expires;
    }
}
