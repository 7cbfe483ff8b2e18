package com.xiaomi.mitv.phone.tvassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrerex.assistant.tools.ui.ToolGridView;
import com.xiaomi.mitv.phone.tvassistant.MainActivityV2;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/** The toolbox tab of the home screen: its tools listed, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class ToolBoxPageTest {
    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void setUp() throws Exception {
        env.setUp();
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

    @Test
    public void toolsListedAndEachOpensItsScreen() throws Exception {
        MainActivityV2 home = Robolectric.buildActivity(MainActivityV2.class).setup().get();
        Field pages = MainActivityV2.class.getDeclaredField("pageViews");
        pages.setAccessible(true);
        ListView tab = (ListView) ((View[]) pages.get(home))[0];
        View page = tab.getAdapter().getView(0, null, tab);
        ToolGridView grid = (ToolGridView) ((ViewGroup) page).getChildAt(0);

        Map<String, String> opens = new LinkedHashMap<>();
        opens.put("本地图片", "com.fenrerex.assistant.gallery.project.LocalPictureActivity");
        opens.put("本地视频", "com.fenrerex.assistant.gallery.project.LocalVideoActivity");
        opens.put("本地应用", "com.xiaomi.mitv.phone.tvassistant.ApkFilesListActivity");
        opens.put("电视截屏", "com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotListActivity");
        opens.put("手机热点", "com.xiaomi.mitv.phone.tvassistant.SoftAPSettingActivity");
        opens.put("电视帐号", "com.fenrerex.assistant.tools.RemoteLoginActivity");
        opens.put("离线下载", "com.fenrerex.assistant.tools.xunlei.XunleiOfflineSpaceActivity");
        opens.put("小米商城", "com.xiaomi.mitv.phone.tvassistant.MiStoreActivity");
        opens.put("分享助手", null); // the share bar, not a screen

        Map<String, String> opened = new LinkedHashMap<>();
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                TextView title = row.getChildAt(i).findViewById(R.id.tool_title);
                if (title == null) continue;
                row.getChildAt(i).performClick();
                Intent started = shadowOf(home).getNextStartedActivity();
                opened.put(title.getText().toString(), started == null ? null : started.getComponent().getClassName());
                if (started != null) assertNotNull("in the manifest: " + started, home.getPackageManager().resolveActivity(started, 0));
            }
        }
        assertEquals(opens, opened);
    }
}
