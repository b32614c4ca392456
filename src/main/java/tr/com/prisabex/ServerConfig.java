/*
 * Holds the server base URL to which request and page paths are appended.
 */
package tr.com.prisabex;

public class ServerConfig {
    public static String baseUrl = "https://portal.example";
}
