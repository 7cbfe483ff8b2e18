package com.xiaomi.mitv.phone.tvassistant.statistics;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.cloud.CloudStandIn;

/** The statistics the app reports at its start reach the stats server (its stand-in keeps them). */
@RunWith(RobolectricTestRunner.class)
public class AssistantStatisticsTest {

    @Test
    public void startRecordIsUploaded() throws Exception {
        CloudStandIn.start();
        String marker = "push" + System.nanoTime();
        AssistantStatistics.getInstance(RuntimeEnvironment.getApplication()).reportStart(marker, "Home", null);
        long end = System.currentTimeMillis() + 5000;
        boolean found = false;
        while (!found && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            try (InputStream in = new URL("http://stat.tvassistant.example/stat/records").openStream()) {
                for (String record : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    found |= record.contains("type=start") && record.contains(marker) && record.contains("Home");
                }
            }
        }
        assertTrue("no start record reached the stats server", found);
    }
}
