package com.xiaomi.mitv.phone.tvassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.util.FeedbackManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudStandIn;
import standin.cloud.FeedbackApi;

/** Feedback listed, posted (an empty one not sent), the log uploaded, new replies announced by the poll. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityV3Test {
    private Application app;
    private boolean sdcardMade;

    @Before
    public void setUp() throws Exception {
        CloudStandIn.start();
        app = RuntimeEnvironment.getApplication();
        // dumpLogcat writes under the relative "sdcard/MiTVA" (the device's root is its working directory)
        sdcardMade = !new File("sdcard").exists();
        new File("sdcard").mkdir();
    }

    @After
    public void tearDown() {
        if (sdcardMade) delete(new File("sdcard"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    private static List<String> texts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View item = list.getAdapter().getView(i, null, list);
            TextView text = item.findViewById(R.id.chatlist_text_me);
            if (text == null) text = item.findViewById(R.id.chatlist_text_other);
            out.add(text.getText().toString());
        }
        return out;
    }

    @Test
    public void postListAndUploadTheLog() throws Exception {
        FeedbackActivityV3 screen = Robolectric.buildActivity(FeedbackActivityV3.class).setup().get();
        ListView list = screen.findViewById(R.id.chat_list);
        String did = FeedbackManager.getInstance().getDeviceId();
        settle(); // the first page is asked for

        // an empty message is not sent
        int before = FeedbackApi.count(did);
        screen.findViewById(R.id.chat_bottom_sendbutton).performClick();
        settle();
        assertEquals(before, FeedbackApi.count(did));

        ((EditText) screen.findViewById(R.id.chat_bottom_edittext)).setText("遥控器偶尔断开");
        screen.findViewById(R.id.chat_bottom_sendbutton).performClick();
        assertTrue(RcTestEnv.until(() -> FeedbackApi.count(did) == before + 2)); // the message and the support's reply
        // pulling fetches the list back: the message and the reply
        screen.findViewById(com.fenrerex.assistant.tools.R.id.rc_titlebar_right_imageview).performClick();
        assertTrue(RcTestEnv.until(() -> texts(list).contains("遥控器偶尔断开")
                && texts(list).contains("您好，已收到您的反馈，我们会尽快处理。")));

        // the log: dumped, gzipped and multipart-posted to the log server
        screen.findViewById(com.fenrerex.assistant.tools.R.id.rc_titlebar_right2_imageview).performClick();
        assertTrue(RcTestEnv.until(() -> FeedbackApi.UPLOADS.stream().anyMatch(u -> u.startsWith("/tvservice/phone/uploadlog " + did + " "))));
        assertTrue(RcTestEnv.until(() -> app.getString(R.string.feedback_log_upload_done).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void pollAnnouncesNewReplies() throws Exception {
        FeedbackManager feedback = FeedbackManager.getInstance();
        String did = feedback.getDeviceId();
        int mine = FeedbackApi.reply(did, "earlier");
        app.getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit().putInt("lastMsgID", mine).commit();
        FeedbackApi.reply(did, "新的回复");
        feedback.pollNewMessages();
        assertTrue(RcTestEnv.until(() -> announced() != null));
        assertEquals(1, announced().getIntExtra("count", 0));
        assertEquals(1, app.getSharedPreferences("last_desire", Context.MODE_PRIVATE).getInt("newMsgCount", 0));
    }

    @Test
    public void logDumpUsesALogFileAlreadyThere() throws Exception {
        new File("sdcard/MiTVA").mkdir();
        new File("sdcard/MiTVA/again.log").createNewFile();
        final String[] path = new String[1];
        Thread dump = new Thread(() -> path[0] = FeedbackManager.getInstance().dumpLogcat("again.log"));
        dump.setDaemon(true);
        dump.start();
        dump.join(20000);
        assertEquals("sdcard/MiTVA/again.log.gz", path[0]);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private Intent announced() {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (FeedbackManager.ACTION_NEW_FEEDBACK_MSG.equals(sent.getAction())) return sent;
        }
        return null;
    }
}
