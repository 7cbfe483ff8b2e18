/*
 * Reports a local/remote app pair being added to or dropped from a connection.
 */
package com.xiaomi.mitv.net.udt;

public interface UdtConnListener {
    void onConnectCreated(int localAppId, UdtClient remoteClient);
    void onConnectRemoved(int localAppId, UdtClient remoteClient);
}
