/*
 * Keeps one TCP connection handler, to the last remote host and port sent to, and carries several
 * local/remote app pairs over it. send makes sure a connected handler exists for the target and
 * registers the app pair, announcing a new pair with an empty packet and onConnectCreated, then
 * writes a header plus the payload. Once connected, the handler runs a read loop that frames
 * incoming bytes into packets and hands them to the message listener. When the handler closes,
 * each registered pair is reported as removed, and switching to another host or port closes the
 * old handler first.
 */
package com.xiaomi.mitv.net.udt.bridge;

import android.util.Log;
import android.util.Pair;

import com.xiaomi.mitv.net.tcp.SocialTcpClient;
import com.xiaomi.mitv.net.udt.UdtClient;
import com.xiaomi.mitv.net.udt.UdtConnListener;
import com.xiaomi.mitv.net.udt.UdtMessageListener;
import com.xiaomi.mitv.net.udt.UdtPacket;
import com.xiaomi.mitv.util.longpack.LongPacker;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class UdtConnectionManager {
    private UdtConnectionHandler connection;

    private UdtMessageListener messageListener;
    private UdtConnListener connListener;
    private Lock lock = new ReentrantLock();

    public UdtConnectionManager(UdtMessageListener messageListener, UdtConnListener connectListener) {
        this.messageListener = messageListener;
        this.connListener = connectListener;
    }

    /**
     * True only when the current handler's host and port equal the target's and it is still
     * connected; appId is not compared, since different apps share the connection.
     */
    public boolean matches(UdtClient remoteClient) {
        return connection != null
                && remoteClient != null
                && remoteClient.host != null
                && remoteClient.host.equals(connection.getHost())
                && remoteClient.port == connection.getPort()
                && connection.isConnected();
    }

    public void close() {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Double-checked: the unlocked check is the fast path, and the locked one keeps two threads
     * from both replacing the handler. Returns false for a null target or a failed connect; the
     * failed handler stays in place, and the next call replaces it with a fresh one.
     */
    public boolean ensureConnection(int localAppId, UdtClient remoteClient) {
        if (!matches(remoteClient)) {
            lock.lock();
            try {
                if (!matches(remoteClient)) {
                    Log.d("SocialUDTTCPClient", "connect not match cur: " + this.connection + " , des:" + remoteClient);
                    if (remoteClient == null) {
                        return  false;
                    } else {
                        if (this.connection != null) {
                            // Closing the old handler reports its registered pairs as removed
                            // before the new host is used.
                            this.connection.close();
                        }
                        this.connection = new UdtConnectionHandler(remoteClient.host, remoteClient.port);
                        // On success this fires onConnectCreated on the handler, which starts its
                        // read loop before connect3 returns.
                        int ret = this.connection.connect3();
                        if (ret < 0) {
                            return false;
                        }
                    }
                } else {
                    return true;
                }
            } finally {
                lock.unlock();
                Log.d("SocialUDTTCPClient", "release lock");
            }
        }

        // Registration runs on each call that reaches here, but addConnection ignores pairs it
        // already holds.
        if (this.connection != null) {
            this.connection.addConnection(localAppId, remoteClient);
        }
        return true;
    }

    /**
     * The remote app id travels in ackSeq and the local id in seq. For example, local app 5,
     * remote app 7 and 3 bytes of data give the header 55 20 0a 00 00 00 00 10 00 00 00 03 00 05
     * 00 07, followed by the data.
     */
    public synchronized boolean send(int localAppId, UdtClient remoteClient, byte[] data) {
        boolean ret = false;
        if (data == null || remoteClient == null || remoteClient.host == null) {
            Log.d("SocialUDTTCPClient", "send args invalid,client:" + remoteClient );
            ret =  false;
        } else if (!ensureConnection(localAppId, remoteClient)) {
            Log.d("SocialUDTTCPClient", " create connect failed " );
            ret = false;
        } else {
            ret = writePacket(
                    UdtPacket.newFlaggedHeader(
                            remoteClient.appId,
                            localAppId,
                            data == null ? 0 : data.length,
                            false),
                    data);
        }
        return ret;
    }

    /**
     * With a payload, the header and data go out in one gathering write; without one, only the
     * header is sent. The result is true when the returned count is positive, and false for 0 or
     * the negative codes.
     */
    private boolean writePacket(UdtPacket.UdtHeader header, byte[] data) {
        boolean ret = true;

        if (header == null) {
            Log.d("SocialUDTTCPClient","no message");
            ret = false;
        } else {
            byte[] headBytes = header.toBytes();

            if (data != null && data.length > 0) {
                long count = connection.sendBuffers(new ByteBuffer[]{
                        ByteBuffer.wrap(headBytes),
                        ByteBuffer.wrap(data)
                } );
                ret = count <= 0 ? false : true;
            } else {
                long count = connection.sendBuffer(ByteBuffer.wrap(headBytes));
                ret =  count <= 0 ? false : true;
            }
        }

        return ret;
    }

    /**
     * Announces a new pair to the peer with a zero-length type 0x0b packet that has the response
     * flag set, the remote id in ackSeq and the local id in seq; its write result is ignored.
     */
    private void sendEmptyPacket(int localAppId, int remoteAppId) {
        UdtPacket carrier = UdtPacket.newEmptyPacket(
                remoteAppId,
                localAppId,
                true);
        writePacket(carrier.header, carrier.payload);
    }


    private void notifyConnCreated(int localAppId, UdtClient remoteClient) {
        Log.d("SocialUDTTCPClient", " on conn create from localApp(" + localAppId + ") => remoteApp(" + remoteClient.appId+")");
        if (this.connListener != null) {
            this.connListener.onConnectCreated(localAppId, remoteClient);
        }
    }

    /**
     * An inner class, so its hooks can reach the manager's listeners and sendEmptyPacket.
     */
    private class UdtConnectionHandler extends SocialTcpClient {

        /**
         * Keys of the registered local/remote app pairs, built by LongPacker.packToLong; it is a
         * concurrent queue since the read thread's close can drain it while send adds.
         */
        private ConcurrentLinkedQueue<Long> connectionIds = new ConcurrentLinkedQueue<Long>();

        protected UdtConnectionHandler(String host, int port) {
            super(host, port);
        }

        /**
         * The contains-then-add step is not atomic on its own, but its only caller runs inside the
         * synchronized send. The first time a pair is seen, it sends the announcement packet and
         * then notifies connListener.
         */
        public void addConnection(int localAppId, UdtClient remoteClient) {
            Long connectionId = LongPacker.packToLong(localAppId, remoteClient.appId);
            if (!connectionIds.contains(connectionId)) {
                Log.d("SocialUDTTCPClient", "add connect(" + localAppId + "," + remoteClient + ")");
                connectionIds.add(connectionId);
                sendEmptyPacket(localAppId, remoteClient.appId);
                notifyConnCreated(localAppId, remoteClient);
            }
        }

        @Override
        protected void onConnectRemoved() {
            super.onConnectRemoved();
            if (connListener != null && connectionIds != null && connectionIds.size() >= 0) {
                int count = connectionIds.size();
                for (int i = 0; i < count; i++) {
                    Pair<Integer, Integer> connector = LongPacker.unpackToPair(connectionIds.remove());
                    Log.d("SocialUDTTCPClient", " on conn remove from localApp(" + connector.first + ") => remoteApp(" + connector.second + ")");
                    connListener.onConnectRemoved(connector.first, new UdtClient(connector.second, getHost(), getPort()));
                }
            }
        }

        @Override
        protected void onConnectCreated() {
            // Starts the read loop; this hook is reached only through markCreated after a
            // successful connect3.
            super.onConnectCreated();
            startReading(new ReadHandler());
        }

        /**
         * On the send path seq holds the sender's app id and ackSeq the target's, so the remote
         * client is built from the sender id and the target id is passed as the listener's appId.
         */
        private void dispatchMessage(int appId, int ackSeq, byte[] payload) {
            if (messageListener != null) {
                messageListener.onMessage(new UdtClient(appId, getHost(), getPort()), payload, ackSeq);
            }
        }

        private class ReadHandler implements ReadCallback {
            /**
             * A capacity of 102432 covers the largest payload parse accepts (102400) and,
             * separately, the largest header (32); one buffer is reused for every packet.
             */
            private ByteBuffer buffer = ByteBuffer.allocate(100 * 1024 + 32);

            public ReadHandler() {
            }

            @Override
            public void onReadable() {
                UdtPacket udtPacket = readPacket(buffer);
                if (udtPacket != null) {
                    dispatchMessage(udtPacket.header.seq, udtPacket.header.ackSeq, udtPacket.payload);
                }
            }
        }

        /**
         * Reads one framed packet in three blocking stages: the first 16 header bytes, the rest of
         * the header up to its declared length, then the payload. Each stage loops until the limit
         * is reached or readBuffer returns 0 or less. Returns null when not connected, on an
         * invalid header or on an exception.
         */
        private UdtPacket readPacket(ByteBuffer buffer) {
            UdtPacket packet = null;
            if (isConnected()) {
                if (buffer == null) {
                    Log.d("SocialUDTTCPClient","read buffer is null");
                } else {

                    buffer.clear();
                    // 16 bytes is the minimum header length and is enough to reach byte 7, which
                    // holds the full header length.
                    buffer.limit(16);

                    try {
                        while (buffer.hasRemaining() && readBuffer(buffer) > 0) ;

                        int headLength = UdtPacket.headLength(buffer.array());
                        if (headLength < 16 || headLength > 32) {
                            Log.d("SocialUDTTCPClient", "read head invalid:" + headLength);
                        } else {
                            // The position stays at 16, so raising the limit reads only the extra
                            // header bytes; a 20-byte header reads 4 more.
                            buffer.limit(headLength);

                            while (buffer.hasRemaining() && readBuffer(buffer) > 0) ;

                            byte[] headData = new byte[headLength];

                            // flip sets the limit to the bytes actually read and the position to
                            // 0; the copy takes headLength bytes from the start of the array.
                            buffer.flip();
                            System.arraycopy(buffer.array(), buffer.arrayOffset(), headData, 0, headLength);

                            UdtPacket.UdtHeader header = UdtPacket.parseHeader(headData);
                            if (header == null) {
                                Log.d("SocialUDTTCPClient", "no message");
                            } else {
                                int dataLength = header.dataLength;
                                // The payload reuses the buffer from index 0, overwriting the
                                // header bytes already copied out.
                                buffer.clear();
                                buffer.limit(dataLength);
                                while (buffer.hasRemaining() && readBuffer(buffer) > 0) ;
                                byte[] data = new byte[dataLength];
                                buffer.flip();

                                System.arraycopy(buffer.array(), buffer.arrayOffset(), data, 0, dataLength);
                                buffer.clear();

                                packet = new UdtPacket(header, data);
                            }
                        }
                    } catch (Exception e) {
                        Log.d("SocialUDTTCPClient", "read exp:" + e.getMessage());
                    }
                }
            }

            return packet;
        }
    }

}
