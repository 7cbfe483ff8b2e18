/*
 * Stand-in for CyberLink for Java's UPnP ControlPoint (org.cybergarage.upnp), which no registry
 * reachable here serves. Only the members UpnpSearcher calls; UpnpSearcher is never started in
 * the app, so this control point sends no SSDP search and finds nothing.
 */
package org.cybergarage.upnp;

public class ControlPoint {
    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    public void search(String target) {
    }
}
