/*
 * Opens WebViewShell from a real login against PortalStub and checks what it sets up and what it
 * hands to the page. Robolectric's WebView loads nothing, so the client's page callbacks are
 * called by hand. Their effects are read from ShadowWebView's last loaded URL and last evaluated
 * script, from CookieManager and from the pending list.
 */
package tr.com.prisabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class WebViewShellTest extends PortalTest {

    /** Logs in as a user without the SMS step and opens the shell as the login does. */
    ActivityController<WebViewShell> openShell() {
        LoginActivity login = openLogin();
        login(login, "demo", "demo123");
        // Returns the controller rather than the activity, so a test can deliver a new intent to
        // the same running shell.
        return Robolectric.buildActivity(WebViewShell.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    @Test
    public void shellLoadsThePortalAndHandsItTheTokenAndPendingNotifications() {
        WebViewShell shell = openShell().get();
        ShadowWebView web = shadowOf(shell.webView);
        assertEquals(portal.url() + "/mobil-side/", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("JSInterface") instanceof JsBridge);
        assertTrue(shell.webView.getSettings().getJavaScriptEnabled());
        assertTrue(shell.webView.getSettings().getDomStorageEnabled());
        WebViewClient client = web.getWebViewClient();
        assertTrue(client instanceof CustomWebViewClient);
        // True means the client handled the load itself, and the test expects it to load the URL
        // in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(shell.webView, portal.url() + "/mobil-side/belge"));
        assertEquals(portal.url() + "/mobil-side/belge", web.getLastLoadedUrl());
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A full back press, down then up, must not close the shell.
        assertFalse(shell.isFinishing());

        // The WebView calls its client as a page loads.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        // onPageStarted is expected to copy the session cookie into CookieManager.
        client.onPageStarted(shell.webView, web.getLastLoadedUrl(), null);
        assertTrue(CookieManager.getInstance().getCookie(portal.url()).contains("JSESSIONID="));
        client.onPageFinished(shell.webView, web.getLastLoadedUrl());
        assertEquals("setDeviceToken(\"token-1\")", web.getLastEvaluatedJavascript());

        pending("Fatura 1", "Fatura 2");
        client.onPageFinished(shell.webView, web.getLastLoadedUrl());
        // With two pending bodies the last script is for the second one. The list is empty
        // afterwards, so each body is handed over once.
        assertEquals("libEfp_handleNotification.handlePushNotification(\"Fatura 2\")", web.getLastEvaluatedJavascript());
        assertEquals(new ArrayList<String>(), pending());
    }

    @Test
    public void shellWithoutSessionGoesBackToLogin() {
        // Opened without the login's intent, and with the cookies that PortalTest cleared, the
        // shell returns to LoginActivity and finishes.
        WebViewShell shell = Robolectric.buildActivity(WebViewShell.class).setup().get();
        assertEquals(LoginActivity.class.getName(), started(shell));
        assertTrue(shell.isFinishing());
    }

    @Test
    public void logoutFromThePageEmptiesTheSessionAndOpensLogin() {
        WebViewShell shell = openShell().get();
        ((JsBridge) shadowOf(shell.webView).getJavascriptInterface("JSInterface")).logoutApp();
        assertEquals(0, SessionCookies.getInstance().getCookies().size());
        assertEquals(LoginActivity.class.getName(), started(shell));
    }

    @Test
    public void notificationReachingAnOpenShellIsHandedToThePage() {
        ActivityController<WebViewShell> shell = openShell();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(MyFirebaseMessagingServiceTest.dataMessage());
        PendingIntent opens = MyFirebaseMessagingServiceTest.notifications().getNotification(0).contentIntent;
        // Delivers the notification's saved intent to the shell that is already running, as a tap
        // on the notification would.
        shell.newIntent(shadowOf(opens).getSavedIntent());
        assertEquals("libEfp_handleNotification.handlePushNotification(\"F-42\")",
                shadowOf(shell.get().webView).getLastEvaluatedJavascript());
        assertEquals(new ArrayList<String>(), pending());
    }
}
