/*
 * Represents one peer endpoint, keyed by local app id, remote IPv4 int, port and remote app id.
 * Two separate TCP links can exist to it: a control link and a data link, each a sender plus a
 * receiver sharing one SocketChannel. Links are either dialed out by connect2 or handed in through
 * attachCtrl and attachData, and each change is reported to the UdtTransmitManager through
 * notifyConnectionCreated or notifyConnectionRemoved. Senders and receivers call detachCtrl,
 * detachData or detachRecver when their socket fails, which also closes the paired half of that
 * link. sendControl and sendData route outgoing messages to whichever sender is current.
 */
package com.xiaomi.milink.transmit.core;

import android.util.Log;

import com.xiaomi.milink.udt.config.UdtAddressHelper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class UdtConnection
{
    private static final String TAG = UdtConnection.class.getName();
    
    private final int srcAppId;
    private final int dstIp;
    private final int dstPort;
    private final int appId;
    
    /**
     * Volatile because senders, receivers and callers on other threads read and replace these
     * references without a common lock.
     */
    private volatile UdtCtrlSender ctrlSender = null;
    private volatile UdtDataRecver ctrlRecver = null;
    
    private volatile UdtDataSender dataSender = null;
    private volatile UdtDataRecver dataRecver = null;
    
    private UdtTransmitManager server;

    /**
     * Monitors for attachCtrl and attachData only; the detach and disconnect paths do not take
     * them.
     */
    private byte[] ctrlLock = new byte[1];
    private byte[] dataLock = new byte[1];

    public UdtConnection(int srcAppId, int dstIp, int dstPort, int appId,
            UdtTransmitManager server)
    {
        this.srcAppId = srcAppId;
        this.dstIp = dstIp;
        this.dstPort = dstPort;
        this.appId = appId;
        this.server = server;
    }

    /**
     * dataType true opens the control link and false the data link. Returns 0 on success and -1
     * when the TCP connection could not be made. Both link kinds send an init packet first, so the
     * far side can tell them apart by its flag byte.
     */
    public int connect2(boolean dataType)
    {
        int ret = -1;
        InetAddress dstAddress = UdtAddressHelper.toInetAddress(dstIp);
        SocketChannel channel = openChannel(dstAddress, dstPort);

        if (channel == null)
        {
            if (dataType)
            {
                Log.i(TAG, "Create ctrl connection with "
                        + dstAddress.getHostName() + " failed!");
            }
            else
            {
                Log.i(TAG, "Create data connection with "
                        + dstAddress.getHostName() + " failed!");
            }

            ret = -1;
        }
        else
        {
            if (dataType)
            {
                Log.i(TAG, "Create ctrl connection with "
                        + dstAddress.getHostName() + " success");
            }
            else
            {
                Log.i(TAG, "Create data connection with "
                        + dstAddress.getHostName() + " success");
            }

            if (dataType)
            {
                // This constructor writes the init packet synchronously, before the receiver
                // thread starts.
                ctrlSender = new UdtCtrlSender(channel, srcAppId, appId);
                ctrlRecver = new UdtDataRecver(channel, server, dataType);

                // The receiver thread starts before setConnection, so a receiver that stops in
                // that window closes itself instead of detaching.
                Thread thread = new Thread(ctrlRecver);
                thread.start();
                ctrlSender.setConnection(this);
                ctrlRecver.setConnection(this);
                server.notifyConnectionCreated(srcAppId, dstIp, dstPort, appId, dataType);
                ret = 0;
            }
            else
            {
                dataSender = new UdtDataSender(channel, srcAppId, appId);

                // The data sender needs its own thread to create its Looper; its init packet goes
                // out from there, and its send returns -1 until that thread is running.
                Thread thread = new Thread(dataSender);
                thread.start();
                dataRecver = new UdtDataRecver(channel, server, dataType);

                thread = new Thread(dataRecver);
                thread.start();
                dataSender.setConnection(this);
                dataRecver.setConnection(this);
                server.notifyConnectionCreated(srcAppId, dstIp, dstPort, appId, dataType);
                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Closes both halves of the chosen link and reports removal even if neither half was open;
     * always returns 0.
     */
    public int disconnect(boolean dataType)
    {
        if (dataType)
        {
            // Each field is cleared before closing, so concurrent readers see null rather than an
            // object being closed.
            UdtCtrlSender sender = ctrlSender;
            ctrlSender = null;
            if (sender != null)
            {
                sender.close();
            }
            UdtDataRecver recver = ctrlRecver;
            ctrlRecver = null;
            if (recver != null)
            {
                recver.close();
            }
            server.notifyConnectionRemoved(srcAppId, dstIp, dstPort, appId, dataType);
        }
        else
        {
            UdtDataSender sender = dataSender;
            dataSender = null;
            if (sender != null)
            {
                sender.close();
            }
            UdtDataRecver recver = dataRecver;
            dataRecver = null;
            if (recver != null)
            {
                recver.close();
            }
            server.notifyConnectionRemoved(srcAppId, dstIp, dstPort, appId, dataType);
        }

        return 0;
    }

    /**
     * Returns a connected blocking channel, or null after logging and closing on any failure,
     * including the 20-second connect timeout.
     */
    private SocketChannel openChannel(InetAddress dstAddress, int dstPort)
    {
        SocketChannel channel = null;
        SocketChannel opened = null;

        try
        {
            opened = SocketChannel.open();
            opened.configureBlocking(true);

            InetSocketAddress remote = new InetSocketAddress(dstAddress,
                    dstPort);
            // Connecting through the socket view allows the 20000 ms timeout, which
            // SocketChannel.connect does not take.
            opened.socket().connect(remote, 20000);

            // After a blocking connect succeeds, finishConnect returns true at once.
            if (opened.finishConnect())
            {
                channel = opened;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Exception: " + ex.toString());
            if (opened != null)
            {
                try
                {
                    opened.close();
                }
                catch (Exception closeEx)
                {
                    Log.e(TAG, "Exception: " + closeEx.toString());
                }
            }
        }

        return channel;
    }

    /**
     * Returns -1 when no control sender is present, otherwise the sender's own result.
     */
    public int sendControl(int srcAppID, int dstAppID, byte[] data)
    {
        int ret = -1;
        if (ctrlSender != null)
        {
            ret = ctrlSender.send(srcAppID, dstAppID, data);
        }
        else
        {
            Log.i(TAG, "No UDTTCPCtrlSender!");
            ret = -1;
        }

        return ret;
    }

    /**
     * A result of 0 only means the data was queued on the sender thread, not that it was written.
     */
    public int sendData(int srcAppID, int dstAppID, byte[] data)
    {
        int ret = -1;
        if (dataSender != null)
        {
            ret = dataSender.send(srcAppID, dstAppID, data);
        }
        else
        {
            Log.i(TAG, "No UDTTCPDataSender!");
            ret = -1;
        }

        return ret;
    }

    /**
     * Called by UdtDataSender after each queued message finishes; returns -1 only when no manager
     * was supplied.
     */
    public int notifyServer()
    {
        if (server != null)
        {
            server.notifySendDone(srcAppId, dstIp, dstPort, appId);
            return 0;
        }

        return -1;
    }

    public UdtCtrlSender getCtrlSender()
    {
        return ctrlSender;
    }

    public UdtDataSender getDataSender()
    {
        return dataSender;
    }

    /**
     * Installs a control sender and receiver pair for this peer, closing any pair already present
     * so at most one control link remains, then reports creation. Neither argument may be null.
     */
    public void attachCtrl(UdtCtrlSender ctrlSender, UdtDataRecver ctrlRecver)
    {
        synchronized (ctrlLock)
        {
            if (this.ctrlSender == null)
            {
                this.ctrlSender = ctrlSender;
                this.ctrlSender.setConnection(this);
            }
            else
            {
                this.ctrlSender.close();
                this.ctrlSender = ctrlSender;
                this.ctrlSender.setConnection(this);
            }

            if (this.ctrlRecver == null)
            {
                this.ctrlRecver = ctrlRecver;
                this.ctrlRecver.setConnection(this);
            }
            else
            {
                this.ctrlRecver.close();
                this.ctrlRecver = ctrlRecver;
                this.ctrlRecver.setConnection(this);
            }

            server.notifyConnectionCreated(srcAppId, dstIp, dstPort, appId, true);
        }

    }

    /**
     * Same as attachCtrl, for the data link.
     */
    public void attachData(UdtDataSender dataSender, UdtDataRecver dataRecver)
    {
        synchronized (dataLock)
        {
            if (this.dataSender == null)
            {
                this.dataSender = dataSender;
                this.dataSender.setConnection(this);
            }
            else
            {
                this.dataSender.close();
                this.dataSender = dataSender;
                this.dataSender.setConnection(this);
            }

            if (this.dataRecver == null)
            {
                this.dataRecver = dataRecver;
                this.dataRecver.setConnection(this);
            }
            else
            {
                this.dataRecver.close();
                this.dataRecver = dataRecver;
                this.dataRecver.setConnection(this);
            }

            server.notifyConnectionCreated(srcAppId, dstIp, dstPort, appId, false);
        }

    }

    /**
     * Only when sender is the current one are both halves closed and removal reported; the field
     * itself is cleared before the comparison either way.
     */
    public void detachCtrl(UdtCtrlSender sender)
    {
        UdtCtrlSender senderBackup = this.ctrlSender;
        this.ctrlSender = null;

        if (sender == senderBackup)
        {
            if (senderBackup != null)
            {
                senderBackup.close();

                UdtDataRecver recverBackup = this.ctrlRecver;
                this.ctrlRecver = null;
                if (recverBackup != null)
                {
                    recverBackup.close();
                }
                Log.i(TAG, "Remove UDTTCPCtrlSender success");
                server.notifyConnectionRemoved(srcAppId, dstIp, dstPort, appId, true);

            }
        }
    }

    /**
     * Same rule as detachCtrl, for the data link.
     */
    public void detachData(UdtDataSender sender)
    {
        UdtDataSender senderBackup = this.dataSender;
        this.dataSender = null;

        if (sender == senderBackup)
        {
            if (senderBackup != null)
            {
                senderBackup.close();

                UdtDataRecver recverBackup = this.dataRecver;
                this.dataRecver = null;

                if (recverBackup != null)
                {
                    recverBackup.close();
                }
                Log.i(TAG, "Remove UDTTCPDataSender success");
                server.notifyConnectionRemoved(srcAppId, dstIp, dstPort, appId, false);
            }
        }
    }

    /**
     * Called by a receiver whose read loop ended. It checks the control link, then the data link,
     * and for whichever one the receiver belongs to it closes the receiver and its paired sender
     * and reports removal.
     */
    public void detachRecver(UdtDataRecver recver)
    {
        UdtDataRecver recverBackup;
        UdtDataSender senderBackup;

        recverBackup = this.ctrlRecver;
        if (recver == recverBackup)
        {
            this.ctrlRecver = null;

            if (recverBackup != null)
            {
                recverBackup.close();
            }

            UdtCtrlSender ctrlSenderBackup = this.ctrlSender;
            this.ctrlSender = null;

            if (ctrlSenderBackup != null)
            {
                ctrlSenderBackup.close();
            }

            Log.i(TAG, "Remove UDTTCPCtrlRecver success");
            server.notifyConnectionRemoved(srcAppId, dstIp, dstPort, appId, true);
        }

        recverBackup = this.dataRecver;
        if (recver == recverBackup)
        {
            this.dataRecver = null;

            if (recverBackup != null)
            {
                recverBackup.close();
            }

            senderBackup = this.dataSender;
            this.dataSender = null;

            if (senderBackup != null)
            {
                senderBackup.close();
            }

            Log.i(TAG, "Remove UDTTCPDataRecver success");
            server.notifyConnectionRemoved(srcAppId, dstIp, dstPort, appId, false);
        }
    }
}
