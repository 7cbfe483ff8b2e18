/*
 * Wraps a file in the daemon's file stream base and reports a length supplied by the caller both
 * as `getLength()` and as `available()`; `available()` casts that length to `int`.
 */
package com.evlerio.airkan.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

class HttpDaemon$2 extends HttpDaemon.FileStreamBase {
    final HttpDaemon daemon;
    final long length;

    HttpDaemon$2(final HttpDaemon daemon, final File file, final long length) throws FileNotFoundException {
        daemon.super(file);
        this.daemon = daemon;
        this.length = length;
    }

    @Override
    public int available() throws IOException {
        return (int) this.length;
    }

    @Override
    long getLength() {
        return this.length;
    }
}
