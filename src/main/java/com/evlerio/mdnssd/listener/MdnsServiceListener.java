package com.evlerio.mdnssd.listener;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.aidl.ParcelService;
import d.a.c_2;
import d.a.e_2;
import d.a.f;

public class MdnsServiceListener implements e_2, f {

    static private String tag = "mDNSSDListener";

    @Override
    public void a(c_2 arg0) {
        Logger.debug(tag, "TYPE: " + arg0.b());
    }

    @Override
    public void b(c_2 arg0) {
        Logger.debug(tag, "SUBTYPE: " + arg0.b());
    }

    @Override
    public void c(c_2 service) {
        ParcelService ps = createParcelService(service, "added");
        String fullname = "ADD: " + ps.name + "." + ps.id;
        Logger.debug(tag, fullname);
        MdnsPollingThread.notifyServiceAdded(ps);
        Logger.debug(tag, "CHECK: add");
    }

    @Override
    public void d(c_2 arg0) {
        Logger.debug(tag, "serviceRemoved");
        ParcelService ps = createParcelService(arg0, "removed");
        String fullname = "REMOVE: " + ps.name + "." + ps.id;
        Logger.debug(tag, fullname);
        MdnsPollingThread.notifyServiceRemoved(ps);
        Logger.debug(tag, "CHECK: remove");
    }

    @Override
    public void e(c_2 arg0) {
        Logger.debug(tag, "serviceResolved");
        ParcelService ps = createParcelService(arg0, "resolved");
        String fullname = "RESOLVED: " + ps.name + "." + ps.id;
        Logger.debug(tag, fullname);
        MdnsPollingThread.notifyServiceAdded(ps);
        Logger.debug(tag, "CHECK: resolve");
    }

    private ParcelService createParcelService(c_2 service, String name) {
        Logger.verbose(tag, "createParcelService enter");
        ParcelService ps = new ParcelService();
        ps.name = service.c();
        ps.id = service.b();
        Logger.verbose(tag, "createParcelService end");
        return ps;
    }
}
