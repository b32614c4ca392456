/*
 * Object exposed to page JavaScript; its logout method empties the shared session cookie list and
 * opens the login activity.
 */
package tr.com.prisabex;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;

import org.apache.http.cookie.Cookie;

public class JsBridge {

    Context context;
    SessionCookies session;

    public JsBridge(Context context) {
        session = SessionCookies.getInstance();
        this.context = context;
    }

    @JavascriptInterface
    public void logoutApp() {
        // An empty list, not null, so WebViewShell's size check treats the session as gone.
        session.setCookies(new ArrayList<Cookie>());
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }
}
