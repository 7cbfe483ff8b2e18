/*
 * Serializes an Android MotionEvent into a flat byte array at construction. The order is down
 * time, event time, action and pointer count; then for each pointer its index, id, tool type and
 * nine coordinate floats; then meta, button, precision, device, edge, source and flag values. Each
 * field is a one-byte code followed by the value bytes from ByteUtil, 8 for a long and 4 for an
 * int or float, built by the static encode helpers. The result goes into the inherited data field,
 * which SendTouchPacket reads through getData.
 */
package com.evlerio.remotecontroller.packet;

import android.view.MotionEvent;
import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.protocol.ByteArrays;
import com.evlerio.airkan.protocol.ByteUtil;
import com.evlerio.airkan.protocol.Packet;

public class SendTouchData extends Packet {
	
	private String tag = "SendTouchData";
	private byte code = 0;
	private String description = null;
	private MotionEvent event = null;
	private String sourceName = null;
	
	/**
	 * Does not call toBytes, so this constructor builds no bytes.
	 */
	public SendTouchData () {	
		
	}
	
	public SendTouchData(MotionEvent event, String source) {
		this.setEvent(event);		
		this.sourceName = source;
		toBytes();		
	}
		
	
	private void setEvent(MotionEvent event) {
		this.event = event;
	}
	
	
 
	
	// encodes the motion event as a sequence of tagged fields
	private byte[] toBytes() {
		 

		MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();		
		MotionEvent.PointerCoords pci = new MotionEvent.PointerCoords();
		
		// Output size is 28 bytes, plus 60 per pointer, plus 40: one pointer gives 128 bytes and
		// two give 188.
		int count = event.getPointerCount(); 
		
		data = ByteArrays.concat(encodeLong((byte)4, event.getDownTime()),
    			encodeLong((byte)5, event.getEventTime()), 	 
    			encodeInt((byte)2, event.getAction()), encodeInt((byte)16, count));

		for (int i = 0; i < count; i++) {
			 // pp and pci are reused, and each call overwrites them with pointer i's values before
			 // they are encoded.
			 event.getPointerProperties(i, pp);
	 
    		data = ByteArrays.concat(data, encodeInt((byte)17, i), 
    				encodeInt((byte)18, pp.id), 
    				encodeInt((byte)19, pp.toolType));
    		 
			event.getPointerCoords(i, pci);
		 
    		data = ByteArrays.concat(data, 	encodeFloat((byte)20, pci.orientation), 
    			encodeFloat((byte)21, pci.pressure), 
    			encodeFloat((byte)22, pci.size), encodeFloat((byte)23,pci.toolMajor), 
    			encodeFloat((byte)24,pci.toolMinor));
     
    		data = ByteArrays.concat(data, encodeFloat((byte)25, pci.touchMajor), 
    			encodeFloat((byte)26, pci.touchMinor),
    			encodeFloat((byte)27, pci.x), encodeFloat((byte)28, pci.y));
    	
		}
		
		// Event-wide fields follow all pointer blocks, so a reader must know the pointer count to
		// find them.
		data = ByteArrays.concat(data, encodeInt((byte)1, event.getMetaState()), 
    			encodeInt((byte)8, event.getButtonState()), 
    			encodeFloat((byte)9, event.getXPrecision()), encodeFloat((byte)10, event.getYPrecision()));
    
		data = ByteArrays.concat(data, encodeInt((byte)6, event.getDeviceId()), 
    			encodeInt((byte)11, event.getEdgeFlags()),
    			encodeInt((byte)7, event.getSource()), encodeInt((byte)3, event.getFlags()));
    
		Logger.debug(tag, "make send data success. len:" + data.length);

		return data;
	}
	
	
	public static byte[] encodeLong(byte code, long value) {  
        byte [] temp = null;  
        temp = ByteUtil.longToBytes(value);  
        // Takes the first 8 bytes from longToBytes after the code byte, giving a 9-byte field.
        byte retval[] = new byte[9];  
        retval[0] = code;   
        System.arraycopy(temp, 0, retval, 1, 8);   
        return retval;
	}  
  
	public static byte[] encodeInt(byte code, int value) {
		byte [] temp = null;  
		temp = ByteUtil.intToBytes(value);		 
		// Int and float fields are 5 bytes: the code, then the first 4 bytes ByteUtil returns.
		byte retval[] = new byte[5];  
		retval[0] = code;  
		
		System.arraycopy(temp, 0, retval, 1, 4);  		 
		return retval;
	}  
    
	public static byte[] encodeFloat(byte code, float value) {		 
		byte [] temp = null;  
		temp = ByteUtil.floatToBytes(value);
		byte retval[] = new byte[5];  		
		retval[0] = code; 		
		System.arraycopy(temp, 0, retval, 1, 4);       	 
		return retval;		
	}  
	
	

}
