package com.xiaomi.mitv.phone.tvassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evlerio.util.CloudCrypto;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.util.ApkUtils;
import com.xiaomi.mitv.phone.tvassistant.util.ApkUtilsTest;
import com.xiaomi.mitv.phone.tvassistant.util.JsonResultParser;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.tv.TvStandIn;

/** An APK of the phone sent to the TV's 6095 API (version check, session, multipart upload). */
@RunWith(RobolectricTestRunner.class)
public class ApkPostManagerTest {

    @BeforeClass
    public static void startTv() throws Exception {
        TvStandIn.start();
        RcTestEnv.newProcess();
    }

    private static File buildApk(String pkg) throws Exception {
        return ApkUtilsTest.buildApk(Files.createTempDirectory("apk").toFile(), pkg, "Sent App");
    }

    @Test
    public void apkIsCheckedSentAndInstalledOnTheTv() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssistantStatistics.getInstance(context);
        File apk = buildApk("com.example.sent");

        AppInfo.AppOverview overview = ApkUtils.getAppOverview(context, apk.getPath());
        // the TV's version (as ApkFileBaseActivity reads it) chooses the session upload (V2)
        ApkPostManagerProxy.getInstance().setVersion(JsonResultParser.parseVersion(
                CloudCrypto.fetchJson("http://127.0.0.1:6095/request?action=isAlive")));
        assertTrue(ApkPostManagerProxy.getInstance().isV1Supported());

        ApkPostManagerProxy.getInstance().postApk(overview, "127.0.0.1", "test-device");
        for (int i = 0; i < 100 && TvStandIn.STATE.apps.get("com.example.sent") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("the TV installed the uploaded APK", TvStandIn.STATE.apps.get("com.example.sent"));
        assertEquals(7, TvStandIn.STATE.apps.get("com.example.sent").getInt("verCode"));
    }

    @Test
    public void anOldTvGetsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = buildApk("com.example.old");
        AppInfo.AppOverview overview = ApkUtils.getAppOverview(context, apk.getPath());
        // a version below 0x01000111 supports no upload at all: compared as numbers, not text
        ApkPostManagerProxy.getInstance().setVersion(JsonResultParser.parseVersion(
                new org.json.JSONObject("{\"data\":{\"version\":\"16777488\"}}")));
        assertTrue(!ApkPostManagerProxy.getInstance().isV1Supported());
        ApkPostManagerProxy.getInstance().postApk(overview, "127.0.0.1", "test-device");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TvStandIn.STATE.apps.get("com.example.old"));
    }
}
