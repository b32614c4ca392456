/*
 * Copies the cookies held by the shared HTTP client into the WebView cookie jar and records the
 * list in SessionCookies, so pages in a WebView send the session that native requests set up. The
 * first call captures the client's cookie store; later calls push that captured store back onto
 * the client before copying.
 */
package tr.com.prisabex;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class CookieSyncHelper {
    private Object lock;
    private CookieStore cookieStore;

    public CookieSyncHelper() {
        lock = new Object();
        cookieStore = null;
    }

    public void syncCookies(Context context) {
        DefaultHttpClient httpClient = HttpClientHolder.getClient();
        synchronized (lock) {
            // Whichever branch runs, cookieStore is non-null afterwards, which the getCookies call
            // below depends on.
            if (cookieStore == null) {
                cookieStore = httpClient.getCookieStore();
            } else {
                httpClient.setCookieStore(cookieStore);
            }
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        List<Cookie> cookies = cookieStore.getCookies();

        SessionCookies sessionCookies = SessionCookies.getInstance();

        // Existing WebView cookies are removed before the client's cookies are added, so stale
        // cookies from an earlier session are dropped.
        cookieManager.removeAllCookie();
        CookieSyncManager.createInstance(context);

        if (cookies != null) {
            String cookieString;
            for (Cookie cookie : cookies) {
                cookieString = cookie.getName() + "=" + cookie.getValue() + "; Domain=" + cookie.getDomain();
                cookieManager.setCookie(cookie.getDomain(), cookieString);
                // The same list reference is stored on every pass, so the result does not depend
                // on the iteration count; an empty list leaves SessionCookies unchanged.
                sessionCookies.setCookies(cookies);
                Log.d("CookieURL", cookie.getName() + "; Domain=" + cookie.getDomain());
            }
        }
    }
}
