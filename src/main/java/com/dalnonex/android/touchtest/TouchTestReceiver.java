/*
 * Listens for incoming SMS broadcasts, rebuilds the message text from the PDU array carried in the
 * intent extras, logs it with the sender's address and vibrates the device for one second. Nothing
 * is stored, so each broadcast is handled on its own.
 */
package com.dalnonex.android.touchtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.SmsMessage;

public class TouchTestReceiver extends BroadcastReceiver 
{
    private static final String smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED";
    private static final String pdusKey = "pdus";

    
    public void onReceive(Context context, Intent intent) 
    {
        // Any other broadcast action is ignored; only the SMS-received action is handled.
        if(intent.getAction().equals(smsReceivedAction))
        {
            Bundle bundle = intent.getExtras();
                
            if(bundle != null)
            {
                // Get the PDUs
                Object[] pdus = (Object[]) bundle.get(pdusKey);

                // The length check guarantees that index 0 exists when the sender address is read
                // below.
                if(pdus.length > 0)
                {
                    SmsMessage[] textMessages = new SmsMessage[pdus.length];
                    StringBuilder textMessageBody = new StringBuilder();

                    // A long SMS can arrive split across several PDUs, and appending each part in
                    // order rebuilds the full body; for example, two PDUs holding "Hel" and "lo"
                    // give "Hello".
                    for(int i = 0; i < pdus.length; ++i)
                    {
                        // Create SmsMessage object out of the PDUs and append to the body
                        textMessages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                        textMessageBody.append(textMessages[i].getMessageBody());
                    }

                    // Get the originating address of the first message
                    String textMessageAddress = textMessages[0].getOriginatingAddress();

                    String textMessage = textMessageBody.toString();
                        
                    TTLog.log("SMS from " + textMessageAddress + " : " + textMessage);
                    Vibrator mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                    // The vibrate duration is in milliseconds, so 1000 gives one second.
                    mVibrator.vibrate(1000);
                }

            }    
        }
    }
}
