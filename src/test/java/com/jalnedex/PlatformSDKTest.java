/*
 * Checks that payPlatform, called after PlatformSDK is created, reaches the pay logic through a
 * main-thread handler, which then logs the order.
 */
package com.jalnedex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlatformSDKTest {

    @Test
    public void payPlatformRunsPayThroughHandler() {
        new PlatformSDK(RuntimeEnvironment.getApplication());
        PlatformSDK.payPlatform("A1", "金币", "coins=100", 600, 1);
        // Runs the queued handler message; without idling the main looper, no pay log would exist
        // yet.
        shadowOf(Looper.getMainLooper()).idle();

        // The expected message joins orderId and money as shown, with the amount 600 passed
        // through unchanged.
        assertTrue(ShadowLog.getLogsForTag("pay").stream().anyMatch(log -> log.msg.equals("orderId:A1,money:600")));
    }
}
