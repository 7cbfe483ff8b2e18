/*
 * Declares an interface with no methods, usable only as a type marker.
 */
package com.evlerio.mdnssd.listener.airkan;

public interface ProbeMarker {
}
