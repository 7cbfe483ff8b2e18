/* Stand-in for the Galaxy FDS (file store) Android SDK, which no registry serves: uploads go by
 * HTTP PUT to the file-store stand-in (files.fds.example, see standin.cloud.FileStoreApi). */
package com.xiaomi.infra.galaxy.fds.android.exception;

public class GalaxyFDSClientException extends Exception {
    public GalaxyFDSClientException(String message) {
        super(message);
    }

    public GalaxyFDSClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
