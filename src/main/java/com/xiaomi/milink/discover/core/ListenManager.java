/*
 * Keeps a registry of discovered services in step with discovery events and tells every registered
 * callback about each device that appears or disappears. An add that exactly matches a known entry
 * is ignored; an add that is only compatible with one first reports and drops the old entry, then
 * stores and reports the new one. A removal finds the entry by compatibility when the event
 * carries a real address, or by name and type otherwise, and reports the stored entry rather than
 * the event. Both event methods are synchronized on the instance, so registry updates and
 * notifications from different threads do not interleave.
 */
package com.xiaomi.milink.discover.core;

import android.util.Log;

import com.evlerio.airkan.common.DeviceRegistry;
import com.evlerio.airkan.common.MdnsExtraData;
import com.evlerio.airkan.common.ServiceInfo;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.milink.discover.aidl.IUDTDiscoverCallback;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ListenManager
{
    private String name;
    private Map<Integer, IUDTDiscoverCallback> callbacks;
    private DeviceRegistry registry;

    public String getName()
    {
        return name;
    }

    /**
     * service.type holds the TXT text, which MdnsExtraData parses for the platform id, MAC and rid
     * placed in each ParcelDeviceData.
     */
    public synchronized void onServiceAdded(ServiceInfo service)
    {
        if (registry.findEqual(service) != null)
        {
            Log.d("UDTListenManager", "Old service: name[" + service.name + "] type[" + service.host + "] ip["
                    + service.lastAddress() + "] port[" + service.port + "]");
        }
        else
        {
            Log.i("UDTListenManager", "New service: name[" + service.name + "] type[" + service.host + "] ip["
                    + service.lastAddress() + "] port[" + service.port + "] text[" + service.type + "]");
            // A compatible entry is treated as an older record of this device, so listeners get a
            // removal for it before the addition.
            ServiceInfo tempInfo = registry.findCompatible(service);
            if (tempInfo != null)
            {
                Log.w("UDTListenManager", "Similar service: name[" + tempInfo.name + "] type[" + tempInfo.host
                        + "] ip[" + tempInfo.lastAddress() + "] port[" + tempInfo.port + "]");
                {
                    MdnsExtraData extraData = new MdnsExtraData();
                    extraData.parseExtraData(tempInfo.type);

                    ParcelDeviceData device = new ParcelDeviceData(tempInfo.name, tempInfo.host, tempInfo.lastAddress(), tempInfo.type, extraData.getPlatformId(), extraData.getMac(), extraData.getRid());
                    notifyDeviceRemoved(device);
                }
                registry.removeDevice(tempInfo);
            }

            registry.addDevice(service);
            MdnsExtraData extraData = new MdnsExtraData();
            extraData.parseExtraData(service.type);

            ParcelDeviceData device = new ParcelDeviceData(service.name, service.host, service.lastAddress(), service.type, extraData.getPlatformId(), extraData.getMac(), extraData.getRid());
            Log.d("UDTListenManager", "ADD DEVICE: name:" + service.name + " type:" + service.host);
            notifyDeviceAdded(device);
        }
    }

    public synchronized void onServiceRemoved(ServiceInfo service)
    {
        ServiceInfo info = null;
        if ((service.addresses != null)
                && !service.lastAddress()
                .equalsIgnoreCase("0.0.0.0"))
        {
            info = registry.findCompatible(service);
            if (info == null)
            {
                Log.w("UDTListenManager", "Can not find the service");
                return;
            }
        }
        else
        {
            info = registry.findDevice(service.name, service.host);
            if (info == null)
            {
                Log.w("UDTListenManager", "Can not find the service");
                return;
            }
        }

        // The stored entry is removed and reported, so listeners get its address and text rather
        // than the placeholder from the event.
        registry.removeDevice(info);
        MdnsExtraData extraData = new MdnsExtraData();
        extraData.parseExtraData(info.type);
        ParcelDeviceData device = new ParcelDeviceData(info.name, info.host, info.lastAddress(), info.type, extraData.getPlatformId(), extraData.getMac(), extraData.getRid());
        Log.d("UDTListenManager", "REMOVE DEVICE: name:" + info.name + " type:" + info.host);
        notifyDeviceRemoved(device);
    }

    private void notifyDeviceAdded(ParcelDeviceData device)
    {
        Collection<?> values = callbacks.values();

        for (Iterator<?> it = values.iterator(); it.hasNext();)
        {
            IUDTDiscoverCallback listen = (IUDTDiscoverCallback) it.next();
            // Each callback is wrapped on its own, so one that throws, for example with a
            // RemoteException, does not stop the rest from being notified.
            try
            {
                listen.onDeviceInform(device);
            }
            catch (Exception e)
            {
                Log.e("UDTListenManager", "Exception: " + e.toString());
            }
        }
    }

    private void notifyDeviceRemoved(ParcelDeviceData device)
    {
        Collection<?> values = callbacks.values();

        for (Iterator<?> it = values.iterator(); it.hasNext();)
        {
            IUDTDiscoverCallback listen = (IUDTDiscoverCallback) it.next();
            // Each callback is isolated here as in notifyDeviceAdded.
            try
            {
                listen.onDeviceRemove(device);
            }
            catch (Exception e)
            {
                Log.e("UDTListenManager", "Exception: " + e.toString());
            }
        }
    }
}
