/*
 * Turns incoming Firebase messages into system notifications. onMessageReceived takes a title,
 * body and body title either from the data payload, routed through the SessionInfo singleton, or
 * from the notification payload, and hands them to showNotification. showNotification appends each
 * body to the list saved under docNotification, plays a bundled sound and posts a notification
 * that opens WebViewShell. Extending MyFirebaseInstanceIDService gives this service the token
 * storing of onNewToken as well.
 */
package tr.com.prisabex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends MyFirebaseInstanceIDService {

    PreferencesStore prefHelper;
    ArrayList<String> pendingDocNotifications;

    /**
     * Bodies pile up across calls: the stored list is loaded, an empty one is swapped for a new
     * list, the body is appended and the whole list is saved back, so nothing here removes
     * entries.
     */
    private void showNotification(String messageTitle, String messageBody, String messageBodyTitle){
        //Bildirim yapısı için SP
        prefHelper = new PreferencesStore(getApplicationContext());

        //bekleyen doküman bildirimi var mı?..
        pendingDocNotifications = prefHelper.loadList("docNotification");

        //daha önceden kaydedilen bir bildirim yok ise yaratıyoruz
        if(pendingDocNotifications.size() == 0){
            pendingDocNotifications = new ArrayList<>();
        }

        //uygulamaya açılışta kullanmak için listeye kaydediyoruz..
        pendingDocNotifications.add(messageBody);

        //SP içine listemizi kaydediyoruz...
        prefHelper.saveList("docNotification", pendingDocNotifications);

        //Uygulamayı açan intent tanımlaması
        Intent intent = new Intent(this, WebViewShell.class);

        //Notification pending intent için tanımlanıyor...
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 1);

        //Notification builder yapılandırmasi ve icon secimi
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(messageTitle);
        notificationBuilder.setContentText(messageBodyTitle);
        notificationBuilder.setAutoCancel(true);
        // The pattern alternates off and on durations in milliseconds, starting with a wait.
        notificationBuilder.setVibrate(new long[]{500, 500, 500, 500});
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //bildirimimiz notification sesi çalıyor
        try {
            // Plays res/raw/notification directly through a Ringtone; any failure is only logged
            // and the notification is still posted.
            Uri notification = Uri.parse("android.resource://" + getPackageName() + "/raw/notification");
            Ringtone r = RingtoneManager.getRingtone(this, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Id 0 is reused, so a new notification replaces the one still shown rather than stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Mesaj data payload içerse...
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Mesaj data içeriği: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();

            JSONObject dataJson = new JSONObject(data);

            SessionInfo sessionInfo = SessionInfo.getInstance();

            try {
                // The data keys message, newId and messageBodyTitle go into SessionInfo's last
                // login time, last unsuccessful access and name, then are read back as title, body
                // and body title. A missing key throws JSONException after any earlier setters
                // ran, and showNotification still runs with whatever SessionInfo then returns.
                sessionInfo.setLastLoginTime((String)dataJson.get("message"));
                sessionInfo.setLastUnsuccessfulAccess((String)dataJson.get("newId"));
                sessionInfo.setName((String)dataJson.get("messageBodyTitle"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            showNotification(sessionInfo.getLastLoginTime(), sessionInfo.getLastUnsuccessfulAccess(), sessionInfo.getName());
        }

        // Mesaj notification payload içerse...
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Mesaj Notification Başlığı: " + remoteMessage.getNotification().getTitle() + " Mesaj Notification İçeriği: " + remoteMessage.getNotification().getBody());
            // The empty body title leaves the content text blank, while the body still goes into
            // the docNotification list.
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), "");
        }

    }
}
