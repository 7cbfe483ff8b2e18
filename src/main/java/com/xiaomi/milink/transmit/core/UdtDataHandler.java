/*
 * Turns each header and chunk read by a UdtDataRecver into callbacks on UdtTransmitManager. The
 * receiver calls parseHeader, then getChunkSize to learn how many payload bytes to read, then
 * handlePacket with those bytes. This order matters because both the chunk size and the dispatch
 * come from the state parseHeader leaves in the shared UdtDataPacket. Messages to app id 0 are
 * control records: an init record decides whether this is a control or a data link and registers a
 * matching sender with the manager. Other messages go to the manager as control or data
 * deliveries, depending on that mode.
 */
package com.xiaomi.milink.transmit.core;

import android.util.Log;

import com.xiaomi.milink.udt.config.UdtAddressHelper;

import java.nio.channels.SocketChannel;

public class UdtDataHandler
{
    private UdtTransmitManager server;
    private SocketChannel channel;
    private UdtDataRecver recver;

    private UdtDataPacket packet;
    private ControlPacket headerParser;
    private boolean isCtrl;

    private int remoteIp;
    private int remotePort;

    public UdtDataHandler(UdtTransmitManager server, SocketChannel channel, UdtDataRecver recver)
    {
        this.server = server;
        this.channel = channel;
        this.recver = recver;
        
        this.packet = new UdtDataPacket(true);
        this.headerParser = new ControlPacket();

        // Remote address and port are captured once here and tagged onto every delivery.
        remoteIp = UdtAddressHelper.toIpInt(this.channel.socket().getInetAddress());
        remotePort = this.channel.socket().getPort();
    }

    public void setCtrlMode(boolean isCtrl)
    {
        this.isCtrl = isCtrl;
    }

    public boolean parseHeader(byte[] header)
    {
        return packet.parseHeader(header);
    }

    public boolean handlePacket(byte[] data)
    {
        // Destination app id 0 marks a control record, as sent by the senders' init packets.
        return packet.getDstAppId() == 0 ? handleControl(data) : handleData(data);
    }

    private boolean handleControl(byte[] data)
    {
        // Only a result of 0, a parsed init record, changes state; true is returned in every case,
        // so the read loop keeps going.
        switch (headerParser.parse(data))
        {
            case 0:
            {
                // Flag 0 comes from an init built with dataType true, which marks this as a
                // control link.
                this.isCtrl = (headerParser.getFlag() == 0);
                registerSender(headerParser.getSrcAppId(), headerParser.getDstAppId());
                break;
            }

            case 1:
            {
                break;
            }

            default:
            {
                Log.i("UDTTCPDataHandler", "Not supported packet type");
                break;
            }
        }

        return true;
    }

    private boolean handleData(byte[] data)
    {
        boolean ret = false;
        // The payload now holds only this chunk, while getTotalLen still reports the size of the
        // whole message.
        packet.appendPayload(data);

        switch (packet.getMoreFlag())
        {
            // moreFlag 0 marks the first chunk of a message and 1 a continuation chunk.
            case 0:
            {
                if (this.isCtrl)
                {
                    server.notifyRecvCtrlByTcp(remoteIp, remotePort,
                            packet.getSrcAppId(), packet.getDstAppId(),
                            packet.getPayload(), packet.getTotalLen());
                }
                else
                {
                    // For data, notifyRecvDone is issued on the first chunk, ahead of the first
                    // data delivery.
                    server.notifyRecvDone(remoteIp, remotePort, packet.getSrcAppId(),
                            packet.getDstAppId());
                    server.notifyRecvDataByTcp(remoteIp, remotePort,
                            packet.getSrcAppId(), packet.getDstAppId(),
                            packet.getPayload(), packet.getTotalLen());
                }

                ret = true;
                break;
            }

            case 1:
            {
                if (this.isCtrl)
                {
                    server.notifyRecvCtrlByTcp(remoteIp, remotePort,
                            packet.getSrcAppId(), packet.getDstAppId(),
                            packet.getPayload(), packet.getTotalLen());
                }
                else
                {
                    server.notifyRecvDataByTcp(remoteIp, remotePort,
                            packet.getSrcAppId(), packet.getDstAppId(),
                            packet.getPayload(), packet.getTotalLen());
                }

                ret = true;
                break;
            }

            default:
            {
                Log.i("UDTTCPDataHandler", "Not supported packet type");
                ret = false;
                break;
            }
        }

        return ret;
    }

    /**
     * Uses the remaining count set by parseHeader, so it is meaningful only after a header has
     * been parsed.
     */
    public int getChunkSize()
    {
        return packet.nextChunkSize();
    }
    
    /**
     * Creates the sender half for this link on the same channel and hands it, with this receiver,
     * to the manager; the ids are swapped so the local app is the init's destination. The data
     * sender's thread is started here because it accepts sends only once that thread runs.
     */
    public void registerSender(int srcAppId, int dstAppId)
    {
        if (this.isCtrl)
        {
            // Built with the one-argument constructor, so no init packet is sent back.
            UdtCtrlSender ctrlSender = new UdtCtrlSender(channel);
            server.registerConnection(dstAppId, remoteIp, remotePort, srcAppId, ctrlSender, recver);
        }
        else
        {
            UdtDataSender dataSender = new UdtDataSender(channel);
            Thread thread = new Thread(dataSender);
            thread.start();

            server.registerConnection(dstAppId, remoteIp, remotePort, srcAppId, dataSender, recver);
        }
    }
}
