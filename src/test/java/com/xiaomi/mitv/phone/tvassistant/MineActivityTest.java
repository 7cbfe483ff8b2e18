package com.xiaomi.mitv.phone.tvassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.xiaomi.passport.accountmanager.f;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudStandIn;

/** Job 1 of issue 15: the "mine" screen follows a sign-in it started, through ACCOUNT_CHANGED. */
@RunWith(RobolectricTestRunner.class)
public class MineActivityTest {
    private final RcTestEnv env = new RcTestEnv();
    private Application app;

    @Before
    public void setUp() throws Exception {
        env.setUp();
        CloudStandIn.start();
        app = RuntimeEnvironment.getApplication();
        f.a(app).a(null, null, null); // nobody signed in
    }

    @After
    public void tearDown() {
        env.tearDown();
        f.a(app).a(null, null, null);
    }

    @Test
    public void headerFollowsTheSignIn() throws Exception {
        MineActivity screen = Robolectric.buildActivity(MineActivity.class).setup().get();
        TextView name = screen.findViewById(R.id.account_name_textview);
        TextView id = screen.findViewById(R.id.account_id_textview);
        assertTrue(RcTestEnv.until(() -> "未登录".equals(name.getText().toString())));

        // tapping the portrait signs in through the passport stand-in; the broadcast makes the header reload
        screen.findViewById(R.id.account_icon_imageview_cover).performClick();
        assertTrue(RcTestEnv.until(() -> "电视助手用户".equals(name.getText().toString())));
        assertEquals(f.ACCOUNT_NAME, id.getText().toString());
    }
}
