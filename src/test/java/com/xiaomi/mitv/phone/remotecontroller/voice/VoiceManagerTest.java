package com.xiaomi.mitv.phone.remotecontroller.voice;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.robolectric.Shadows.shadowOf;

import standin.tv.TvStandIn;

/** Voice to the TV: VoiceManager sends recorded PCM between markers over the UDT data link. */
@RunWith(RobolectricTestRunner.class)
public class VoiceManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A voice link to the TV stand-in, its speech started. */
    private VoiceManager speechStarted() throws InterruptedException {
        TvStandIn.STATE.voiceLog.clear();
        TvStandIn.STATE.voiceBytes = 0;
        VoiceManager voice = new VoiceManager(app);
        voice.init(app, "127.0.0.1");
        Thread.sleep(1000);
        voice.startSpeech();
        return voice;
    }

    @Test
    public void recordedPcmReachesTheTvBetweenStartAndStop() throws Exception {
        TvStandIn.start();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the microphone gives 20 ms of a tone per read
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, 640);
                for (int i = 0; i < n; i++) data[offset + i] = (byte) (i * 7);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return n;
            }
        });
        VoiceManager voice = speechStarted();
        for (int i = 0; i < 100 && TvStandIn.STATE.voiceBytes < 3 * 640; i++) Thread.sleep(50);
        voice.stopSpeech();
        for (int i = 0; i < 100 && !TvStandIn.STATE.voiceLog.contains("stop"); i++) Thread.sleep(50);
        voice.release();
        ShadowAudioRecord.clearSource();
        String log = TvStandIn.STATE.voiceLog.toString();
        assertTrue(log, log.endsWith("start, " + TvStandIn.STATE.voiceBytes + " bytes, stop]"));
        assertTrue(TvStandIn.STATE.voiceLog.toString(), TvStandIn.STATE.voiceBytes > 0);
    }

    @Test
    public void aFailedReadEndsTheSpeechWithItsStopMarker() throws Exception {
        TvStandIn.start();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the microphone gives three reads, then the recorder dies
        int[] reads = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return ++reads[0] > 3 ? AudioRecord.ERROR_DEAD_OBJECT : Math.min(size, 640);
            }
        });
        VoiceManager voice = speechStarted();
        for (int i = 0; i < 100 && !TvStandIn.STATE.voiceLog.contains("stop"); i++) Thread.sleep(50);
        voice.release();
        ShadowAudioRecord.clearSource();
        assertTrue(TvStandIn.STATE.voiceLog.toString(), TvStandIn.STATE.voiceLog.contains("stop"));
    }
}
