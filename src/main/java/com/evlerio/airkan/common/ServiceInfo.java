/*
 * Describes a discovered service and compares services by hashing concatenated fields. The
 * constructors fill different subsets of fields depending on the source: a copy, raw discovery
 * data, or a ParcelService. sameIp compares name, host and port; sameService also adds the last
 * address and type.
 */
package com.evlerio.airkan.common;

import com.evlerio.airkan.common.aidl.ParcelService;

public class ServiceInfo {

	public ServiceInfo() {
	}
	/**
	 * Copies every field except mac and path, which stay null. The addresses array is cloned, so
	 * each object holds its own array.
	 */
	public ServiceInfo(ServiceInfo rsh) {
		this.name = rsh.name;
		this.host = rsh.host;
		this.port = rsh.port;
		if (rsh.addresses != null)
			this.addresses = rsh.addresses.clone();
		this.serviceKey = rsh.serviceKey;
		this.extra = rsh.extra;
		this.type = rsh.type;
	}
	/**
	 * The service type goes into path, not type. The key is the name, and host and port are left
	 * unset.
	 */
	public ServiceInfo(String[] addresses, String name,
					   String serviceType, String mac, String extra) {
		this.name = name;
		this.serviceKey = this.name;
		if (addresses != null)
			this.addresses = addresses.clone();
		else
			this.addresses = null;
		this.mac = mac;
		this.extra = extra;
		this.path = serviceType;
	}

	/**
	 * host comes from the parcel's id, and extra is filled with the parcel's type, not its extra
	 * data.
	 */
	public ServiceInfo(ParcelService rsh) {
		this.name = rsh.name;
		this.host = rsh.id;
		this.port = rsh.port;
		if (rsh.urls != null)
			this.addresses = rsh.urls.clone();
		else
			this.addresses = null;
		this.serviceKey = this.name;
		this.type = rsh.type;
		this.extra = rsh.type;
	}

	public boolean sameIp(ServiceInfo rsh) {
		int lHash = this.ipHash();
		int rHash = rsh.ipHash();

		Logger.debug(tag, "ignore ip, source hash:" + lHash + " dest hash:" + rHash);
		// Only the hash codes are compared, so two different field strings whose hashes collide
		// also count as the same.
		if (lHash == rHash)
			return true;
		else
			return false;
	}

	public boolean sameService(ServiceInfo rsh) {
		int lHash = this.fullHash();
		int rHash = rsh.fullHash();

		if (lHash == rHash)
			return true;
		else
			return false;
	}

	public int fullHash() {
		// A missing address or type concatenates as "null", so two services that both lack them
		// still match.
		final String s = name + host + port + lastAddress() + type;
		return s.hashCode();
	}

	public int ipHash() {
		final String s = name + host + port;
		return s.hashCode();
	}

	/**
	 * The last entry is used as the address; the method returns null when the list is null or
	 * empty.
	 */
	public String lastAddress() {
		if (addresses == null || addresses.length <= 0)
			return null;
		else
			return addresses[addresses.length-1];
	}

	private static String tag = "ServiceData";
	public String host;       // the host name
	public int port;
	public String[] addresses;// the service address list
	public String serviceKey; // the identity of the service
    public String name;
	public String extra;      // the extra data
	public String mac;        // the mac of the device
	public String path;
	public String type;
}
