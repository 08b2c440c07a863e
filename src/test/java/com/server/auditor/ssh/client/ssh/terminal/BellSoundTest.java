/*
 * Checks that the literal resource id the bell player uses names a raw resource whose stream opens
 * with the ASCII bytes "RIFF", so a shifted id fails here.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** TerminalAlertViewModel plays the bell from android.resource://<package>/2131820546. */
@RunWith(RobolectricTestRunner.class)
public class BellSoundTest {

    @Test
    public void literalBellIdIsTheBellSound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("raw", context.getResources().getResourceTypeName(2131820546));
        try (InputStream sound = context.getResources().openRawResource(2131820546)) {
            byte[] header = new byte[4];
            // read may return fewer bytes than asked, so requiring exactly 4 makes a short or
            // empty resource fail before the header is compared.
            assertEquals(4, sound.read(header));
            assertEquals("RIFF", new String(header, "US-ASCII"));
        }
    }
}
