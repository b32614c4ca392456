/*
 * Lazily creates and returns one shared instance, which holds no state of its own.
 */
package tr.com.prisabex;

public class AppState {
    private static AppState instance = null;

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }
}
