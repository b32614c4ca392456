/*
 * Process-wide holder for the session cookie list, read by the WebView code and written by the
 * cookie-copying code and JsBridge; null means no list was ever stored, and JsBridge stores an
 * empty list on logout.
 */
package tr.com.prisabex;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class SessionCookies {
    private static SessionCookies instance = null;

    List<Cookie> cookies;

    public static SessionCookies getInstance() {
        if (instance == null) {
            instance = new SessionCookies();
        }
        return instance;
    }

    public List<Cookie> getCookies() {
        return this.cookies;
    }

    /**
     * Keeps the given list reference itself, so later changes to that list show up here.
     */
    public void setCookies(List<Cookie> cookies) {
        this.cookies = cookies;
    }
}
