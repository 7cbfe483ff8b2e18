package com.xiaomi.mitv.phone.tvassistant.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mitv.phone.tvassistant.MineActivity;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** A pushed message opens the screen it names; the CCR broadcast moves the topic subscription. */
@RunWith(RobolectricTestRunner.class)
public class MyPushReceiverV3Test {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("last_desire", Context.MODE_PRIVATE);
    }

    @Test
    public void pushedMessageOpensItsScreen() throws Exception {
        String content = "{\"version\":3,\"show\":0,"
                + "\"intent_pkg\":{\"pkg\":\"com.xiaomi.mitv.phone.tvassistant\",\"class\":\"" + MineActivity.class.getName() + "\"},"
                + "\"intent_value\":{\"title\":\"新片上线\",\"ids\":[1,2]}}";
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("content", content).putExtra("topic", "mitv.assist.media.gitv_v3"));
        final Intent[] opened = new Intent[1];
        assertTrue(RcTestEnv.until(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && MineActivity.class.getName().equals(next.getComponent().getClassName())) opened[0] = next;
            }
            return opened[0] != null;
        }));
        assertEquals("新片上线", opened[0].getStringExtra("title"));
        assertTrue(Arrays.equals(new int[]{1, 2}, opened[0].getIntArrayExtra("ids")));
        assertEquals("push", opened[0].getStringExtra("src"));

        // a message of another version is not shown
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("content", content.replace("\"version\":3", "\"version\":2")).putExtra("topic", "mitv.assist.media.gitv_v3"));
        for (int i = 0; i < 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void connectionBroadcastMovesTheTopic() throws Exception {
        // at start the app registers for push and subscribes the topic of the last operator (cntv)
        assertTrue(RcTestEnv.until(() -> prefs().getBoolean("topic_subscrib_done", false)));
        assertEquals("mitv.assist.media.cntv_v3", prefs().getString("last_push_topic", ""));

        app.sendBroadcast(new Intent("com.xiaomi.mitv.phone.tvassistant.CCR").putExtra("ott", 1));
        assertTrue(RcTestEnv.until(() -> "mitv.assist.media.gitv_v3".equals(prefs().getString("last_push_topic", ""))
                && prefs().getBoolean("topic_subscrib_done", false)));
        assertEquals(Arrays.asList("mitv.assist.media.gitv_v3"), MiPushClient.getAllTopic(app));
    }
}
