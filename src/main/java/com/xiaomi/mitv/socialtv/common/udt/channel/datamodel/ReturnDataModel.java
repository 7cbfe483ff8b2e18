/*
 * Base for JSON-convertible results, whose result key defaults to the runtime class's simple name.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import com.xiaomi.mitv.socialtv.common.udt.channel.serial.JsonConverter;

public abstract class ReturnDataModel implements JsonConverter {
	
	public String getReturnResultJSONKey() {
		return getClass().getSimpleName();
	}
	
}
