package co.in.midarix.tps.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver {

    private static final String TAG = SmsReceiver.class.getSimpleName();
    /**
     * Matched case-insensitively as a substring of the sender, so any sender address containing it
     * qualifies.
     */
    private static final String SENDER_ADDRESS = "ANKTEC";
    private static final int OTP_LENGTH = 6;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        if (data != null) {
            try {
                // If "pdus" is missing, the resulting exception is caught below and the SMS is
                // ignored.
                Object[] pdus = (Object[]) data.get("pdus"); // the pdus key will contain the newly received SMS
                for (Object pdu : pdus) { // loop through and pick up the info of the new SMS
                    SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);

                    String sender = smsMessage.getDisplayOriginatingAddress(); // sender is the mobile number of the person who sent the SMS
                    String messageBody = smsMessage.getDisplayMessageBody(); // displayMessageBody in the SMS which we might need
                    Log.e(TAG, "Received SMS, Sender: " + sender);

                    // Only messages from the OTP sender are passed on as a local broadcast.
                    if (sender.toLowerCase().contains(SENDER_ADDRESS.toLowerCase())) {
                        // Only the extracted code is broadcast, never the full message body.
                        String code = getVerificationCode(messageBody);
                        Log.e(TAG, "OTP received");
                        Intent localIntent = new Intent("OTP_BROADCAST");
                        localIntent.putExtra("body", code);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Getting the OTP from sms message body
     * The OTP is taken from the characters just before the last character of the message
     *
     * @param message message
     * @return otp value
     */
    private String getVerificationCode(String message) {
        int n = OTP_LENGTH;
        int messageLength = message.length();
        // The OTP is the six characters that end one before the last character. For example, a
        // 20-character message gives start 13 and end 19. A message shorter than seven characters
        // throws, and that exception is caught and logged in onReceive.
        int start = messageLength - n - 1;
        int end = start + n;
        return message.substring(start, end);

    }
}
