package com.evlerio.net.connection;

/** What a Connection reports, from its own thread. */
public interface ConnectionListener {
    void onConnected(Connection conn);

    void onDisconnected(Connection conn);

    void onError(Connection conn, int error);

    void onClosed(Connection conn);

    void onDataReceived(Connection conn, byte[] data);
}
