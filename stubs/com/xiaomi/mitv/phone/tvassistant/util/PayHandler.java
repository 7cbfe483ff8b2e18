/* Stand-in for the payment handler the store SDK's cashier channels take (part of the payment
 * SDK, not served): it holds nothing; the channels that take it answer unpaid. */
package com.xiaomi.mitv.phone.tvassistant.util;

public class PayHandler {
}
