package com.xiaomi.mitv.socialtv.common.storage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Base64;

import com.xiaomi.mitv.socialtv.common.util.CipherUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;

/** The statistics' file store: a report is written, encrypted under its key, into the app's private files. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedFileStoreTest {

    @Test
    public void writesTheEncryptedReportIntoThePrivateFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new EncryptedFileStore(app).writeEncryptedFile("commonstat", "{\"events\":[]}", "statistic");

        byte[] written = Files.readAllBytes(new File(app.getFilesDir(), "commonstat").toPath());
        Cipher cipher = CipherUtil.createKeyedCipher("statistic", Cipher.DECRYPT_MODE);
        assertEquals("{\"events\":[]}", new String(cipher.doFinal(Base64.decode(written, Base64.NO_WRAP)), "UTF-8"));
    }
}
