/*
 * Keeps one `HttpDaemon` in a static field shared by all controller instances, created on the
 * static port serving `HttpLinks.httpRoot`, so the root must be set before `start`. `getPort`
 * returns -1 while no daemon exists, which the URL builders in `HttpLinks` poll on.
 */
package com.evlerio.airkan.http;

import android.content.Context;

import com.evlerio.util.NetUtils;
import com.evlerio.airkan.common.Logger;

import java.io.File;
import java.util.Map;

public class HttpServerController {

    /**
     * Never reassigned here, so every daemon is created with 0.
     */
    private static int port = 0;
    private static HttpDaemon daemon = null;

    public HttpServerController(Context context) {
    }

    public void start() {
        try {

            File myFilesDir = new File(HttpLinks.httpRoot).getAbsoluteFile();
            HttpServerController.daemon = new HttpDaemon(port, myFilesDir);
        } catch (Exception e) {
            Logger.error("HttpServer", "Exception in Server.");
            e.printStackTrace();
        }
    }

    public void stop() {
        if (HttpServerController.daemon != null) {
            HttpServerController.daemon.stop();
            // Clearing the field makes `getPort` return -1 until the next `start`.
            HttpServerController.daemon = null;
        }
    }

    public static String getLocalIp(Context context) {
        return NetUtils.getIpAddress(context);
    }

    static int getPort() {
        int ret = -1;

        if (daemon != null) {
            ret = HttpServerController.daemon.getPort();
        } else {
            Logger.warn("HttpServer", "http daemon is not ready");
        }

        return ret;
    }

    public void applyRenameMap(Map<String, String> renameMap) {
        // Reads `daemon` without a null check, so `start` must have succeeded first.
        HttpServerController.daemon.setRenameMap(renameMap);
    }
}
