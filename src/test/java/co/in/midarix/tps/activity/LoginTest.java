/*
 * Covers the mobile-number and OTP login against the test server. It checks a successful login's
 * stored session, the refusal of a wrong OTP followed by success with a resent one, and the
 * refusal of an unregistered number. It reads the OTP the server issued through mServer.lastOtp
 * and the shown error through dialogMessage.
 */
package co.in.midarix.tps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.OTPFragment;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.utils.PreferenceManager;

import java.util.concurrent.Callable;

import org.junit.Test;

public class LoginTest extends AppTestCase {

    @Test
    public void logsInWithMobileNumberAndOtp() throws Exception {
        // On success, the stored session holds a token, the number and the isExist flag.
        SessionActivity session = login("9800000004");

        Session stored = PreferenceManager.sharedInstance().getSession();
        assertNotNull(stored.getXAuthToken());
        assertEquals("9800000004", stored.getMobileNumber());
        assertTrue(stored.isExist());
        assertNotNull(session);
    }

    @Test
    public void refusesWrongOtpThenAcceptsTheResentOne() throws Exception {
        final LoginActivity login = launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.et_mobile)).setText("9800000005");
        login.findViewById(R.id.btn_login).performClick();
        waitForFragment(login, OTPFragment.class);
        // The OTP the server issued for this number. The next entry picks whichever of 000000 and
        // 111111 differs from it, so the typed code is always wrong.
        String first = mServer.lastOtp("9800000005");

        ((EditText) login.findViewById(R.id.et_otp)).setText(first.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.btn_verify_otp).performClick();
        waitUntil("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Invalid OTP".equals(dialogMessage());
            }
        });
        // After the refusal, no activity was started and no token was stored.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(PreferenceManager.sharedInstance().getSession().getXAuthToken());

        login.findViewById(R.id.txt_resend_otp).performClick();
        // Resending is complete once the server's last OTP for the number differs from the first.
        waitUntil("a new OTP", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !first.equals(mServer.lastOtp("9800000005"));
            }
        });
        // Lets pending main-thread work from the resend finish before the new code is typed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.et_otp)).setText(mServer.lastOtp("9800000005"));
        login.findViewById(R.id.btn_verify_otp).performClick();
        assertEquals(SessionActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
    }

    @Test
    public void refusesUnknownNumber() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.et_mobile)).setText("9123456789");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogMessage() != null;
            }
        });
        assertTrue(dialogMessage(), dialogMessage().contains("not registered"));
        // The OTP field does not exist, so the OTP screen never appeared.
        assertNull(login.findViewById(R.id.et_otp));
    }
}
