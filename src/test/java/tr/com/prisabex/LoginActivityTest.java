/*
 * Drives LoginActivity against the PortalStub server that PortalTest starts. login() fills both
 * fields and presses the button, and each case then reads the outcome from the next started
 * activity, the latest dialog or toast, or the server's own captcha map. The cases run from a
 * plain right login, through wrong and empty input, to the captcha the server demands after
 * FAILURES_BEFORE_CAPTCHA (3) failed logins of one username. They end with an answer that is not
 * the server's JSON and a server that is gone.
 */
package tr.com.prisabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends PortalTest {

    /**
     * The cast holds only while the button sits in a ConstraintLayout. A larger vertical bias
     * places the button lower in the free space, which is how the captcha case sees it move down.
     */
    static float buttonBias(LoginActivity activity) {
        return ((ConstraintLayout.LayoutParams) activity.loginButton.getLayoutParams()).verticalBias;
    }

    @Test
    public void opensWithFieldsAndTheUsernameOfTheLastLogin() {
        LoginActivity first = openLogin();
        assertEquals("", first.usernameText.getText().toString());
        // The captcha image, its text field and its refresh button start hidden.
        for (int id : new int[]{R.id.captcha, R.id.captchaText, R.id.refreshCaptch}) {
            assertEquals(View.GONE, first.findViewById(id).getVisibility());
        }
        // Uses demo's right password, so this login succeeds before the screen is opened a second
        // time. The second screen is then expected to come back with demo filled in.
        login(first, "demo", "demo123");

        LoginActivity again = openLogin();
        assertEquals("demo", ((EditText) again.findViewById(R.id.usernameText)).getText().toString());
        for (int id : new int[]{R.id.userpasswordText, R.id.login_button, R.id.textView8}) {
            assertEquals(View.VISIBLE, again.findViewById(id).getVisibility());
        }
    }

    @Test
    public void rightLoginOpensTheShellWithTheSessionCookie() {
        LoginActivity activity = openLogin();
        login(activity, "demo", "demo123");
        // The right login of demo goes straight to WebViewShell, and the JSESSIONID that
        // PortalStub sets is expected first among the kept cookies.
        assertEquals(WebViewShell.class.getName(), started(activity));
        assertEquals("JSESSIONID", SessionCookies.getInstance().getCookies().get(0).getName());
    }

    @Test
    public void wrongPasswordShowsThePortalsMessage() {
        LoginActivity activity = openLogin();
        login(activity, "demo", "wrong");
        // The dialog shows the msg field of PortalStub's JSON answer unchanged.
        assertEquals("Kullanıcı kodu veya şifre hatalı.", dialogMessage());
        assertNull(started(activity));
    }

    @Test
    public void emptyFieldsShowTheirOwnMessageAndTakeFocus() {
        LoginActivity activity = openLogin();
        // Fields are checked in order: the username message comes first, and only a filled
        // username lets the password message through.
        login(activity, "", "");
        assertEquals("Lütfen kullanıcı kodunu giriniz.", dialogMessage());
        login(activity, "demo", "");
        assertEquals("Lütfen şifrenizi giriniz.", dialogMessage());
        assertTrue(activity.passwordText.isFocused());
        assertNull(started(activity));
    }

    @Test
    public void captchaIsShownWhenAskedAndTheNextLoginNeedsItsText() {
        LoginActivity activity = openLogin();
        for (int i = 0; i < 3; i++) {
            login(activity, "demo", "wrong");
        }
        // Three wrong passwords make the third answer carry captchaRequired and a csId. Even so,
        // the button is expected not to move until the dialog's positive button is pressed and the
        // looper idled.
        assertEquals(0.6f, buttonBias(activity), 0f);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[]{R.id.captcha, R.id.captchaText, R.id.refreshCaptch}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(0.89f, buttonBias(activity), 0f);
        // The stand-in's image of 5 digits is 126 pixels wide.
        ImageView captcha = activity.findViewById(R.id.captcha);
        // That width is (5 * 4 + 1) * 6: PortalStub gives each digit 4 columns plus one leading
        // column, at 6 pixels per column.
        assertEquals(126, ((BitmapDrawable) captcha.getDrawable()).getBitmap().getWidth());

        // With a captcha shown and its field still empty, the login is refused first and focus
        // goes to that field.
        login(activity, "demo", "demo123");
        assertEquals("Lütfen doğrulama kodunu giriniz.", dialogMessage());
        assertTrue(activity.captchaText.isFocused());

        // captchaSessionId holds the csId from the failed answer, so the server's map gives the
        // text behind the image. Refreshing replaces that text under the same csId.
        String shown = portal.captchas.get(activity.captchaSessionId);
        activity.refreshCaptchaButton.performClick();
        String refreshed = portal.captchas.get(activity.captchaSessionId);
        assertNotEquals(shown, refreshed);

        // After the refresh the old text no longer matches, so the server refuses it even with the
        // right password. Only the refreshed text lets the login through.
        activity.captchaText.setText(shown);
        login(activity, "demo", "demo123");
        assertEquals("Doğrulama kodu hatalı.", dialogMessage());
        assertNull(started(activity));
        activity.captchaText.setText(refreshed);
        login(activity, "demo", "demo123");
        assertEquals(WebViewShell.class.getName(), started(activity));
    }

    @Test
    public void technicalErrorToastWhenThePortalGivesNoAnswerOrNoJson() {
        LoginActivity activity = openLogin();
        String toast = "İşleminiz teknik bir nedenden dolayı gerçekleştirilemiyor. Lütfen Daha sonra tekrar deneyin..";
        // Under /none no context that PortalStub created matches, so the JDK server answers 404
        // with no JSON body.
        ServerConfig.baseUrl = portal.url() + "/none";
        login(activity, "demo", "demo123");
        assertEquals(toast, ShadowToast.getTextOfLatestToast());

        // The failed answer leaves the shared client free for the next login.
        ServerConfig.baseUrl = portal.url();
        login(activity, "demo", "demo123");
        assertEquals(WebViewShell.class.getName(), started(activity));

        // Clearing earlier toasts makes the last check see only a toast from this login.
        ShadowToast.reset();
        // Once the server is stopped nothing listens on the port, so the login fails to connect
        // and gives the same toast.
        portal.stop();
        login(activity, "demo", "demo123");
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
