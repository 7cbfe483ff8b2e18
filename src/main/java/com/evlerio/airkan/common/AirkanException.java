/*
 * Checked exception carrying only a message, which callers must catch or declare.
 */
package com.evlerio.airkan.common;

public class AirkanException extends Exception {

	public AirkanException(String message) {
        super(message);
    }
}
