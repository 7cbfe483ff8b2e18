package com.xiaomi.mitv.assistantcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import standin.cloud.CloudStandIn;

/** The app's config: fetched from the cloud, kept by AppSettings, announced by SYS_CONFIG_CHANGE. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void theConfigIsFetchedKeptAndAnnounced() throws Exception {
        CloudStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        final AtomicInteger announced = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.incrementAndGet();
            }
        }, new IntentFilter("com.xiaomi.mitv.phone.tvassistant.action.SYS_CONFIG_CHANGE"));

        AppSettings settings = AppSettings.getInstance(app);
        settings.refreshConfig();
        for (int i = 0; i < 100 && announced.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, announced.get());
        assertTrue(settings.isDbSearch());
        assertFalse(settings.isSearchFallback());
        assertTrue(settings.canSearchAllSrc());
        assertTrue(settings.isShowInDetail());
        assertEquals("tvmore,youku", settings.getSearchSrc());
        assertEquals(1, settings.getVideoIndex("tvmore"));
        assertEquals(Arrays.asList("com.xiaomi.tv.player"), settings.getAppExclusions());
    }
}
