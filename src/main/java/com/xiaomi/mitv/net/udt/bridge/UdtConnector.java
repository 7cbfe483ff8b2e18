/*
 * Fixes one local app id and passes sends and close to a single UdtConnectionManager, so all
 * remote targets share its one connection; messages and connection events reach the listeners
 * given at construction.
 */
package com.xiaomi.mitv.net.udt.bridge;

import com.xiaomi.mitv.net.udt.UdtClient;
import com.xiaomi.mitv.net.udt.UdtConnListener;
import com.xiaomi.mitv.net.udt.UdtMessageListener;

public class UdtConnector {
    private UdtConnectionManager connection ;
    private int localAppId;

    public UdtConnector(UdtMessageListener messageListener, UdtConnListener connListener, int localAppId) {
        this.connection = new UdtConnectionManager(messageListener, connListener);
        this.localAppId = localAppId;
    }

    public void close() {
        this.connection.close();
    }

    public boolean send(UdtClient remoteClient, byte[] data) {
        return this.connection.send(this.localAppId, remoteClient, data);
    }
}
