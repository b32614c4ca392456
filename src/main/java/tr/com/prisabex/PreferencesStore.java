/*
 * Wraps the app's default SharedPreferences. It stores a string list as a single string joined
 * with ",," and reads the device token with a fallback literal.
 */
package tr.com.prisabex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class PreferencesStore {
    private SharedPreferences preferences;

    public PreferencesStore(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void requireNonNullKey(String key) {
        if (key == null) {
            throw new NullPointerException();
        }
    }

    public void saveList(String key, ArrayList<String> array) {
        requireNonNullKey(key);
        String[] arr = array.toArray(new String[array.size()]);
        // An element that itself contains ",," comes back as several elements on load; an empty
        // list is stored as an empty string.
        preferences.edit().putString(key, TextUtils.join(",,", arr)).apply();
    }

    public ArrayList<String> loadList(String key) {
        // Pattern.quote is needed because TextUtils.split treats its separator as a regex; for
        // example "a,,b" loads as [a, b], and an empty or missing value loads as an empty list.
        String[] arr = TextUtils.split(preferences.getString(key, ""), Pattern.quote(",,"));
        return new ArrayList<String>(Arrays.asList(arr));
    }

    public String getDeviceToken(String key) {
        // Callers compare the result against this fallback literal to tell that no token is
        // stored.
        return preferences.getString(key,"No Device Token");
    }
}
