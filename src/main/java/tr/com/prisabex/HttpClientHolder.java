/*
 * Hands out one DefaultHttpClient, built at class load, so all callers share its connections and
 * cookie store.
 */
package tr.com.prisabex;

import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientHolder {
    private final static DefaultHttpClient client = new DefaultHttpClient();
    public static DefaultHttpClient getClient() {
        return client;
    }
}
