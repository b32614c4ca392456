/*
 * WebView callbacks that keep the page in step with app-side data. When a page starts loading, the
 * cookies held in SessionCookies are written into the WebView cookie jar. When it finishes, the
 * stored device token and any notifications queued under the docNotification preference are passed
 * to page JavaScript, and the queue is then emptied. Links the page follows are loaded in the same
 * WebView.
 */
package tr.com.prisabex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import org.json.JSONObject;

public class CustomWebViewClient extends WebViewClient {
    PreferencesStore preferences;
    Context context;
    SessionCookies session;
    String deviceToken;
    ArrayList<String> notifications;

    public CustomWebViewClient(Context context) {
        // Called only so that the shared SessionInfo instance exists; the returned object is
        // discarded.
        SessionInfo.getInstance();
        this.session = SessionCookies.getInstance();
        this.context = context;
    }

    /** Remote debugging of the web views is on only in a debuggable build. */
    static boolean debuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // set device token on every page finishes loading
        preferences = new PreferencesStore(this.context);
        // PreferencesStore returns the "No Device Token" literal when the key is absent, so the
        // check below skips the call until a token has been stored.
        deviceToken = preferences.getDeviceToken("deviceToken");
        if (!deviceToken.equals("No Device Token")) {
            // JSONObject.quote wraps the token in double quotes and escapes it, so it enters the
            // script as a JavaScript string literal; the call has effect only if the page defines
            // setDeviceToken.
            view.evaluateJavascript("setDeviceToken(" + JSONObject.quote(deviceToken) + ")", null);
        }

        // When nothing is stored, loadList gives an empty list and the loop below does nothing.
        notifications = preferences.loadList("docNotification");
        view.setWebContentsDebuggingEnabled(debuggable(context));

        // handle pending notifications
        for (String notification : notifications) {
            view.evaluateJavascript("libEfp_handleNotification.handlePushNotification(" + JSONObject.quote(notification) + ")", null);
            view.setWebContentsDebuggingEnabled(debuggable(context));
        }
        // Saving the emptied list writes an empty string, so notifications passed to this page are
        // not passed again on the next page load.
        notifications.clear();
        preferences.saveList("docNotification", notifications);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.i("WEB_VIEW_TEST", "Sayfa Başladı");
        super.onPageStarted(view, url, favicon);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Null until a login or sync stores cookies; the empty list that JsBridge stores on logout
        // makes the loop skip.
        if (session.getCookies() != null) {
            for (int i = 0; i < session.getCookies().size(); i++) {
                System.out.print("Cookie Name: " + this.session.getCookies().get(i).getName() + "\n");
                // Each cookie is rebuilt as "name=value; Domain=domain" and set against its own
                // domain.
                String cookieString = this.session.getCookies().get(i).getName() + "=" + this.session.getCookies().get(i).getValue() + "; Domain=" + this.session.getCookies().get(i).getDomain();
                cookieManager.setCookie(this.session.getCookies().get(i).getDomain(), cookieString);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView viewer, String url) {
        System.out.println("shouldOverrideUrlLoading: " + url);
        // Returning true after loading the URL here tells the WebView not to handle the link
        // itself, so followed links open in this WebView rather than in another app.
        viewer.loadUrl(url);
        viewer.setWebContentsDebuggingEnabled(debuggable(context));
        return true;
    }

}
