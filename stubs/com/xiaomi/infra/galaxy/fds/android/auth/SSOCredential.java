/* Stand-in for the Galaxy FDS (file store) Android SDK, which no registry serves: uploads go by
 * HTTP PUT to the file-store stand-in (files.fds.example, see standin.cloud.FileStoreApi). */
package com.xiaomi.infra.galaxy.fds.android.auth;

import java.net.HttpURLConnection;

public class SSOCredential implements GalaxyFDSCredential {
    private final String serviceToken;
    private final String appId;

    public SSOCredential(String serviceToken, String appId) {
        this.serviceToken = serviceToken;
        this.appId = appId;
    }

    public void addHeader(HttpURLConnection conn) {
        conn.setRequestProperty("Authorization", "SSO " + serviceToken + ":" + appId);
    }
}
