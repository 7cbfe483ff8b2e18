/* Stand-in for the Galaxy FDS (file store) Android SDK, which no registry serves: uploads go by
 * HTTP PUT to the file-store stand-in (files.fds.example, see standin.cloud.FileStoreApi). */
package com.xiaomi.infra.galaxy.fds.android;

import com.xiaomi.infra.galaxy.fds.android.exception.GalaxyFDSClientException;
import com.xiaomi.infra.galaxy.fds.android.model.ExpiresParam;
import com.xiaomi.infra.galaxy.fds.android.model.ProgressListener;
import com.xiaomi.infra.galaxy.fds.android.model.PutObjectResult;
import com.xiaomi.infra.galaxy.fds.android.model.UserParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class GalaxyFDSClientImpl {
    private final FDSClientConfiguration config;

    public GalaxyFDSClientImpl(FDSClientConfiguration config) {
        this.config = config;
    }

    public PutObjectResult putObject(String bucketName, String objectName, File file, List<UserParam> params,
            ProgressListener listener) throws GalaxyFDSClientException {
        String path = bucketName + "/" + objectName;
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (UserParam p : params) {
                if (p instanceof ExpiresParam) query.append(query.length() == 0 ? "?" : "&").append("expires=").append(((ExpiresParam) p).getExpires());
            }
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(config.getUploadBaseUri() + path + query).openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            if (config.getCredential() != null) config.getCredential().addHeader(conn);
            long total = file.length(), sent = 0;
            try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    sent += n;
                    if (listener != null) listener.onProgress(sent, total);
                }
            }
            int code = conn.getResponseCode();
            if (code != 200) throw new GalaxyFDSClientException("put " + path + ": HTTP " + code);
            return new PutObjectResult(config.getCdnBaseUri() + path);
        } catch (GalaxyFDSClientException e) {
            throw e;
        } catch (Exception e) {
            throw new GalaxyFDSClientException("put " + path + " failed", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
