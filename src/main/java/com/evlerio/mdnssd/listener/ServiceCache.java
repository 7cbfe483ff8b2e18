package com.evlerio.mdnssd.listener;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.ServiceInfo;
import com.evlerio.airkan.common.aidl.ParcelService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * active holds the current services, and backup is a snapshot used to find stale ones.
 * backupServices() copies active, toggleService() removes each service seen again, and
 * removeAllServices() drops whatever is left.
 */
public class ServiceCache {

    private ServiceList active = new ServiceList();

    private ServiceList backup = new ServiceList();

    public ServiceCache() {
        clearAll();
    }

    /**
     * clear active and backup list.
     */
    private void clearAll() {
        active.clear();
        backup.clear();
    }

    /**
     * Do backup,copy active to backup list;
     */
    public synchronized boolean backupServices() {

        // Entries are copied through ServiceList.add(), so duplicates collapse and serviceKey is
        // recomputed for the backup copy.
        List<ServiceInfo> entries = this.active.getEntries();
        Iterator<ServiceInfo> iter = entries.iterator();
        ServiceInfo serviceInfo = null;
        backup.clear();
        while (iter.hasNext()) {
            serviceInfo = iter.next();
            backup.add(serviceInfo);
            Logger.d("ServiceCache", "backup:" + serviceInfo.name);
        }

        return true;
    }

    /**
     * Remove service from active and backup list. Always returns true.
     */
    public synchronized boolean removeService(ParcelService ps) {

        // Matching goes through ServiceInfo.sameService(), and ps.urls must not be null.
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.name = ps.name;
        serviceInfo.host = ps.id;
        serviceInfo.port = ps.port;
        serviceInfo.addresses = ps.urls.clone();
        active.remove(serviceInfo);
        backup.remove(serviceInfo);

        return true;
    }

    /**
     * Remove service by name and type from active and backup list. Always returns true.
     */
    public synchronized boolean removeService(String forName, String forType) {

        active.removeByNameAndType(forName, forType);
        backup.removeByNameAndType(forName, forType);

        return true;
    }

    /**
     * Add service to active list if not there yet and return false; otherwise
     * remove it from backup list and return true.
     */
    public synchronized boolean toggleService(ParcelService ps) {

        ServiceInfo serviceInfo = new ServiceInfo();
        // A null ps returns false, the same result as for a newly added service.
        if (ps == null) {
            Logger.error("ServiceCache", "ps is null");
            return false;
        }
        serviceInfo.name = ps.name;
        serviceInfo.host = ps.id;
        serviceInfo.port = ps.port;
        serviceInfo.addresses = ps.urls.clone();

        // A new service goes into active only, not backup, so the current sweep does not remove
        // it.
        if (active.findMatch(serviceInfo) == null) {
            active.add(serviceInfo);
            Logger.d("ServiceCache", "not exist before");
            return false;
        } else {
            backup.remove(serviceInfo);
            Logger.d("ServiceCache", "exist, remove from list");
            return true;
        }
    }

    /**
     * remove service for each record of backup from active list and inform
     * clients, then clear backup data.
     */
    public synchronized void removeAllServices() {

        ParcelService ps;
        // Each backup entry is reported removed even when it is no longer in active, and its
        // addresses must not be null.
        for (ServiceInfo serviceInfo : backup.getEntries()) {
            active.remove(serviceInfo);

            ps = new ParcelService();
            ps.name = serviceInfo.name;
            ps.id = serviceInfo.host;
            ps.port = serviceInfo.port;
            ps.urls = serviceInfo.addresses.clone();
            CallbackList.informRemoved(ps);

            Logger.info("ServiceCache", "remove service:" + ps.name);
        }

        Logger.d("ServiceCache", "remove services done.");
        backup.clear();
    }

    /**
     * Copy active to backup list, clear active list, then remove all backed
     * up services.
     */
    public synchronized void resetServices() {
        // active is cleared before the sweep, so every previously active service is reported
        // removed. For example, active {A, B} ends empty, clients hear of A and B, and backup ends
        // empty.
        backupServices();
        active.clear();
        removeAllServices();
    }

