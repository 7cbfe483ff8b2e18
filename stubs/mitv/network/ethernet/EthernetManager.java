/*
 * Stand-in for the TV platform's Ethernet manager (mitv.network.ethernet, part of the TV's
 * firmware, not served anywhere). Only what the Milink daemon's JmDnsThread calls: this stand-in
 * has no cable plugged in, so the state is never 2 (enabled) and the DHCP info is empty.
 */
package mitv.network.ethernet;

import android.net.DhcpInfo;

public class EthernetManager {
    private static final EthernetManager INSTANCE = new EthernetManager();

    public static EthernetManager getInstance() {
        return INSTANCE;
    }

    public int getState() {
        return 0;
    }

    public DhcpInfo getDhcpInfo() {
        return new DhcpInfo();
    }
}
