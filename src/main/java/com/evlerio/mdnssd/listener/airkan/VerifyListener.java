/*
 * Reports each service parsed from a host's reply, then the host's disconnect.
 */
package com.evlerio.mdnssd.listener.airkan;

import com.evlerio.airkan.common.aidl.ParcelService;

public interface VerifyListener {
	void onServiceFound(HostInfo host, ParcelService ps);
	
	void onVerified(HostInfo host);
}
