/*
 * Stores each new Firebase messaging token in the app's default shared preferences under
 * deviceToken, the key LoginActivity reads back to send as pushNotificationToken at login.
 */
package tr.com.prisabex;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService{

    @Override
    public void onNewToken(String refreshToken) {
        Log.d("MyFirebaseIIDService","Token: "+ refreshToken);
        sendRegistrationToServer(refreshToken);
    }

    private void sendRegistrationToServer(String token){
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("deviceToken", token).apply();
    }
}
