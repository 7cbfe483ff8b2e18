package com.xiaomi.mitv.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.mitv.assistantcommon.AppSettings;
import com.xiaomi.mitv.common.annotation.JsonField;
import com.xiaomi.mitv.common.annotation.JsonType;
import com.xiaomi.mitv.http.Callback2;
import com.xiaomi.mitv.http.ErrorCode;
import com.xiaomi.mitv.http.HttpRequest;
import com.xiaomi.mitv.http.HttpResponse2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudStandIn;

/** HTTP fetch with JSON-to-bean mapping: the app's config fetch, decoded into beans, and its failures. */
@RunWith(RobolectricTestRunner.class)
public class NetExecutorTest {

    /** One entry of the config's "data" list, as AppSettings reads it. */
    @JsonType(statusKey = "status", messageKey = "msg", dataKey = "data")
    public static class Setting {
        @JsonField
        public String id;
        @JsonField
        public String value;
    }

    @BeforeClass
    public static void startCloud() throws Exception {
        CloudStandIn.start();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private static <T> HttpResponse2<T> fetch(NetExecutor executor, Class<T> type) throws InterruptedException {
        final HttpResponse2<?>[] result = new HttpResponse2<?>[1];
        executor.fetch(type).executeAsync(new Callback2<HttpResponse2<T>>() {
            @Override
            public void onResult(HttpResponse2<T> res) {
                result[0] = res;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        @SuppressWarnings("unchecked")
        HttpResponse2<T> typed = (HttpResponse2<T>) result[0];
        return typed;
    }

    @Test
    public void configDecodesIntoBeans() throws Exception {
        HttpRequest request = new HttpRequest.Builder("config.host.example", "/config").build();
        HttpResponse2<Setting[]> response = fetch(new NetExecutor(context, request).setRetries(3), Setting[].class);
        assertEquals(ErrorCode.OK, response.getStatus());
        assertEquals("app_search", response.getBody()[0].id);
        assertEquals("{\"db\":1,\"sf\":2}", response.getBody()[0].value);
    }

    @Test
    public void statusAndTransportFailuresAreReported() throws Exception {
        // the catalogue refuses an unsigned request with status 401: the bean's status check fails with it
        HttpRequest unsigned = new HttpRequest.Builder("catalog-service.example", "/app/search/phone/600/15").build();
        HttpResponse2<Setting[]> refused = fetch(new NetExecutor(context, unsigned), Setting[].class);
        assertEquals(401, refused.getCode());
        assertEquals("bad signature", refused.getMessage());

        HttpRequest nobody = new HttpRequest.Builder("127.0.0.1", "/config").setProtocol(HttpRequest.Protocol.HTTP, 9).build();
        assertEquals(ErrorCode.SERVER_ERROR, fetch(new NetExecutor(context, nobody).setRetries(1), String.class).getStatus());
    }
}
