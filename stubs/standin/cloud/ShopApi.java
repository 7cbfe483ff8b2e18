/*
 * Stand-in for the shop's banner service (https://shopapi.example/app/shop/pipe?...&a=getBanner, the
 * shop banners of the video home): answers the banners of data/shop.json. Its own small HTTPS server
 * on 127.0.0.2 (stubs/standin/hosts), with CloudTls's certificate: the app's request line carries a
 * raw {"banner_id":...}, which real servers take and the JDK's HttpsServer refuses (400).
 */
package standin.cloud;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.SSLServerSocket;

public class ShopApi {

    public static void start() throws IOException {
        SSLServerSocket server;
        try {
            server = (SSLServerSocket) CloudTls.context().getServerSocketFactory()
                    .createServerSocket(CloudTls.TLS_PORT, 50, InetAddress.getByName("127.0.0.2"));
        } catch (BindException e) {
            CloudStandIn.log("127.0.0.2:" + CloudTls.TLS_PORT + " in use, left to the copy already running");
            return;
        } catch (Exception e) {
            throw new IOException(e);
        }
        server.setEnabledProtocols(CloudTls.PROTOCOLS);
        Thread accept = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(10000);
                    answer(s);
                } catch (IOException e) {
                    CloudStandIn.log("shopapi.example: " + e);
                }
            }
        }, "shop stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    private static void answer(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String request = String.valueOf(in.readLine());
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // headers: nothing in them matters here
        }
        CloudStandIn.log(request + " (shopapi.example)");
        String[] parts = request.split(" ");
        String[] target = (parts.length > 1 ? parts[1] : "").split("\\?", 2);
        boolean banner = target[0].equals("/app/shop/pipe") && target.length > 1
                && Arrays.asList(target[1].split("&")).contains("a=getBanner");
        byte[] body = (banner ? CloudStandIn.data("shop.json") : "not found").getBytes(StandardCharsets.UTF_8);
        OutputStream out = s.getOutputStream();
        out.write(((banner ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                + "\r\nContent-Type: " + (banner ? "application/json; charset=utf-8" : "text/plain")
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
