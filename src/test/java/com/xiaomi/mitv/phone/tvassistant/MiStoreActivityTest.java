package com.xiaomi.mitv.phone.tvassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.miot.store.api.AppStoreApiManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.xiaomi.miot.store.ui.MiotStoreMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The store view opened through AppStoreApiManager; an Alipay payment comes back unpaid. */
@RunWith(RobolectricTestRunner.class)
public class MiStoreActivityTest {

    @Test
    public void storeOpensAndAlipayAnswersUnpaid() throws Exception {
        // the app's start initialised the store with its provider (pay channels among them)
        AppStoreApiManager store = AppStoreApiManager.getInstance();
        assertNotNull(store);
        assertTrue(store.getSupportPayList().contains("alipay"));

        MiStoreActivity screen = Robolectric.buildActivity(MiStoreActivity.class).setup().get();
        TextView page = (TextView) ((ViewGroup) screen.findViewById(R.id.frame)).getChildAt(0);
        assertEquals("MiotStore http://store.example/shop/main", page.getText().toString());

        store.openStore(screen, "http://store.example/shop/detail?id=1");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MiotStoreMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://store.example/shop/detail?id=1", opened.getDataString());

        final AtomicReference<Map> result = new AtomicReference<>();
        store.pay("alipay", screen, "partner=\"1\"&out_trade_no=\"42\"&total_fee=\"9.9\"", map -> result.set(map));
        assertTrue(RcTestEnv.until(() -> result.get() != null));
        assertEquals("6001", result.get().get("resultStatus"));
    }

    @Test
    public void storeSharesToMomentsWhenMomentsIsPicked() throws Exception {
        MiStoreActivity screen = Robolectric.buildActivity(MiStoreActivity.class).setup().get();
        AppStoreApiManager.getInstance().getAppStoreApiProvider().share(screen, "在线商城好物");
        android.widget.PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        bar.getContentView().findViewById(R.id.ss_share_bar_share_friend_circle_imageview).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SendMessageToWX.Req sent = (SendMessageToWX.Req) IWXAPI.lastRequest;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.scene);
    }
}
