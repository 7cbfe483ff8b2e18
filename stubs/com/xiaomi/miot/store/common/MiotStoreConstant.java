/* Stand-in for the MIOT store SDK (shop and payment; not served): only what the app calls. */
package com.xiaomi.miot.store.common;

public class MiotStoreConstant {
    public static final String PAY_ALIPAY = "alipay";
    public static final String PAY_UNIONPAY = "unionpay";
    public static final String PAY_UCASHIER = "ucashier";
    public static final String PAY_MIPAY = "mipay";
    public static final String PAY_WXPAY = "wxpay";
}
