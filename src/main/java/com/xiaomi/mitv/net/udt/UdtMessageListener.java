/*
 * Receives one decoded payload together with its sender and an app id.
 */
package com.xiaomi.mitv.net.udt;

public interface UdtMessageListener {
    void onMessage(UdtClient remoteClient, byte[] data, int appId);
}
