package com.xiaomi.mitv.socialtv.common.net.app.model;

/**
 * A banner of the store or video home; {@link com.xiaomi.mitv.phone.tvassistant.util.BannerNavigator}
 * opens its target.
 */
public interface Banner {
}
