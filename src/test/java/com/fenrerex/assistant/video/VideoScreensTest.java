package com.fenrerex.assistant.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore.TVMoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.cloud.CloudStandIn;
import standin.tv.TvStandIn;

/** The video screens started as the app starts them, against the cloud and TV stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        CloudStandIn.start();
        TvStandIn.start();
    }

    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void bindServices() throws Exception {
        env.setUp();
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    @Test
    public void thirdPartyHomeListsMoviesAndSeries() throws Exception {
        final TVMoreActivity activity = start(TVMoreActivity.class, new Intent().putExtra("title", "电视猫"));
        final ListView list = (ListView) activity.findViewById(R.id.video_listview);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        assertEquals(android.view.View.VISIBLE, list.getVisibility());
    }
}