    /**
     * Get active list info.
     */
    public synchronized List<ServiceInfo> getServices() {

        // Returns the live list, not a copy, so later changes through this cache show up in it.
        return active.getEntries();
    }

    /**
     * List of <code>ServiceInfo</code> instances. Includes utilities to find
     * matching elements in the list.
     */
    public class ServiceList {

        private String tag = "ServiceList";

        private List<ServiceInfo> entries = new ArrayList<ServiceInfo>();

        /**
         * Add a copy when not found; on name conflict the service key gets the
         * last address part appended.
         */
        public synchronized boolean add(ServiceInfo serviceInfo) {

            if (findMatch(serviceInfo) != null) {
                Logger.verbose(tag, "already exist.");
                return false;
            } else {
                ServiceInfo item = new ServiceInfo(serviceInfo);

                ServiceInfo same = findByName(serviceInfo.name);
                if (same != null) {
                    Logger.verbose(tag, "name conflict.");
                    String key = "N/A";
                    String ipAddr = item.lastAddress();
                    if (ipAddr != null) {
                        String[] ipNums = ipAddr.split("\\.");
                        key = ipNums[ipNums.length - 1];
                    }
                    Logger.d(tag, "ip last: " + key);

                    item.serviceKey = serviceInfo.name + "(" + key + ")";
                } else {
                    item.serviceKey = serviceInfo.name;
                }

                entries.add(item);

                return true;
            }
        }

        /**
         * Remove when find match.
         */
        public synchronized void remove(ServiceInfo serviceInfo) {
            // Only the first matching entry is removed.
            ServiceInfo need2Remove = findMatch(serviceInfo);
            if (null != need2Remove) {
                Logger.d(tag, "found, remove: " + need2Remove.serviceKey);
                entries.remove(need2Remove);
            } else {
                Logger.info(tag, "can not remove, not found: " + serviceInfo.name);
            }
        }

        /**
         * Remove when find match.
         */
        public synchronized void removeByNameAndType(String forName, String forType) {
            ServiceInfo target = findByNameAndType(forName, forType);
            if (null != target) {
                Logger.d(tag, "found, remove: " + target.serviceKey);
                entries.remove(target);
            } else {
                Logger.info(tag, "can not remove name:" + forName + " type:" + forType);
            }
        }

        /**
         * Find match based on service name only, return null if nothing found.
         */
        public ServiceInfo findByName(String name) {
            for (ServiceInfo serviceInfo : entries) {
                // name must not be null, and the first matching entry wins.
                if (name.equalsIgnoreCase(serviceInfo.name)) {
                    Logger.verbose(tag, "entry found for name:" + name);
                    return serviceInfo;
                }
            }
            Logger.verbose(tag, "entry not found for name:" + name);
            return null;
        }

        /**
         * Find match based on service name and type, return null if nothing found.
         */
        public ServiceInfo findByNameAndType(String forName, String forType) {
            for (ServiceInfo serviceInfo : entries) {
                // host holds the service type.
                if (forName.equalsIgnoreCase(serviceInfo.name) &&
                        forType.equalsIgnoreCase(serviceInfo.host)) {
                    Logger.verbose(tag, "entry found for name:" + forName + " type:" + forType);
                    return serviceInfo;
                }
            }
            Logger.verbose(tag, "entry not found for name:" + forName + " type:" + forType);
            return null;
        }

        /**
         * Find matching service
         */
        public ServiceInfo findMatch(ServiceInfo ps) {
            Iterator<ServiceInfo> iter = entries.iterator();
            ServiceInfo data;
            while (iter.hasNext()) {
                data = iter.next();
                Logger.verbose(tag, "entry: " + data.name);
                if (data.sameService(ps)) {
                    Logger.verbose(tag, "entry found.");
                    return data;
                }
            }
            Logger.verbose(tag, "entry not found.");
            return null;
        }

        public synchronized List<ServiceInfo> getEntries() {
            return entries;
        }

        /**
         * clear all entries data.
         */
        public synchronized void clear() {

            if (entries != null) {
                entries.clear();
            } else {
                entries = new ArrayList<ServiceInfo>();
            }
        }
    }
}
