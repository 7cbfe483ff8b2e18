/*
 * Keeps an in-memory list of discovered services and answers lookups on it. addDevice stores a new
 * ServiceInfo built from the argument unless findEqual already finds a match, and removeDevice
 * drops the stored match that findEqual returns. Lookups walk the list while holding the list's
 * own lock and match by name and type, by serviceKey, by sameService, by sameIp, or by the first
 * address. toParcelDevices turns each entry into a Parcelable ParcelDeviceData and reads its extra
 * text either as a MAC string or as MdnsExtraData, depending on the type.
 */
package com.evlerio.airkan.common;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DeviceRegistry {
    private static String TAG = "ServiceList";

    /**
     * The synchronized wrapper makes single calls atomic. The lookup loops still take the list's
     * own lock, while the synchronized methods lock the registry instance, which is a different
     * monitor.
     */
    private List<ServiceInfo> devices = Collections
            .synchronizedList(new ArrayList<ServiceInfo>());

    public synchronized boolean addDevice(ServiceInfo service) {
        boolean added = false;
        // Duplicates are judged by findEqual, so a second add of the same service returns false
        // and leaves the stored entry as it was.
        if (findEqual(service) != null) {
            Logger.debug(TAG, "already exist.");
        } else {
            // The stored entry is a new ServiceInfo built from the argument. Its serviceKey is
            // taken from the name, and findDeviceByName later matches on that key.
            ServiceInfo entry = new ServiceInfo(service);
            entry.serviceKey = service.name;
            Logger.info(TAG,
                    "add new. name:" + entry.name + " type:" + entry.type + " ip:" + entry.lastAddress());

            devices.add(entry);
            added = true;
        }
        return added;
    }

    public synchronized void removeDevice(ServiceInfo service) {
        // Removal passes the stored entry found by findEqual rather than the argument, so the
        // argument only has to match and need not be the same object.
        ServiceInfo entry = findEqual(service);
        if (entry != null) {
            Logger.debug(TAG, "found, remove: " + entry.serviceKey);
            devices.remove(entry);
        } else {
            Logger.warn(TAG, "not found: " + service.serviceKey);
        }
    }

    /**
     * Matches both name and type, ignoring case, and returns the first hit in list order or null.
     * name and type must not be null, because equalsIgnoreCase is called on them.
     */
    public ServiceInfo findDevice(String name, String type) {
        synchronized (devices) {
            for (ServiceInfo s : devices) {
                if (name.equalsIgnoreCase(s.name) && type.equalsIgnoreCase(s.type)) {
                    Logger.verbose(TAG, "entry found for name:" + name + " type:" + type);
                    return s;
                }
            }
        }

        Logger.verbose(TAG, "entry not found for name:" + name + " type:" + type);
        return null;
    }

    /**
     * Matches serviceKey, which addDevice sets from the name, ignoring case. It logs every key it
     * passes on the way.
     */
    public ServiceInfo findDeviceByName(String name) {
        synchronized (devices) {
            for (ServiceInfo s : devices) {
                Logger.debug(TAG, "disp:" + s.serviceKey);
                if (name.equalsIgnoreCase(s.serviceKey)) {
                    Logger.debug(TAG, "entry found for name:" + name);
                    return s;
                }
            }
        }

        Logger.debug(TAG, "entry not found for name:" + name);
        return null;
    }

    public ServiceInfo findEqual(ServiceInfo service) {
        synchronized (devices) {
            for (ServiceInfo e : devices) {
                if (e.sameService(service)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first entry for which sameIp holds against the given service, or null.
     */
    public ServiceInfo findCompatible(ServiceInfo service) {
        synchronized (devices) {
            for (ServiceInfo e : devices) {
                if (e.sameIp(service)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Compares only the first address of each entry, ignoring case, and skips entries whose first
     * address is null. The argument's addresses array must have at least one slot.
     */
    public ServiceInfo findById(ServiceInfo service) {
        synchronized (devices) {
            for (ServiceInfo e : devices) {
                if (e.addresses[0] == null) {
                    continue;
                }

                if (e.addresses[0].equalsIgnoreCase(service.addresses[0])) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same first-address match as findById, but against a plain string, so the key here
     * is an address and not serviceKey.
     */
    public ServiceInfo findByKey(String serviceKey) {
        synchronized (devices) {
            for (ServiceInfo e : devices) {
                if (e.addresses[0] == null) {
                    continue;
                }

                if (e.addresses[0].equalsIgnoreCase(serviceKey)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live synchronized list, not a copy. Callers that iterate it must hold the list's
     * lock, as the lookups here do.
     */
    public synchronized List<ServiceInfo> getDevices() {
        return devices;
    }

    public synchronized ParcelDeviceData[] toParcelDevices() {
        synchronized (devices) {
            List<ParcelDeviceData> list = new ArrayList<>();

            for (ServiceInfo e : devices) {
                ParcelDeviceData data;
                // Entries of type _adb._airkan. keep extra as the MAC and get no url. Every other
                // type has its extra parsed as MdnsExtraData, and the raw extra is also passed as
                // the url field.
                if ("_adb._airkan.".equalsIgnoreCase(e.type)) {
                    data = new ParcelDeviceData(
                            e.serviceKey,
                            e.type,
                            e.lastAddress(),
                            null
                    );
                    data.mac = e.extra;
                } else {
                    MdnsExtraData extra = new MdnsExtraData();
                    extra.parseExtraData(e.extra);

                    data = new ParcelDeviceData(
                            e.serviceKey,
                            e.type,
                            e.lastAddress(),
                            e.extra,
                            extra.getPlatformId(),
                            extra.getMac(),
                            extra.getRid()
                    );
                    data.apMac = extra.getApMac();
                    data.operator = extra.getOperator();
                    // the rest of the TXT record too, as RCClientService.addService reports a found device
                    data.wol = extra.getWol();
                    data.miVersion = extra.getMiVersion();
                    data.amac = extra.getAmac();
                    data.protVerText = extra.getProtVerText();
                    data.versionCode = extra.getVersionCode();
                }
                list.add(data);
            }

            ParcelDeviceData[] devices = list.toArray(new ParcelDeviceData[list.size()]);
            Logger.debug(TAG, "generate devices list done");
            return devices;
        }
    }

    /**
     * Removes every entry while holding the registry lock.
     */
    public synchronized void clear() {
        devices.clear();
    }
}
