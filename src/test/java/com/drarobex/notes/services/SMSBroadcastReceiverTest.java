/*
 * Checks that SMSBroadcastReceiver turns a retrieved SMS into an OTPEvent. The test registers
 * itself on EventBus before each test and records every OTPEvent as its request code and OTP
 * joined by a colon. retrieved sends the SMS_RETRIEVED broadcast with a status and a message, then
 * idles so the receiver runs before the assertions.
 */
package com.drarobex.notes.services;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.drarobex.notes.AppTest;
import com.drarobex.notes.commons.database.communication.OTPEvent;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** E5: the OTP of an SMS reaches the app as an OTPEvent through SMSBroadcastReceiver. */
public class SMSBroadcastReceiverTest extends AppTest {

    private final List<String> otps = new ArrayList<>();

    public void onEvent(OTPEvent event) {
        // Joining both values lets one list comparison check both, for example 1:4821.
        otps.add(event.getRequestCode() + ":" + event.getOtp());
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        // Unregistering keeps this instance from receiving events posted by later tests.
        EventBus.getDefault().unregister(this);
    }

    private static void retrieved(int status, String message) {
        Intent intent = new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        intent.putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(status));
        intent.putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", message);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    @Test
    public void retrievedSmsPostsTheOtp() {
        retrieved(CommonStatusCodes.SUCCESS, "Use 4821 as OTP to reset your password. GVS");
        assertEquals(List.of("1:4821"), otps);
    }

    @Test
    public void failedRetrievalOrMessageWithoutOtpPostsNothing() {
        // A TIMEOUT status posts nothing even though its text holds a code, and a success whose
        // text has no code posts nothing either.
        retrieved(CommonStatusCodes.TIMEOUT, "Use 4821 as OTP");
        retrieved(CommonStatusCodes.SUCCESS, "Your school notes are ready");
        assertEquals(List.of(), otps);
    }
}
