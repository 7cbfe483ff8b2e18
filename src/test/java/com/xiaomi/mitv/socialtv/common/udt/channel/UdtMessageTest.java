package com.xiaomi.mitv.socialtv.common.udt.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xiaomi.mitv.socialtv.common.udt.channel.serial.MethodMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.OperationMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The messages the TV link carries, encoded to bytes and parsed back. */
@RunWith(RobolectricTestRunner.class)
public class UdtMessageTest {

    private static UdtMessage wire(UdtMessage message) {
        return new UdtMessage(message.getData());
    }

    @Test
    public void callReturnAndOperationSurviveTheWire() throws Exception {
        RequestMessage call = new RequestMessage(0, true, new MethodMessage("openApp", 7L,
                new MethodMessage.MethodArguments(new Object[]{"1700000000", "com.example.tv.weather"}, true)));
        call.setRequestId("req-1");
        UdtMessage sent = wire(new UdtMessage(call, new BytePayload(new byte[]{1, 2, 3}), new RequestIdMessage("req-1")));
        MethodMessage method = (MethodMessage) sent.getRequest().getControl();
        assertEquals("openApp", method.getMethodName());
        assertEquals(7L, method.getMethodCallId());
        assertEquals("req-1", sent.getRequest().getRequestId());
        assertArrayEquals(new byte[]{1, 2, 3}, sent.getPayload().getBytes());

        RequestMessage ret = new RequestMessage(0, false, new MethodMessage("openApp", 7L,
                new MethodMessage.MethodResult(new JSONObject().put("opened", true), 0)));
        ret.setRequestId("req-1");
        MethodMessage answer = (MethodMessage) wire(new UdtMessage(ret, new BytePayload(new byte[0]),
                new RequestIdMessage("req-1"))).getRequest().getControl();
        assertEquals(0, answer.getMethodReturn().getStatus());
        assertTrue(answer.getMethodReturn().getResult().getBoolean("opened"));

        RequestMessage op = new RequestMessage(0, false, new OperationMessage("keyevent", true, "volume_up".getBytes()));
        op.setRequestId("req-2");
        OperationMessage parsed = (OperationMessage) wire(new UdtMessage(op, new BytePayload(new byte[0]),
                new RequestIdMessage("req-2"))).getRequest().getControl();
        assertEquals("keyevent", parsed.getTopic());
        assertArrayEquals("volume_up".getBytes(), parsed.getRawData());
    }

    @Test
    public void failedReturnKeepsItsStatusAndError() throws Exception {
        MethodMessage.MethodResult failed = new MethodMessage.MethodResult(null, 3);
        failed.setErrorMsg("not installed");
        RequestMessage ret = new RequestMessage(0, false, new MethodMessage("openApp", 8L, failed));
        ret.setRequestId("req-3");
        MethodMessage answer = (MethodMessage) wire(new UdtMessage(ret, new BytePayload(new byte[0]),
                new RequestIdMessage("req-3"))).getRequest().getControl();
        assertEquals(3, answer.getMethodReturn().getStatus());
        assertEquals("not installed", answer.getMethodReturn().getErrorMsg());
    }
}
