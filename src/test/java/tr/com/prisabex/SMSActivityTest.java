/*
 * Covers the SMS step. The login of user sms is expected to start SMSActivity, whose code is the
 * one PortalStub printed to the captured console. The right code should fill SessionInfo and the
 * cookies and open WebViewShell. An empty, short or wrong code, or a check that cannot reach the
 * server, should each give its own dialog.
 */
package tr.com.prisabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class SMSActivityTest extends PortalTest {

    /** Logs in as the user with the SMS step and opens SMSActivity as the login does. */
    SMSActivity openSms() {
        LoginActivity login = openLogin();
        login(login, "sms", "sms123");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SMSActivity.class.getName(), next.getComponent().getClassName());
        // Built from the intent the login started, so the SMS screen gets whatever that intent
        // carries.
        return Robolectric.buildActivity(SMSActivity.class, next).setup().get();
    }

    /** The code that the stand-in's SMS gateway printed. */
    String sentCode() {
        // (?s) lets .* run across lines, so the whole console collapses to the six digits. The
        // greedy leading .* picks the last such line, and with no such line the console comes back
        // unchanged.
        return console.toString().replaceAll("(?s).*SMS to sms: (\\d{6}).*", "$1");
    }

    static void submit(SMSActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.sms_kod)).setText(code);
        activity.findViewById(R.id.btn_aktivaston).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rightCodeKeepsTheUserDetailsAndOpensTheShell() {
        SMSActivity activity = openSms();
        RoboMenu menu = new RoboMenu(activity);
        // The options menu is inflated into a RoboMenu so its settings item can be selected, and
        // the activity must report the selection handled.
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));

        submit(activity, sentCode());
        assertEquals(WebViewShell.class.getName(), started(activity));
        // PortalStub signs an SMS user in only when the code checks out. This is therefore the
        // first recorded login, and the previous login time comes back as "-".
        assertEquals("Mehmet", SessionInfo.getInstance().getName());
        assertEquals("Demir", SessionInfo.getInstance().surname);
        assertEquals("-", SessionInfo.getInstance().getLastLoginTime());
        assertEquals("JSESSIONID", SessionCookies.getInstance().getCookies().get(0).getName());
        // The session cookie must also reach the WebView's CookieManager for the portal URL.
        assertTrue(CookieManager.getInstance().getCookie(portal.url()).contains("JSESSIONID="));
    }

    @Test
    public void emptyShortWrongOrUncheckedCodesAreRefused() {
        SMSActivity activity = openSms();
        submit(activity, "");
        assertEquals("SMS kodunu giriniz.", dialogMessage());
        // Five digits get the app's own message, not the one PortalStub sends for a wrong code.
        submit(activity, "12345");
        assertEquals("Aktivasyon kodu geçersiz.", dialogMessage());
        // Picks a six-digit code that cannot equal the sent one.
        submit(activity, sentCode().equals("000000") ? "111111" : "000000");
        assertEquals("SMS kodu hatalı.", dialogMessage());
        // With the server stopped even the right code fails, giving the technical-error dialog and
        // no next activity.
        portal.stop();
        submit(activity, sentCode());
        assertTrue(dialogMessage().startsWith("İşleminiz teknik bir nedenden"));
        assertNull(started(activity));
    }
}
