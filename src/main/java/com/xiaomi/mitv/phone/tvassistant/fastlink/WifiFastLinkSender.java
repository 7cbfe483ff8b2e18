/*
 * Sends Wi-Fi credentials to a nearby receiver by writing them into the names of hidden Wi-Fi
 * networks. sendWifiInfo first sends a one-field "SET" message once, then encrypts the SSID and
 * password through CryptManager and sends a four-field message four times. encodeFields
 * length-prefixes each message, splitIntoPackets cuts it into short "xmkl" packets, and
 * sendPackets adds each packet as an enabled hidden network while it runs a burst of scans. The
 * cancelled flag is shared with cancel(), which another thread calls to cut the scanning short,
 * and sendPackets removes every network it added before returning.
 */
package com.xiaomi.mitv.phone.tvassistant.fastlink;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.xiaomi.milink.udt.api.CryptManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class WifiFastLinkSender {

  private Context context;
  private WifiManager wifiManager;
  private Map<String, TreeSet<Object>> cache =
      new HashMap<String, TreeSet<Object>>();

  public WifiFastLinkSender(Context context) {
    this.context = context;
    wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
  }

  /**
   * Polled by both loops in sendPackets, set by cancel() from another thread, and reset at the
   * start of each sendWifiInfo call.
   */
  private boolean cancelled = false;

  /**
   * Blocks for several seconds per packet, so callers run it off the UI thread; a null SSID or
   * password or an empty SSID sends nothing.
   */
  public void sendWifiInfo(String ssid, String password, String flag) {
    if (ssid == null || password == null || ssid.isEmpty()) {
      return;
    }
    cancelled = false;
    // Clears "xmkl" networks left saved by an earlier run, so stale packets are not scanned for
    // alongside the new ones.
    removeSavedXmklNetworks();
    ArrayList<byte[]> datList = null;
    datList = splitIntoPackets(buildSetMessage());
    // "SET" encodes to 4 bytes, which fit in one 12-byte packet, so this round is 30 scans of
    // about 100 ms each, roughly 3 seconds.
    sendPackets(datList, 1);
    try {
      Thread.sleep(100);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    // Runs again so nothing saved during the SET round remains before the credential packets are
    // added.
    removeSavedXmklNetworks();

    Log.i("FastLink", "sendWifiInfo " + ssid);
    byte[] ssidStrArray = CryptManager.encryptAndEncode(context, ssid);
    byte[] passwordStrArray = CryptManager.encryptAndEncode(context, password);
    if (ssidStrArray != null) {
      datList = splitIntoPackets(buildWifiMessage(new String(ssidStrArray), new String(passwordStrArray), flag));
      // Repeated four rounds so a receiver that missed a packet can catch it on a later round.
      sendPackets(datList, 4);
    }

  }

  // Each packet is announced as a hidden network whose SSID carries the data
  private void sendPackets(ArrayList<byte[]> datList, int times) {
    ArrayList<Integer> netIdList = new ArrayList<>();
    netIdList.clear();
    Log.i("FastLink", "datList " + datList.size());
    // Once cancelled, the packets left in the current round are still added and enabled, but their
    // scan loops exit at once.
    for (int j = 0; j < times && !cancelled; j++) {
      for (byte[] dat : datList) {
        WifiConfiguration conf = null;
        try {
          // ISO-8859-1 maps each byte 0 to 255 to exactly one char, so the SSID keeps the packet
          // bytes one for one.
          conf = createNetworkConfig(new String(dat, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        Log.i("FastLink", "Len" + conf.SSID.length());
        logBytes(conf.SSID.getBytes());

        int netId = wifiManager.addNetwork(conf);
        // Passing false enables this config without disabling the other saved networks.
        wifiManager.enableNetwork(netId, false);
        netIdList.add(netId);
        // Holds each packet for 30 scans spaced 100 ms apart, about 3 seconds per packet per
        // round.
        for (int i = 0; i < 30 && !cancelled; i++) {
          wifiManager.startScan();
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }
    // Removal waits until all rounds end, so every packet network stays saved while any later
    // packet is sent.
    for (int netId : netIdList) {
      wifiManager.removeNetwork(netId);
    }
  }

  public void cancel() {
    cancelled = true;
  }

  /**
   * Matches against the quoted form because saved configs store the SSID wrapped in double quotes.
   */
  private void removeSavedXmklNetworks() {
    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
    if (configuredNetworks == null) {
      return;
    }
    for (WifiConfiguration conf : configuredNetworks) {
      Log.i("Nan", "SSID has " + conf.SSID);
      if (conf.SSID.startsWith("\"xmkl")) {
        Log.i("Nan", "SSID remove " + conf.SSID);
        wifiManager.removeNetwork(conf.networkId);
      }
    }
  }

  private WifiConfiguration findConfiguredNetwork(String ssid) {
    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
    if (configuredNetworks == null) {
      return null;
    }
    for (WifiConfiguration conf : configuredNetworks) {
      Log.i("Nan", "SSID has " + conf.SSID);
      // The quotes are added here to match the stored form that createNetworkConfig also writes.
      if (conf.SSID.equals("\"" + ssid + "\"")) {
        return conf;
      }
    }
    return null;
  }

  private WifiConfiguration createNetworkConfig(String ssid) {
    WifiConfiguration conf = new WifiConfiguration();
    conf.SSID = "\"" + ssid + "\"";
    Log.i("Nan", "SSID " + ssid);
    // An existing saved config with the same name is removed first, so the addNetwork call that
    // follows adds the new one in its place.
    WifiConfiguration configuredNetwork = findConfiguredNetwork(ssid);
    if (configuredNetwork != null) {
      wifiManager.removeNetwork(configuredNetwork.networkId);
    }
    conf.preSharedKey = "\"123456789\"";
    // Open key management together with hiddenSSID makes the phone look for this name by scanning,
    // without needing to join it.
    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    conf.hiddenSSID = true;
    // -1 marks the config as new for WifiManager.addNetwork.
    conf.networkId = -1;
    return conf;
  }

  /**
   * Fields are "SSID", SSID, password, flag; for example, fields of 4, 10, 12 and 3 bytes encode
   * to 4+1+10+1+12+1+3+1 = 33 bytes.
   */
  private byte[] buildWifiMessage(String ssid, String password, String algora) {
    ArrayList<String> list = new ArrayList<>();
    list.add("SSID");
    list.add(ssid);
    list.add(password);
    list.add(algora);
    return encodeFields(list);
  }

  private byte[] buildSetMessage() {
    ArrayList<String> list = new ArrayList<>();
    list.add("SET");
    return encodeFields(list);
  }

  // Each field is written as one length byte followed by its bytes
  private byte[] encodeFields(ArrayList<String> list) {
    byte[] data = null;
    // A null or empty list returns null.
    if (list != null && list.size() != 0) {
      int len = 0;
      for (String str : list) {
        len += str.getBytes().length + 1;
      }
      data = new byte[len];
      int index = 0;
      for (String str : list) {
        byte[] dat = str.getBytes();
        // Only the low 8 bits of the length are kept, so each field must be under 256 bytes for
        // the prefix to match.
        data[index] = (byte) dat.length;
        index += 1;
        System.arraycopy(dat, 0, data, index, dat.length);
        index += dat.length;
      }
    }
    return data;
  }

  // Packet layout: "xmkl", sequence letter, session letter, total length in hex, up to 24 data bytes
  private ArrayList<byte[]> splitIntoPackets(byte[] data) {
    ArrayList<byte[]> datList = new ArrayList<byte[]>();
    int remainLen = data.length;
    // Seconds since the epoch, cut to one byte, give every packet of one message the same session
    // letter.
    byte random = (byte) (System.currentTimeMillis() / 1000 & 0xff);
    // The packet count is ceil(length / 24); a 50-byte message gives 49/24+1 = 3 packets carrying
    // 24, 24 and 2 bytes.
    for (byte sid = 0; sid < (data.length - 1) / 24 + 1; sid++) {
      // 8 header bytes plus the data, so the 50-byte example yields packets of 32, 32 and 10
      // bytes.
      int len = Math.min(24 + 8, remainLen + 8);
      byte[] dat = new byte[len];
      dat[0] = 'x';
      dat[1] = 'm';
      dat[2] = 'k';
      dat[3] = 'l';
      dat[4] = (byte) (sid + 'A');
      dat[5] = (byte) (random % 26 + 'A');
      // Lengths up to 255 fit the two hex digits; 50 becomes "32", and 4 becomes "4", which is
      // padded to "04".
      String lenStr = Integer.toHexString(data.length);
      if (lenStr.length() > 1) {
        dat[6] = (byte) lenStr.charAt(0);
        dat[7] = (byte) lenStr.charAt(1);
      } else {
        dat[6] = '0';
        dat[7] = (byte) lenStr.charAt(0);
      }
      int datLen = Math.min(remainLen, 24);

      Log.i("FastLink", String.format("src pos %d,  len %d ", data.length - remainLen, datLen));

      // The offset is derived from the bytes still remaining, so each packet continues where the
      // previous one stopped.
      System.arraycopy(data, data.length - remainLen, dat, 8, datLen);
      remainLen -= datLen;
      logBytes(dat);
      datList.add(dat);
    }
    return datList;
  }

  /**
   * Logs the bytes twice, once as characters and once as two-digit hex, so packet contents can be
   * read in the log.
   */
  private void logBytes(byte[] data) {
    StringBuilder sb = new StringBuilder();
    StringBuilder sb2 = new StringBuilder();
    sb2.append("Dump ");
    sb.append("Dump ");

    for (int i = 0; i < data.length; i++) {
      sb2.append(String.format("  %c", (char) data[i]));
      sb.append(String.format(" %02x", data[i]));
    }
    Log.i("FastLink", sb2.toString());
    Log.i("FastLink", sb.toString());
  }
}
