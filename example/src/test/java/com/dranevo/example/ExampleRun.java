/*
 * Runs the example's entry once under Robolectric with ExampleApp and passes only if its
 * completion callback fires within ten seconds.
 */
package com.dranevo.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the example's entry in the example's Application and prints its lines (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // A one-element array lets the anonymous Runnable set a flag that the enclosing method can
        // read.
        final boolean[] done = new boolean[1];
        Example.run(System.out, new Runnable() {
            @Override
            public void run() {
                done[0] = true;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            // The loop idles the main looper on each pass so that callbacks posted to it can run
            // and set the flag.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done[0]);
    }
}
