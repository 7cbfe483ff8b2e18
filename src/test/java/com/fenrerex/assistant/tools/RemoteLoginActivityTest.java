package com.fenrerex.assistant.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenrerex.assistant.tools.account.AccountUtils;
import com.fenrerex.assistant.tools.ui.LoggedInView;
import com.fenrerex.assistant.tools.ui.LoginView;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import standin.tv.TvStandIn;

/** The TV's account: state read from the TV's 6095 API, sign-in refused when empty, made with a name and password. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLoginActivityTest {
    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void setUp() throws Exception {
        env.setUp();
    }

    @After
    public void tearDown() {
        env.tearDown();
        TvStandIn.STATE.account = null;
    }

    private FrameLayout open() throws Exception {
        RemoteLoginActivity screen = Robolectric.buildActivity(RemoteLoginActivity.class).setup().get();
        RcTestEnv.connect(screen);
        return screen.findViewById(R.id.remote_login_page);
    }

    @Test
    public void signedInAccountShown() throws Exception {
        TvStandIn.STATE.account = "tv-user@example";
        FrameLayout page = open();
        assertTrue(RcTestEnv.until(() -> page.getChildCount() > 0 && page.getChildAt(0) instanceof LoggedInView));
        TextView account = page.getChildAt(0).findViewById(R.id.remote_login_account);
        assertTrue(RcTestEnv.until(() -> "tv-user@example".equals(account.getText().toString())));
    }

    @Test
    public void signOutOpensTheTvsUserCenterAndTheRemote() throws Exception {
        TvStandIn.STATE.account = "tv-user@example";
        TvStandIn.STATE.lastIntent = null;
        FrameLayout page = open();
        assertTrue(RcTestEnv.until(() -> page.getChildCount() > 0 && page.getChildAt(0) instanceof LoggedInView));
        page.getChildAt(0).findViewById(R.id.remote_login_logout).performClick();
        assertTrue(RcTestEnv.until(() -> String.valueOf(TvStandIn.STATE.lastIntent).contains("android.intent.action.HOME_USER_CENTER")));
        RemoteLoginActivity screen = (RemoteLoginActivity) page.getContext();
        assertTrue(RcTestEnv.until(screen::isFinishing));
        assertEquals("com.xiaomi.mitv.phone.tvassistant.startrc.ACTION", shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void emptyPasswordIsNotSentAndThePasswordSignsInOnTheTv() throws Exception {
        FrameLayout page = open();
        assertTrue(RcTestEnv.until(() -> page.getChildCount() > 0 && page.getChildAt(0) instanceof LoginView));
        LoginView login = (LoginView) page.getChildAt(0);
        ((EditText) login.findViewById(R.id.remote_login_user_edit)).setText("someone");
        login.findViewById(R.id.remote_login_signin).performClick();
        for (int i = 0; i < 10; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(100); }
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.remote_login_password_edit)).setText("secret");
        login.findViewById(R.id.remote_login_signin).performClick();
        // the TV decrypts the login data with the key made from its MAC and signs the name in
        assertTrue(RcTestEnv.until(() -> "someone".equals(TvStandIn.STATE.account)));
        assertTrue(RcTestEnv.until(() -> page.getChildAt(0) instanceof LoggedInView));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test(timeout = 10000)
    public void digestIsTwoHexDigitsPerByte() throws Exception {
        Method digest = AccountUtils.class.getDeclaredMethod("digest", byte[].class);
        digest.setAccessible(true);
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", digest.invoke(null, (Object) new byte[0]));
    }
}
