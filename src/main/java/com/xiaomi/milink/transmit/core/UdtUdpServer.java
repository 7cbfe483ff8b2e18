/*
 * Receives UDP datagrams on one port and forwards assembled payloads to the manager. run() binds a
 * DatagramSocket, then loops receiving into one reused packet and buffer, and feeds each datagram
 * to packetHandler. When appendPayload returns true, the packet's app ids and the sender's address
 * are stored in fields, and notifyPacket delivers the payload. close() flips running and closes
 * the socket, which ends the loop.
 */
package com.xiaomi.milink.transmit.core;

import com.xiaomi.milink.udt.config.UdtAddressHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicBoolean;

public class UdtUdpServer implements Runnable {
  private static final String tag = UdtUdpServer.class.getName();
  private int port;
  /**
   * Set to true only once the socket is bound. If binding fails it stays false, the loop is
   * skipped, and the final close() only logs.
   */
  private volatile AtomicBoolean running;
  private DatagramSocket socket;
  private DatagramPacket packet;
  /**
   * One buffer serves every receive, so each datagram overwrites the bytes of the one before it.
   */
  private byte[] buffer;
  private UdtDataPacket packetHandler;
  private UdtTransmitManager manager;
  private int remoteAddress;
  private int remotePort;
  private int sessionId;
  private int sessionSeq;

  @Override
  public void run() {
    try {
      this.socket = new DatagramSocket(this.port);
      this.packet = new DatagramPacket(this.buffer, this.buffer.length);
      this.running.set(true);
    } catch (Exception ex) {
      android.util.Log.e(this.tag, "Exception: " + ex.toString());
      ex.printStackTrace();
    }

    android.util.Log.i(this.tag, "UDTUDPServer on port " + this.port + " started!");

    while (this.running.get() == true) {
      try {
        this.socket.receive(this.packet);
      } catch (Exception ex) {
        android.util.Log.e(this.tag, "Exception: " + ex.toString());
        ex.printStackTrace();
      }

      // close() closes the socket from another thread, which makes receive throw. This check turns
      // that into an exit from the loop instead of handling leftover packet data.
      if (this.running.get() == false) {
        android.util.Log.i(this.tag, "Prepare to exit UDTUDPServer");
        break;
      }

      // The socket is not connected, so the sender is taken from the received packet
      this.remoteAddress = UdtAddressHelper.toIpInt(this.packet.getAddress());
      this.remotePort = this.packet.getPort();

      // getData() hands over the whole reused buffer, not just the received length.
      if (this.packetHandler.appendPayload(this.packet.getData())) {
        this.sessionId = this.packetHandler.getSrcAppId();
        this.sessionSeq = this.packetHandler.getDstAppId();
        notifyPacket();
        android.util.Log.d(this.tag, "Handle UDTUDPPacket success");
      } else {
        android.util.Log.d(this.tag, "Handle UDTUDPPacket failed!");
      }
    }

    android.util.Log.i(this.tag, "UDTUDPServer on port " + this.port + " stopped");

    close();
  }

  public void close() {
    android.util.Log.i(this.tag, "Try to close UDTUDPServer on port " + this.port);

    if (this.running.compareAndSet(true, false)) {
      try {
        this.socket.close();
      } catch (Exception ex) {
        android.util.Log.e(this.tag, "Exception: " + ex.toString());
      }

      this.socket = null;
      this.packet = null;

      android.util.Log.i(this.tag, "Close UDTUDPServer success");
    } else {
      android.util.Log.i(this.tag, "Close UDTUDPServer failed, UDTUDPServer on port " + this.port + " not running");
    }
  }

  /**
   * Arguments are placed by position. The packet's destination app id goes in the srcApplicationId
   * slot, and the sender's address and port go in srcIp and dstIp. The packet's source app id goes
   * in dstPort, which the manager uses to pick the callback.
   */
  private void notifyPacket() {
    if (this.manager != null) {
      this.manager.notifyRecvDataByUdp(this.sessionSeq,
                                       this.remoteAddress,
                                       this.remotePort,
                                       this.sessionId,
                                       this.packetHandler.getPayload(),
                                       this.packetHandler.getChunkSize());
    }
  }
}
