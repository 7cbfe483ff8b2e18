package com.evlerio.airkan.http;

import com.evlerio.airkan.common.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's HTTP file server, in the manner of NanoHTTPD 1.x: started by its constructor, it
 * serves GET/HEAD of the files under its root (or the file a renamed name maps to), with byte ranges
 * so that the TV's player can seek.
 */
public class HttpDaemon {
    private final ServerSocket serverSocket;
    private final File root;
    private final Thread thread;
    private Map<String, String> renameMap = new HashMap<String, String>();

    /** A file stream that knows how many bytes of it are to be sent. */
    abstract class FileStreamBase extends FileInputStream {
        FileStreamBase(File file) throws FileNotFoundException {
            super(file);
        }

        abstract long getLength();
    }

    public HttpDaemon(int port, File root) throws IOException {
        this.root = root;
        serverSocket = new ServerSocket(port);
        thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException e) {
                Logger.info("HttpDaemon", "server stopped: " + e.getMessage());
            }
        });
        thread.setDaemon(true);
        thread.start();
        Logger.info("HttpDaemon", "serving " + root + " on port " + getPort());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized void setRenameMap(Map<String, String> map) {
        renameMap = new HashMap<String, String>(map);
    }

    public void stop() {
        try {
            serverSocket.close();
            thread.join();
        } catch (Exception e) {
            Logger.error("HttpDaemon", "stop error: " + e);
        }
    }

    private synchronized File findFile(String name) {
        String original = renameMap.get(name);
        return original != null ? new File(original) : new File(root, name);
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            OutputStream out = socket.getOutputStream();
            String[] request = String.valueOf(in.readLine()).split(" ");
            String range = null;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            if (request.length < 2 || !("GET".equals(request[0]) || "HEAD".equals(request[0]))) {
                send(out, "400 Bad Request", null, 0, null);
                return;
            }
            String name = URLDecoder.decode(request[1], "UTF-8");
            int query = name.indexOf('?');
            name = (query >= 0 ? name.substring(0, query) : name).replaceFirst("^/+", "");
            File file = findFile(name);
            if (name.isEmpty() || name.contains("..") || !file.isFile()) {
                send(out, "404 Not Found", null, 0, null);
                return;
            }
            long size = file.length();
            long start = 0;
            long end = size - 1;
            if (range != null && range.startsWith("bytes=")) {
                String[] se = range.substring(6).split("-", 2);
                try {
                    start = Long.parseLong(se[0]);
                    if (se.length > 1 && !se[1].isEmpty()) {
                        end = Math.min(Long.parseLong(se[1]), size - 1);
                    }
                } catch (NumberFormatException e) {
                    start = 0;
                }
                if (start >= size || start > end) {
                    send(out, "416 Requested Range Not Satisfiable", null, 0, "bytes */" + size);
                    return;
                }
            }
            FileStreamBase stream = new HttpDaemon$2(this, file, end - start + 1);
            try {
                stream.skip(start);
                String status = range != null ? "206 Partial Content" : "200 OK";
                String contentRange = range != null ? "bytes " + start + "-" + end + "/" + size : null;
                send(out, status, "HEAD".equals(request[0]) ? null : stream, stream.getLength(), contentRange);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            Logger.warn("HttpDaemon", "request error: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.warn("HttpDaemon", "close error: " + e);
            }
        }
    }

    private static void send(OutputStream out, String status, InputStream body, long length, String contentRange)
            throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        head.append("Content-Type: application/octet-stream\r\nAccept-Ranges: bytes\r\n");
        head.append("Content-Length: ").append(length).append("\r\nConnection: close\r\n");
        if (contentRange != null) {
            head.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));
        byte[] buf = new byte[16384];
        long left = length;
        int n;
        while (body != null && left > 0 && (n = body.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
            out.write(buf, 0, n);
            left -= n;
        }
        out.flush();
    }
}
