/*
 * Routes connections, sends and event notifications for the transmit layer. Connections live in
 * one map keyed by four integers joined with colons, so 5, 10, 8000 and 1 give "5:10:8000:1".
 * addConnection and the registerConnection overloads create or reuse entries, sendTcp and sendUdp
 * look them up, and removeConnection drops an entry once both its senders are gone. TCP servers
 * are tracked per port, so each port is started only once. Every notify method sends its event to
 * the listener when one was given to the constructor, and otherwise to an AIDL callback from the
 * callbacks map.
 */
package com.xiaomi.milink.transmit.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class UdtTransmitManager {
  private static final String tag = UdtTransmitManager.class.getName();

  /**
   * When this is non-null it receives every event, and the callbacks map is never consulted.
   */
  private final com.xiaomi.milink.udt.api.TransmitCallback listener;
  /**
   * Keys are "a:b:c:d" built from four ints in the order each caller passes them. A connection is
   * found again only when the same four values are given in the same order.
   */
  private ConcurrentMap<String, UdtConnection> connections;
  /**
   * Per-application remote callbacks. notifySendDone and the connection notifications look them up
   * by application id; the receive notifications look them up by dstPort.
   */
  private ConcurrentMap<Integer, com.xiaomi.milink.transmit.aidl.IUDTTransmitCallback> callbacks;
  private ConcurrentMap<Integer, UdtTcpServer> tcpServers;
  private ConcurrentMap<Integer, UdtUdpServer> udpServers;

  /**
   * With no listener, events reach only the entries of callbacks.
   */
  public UdtTransmitManager() {
    this.listener = null;
    this.connections = new ConcurrentHashMap<>();
    this.callbacks = new ConcurrentHashMap<>();
    this.tcpServers = new ConcurrentHashMap<>();
    this.udpServers = new ConcurrentHashMap<>();
  }

  public UdtTransmitManager(com.xiaomi.milink.udt.api.TransmitCallback _listener) {
    this.listener = _listener;
    this.connections = new ConcurrentHashMap<>();
    this.callbacks = new ConcurrentHashMap<>();
    this.tcpServers = new ConcurrentHashMap<>();
    this.udpServers = new ConcurrentHashMap<>();
  }

  public void release() {
  }

  /**
   * Each connection is disconnected on both channels, control (true) and then data (false), before
   * the map is emptied. Each server is closed before its map is cleared, which makes its thread's
   * loop end.
   */
  public void clearAll() {
    for (UdtConnection connection : this.connections.values()) {
      connection.disconnect(true);
      connection.disconnect(false);
    }
    this.connections.clear();

    for (UdtTcpServer tcpServer : this.tcpServers.values()) {
      tcpServer.close();
    }
    this.tcpServers.clear();

    for (UdtUdpServer udpServer : this.udpServers.values()) {
      udpServer.close();
    }
    this.udpServers.clear();

    this.callbacks.clear();
  }

  /**
   * Returns 0 after starting a server thread for a port that is not yet in tcpServers, or -1 if
   * that port already has one. The server binds the port on its own thread, so a bind failure is
   * only logged there and is not reported here.
   */
  public int startTcpServer(int port) {
    if (this.tcpServers.get(port) == null) {
      UdtTcpServer tcpServer = new UdtTcpServer(this, port);
      new Thread(tcpServer).start();
      this.tcpServers.put(port, tcpServer);

      android.util.Log.i(this.tag, "UDTTCPServer on port " + port + " start!");

      return 0;
    } else {
      android.util.Log.i(this.tag, "UDTTCPServer on port " + port + " already start!");

      return -1;
    }
  }

  /**
   * Looks up the connection by application id, ip, port and seqId and sends the bytes over its
   * control channel. Returns sendControl's result, or -1 when no such connection exists.
   */
  public int sendTcp(int dstApplicationId, int dstIp, int dstPort, int seqId, byte[] data) {
    UdtConnection connection = this.connections.get(String.valueOf(dstApplicationId)
      + ":"
      + dstIp
      + ":"
      + dstPort
      + ":"
      + seqId);

    if (connection != null) {
      return connection.sendControl(dstApplicationId, seqId, data);
    } else {
      android.util.Log.i(this.tag, "No target socket connection created!");
      return -1;
    }
  }

  /**
   * Uses the same lookup as sendTcp, but the bytes go through the connection's data channel via
   * sendData.
   */
  public int sendUdp(int dstApplicationId, int dstIp, int dstPort, int seqId, byte[] data) {
    UdtConnection connection = this.connections.get(String.valueOf(dstApplicationId)
      + ":"
      + dstIp
      + ":"
      + dstPort
      + ":"
      + seqId);

    if (connection != null) {
      return connection.sendData(dstApplicationId, seqId, data);
    } else {
      android.util.Log.i(this.tag, "No target socket connection created!");
      return -1;
    }
  }

  /**
   * Picks the callback by dstApplicationId. An exception from the remote callback is logged and
   * swallowed, so the calling thread carries on.
   */
  public void notifySendDone(int dstApplicationId, int srcIp, int dstIp, int dstPort) {
    if (this.listener != null) {
      this.listener.notifySendDone(srcIp, dstIp, dstPort);
    } else if (this.callbacks != null) {
      com.xiaomi.milink.transmit.aidl.IUDTTransmitCallback applicationCallback
        = this.callbacks.get(dstApplicationId);

      if (applicationCallback != null) {
        try {
          applicationCallback.onSendDone(srcIp, dstIp, dstPort);
        } catch (Exception exception) {
          android.util.Log.e(this.tag, "Exception: " + exception.toString());
        }
      } else {
        android.util.Log.i(this.tag, "No target application's callback registed");
      }
    }
  }

  /**
   * Unlike notifySendDone, this looks the callback up by dstPort, and dstPort itself is not passed
   * on to the listener or the callback.
   */
  public void notifyRecvDone(int srcApplicationId, int srcIp, int dstIp, int dstPort) {
    if (this.listener != null) {
      this.listener.notifyRecvDone(srcApplicationId, srcIp, dstIp);
    } else if (this.callbacks != null) {
      com.xiaomi.milink.transmit.aidl.IUDTTransmitCallback applicationCallback
        = this.callbacks.get(dstPort);

      if (applicationCallback != null) {
        try {
          applicationCallback.onRecvDone(srcApplicationId, srcIp, dstIp);
        } catch (Exception exception) {
          android.util.Log.e(this.tag, "Exception: " + exception.toString());
        }
      } else {
        android.util.Log.i(this.tag, "No target application's callback registed");
      }
    }
  }

  /**
   * Control bytes received over TCP go to onRecvCtrlByTCP. data and size are handed on unchanged,
   * and the callback is picked by dstPort.
   */
  public void notifyRecvCtrlByTcp(int srcApplicationId, int srcIp, int dstIp, int dstPort, byte[] data, int size) {
    if (this.listener != null) {
      this.listener.notifyRecvCtrlByTCP(srcApplicationId, srcIp, dstIp, data, size);
    } else if (this.callbacks != null) {
      com.xiaomi.milink.transmit.aidl.IUDTTransmitCallback applicationCallback
        = this.callbacks.get(dstPort);

      if (applicationCallback != null) {
        try {
          applicationCallback.onRecvCtrlByTCP(srcApplicationId, srcIp, dstIp, data, size);
        } catch (Exception exception) {
          android.util.Log.e(this.tag, "Exception: " + exception.toString());
        }
      } else {
        android.util.Log.i(this.tag, "No target application's callback registed");
      }
    }
  }

  public void notifyRecvDataByTcp(int srcApplicationId, int srcIp, int dstIp, int dstPort, byte[] data, int size) {
    if (this.listener != null) {
      this.listener.notifyRecvDataByTCP(srcApplicationId, srcIp, dstIp, data, size);
    } else if (this.callbacks != null) {
      com.xiaomi.milink.transmit.aidl.IUDTTransmitCallback applicationCallback
        = this.callbacks.get(dstPort);

      if (applicationCallback != null) {
        try {
          applicationCallback.onRecvDataByTCP(srcApplicationId, srcIp, dstIp, data, size);
        } catch (Exception exception) {
          android.util.Log.e(this.tag, "Exception: " + exception.toString());
        }
      } else {
        android.util.Log.i(this.tag, "No target application's callback registed");
      }
    }
  }

  /**
   * Called by UdtUdpServer for each assembled datagram payload. Delivery follows the same
   * listener-or-dstPort rule as the TCP variants.
   */
  public void notifyRecvDataByUdp(int srcApplicationId, int srcIp, int dstIp, int dstPort, byte[] data, int size) {
    if (this.listener != null) {
      this.listener.notifyRecvDataByUDP(srcApplicationId, srcIp, dstIp, data, size);
    } else if (this.callbacks != null) {
      com.xiaomi.milink.transmit.aidl.IUDTTransmitCallback applicationCallback
        = this.callbacks.get(dstPort);

      if (applicationCallback != null) {
        try {
          applicationCallback.onRecvDataByUDP(srcApplicationId, srcIp, dstIp, data, size);
        } catch (Exception exception) {
          android.util.Log.e(this.tag, "Exception: " + exception.toString());
        }
      } else {
        android.util.Log.i(this.tag, "No target application's callback registed");
      }
    }
  }

  /**
   * Creates and stores the connection if the key is new. It then calls connect2 only when the
   * requested channel (control when ctrlSocket is true, data otherwise) has no sender yet. For
   * example, a second call with ctrlSocket true after the control sender exists logs and returns 0
   * without connecting again; otherwise connect2's result is returned.
   */
  public int addConnection(int clientApplicationId, int targetApplicationId, int targetPort, int clientPort, boolean ctrlSocket) {
    UdtConnection connection = this.connections.get(clientApplicationId
      + ":"
      + targetApplicationId
      + ":"
      + targetPort
      + ":"
      + clientPort);

    if (connection == null) {
      connection = new UdtConnection(clientApplicationId, targetApplicationId, targetPort, clientPort, this);
      this.connections.put(clientApplicationId + ":" + targetApplicationId + ":" + targetPort + ":" + clientPort, connection);
    }

    boolean createTcp = false;
    boolean createUdp = false;

    if (ctrlSocket == true
      && connection.getCtrlSender() == null) {
      createTcp = true;
    }

    if (ctrlSocket == false
      && connection.getDataSender() == null) {
      createUdp = true;
    }

    if (createTcp == true || createUdp == true) {
      return connection.connect2(ctrlSocket);
    } else {
      android.util.Log.i(this.tag, "Connection already exist!");

      return 0;
    }
  }

  /**
   * Returns 0 in every case, including when no connection has the key.
   */
  public int removeConnection(int clientApplicationId, int targetApplicationId, int targetPort, int clientPort, boolean ctrlSocket) {
    String keyStr =  clientApplicationId
      + ":"
      + targetApplicationId
      + ":"
      + targetPort
      + ":"
      + clientPort;

    UdtConnection connection = this.connections.get(keyStr);

    if (connection == null) {
      android.util.Log.i(this.tag, "Remove connection success");
      return 0;
    } else {
      connection.disconnect(ctrlSocket);
      android.util.Log.i(this.tag, "Remove connection success");

      // The entry is kept while either channel still has a sender. Removing only the control side
      // therefore leaves the data side reachable by sendUdp.
      if (connection.getCtrlSender() == null
        && connection.getDataSender() == null) {
        this.connections.remove(keyStr);
      }

      return 0;
    }
  }


  /**
   * Picks the callback by dstApplicationId, like notifySendDone; dstApplicationId itself is not
   * forwarded.
   */
  public void notifyConnectionCreated(int dstApplicationId, int srcIp, int dstIp, int dstPort, boolean ctrlSocket) {
    if (this.listener != null) {
      this.listener.notifyConnectionCreated(srcIp, dstIp, dstPort, ctrlSocket);
    } else if (this.callbacks != null) {
      com.xiaomi.milink.transmit.aidl.IUDTTransmitCallback applicationCallback
        = this.callbacks.get(dstApplicationId);

      if (applicationCallback != null) {
        try {
          applicationCallback.onConnectionCreated(srcIp, dstIp, dstPort, ctrlSocket);
        } catch (Exception exception) {
          android.util.Log.e(this.tag, "Exception: " + exception.toString());
        }
      } else {
        android.util.Log.i(this.tag, "No target application's callback registed");
      }
    }
  }

  public void notifyConnectionRemoved(int dstApplicationId, int srcIp, int dstIp, int dstPort, boolean ctrlSocket) {
    if (this.listener != null) {
      this.listener.notifyConnectionRemoved(srcIp, dstIp, dstPort, ctrlSocket);
    } else if (this.callbacks != null) {
      com.xiaomi.milink.transmit.aidl.IUDTTransmitCallback applicationCallback
        = this.callbacks.get(dstApplicationId);

      if (applicationCallback != null) {
        try {
          applicationCallback.onConnectionRemoved(srcIp, dstIp, dstPort, ctrlSocket);
        } catch (Exception exception) {
          android.util.Log.e(this.tag, "Exception: " + exception.toString());
        }
      } else {
        android.util.Log.i(this.tag, "No target application's callback registed");
      }
    }
  }

  /**
   * Registers a control sender. It reuses the connection stored under the key or creates one, and
   * in both cases attaches localTcp and localUdp through attachCtrl. A repeat call for the same
   * key attaches to the stored connection rather than making a new one.
   */
  public void registerConnection(int dstApplicationId, int srcIp, int dstIp, int dstPort, UdtCtrlSender localTcp, UdtDataRecver localUdp) {
    UdtConnection connection = this.connections.get(dstApplicationId
      + ":"
      + srcIp
      + ":"
      + dstIp
      + ":"
      + dstPort);

    if (connection == null) {
      connection = new UdtConnection(dstApplicationId, srcIp, dstIp, dstPort, this);
      connection.attachCtrl(localTcp, localUdp);
      this.connections.put(dstApplicationId
        + ":"
        + srcIp
        + ":"
        + dstIp
        + ":"
        + dstPort, connection);

      android.util.Log.i(this.tag, "Regist connection in UDTTransmitManager success");
    } else {
      connection.attachCtrl(localTcp, localUdp);
      android.util.Log.i(this.tag, "Regist connection in UDTTransmitManager success");
    }
  }

  /**
   * Works like the UdtCtrlSender overload but attaches through attachData. The compile-time type
   * of localTcp decides which overload runs.
   */
  public void registerConnection(int dstApplicationId, int srcIp, int dstIp, int dstPort, UdtDataSender localTcp, UdtDataRecver localUdp) {
    UdtConnection connection = this.connections.get(dstApplicationId
      + ":"
      + srcIp
      + ":"
      + dstIp
      + ":"
      + dstPort);

    if (connection == null) {
      connection = new UdtConnection(dstApplicationId, srcIp, dstIp, dstPort, this);
      connection.attachData(localTcp, localUdp);
      this.connections.put(dstApplicationId
        + ":"
        + srcIp
        + ":"
        + dstIp
        + ":"
        + dstPort, connection);

      android.util.Log.i(this.tag, "Regist connection in UDTTransmitManager success");
    } else {
      connection.attachData(localTcp, localUdp);
      android.util.Log.i(this.tag, "Regist connection in UDTTransmitManager success");
    }
  }
}
