/* Stand-in for the Galaxy FDS (file store) Android SDK, which no registry serves: uploads go by
 * HTTP PUT to the file-store stand-in (files.fds.example, see standin.cloud.FileStoreApi). */
package com.xiaomi.infra.galaxy.fds.android;

import com.xiaomi.infra.galaxy.fds.android.auth.GalaxyFDSCredential;

public class FDSClientConfiguration {
    private GalaxyFDSCredential credential;

    public void setCredential(GalaxyFDSCredential credential) {
        this.credential = credential;
    }

    public GalaxyFDSCredential getCredential() {
        return credential;
    }

    public String getUploadBaseUri() {
        return "http://files.fds.example/";
    }

    public String getCdnBaseUri() {
        return "http://cdn.fds.example/";
    }
}
