package com.xiaomi.mitv.phone.tvassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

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

import standin.cloud.CloudStandIn;

/** Sign in through the sign-in stand-in; ACCOUNT_CHANGED goes out, the screens that listen follow; the waiting caller is answered. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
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

    /** "Sign in directly" while the phone has no system account: the sign-in is offered, no crash. */
    @Test
    public void directSignInWithoutSystemAccountOffersTheSignIn() throws Exception {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        f.a(app).a(null, null, null); // signed out again; the phone has no system account
        ListView list = screen.findViewById(R.id.listview);
        list.getAdapter().getView(0, null, list).findViewById(R.id.login_directly_button).performClick();
        assertNotNull("signed in through the passport stand-in", f.a(app).d());
    }

    /** The "mine" screen follows a sign-in it started, through ACCOUNT_CHANGED. */
    @Test
    public void mineHeaderFollowsTheSignIn() throws Exception {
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
