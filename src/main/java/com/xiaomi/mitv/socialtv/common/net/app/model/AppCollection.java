/*
 * Abstract base for app models holding several apps; adds nothing to the shared fields.
 */
package com.xiaomi.mitv.socialtv.common.net.app.model;

public abstract class AppCollection extends AppBase {

	protected AppCollection() {
		
	}
}
