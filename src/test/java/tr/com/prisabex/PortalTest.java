/*
 * Shared fixture for the app's Robolectric tests. Every test gets a fresh PortalStub on a free
 * port, with its printed output captured, and empty cookie holders, and the server is stopped
 * afterwards. The static helpers give all tests one way to open and submit the login screen. They
 * also read back the next started activity, the latest dialog text and the pending-notification
 * list in PreferencesStore.
 */
package tr.com.prisabex;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.PortalStub;

/** Starts the portal stand-in on loopback for each test and points ServerConfig.baseUrl at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    /**
     * Collects what PortalStub prints, including the SMS codes that SMSActivityTest reads back.
     */
    protected final ByteArrayOutputStream console = new ByteArrayOutputStream();
    protected PortalStub portal;

    @Before
    public void startPortal() throws IOException {
        // Port 0 lets the system choose a free port, which url() then reports, so tests never
        // clash over a fixed port.
        portal = new PortalStub(0, new PrintStream(console, true));
        ServerConfig.baseUrl = portal.url();
        // Both cookie holders are reached through static accessors. Without clearing, they would
        // carry an earlier test's session into this one.
        SessionCookies.getInstance().setCookies(null);
        HttpClientHolder.getClient().getCookieStore().clear();
        // LoginTask and SmsCheckTask run on the calling thread; their results wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    static LoginActivity openLogin() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // ready for input.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Fills the login screen's fields and presses its button. */
    static void login(LoginActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.usernameText)).setText(username);
        ((EditText) activity.findViewById(R.id.userpasswordText)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        // The click only starts the login. Idling the main looper delivers the result, so callers
        // see the dialog or the started activity as soon as this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class of the next activity that the given one started, or null. */
    static String started(Activity activity) {
        // getNextStartedActivity also takes the intent off Robolectric's list, so a second call
        // without a new start gives null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static ArrayList<String> pending() {
        // Reads the list that the messaging service adds to and the shell empties; the overload
        // below seeds it.
        return new PreferencesStore(getApplication()).loadList("docNotification");
    }

    static void pending(String... bodies) {
        // Replaces the whole list with the given bodies, in the given order.
        new PreferencesStore(getApplication()).saveList("docNotification", new ArrayList<>(Arrays.asList(bodies)));
    }
}
