/*
 * Receives jmDNS events and converts each one into a ParcelService carrying the service name and
 * its type as id, then hands it to MdnsPollingThread. Added events go to notifyServiceAdded,
 * removed events to notifyServiceRemoved, and resolved events to notifyWebServiceAdded with the
 * port, host addresses and TXT data filled in. Service type and subtype events are only logged.
 */
package com.evlerio.mdnssd.listener;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.ParcelService;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

public class MdnsServiceListener implements ServiceListener, ServiceTypeListener {

    static private String tag = "mDNSSDListener";

    @Override
    public void serviceTypeAdded(ServiceEvent arg0) {
        Logger.debug(tag, "TYPE: " + arg0.getType());
    }

    @Override
    public void subTypeForServiceTypeAdded(ServiceEvent arg0) {
        Logger.debug(tag, "SUBTYPE: " + arg0.getType());
    }

    @Override
    public void serviceAdded(ServiceEvent service) {
        ParcelService ps = createParcelService(service, "added");
        String fullname = "ADD: " + ps.name + "." + ps.id;
        Logger.debug(tag, fullname);
        MdnsPollingThread.notifyServiceAdded(ps);
        Logger.debug(tag, "CHECK: add");
    }

    @Override
    public void serviceRemoved(ServiceEvent arg0) {
        Logger.debug(tag, "serviceRemoved");
        ParcelService ps = createParcelService(arg0, "removed");
        String fullname = "REMOVE: " + ps.name + "." + ps.id;
        Logger.debug(tag, fullname);
        MdnsPollingThread.notifyServiceRemoved(ps);
        Logger.debug(tag, "CHECK: remove");
    }

    @Override
    public void serviceResolved(ServiceEvent arg0) {
        Logger.debug(tag, "serviceResolved");
        ParcelService ps = createParcelService(arg0, "resolved");
        String fullname = "RESOLVED: " + ps.name + "." + ps.id;
        Logger.debug(tag, fullname);
        // The event carries the resolved info. JmDNS fires serviceResolved again for each
        // getServiceInfo that notifyServiceAdded makes, so that path here would never end.
        ps.port = arg0.getInfo().getPort();
        // urls receives every host address the resolved info reports, as strings.
        ps.urls = arg0.getInfo().getHostAddresses();
        // The raw TXT record bytes are stored in ps.type as a string decoded with the platform
        // default charset.
        ps.type = new String(arg0.getInfo().getTextBytes());
        MdnsPollingThread.notifyWebServiceAdded(ps);
        Logger.debug(tag, "CHECK: resolve");
    }

    /**
     * Only name and id are filled in; port, urls and type keep their defaults unless
     * serviceResolved sets them.
     */
    private ParcelService createParcelService(ServiceEvent service, String name) {
        Logger.verbose(tag, "createParcelService enter");
        ParcelService ps = new ParcelService();
        ps.name = service.getName();
        // id holds the event's full service type, which CallbackData.findCallback compares
        // ignoring case.
        ps.id = service.getType();
        Logger.verbose(tag, "createParcelService end");
        return ps;
    }
}
