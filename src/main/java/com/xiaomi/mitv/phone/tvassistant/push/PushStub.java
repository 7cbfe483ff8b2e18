/*
 * Holds no methods; MessageHandler.checkPreCall searches its declared methods by name.
 */
package com.xiaomi.mitv.phone.tvassistant.push;

public class PushStub {
}
