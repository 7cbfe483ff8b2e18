package com.xiaomi.mitv.socialtv.common.udt.channel.serial;

/**
 * The control region of a UDT message: a method call or return, a file, progress or an
 * operation ({@link UdtMessage} and its subclasses).
 */
public interface ControlMessage extends JsonConverter {
}
