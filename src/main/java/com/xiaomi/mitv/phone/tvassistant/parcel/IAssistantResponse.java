/*
 * Declares a two-method callback and its Binder plumbing. The abstract stub receives transactions
 * and calls the local implementation, and the nested proxy packs arguments into a Parcel for a
 * remote binder. asInterface chooses between the two, so a caller in the same process skips
 * marshalling. Both proxy calls are one-way, so senders get no reply and never learn whether the
 * receiver handled them.
 */
package com.xiaomi.mitv.phone.tvassistant.parcel;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAssistantResponse extends IInterface {
	
	/*
	 * Delegate send result on proxy client side
	 */
	public void notifyResult(int code, String msg) throws RemoteException;
	
	public void notifyBundle(Bundle bundle) throws RemoteException;
	
	/*
	 * Binder stub that dispatches incoming transactions to the local implementation
	 */
	public abstract static class AssistantResponseStub extends Binder implements IAssistantResponse {

		private static final String DESCRIPTOR = "com.xiaomi.mitv.phone.tvassistant.parcel.IAssistantResponse";
		
		/**
		 * Stub and proxy share these codes: notifyBundle is FIRST_CALL_TRANSACTION and
		 * notifyResult is the next one, so swapping them would send arguments to the wrong method.
		 */
		static final int TRANSACTION_notifyBundle = IBinder.FIRST_CALL_TRANSACTION + 0;
		
		static final int TRANSACTION_notifyResult = IBinder.FIRST_CALL_TRANSACTION + 1;
		
		public AssistantResponseStub() {
            attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns null for a null binder, the local object if this process attached one under
		 * DESCRIPTOR, and otherwise a new proxy around the remote binder.
		 */
		public static IAssistantResponse asInterface(IBinder obj) {
			if (obj == null) {
                return null;
            }
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (iin!=null && iin instanceof IAssistantResponse) {
                return (IAssistantResponse) iin;
            }
            return new AssistantResponseProxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
		
	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
            switch (code){
        	// Only this case writes to reply; the two call cases write nothing, because the proxy
        	// sends them one-way with a null reply parcel.
        	case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        	case TRANSACTION_notifyResult:{
        		// A parcel whose interface token is not DESCRIPTOR is rejected before any field is
        		// read; fields are then read in the order the proxy wrote them, the int code first
        		// and then the string.
        		data.enforceInterface(DESCRIPTOR);
        		int arg0 = data.readInt();
        		String arg1 = data.readString();
                this.notifyResult(arg0, arg1);
                return true;
        	}
        	case TRANSACTION_notifyBundle:{
        		data.enforceInterface(DESCRIPTOR);
                Bundle bundle;
                // A leading int says whether a Bundle follows: 0 gives null and any other value
                // gives a Bundle. This matches the proxy, which writes 1 or 0.
                if (0 != data.readInt()) {
                    bundle = Bundle.CREATOR.createFromParcel(data);
                } else {
                    bundle = null;
                }
                this.notifyBundle(bundle);
                return true;
        	}
            }
            // Codes the switch does not handle fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
	    }
	    
	    private static class AssistantResponseProxy implements IAssistantResponse {

	        private IBinder remote;
	        
			AssistantResponseProxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void notifyBundle(Bundle bundle) throws RemoteException {				
				Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply returns without waiting for the receiver; the
                    // finally block recycles the parcel even if transact throws.
                    remote.transact(TRANSACTION_notifyBundle, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
				
			}

			@Override
			public void notifyResult(int code, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    _data.writeString(msg);          
                    remote.transact(TRANSACTION_notifyResult, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
			}	
	    }
	}
}
