/*
 * Wraps an IAssistantResponse callback so it can travel inside a Parcel and carry results back to
 * whoever created it. Only the callback's binder is written; the Parcel constructor rebuilds it
 * through AssistantResponseStub.asInterface, giving either the local object or a proxy.
 */
package com.xiaomi.mitv.phone.tvassistant.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public class AssistantResponse implements Parcelable {

	/**
	 * Null when built with null or read from a parcel holding a null binder; both send methods
	 * then do nothing.
	 */
	private IAssistantResponse callback;

	public AssistantResponse(IAssistantResponse callback) {
		this.callback = callback;
	}
	
	/**
	 * RuntimeException and RemoteException from the callback are caught and only printed, so a
	 * dead or failing receiver never reaches the caller.
	 */
	public void sendBundle(Bundle bundle) {
		try {
			if (callback != null) {
				callback.notifyBundle(bundle);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void sendResult(int code, String message) {
		try {
			if (callback != null){
				callback.notifyResult(code, message);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
 
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		// A null callback is written as a null binder, which the Parcel constructor reads back as
		// a null callback.
		dest.writeStrongBinder(callback != null ? callback.asBinder() : null);
	}
	
    public AssistantResponse(Parcel in) {
        callback = IAssistantResponse.AssistantResponseStub.asInterface(in.readStrongBinder());
    }
    
    public static final Parcelable.Creator<AssistantResponse> CREATOR
	= new Parcelable.Creator<AssistantResponse>() {
		public AssistantResponse createFromParcel(Parcel in) {
		    return new AssistantResponse(in);
		}
		
		public AssistantResponse[] newArray(int size) {
		    return new AssistantResponse[size];
		}
    };

}
