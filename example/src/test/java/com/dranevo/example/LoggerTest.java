/*
 * Checks that Logger writes under the DraneVo tag only while DraneVo.loggable is true, by reading
 * back what Robolectric's ShadowLog captured.
 */
package com.dranevo.example;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.dranevo.simple.DraneVo;
import com.dranevo.simple.utils.Logger;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Logging through android.util.Log.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void writesUnderItsTagOnlyWhileLoggable() {
        Logger.d("hidden");
        DraneVo.loggable = true;
        try {
            Logger.d("shown");
            Logger.w("warned", new IOException("cause"));
        } finally {
            // The reset is in finally so the static flag cannot leak into later tests if a call
            // throws.
            DraneVo.loggable = false;
        }
        Logger.e("hidden");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DraneVo");
        // Only the d and w calls made while loggable count, so the d before and the e after must
        // be absent.
        assertEquals(2, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("shown", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        // The warning keeps its throwable, which is checked here by its message.
        assertEquals("cause", logs.get(1).throwable.getMessage());
    }
}
