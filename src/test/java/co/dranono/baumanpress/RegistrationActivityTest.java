/*
 * Runs registration by address against the local book server. A malformed address is refused, and
 * a good one gets an unlock code. A wrong code is refused, while the right one ends the screen
 * with RESULT_OK and a stored key. The server writes the code to standard output in the same JVM,
 * so the test captures that stream to learn it.
 */
package co.dranono.baumanpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {
    private RegistrationActivity screen;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    }

    private String refusal(int button) throws Exception {
        // The toast record is cleared first, so the wait below ends on the toast this click brings
        // and not on an older one.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        Device.runUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void anAddressAndItsUnlockCodeRegisterTheApp() throws Exception {
        final EditText email = screen.findViewById(R.id.email);
        final EditText code = screen.findViewById(R.id.unlock_code);
        email.setText("reader-without-at");
        assertEquals("Неверный адрес электронной почты", refusal(R.id.request_code));
        assertEquals(View.GONE, code.getVisibility());

        // System.out is shared by the whole JVM, so while it is swapped the server's handler
        // thread prints the code line into serverConsole; the finally restores the console even if
        // the wait fails.
        PrintStream console = System.out;
        ByteArrayOutputStream serverConsole = new ByteArrayOutputStream();
        System.setOut(new PrintStream(serverConsole, true, "UTF-8"));
        try {
            email.setText("reader@example.org");
            screen.findViewById(R.id.request_code).performClick();
            // The code field turning visible marks the server's answer, which comes after it
            // printed the code.
            Device.runUntil("the code field", () -> code.getVisibility() == View.VISIBLE);
        } finally {
            System.setOut(console);
        }
        Matcher mail = Pattern.compile("Unlock code for reader@example.org: (\\d+)").matcher(serverConsole.toString("UTF-8"));
        assertTrue(mail.find());

        // The code is six zero-padded digits, so this picks one sure to differ: 000000, or 111111
        // when the real code is 000000.
        code.setText(mail.group(1).equals("000000") ? "111111" : "000000");
        assertEquals("Неверный код", refusal(R.id.submit_code));
        assertFalse(screen.isFinishing());

        // The server keeps a code after a wrong guess and drops it only once it matches, so the
        // real code still works here.
        code.setText(mail.group(1));
        screen.findViewById(R.id.submit_code).performClick();
        Device.runUntil("the screen to end", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(Device.authorization().length() > 0);
    }
}
