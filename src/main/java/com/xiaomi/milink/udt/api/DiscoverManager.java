package com.xiaomi.milink.udt.api;

/**
 * Milink device discovery on the phone side. The app's UDT client managers only declare a field
 * of this type (their onDeviceAdded / onDeviceRemoved / onDiscoverManagerReady are its events);
 * nothing creates one, so it has no members.
 */
public class DiscoverManager {
}
