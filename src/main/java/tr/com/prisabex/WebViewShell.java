/*
 * Main screen hosting the portal page in a WebView. On create it sends the user to the login
 * screen when SessionCookies holds no cookies; otherwise it enables JavaScript and DOM storage,
 * exposes JsBridge to the page as JSInterface, loads the mobile page and installs
 * CustomWebViewClient. When a new intent arrives, notifications queued in preferences are passed
 * to the current page straight away and the queue is emptied.
 */
package tr.com.prisabex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("JavascriptInterface")

public class WebViewShell extends Activity {

    WebView webView;
    JsBridge jsInterface;
    PreferencesStore preferences;
    ArrayList<String> pendingNotifications;
    SessionCookies session;

    public WebViewShell() {
        session = SessionCookies.getInstance();
    }

    /**
     * With handToPage false it only reloads the queue into pendingNotifications. With true and a
     * non-empty queue, it runs each entry through the page's notification handler, saves an empty
     * queue and installs a fresh CustomWebViewClient.
     */
    private void handlePendingNotifications(boolean handToPage) {
        pendingNotifications = preferences.loadList("docNotification");
        // The size check keeps the client and the stored preference untouched when nothing is
        // queued.
        if (pendingNotifications.size() > 0 && handToPage) {
            for (String notification : pendingNotifications) {
                webView.evaluateJavascript("libEfp_handleNotification.handlePushNotification(" + JSONObject.quote(notification) + ")", null);
                webView.setWebContentsDebuggingEnabled(CustomWebViewClient.debuggable(this));
            }
            pendingNotifications.clear();
            preferences.saveList("docNotification", pendingNotifications);
            webView.setWebViewClient(new CustomWebViewClient(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);

        // return to login page if session null
        if (session.getCookies() == null || session.getCookies().size() == 0) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            finish();
        } else {    // load shell if session info is not null
            webView = findViewById(R.id.myWebView);
            preferences = new PreferencesStore(getApplicationContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            jsInterface = new JsBridge(this);

            // Page scripts reach JsBridge's annotated methods through this name, for example
            // JSInterface.logoutApp().
            webView.addJavascriptInterface(jsInterface, "JSInterface");
            webView.loadUrl(ServerConfig.baseUrl + "/mobil-side/");
            webView.setWebViewClient(new CustomWebViewClient(this));
            // Passing false leaves queued notifications for CustomWebViewClient.onPageFinished to
            // deliver once the page has loaded.
            handlePendingNotifications(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key is swallowed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false without calling super keeps Back from finishing this activity and
            // returning to earlier screens.
            return false;
        }

        // Any other key gets the default system behavior
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent from now on.
        setIntent(intent);

        // Passes queued notifications to the current page now, rather than waiting for the next
        // onPageFinished.
        handlePendingNotifications(true);
    }

}
