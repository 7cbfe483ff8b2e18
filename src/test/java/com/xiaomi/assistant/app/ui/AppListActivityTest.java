package com.xiaomi.assistant.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.xiaomi.assistant.app.R;
import com.xiaomi.assistant.app.brief.AppInfoDelegate;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.cloud.CloudStandIn;
import standin.tv.TvStandIn;

/** AppListActivity lists a Dangbei search, 10 apps a page, and loads the next page. */
@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    private final RcTestEnv env = new RcTestEnv();

    @BeforeClass
    public static void startStandIns() throws Exception {
        CloudStandIn.start();
        TvStandIn.start();
    }

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

    @Test
    public void searchIsListedPageByPage() throws Exception {
        env.setUp();
        // the session the app manager sits on (as MiTVAssistantApplication's onActivityCreated acquires it)
        AssistantDelegate.getInstance(RuntimeEnvironment.getApplication()).acquire();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppListActivity.class).putExtra("name", "video");
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        final ListViewEx list = (ListViewEx) activity.findViewById(R.id.app_listView);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()));
        assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        AppInfoDelegate first = (AppInfoDelegate) list.getItemAtPosition(list.getHeaderViewsCount());
        assertEquals("com.example.tv.cartoons", first.getPackageName());

        // scrolled to the end: the next page comes (the stand-in's Dangbei list has 12 video apps)
        list.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
        assertTrue(until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 12));
    }
}
