/*
 * Checks end to end that an OTP sent by SMS is read by SmsReceiver. The test logs in until the OTP
 * screen shows, builds by hand an SMS-DELIVER PDU carrying the code the test server issued, and
 * hands it to the receiver. It then expects the code in the OTP field and a started
 * SessionActivity.
 */
package co.in.midarix.tps.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.LoginActivity;
import co.in.midarix.tps.activity.SessionActivity;
import co.in.midarix.tps.fragment.OTPFragment;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SmsReceiverTest extends AppTestCase {

    /** GSM 7-bit packing (the plain letters, digits and punctuation used here match ASCII). */
    private static byte[] pack(String text) {
        // Each character takes seven bits, rounded up to whole bytes, so nine characters take (63
        // + 7) / 8 = 8 bytes.
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        int bit = 0;
        for (char c : text.toCharArray()) {
            for (int i = 0; i < 7; i++, bit++) {
                if (((c >> i) & 1) != 0) {
                    // Bits are laid down lowest first and run across byte edges, so the lowest bit
                    // of the second character fills bit 7 of the first byte.
                    out[bit / 8] |= 1 << (bit % 8);
                }
            }
        }
        return out;
    }

    /** An SMS-DELIVER PDU from an alphanumeric sender, as the phone's radio hands it over. */
    private static byte[] deliverPdu(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] address = pack(sender);
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts half-bytes, so an 8-byte packed sender gives 16.
        pdu.write(address.length * 2);
        pdu.write(0xD0);
        pdu.write(address, 0, address.length);
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[]{0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // The body length is the number of characters, not the number of packed bytes.
        pdu.write(body.length());
        byte[] text = pack(body);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    @Test
    public void otpFromTheSmsIsFilledAndSubmitted() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.et_mobile)).setText("9800000005");
        login.findViewById(R.id.btn_login).performClick();
        waitForFragment(login, OTPFragment.class);

        String otp = mServer.lastOtp("9800000005");
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu("AD-ANKTEC", "Your login code is " + otp + ".")})
                .putExtra("format", "3gpp");
        new SmsReceiver().onReceive(login, sms);
        // Runs the work the receiver posted to the main thread, so that the asserts see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(otp, ((EditText) login.findViewById(R.id.et_otp)).getText().toString());
        assertEquals(SessionActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
    }
}
