/*
 * Works out a display name for this phone from the manufacturer and model reported by Build. It
 * looks the manufacturer up in a static brand table filled by init and returns the result
 * upper-cased.
 */
package com.evlerio.remotecontroller.phone.connection;

import android.os.Build;

import com.evlerio.airkan.common.Logger;

import java.util.HashMap;

class DeviceNames {
    /**
     * Keyed by each brand's getModel value, while lookups use the lower-cased manufacturer.
     */
    private static HashMap<String, DeviceBrand> modelMap = new HashMap<>();

    /**
     * Set only after a brand lookup succeeds, so an unknown manufacturer is worked out again on
     * every call.
     */
    private static String cachedName = null;

    /**
     * Putting under the same key again replaces the earlier brand, so repeated calls keep a single
     * entry.
     */
    public static void init() {
        DeviceBrand brand = new DeviceBrand("xiaomi", "小米手机");
        brand.addEntry("MI-ONE", "小米手机");
        brand.addEntry("MI 2", "小米手机2");
        brand.addEntry("MI 1S", "小米手机1S");

        modelMap.put(brand.getModel(), brand);

        Logger.info("DeviceName", "init done");
    }

    public static String getDeviceName() {
        if (cachedName != null) {
            Logger.info("DeviceName", "device name already know:" + cachedName);
            return cachedName;
        }

        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL;
        Logger.info("DeviceName", "manufacturer:" + manufacturer + " model:" + model);

        DeviceBrand brand = modelMap.get(manufacturer);
        if (brand == null) {
            Logger.warn("DeviceName", "manufacturer not exist");
            return toUpperCaseName(manufacturer);
        }

        // DeviceBrand.findDisplayName decides what a model maps to, and its result must be
        // non-null because toUpperCase is called on it.
        cachedName = toUpperCaseName(brand.findDisplayName(model));
        Logger.info("DeviceName", "device name:" + cachedName);
        return cachedName;

    }

    /**
     * Uses the default locale's upper-casing; a null argument throws NullPointerException.
     */
    static String toUpperCaseName(String orig) {
        return orig.toUpperCase();
    }
}
