/*
 * Control message that carries only its type number.
 */
package com.xiaomi.mitv.protocol.message;

final class TypedMessage extends Control {
	TypedMessage(int type) {
		super(type);
	}
}
