/*
 * Plain value holder naming a remote endpoint by host, port and application id, used both as a
 * send target and as the sender of received messages.
 */
package com.xiaomi.mitv.net.udt;

public class UdtClient {
    public String host;
    public int port;
    public int appId;

    public UdtClient(int appId, String host, int port) {
        this.host = host;
        this.port = port;
        this.appId = appId;
    }

    @Override
    public String toString() {
        return "UDTClient{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", appId=" + appId +
                '}';
    }
}
