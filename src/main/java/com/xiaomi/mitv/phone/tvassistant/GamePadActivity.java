/*
 * Exposes GamePadMilinkActivityV2 unchanged as an activity in this package.
 */
package com.xiaomi.mitv.phone.tvassistant;

import com.xiaomi.mitv.phone.remotecontroller.GamePadMilinkActivityV2;

public class GamePadActivity extends GamePadMilinkActivityV2 {

}
