package com.xiaomi.mitv.phone.tvassistant.screenshot;

import static com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotListActivityTest.click;
import static com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotListActivityTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.RcTestEnv;
import com.xiaomi.mitv.phone.tvassistant.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Share one screenshot (through the share SDK, whose answer WXEntryActivity takes) and several (WeChat's share intent). */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotShareTest {
    private final RcTestEnv env = new RcTestEnv();

    @Before
    public void setUp() throws Exception {
        env.setUp();
        // WeChat is installed on this phone
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
        dir.mkdirs();
        for (int i = 1; i <= 2; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, "MITVScreenshot_" + i + "-sig.png"))) {
                Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    @After
    public void tearDown() {
        env.tearDown();
    }

    private static void select(ScreenShotListActivity list, View row, int checkId) {
        row.findViewById(checkId).performClick();
    }

    @Test
    public void sharesOneThroughTheSdkAndSeveralThroughTheShareIntent() throws Exception {
        ScreenShotListActivity list = Robolectric.buildActivity(ScreenShotListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.listview);
        list.findViewById(R.id.ss_title_bar_selectbtn).performClick();
        RcTestEnv.until(() -> true);
        View row = listView.getAdapter().getView(1, null, listView);

        // one picture: the SDK gets an image message for the friends' chat, and WeChat's answer shows
        select(list, row, R.id.scree_shot_1_checkbox);
        assertTrue(RcTestEnv.until(() -> popup() instanceof ScreenShotOperationBar));
        click(popup(), R.id.ss_operation_bar_share_imageview);
        assertTrue(RcTestEnv.until(() -> popup() instanceof ScreenShotShareBar));
        click(popup(), R.id.ss_share_bar_share_friend_imageview);
        SendMessageToWX.Req req = (SendMessageToWX.Req) IWXAPI.lastRequest;
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(((WXImageObject) req.message.mediaObject).imagePath.contains("MITVScreenshot_"));
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 32 * 1024);
        Intent answer = shadowOf(list).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());

        // two pictures: WeChat's timeline share screen gets both files
        list.findViewById(R.id.ss_title_bar_selectbtn).performClick();
        RcTestEnv.until(() -> true);
        select(list, row, R.id.scree_shot_1_checkbox);
        select(list, row, R.id.scree_shot_2_checkbox);
        assertTrue(RcTestEnv.until(() -> popup() instanceof ScreenShotOperationBar));
        click(popup(), R.id.ss_operation_bar_share_imageview);
        assertTrue(RcTestEnv.until(() -> popup() instanceof ScreenShotShareBar));
        click(popup(), R.id.ss_share_bar_share_friend_circle_imageview);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
    }
}
