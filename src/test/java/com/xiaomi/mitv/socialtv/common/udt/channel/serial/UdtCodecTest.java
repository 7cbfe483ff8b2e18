package com.xiaomi.mitv.socialtv.common.udt.channel.serial;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The progress message that the TV link carries on an install, encoded and parsed back. */
@RunWith(RobolectricTestRunner.class)
public class UdtCodecTest {

    @Test
    public void progressMessageSurvivesTheWire() throws Exception {
        JSONObject wire = new JSONObject(new ProgressMessage(40, 100).toJSONObject().toString());
        assertEquals(2, wire.getInt("type"));
        ProgressMessage parsed = (ProgressMessage) ProgressMessage.fromJSONObject(wire);
        assertEquals(40, parsed.getProgress());
        assertEquals(100, parsed.getTotal());
    }
}
