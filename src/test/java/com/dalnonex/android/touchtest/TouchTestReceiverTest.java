package com.dalnonex.android.touchtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchTestReceiverTest {

    // SMS-DELIVER from +31641600986: "How are you?"
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void incomingSmsReachesReceiverThroughManifestAndVibrates() {
        // Sent as a broadcast, so it reaches the receiver through its manifest declaration. The
        // PDU is passed as raw bytes in 3gpp format.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {hex(PDU)});
        sms.putExtra("format", "3gpp");
        context.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // One incoming message must give a single 1000 ms vibration.
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void smsBroadcastWithoutExtrasDoesNothing() {
        // Without pdus the receiver must return quietly: no vibration is running and no duration
        // is recorded.
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        shadowOf(Looper.getMainLooper()).idle();

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    private static byte[] hex(String s) {
        // Two hex digits make one byte; an odd trailing digit is dropped.
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
