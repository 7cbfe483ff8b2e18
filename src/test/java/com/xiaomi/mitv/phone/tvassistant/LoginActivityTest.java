package com.xiaomi.mitv.phone.tvassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.mitv.phone.tvassistant.parcel.AssistantResponse;
import com.xiaomi.mitv.phone.tvassistant.parcel.IAssistantResponse;
import com.xiaomi.passport.accountmanager.f;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 1 of issue 15: sign in through the sign-in stand-in; ACCOUNT_CHANGED goes out; the waiting caller is answered. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final RcTestEnv env = new RcTestEnv();
    private Application app;

    @Before
    public void setUp() throws Exception {
        env.setUp();
        app = RuntimeEnvironment.getApplication();
        f.a(app).a(null, null, null); // nobody signed in
    }

    @After
    public void tearDown() {
        env.tearDown();
        f.a(app).a(null, null, null);
    }

    @Test
    public void signInAnnouncesTheChangeAndAnswersTheCaller() throws Exception {
        final List<String> answers = new ArrayList<>();
        AssistantResponse response = new AssistantResponse(new IAssistantResponse.AssistantResponseStub() {
            public void notifyResult(int code, String msg) { answers.add("result " + code); }
            public void notifyBundle(Bundle bundle) { answers.add("bundle"); }
        });
        Intent intent = new Intent(app, LoginActivity.class).putExtra("response", response);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        RcTestEnv.until(() -> !answers.isEmpty());

        assertNotNull("signed in through the passport stand-in", f.a(app).d());
        boolean announced = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            announced |= "com.fenrerex.assistant.action.ACCOUNT_CHANGED".equals(sent.getAction());
        }
        assertTrue(announced);
        assertEquals("[bundle]", answers.toString());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backAnswersTheCallerCancelled() throws Exception {
        final List<String> answers = new ArrayList<>();
        AssistantResponse response = new AssistantResponse(new IAssistantResponse.AssistantResponseStub() {
            public void notifyResult(int code, String msg) { answers.add("result " + code); }
            public void notifyBundle(Bundle bundle) { answers.add("bundle"); }
        });
        Intent intent = new Intent(app, LoginActivity.class).putExtra("response", response);
        // a signed-in system account: the screen shows it and waits for the user
        android.accounts.Account account = new android.accounts.Account("2002", "com.xiaomi");
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(account);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        screen.onBackPressed();
        assertEquals("[result " + Activity.RESULT_CANCELED + "]", answers.toString());
        assertTrue(screen.isFinishing());
    }
}
