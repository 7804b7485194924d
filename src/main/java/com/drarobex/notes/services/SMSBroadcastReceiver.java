/*
 * Extracts a one-time password from incoming SMS through two independent paths: the Play services
 * SMS Retriever broadcast and the raw platform SMS_RECEIVED broadcast. Both apply the pattern
 * "(\w*) as OTP", take the word directly before " as OTP", and post it as an OTPEvent on the
 * default EventBus for whichever screen is waiting. Each broadcast is checked against both
 * actions, so either path can fire for any intent this receiver gets.
 */
package com.drarobex.notes.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.drarobex.notes.commons.database.communication.OTPEvent;
import com.drarobex.notes.commons.utils.UoloLogger;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UoloLogger.debug("SMSBroadcastReceiver","onReceive");

        // Auto capture the OTP delivered through the SMS Retriever API
        if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
            // The message text is read only when the retriever reports success; timeouts and other
            // status codes post nothing.
            if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                // Get SMS message contents
                String message = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                // Example: "Use 482913 as OTP to sign in" gives group(1) = "482913". \w* can match
                // nothing, so a space or punctuation just before " as OTP" yields an empty string,
                // and only the first match is used.
                Pattern otpPattern = Pattern.compile("(\\w*) as OTP");
                Matcher matcher = otpPattern.matcher(message);
                if (matcher.find()) {
                    String otp = matcher.group(1);
                    UoloLogger.debug("SMSBroadcastReceiver","OTP received");
                    EventBus.getDefault().post(new OTPEvent(1, otp));
                }
            }
        }

        // The raw broadcast carries one PDU per message part, each decoded separately below.
        if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    final SmsMessage[] messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < messages.length; i++) {
                        // Each PDU is cast to a byte array and decoded with the single-argument
                        // createFromPdu.
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String address = messages[i].getOriginatingAddress();
                        String msg = messages[i].getMessageBody();
                        UoloLogger.debug("SMSBroadcastReceiver","from: "+address);
                        UoloLogger.debug("SMSBroadcastReceiver","msg received");
                        Pattern otpPattern = Pattern.compile("(\\w*) as OTP");
                        Matcher matcher = otpPattern.matcher(msg);
                        if (matcher.find()) {
                            String otp = matcher.group(1);
                            UoloLogger.debug("SMSBroadcastReceiver","OTP received");
                            EventBus.getDefault().post(new OTPEvent(1, otp));
                            // Stops at the first message part holding an OTP, so at most one event
                            // is posted per broadcast.
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Missing or malformed PDU extras end up here and are only logged.
                    UoloLogger.errorWithException("SMSBroadcastReceiver","Exception",e);
                }
            }
        }
    }
}
