/*
 * Stand-in for the cloud's HTTPS side: one HTTPS server on 127.0.0.1:443 (port standin.cloud.tlsPort)
 * with the certificate in data/standin-tls.p12 (names of stubs/standin/hosts, password "standin").
 * The JVM trusts it through -Djavax.net.ssl.trustStore=stubs/standin/cloud/data/standin-trust.p12.
 * A service adds its HTTPS paths with CloudTls.route(prefix, handler).
 */
package standin.cloud;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class CloudTls {

    public static final int TLS_PORT = Integer.getInteger("standin.cloud.tlsPort", 443);
    /** TLS 1.2: the Conscrypt client of Robolectric and the JDK's TLS 1.3 server don't shake hands. */
    static final String[] PROTOCOLS = {"TLSv1.2"};
    private static HttpsServer https;

    static synchronized HttpsServer server() throws IOException {
        if (https != null) return https;
        try {
            SSLContext ssl = context();
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", TLS_PORT), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters tls12 = ssl.getDefaultSSLParameters();
                    tls12.setProtocols(PROTOCOLS);
                    params.setSSLParameters(tls12);
                }
            });
            https.start();
        } catch (BindException e) {
            CloudStandIn.log("port " + TLS_PORT + " in use, left to the copy already running");
            https = HttpsServer.create();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        return https;
    }

    /** The stand-in's certificate in the JDK's own TLS, whatever provider the app's side installs (Robolectric adds Conscrypt). */
    static SSLContext context() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = CloudStandIn.class.getResourceAsStream("data/standin-tls.p12");
        if (in == null) in = new java.io.FileInputStream("stubs/standin/cloud/data/standin-tls.p12");
        try (InputStream s = in) {
            keys.load(s, "standin".toCharArray());
        }
        jdkTlsGroups();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /**
     * The JDK's TLS sets up its EC groups once, from the first "EC" provider: Conscrypt, first under
     * Robolectric, can't take them, which breaks the JDK's TLS for the whole JVM. Set them up
     * without Conscrypt.
     */
    private static void jdkTlsGroups() {
        java.security.Provider first = java.security.Security.getProviders()[0];
        boolean foreign = !first.getName().startsWith("SUN") && !first.getName().startsWith("Sun");
        if (foreign) java.security.Security.removeProvider(first.getName());
        try {
            Class.forName("sun.security.ssl.NamedGroup", true, null);
            Class.forName("sun.security.ssl.SignatureScheme", true, null);
        } catch (Throwable e) {
            CloudStandIn.log("TLS groups: " + e);
        } finally {
            if (foreign) java.security.Security.insertProviderAt(first, 1);
        }
    }

    public static void route(String prefix, HttpHandler handler) throws IOException {
        CloudStandIn.route(server(), prefix, handler);
    }
}
