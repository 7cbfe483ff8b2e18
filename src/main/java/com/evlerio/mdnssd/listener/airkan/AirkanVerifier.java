/*
 * Verifies a discovered host by connecting to its name and port, sending a version packet once
 * connected and parsing the replies. Each entry of a version reply's JSON text reaches the
 * VerifyListener as a service, and a disconnect reports the host as verified. The listener built
 * at construction handles every connection event and shares the host and listener fields, so
 * nothing happens until verify starts the connect.
 */
package com.evlerio.mdnssd.listener.airkan;

import android.util.Log;

import com.evlerio.net.connection.Connection;
import com.evlerio.net.connection.ConnectionListener;
import com.evlerio.airkan.common.ProtocolInfo;
import com.evlerio.airkan.common.aidl.ParcelService;
import com.evlerio.airkan.protocol.VersionData;
import com.evlerio.airkan.protocol.VersionPacket;

import org.json.JSONArray;
import org.json.JSONException;

public class AirkanVerifier {
	final private String tag = getClass().getSimpleName();
	final private int timeout = 5000;

	private HostInfo host;
	private VerifyListener listener;
	private Connection client;
	
	/**
	 * Connecting sends the version request, received bytes are split into packets, and
	 * disconnecting ends the verification.
	 */
	private ConnectionListener callback = new ConnectionListener() {

		@Override
		public void onConnected(Connection conn) {
			sendVersion(conn);
		}

		@Override
		public void onDisconnected(Connection conn) {
			// Runs on any disconnect, whether or not any services were reported.
			listener.onVerified(host);
		}

		@Override
		public void onError(Connection conn, int error) {
		}

		@Override
		public void onClosed(Connection conn) {
		}

		@Override
		public void onDataReceived(Connection conn, byte[] data) {
	    	Log.i(tag, "Recv bytes " + data.length);
	        int off = 0;
	        int length = data.length - off;
	        // each packet: 1 byte type, 2 bytes big-endian payload length, payload
	        while(length >= 3) {
	        	byte type = data[off];
	        	
	        	// The length bytes count only the payload, so the 3-byte header is added: bytes
	        	// 10, 0x01, 0x02 give a payload of 258 and a packet of 261.
	        	int pkt_len = ((data[off + 1] & 0xff) << 8) | (data[off + 2] & 0xff);
	        	pkt_len += 3;
	        	Log.d(tag, String.format("pkt_len: %d", pkt_len));
        		// A packet that runs past the end of this buffer stops the loop without being
        		// parsed.
        		if (pkt_len > length) { break; }
        		
        		// The copy keeps the header because VersionPacket.parse takes the whole packet.
        		byte[] pkt = new byte[pkt_len];
        		System.arraycopy(data, off, pkt, 0, pkt_len);
        		off += pkt_len;
        		length = data.length - off;	        		        		
	            
	            switch(type) {
	            case 10: // version message
	            	Log.d(tag, "AIRKAN_MSG_TYPE_VERSION");
	            	String serCon = parseResponse(pkt);
	            	if (serCon != null) {
	            		Log.i(tag, "received device info: " + serCon);
	            		parseServices(serCon);
	            	}
	            	break;
	            default:
	            	Log.d(tag, "ignore type");
	            	break;
	            }
	        }
	        conn.finishRead();
		}
		
	    // Sends only when makeVersionPacket returns 0; onConnected ignores the result.
	    private boolean sendVersion(Connection conn) {
	        ProtocolInfo pi = new ProtocolInfo(16777984,
	                "Airkan Protocol Version 1.03");
	        Log.d(tag, String.format("to send version:0x%s desc: %s", 
	                		Integer.toHexString(pi.getCode()), pi.getDescription()));
	            		        
	        VersionData vd = new VersionData(pi);
	        
	        VersionPacket vp = new VersionPacket();        
	        int r = vp.makeVersionPacket(vd);
	        if(r == 0) {
	            return conn.send(vp.getData());
	        }
	        return false;
	    }		
	};
	
	public AirkanVerifier(HostInfo host, VerifyListener listener) {
		this.listener = listener;
		this.host = host;
		
		client = new Connection(callback);
	}
	
    public void verify() {
    	Log.i(tag, String.format("=>Verify %s %d", host.getName(), host.getPort()));
    	client.connect(host.getName(), host.getPort(), timeout);
    }
    
	// return Service List
    private String parseResponse(byte[] pkt) {
    	String res = null;
    	
        VersionPacket vp = new VersionPacket();
        switch(vp.parse(pkt)) {
        case 2: // version data received
            VersionData vd = vp.getData3();
            Log.d(tag, "version:0x" + Integer.toHexString(vd.getInfo().getCode()) + 
                    " response:" + (int) vd.getResult());
            if(1 != vd.getResult()) {
                Log.w(tag, "version not supported");
            }
            res = vd.getText();
            break;  
        default:
        	Log.d(tag, "invalid code");
            break; 
        }
        
        return res;
    }

    private void parseServices(String serCon) {
        Log.i(tag, "service Info "+ serCon);        
        if ((serCon != null) && (serCon.length() != 0)) {
            try {
                // Each object needs name, type, port, extraText and ip; type goes into id,
                // extraText into type and ip into the single url. A JSONException stops the loop
                // after the earlier entries were already reported.
                JSONArray js = new JSONArray(serCon);
                if ((js != null) && (js.length() > 0)) {
                    for (int i = 0; i < js.length(); i++) {
                        ParcelService ps = new ParcelService();
                        ps.name = js.getJSONObject(i).getString("name");
                        ps.id = js.getJSONObject(i).getString("type");
                        ps.port = js.getJSONObject(i).getInt("port");
                        ps.type = js.getJSONObject(i).getString("extraText");
                        ps.urls = new String[1];
                        ps.urls[0] = js.getJSONObject(i).getString("ip");
                        listener.onServiceFound(host, ps);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
