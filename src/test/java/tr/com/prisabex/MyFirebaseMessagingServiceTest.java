/*
 * Reaches the app's Firebase messaging service the way Firebase would, by resolving the manifest's
 * MESSAGING_EVENT service instead of naming the class. Its callbacks are then called directly with
 * built RemoteMessages and tokens. Results are read from the pending list kept in PreferencesStore
 * and from the notifications that Robolectric's NotificationManager recorded. For tokens, they are
 * read from what PortalStub stored at the next login.
 */
package tr.com.prisabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class MyFirebaseMessagingServiceTest extends PortalTest {

    /** The one service that the manifest registers for Firebase's messaging events, as Firebase finds it. */
    @SuppressWarnings("unchecked")
    static FirebaseMessagingService registeredService() throws ClassNotFoundException {
        // setPackage keeps the query to this app's own components.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(getApplication().getPackageName());
        List<ResolveInfo> services = getApplication().getPackageManager().queryIntentServices(event, 0);
        // Failing on zero or several matches keeps the test from running an arbitrary service.
        assertEquals(1, services.size());
        Class<?> type = Class.forName(services.get(0).serviceInfo.name);
        // setupService creates the service and runs onCreate before any callback is made.
        return (FirebaseMessagingService) Robolectric.setupService((Class<? extends Service>) type);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static RemoteMessage dataMessage() {
        // A data-only message. The test expects message as the title, messageBodyTitle as the text
        // and newId as the entry kept in the pending list.
        return new RemoteMessage.Builder("portal").addData("message", "Yeni fatura").addData("newId", "F-42")
                .addData("messageBodyTitle", "Fatura F-42 geldi").build();
    }

    @Test
    public void dataMessageIsKeptAndPostedAsANotificationThatOpensTheShell() throws Exception {
        registeredService().onMessageReceived(dataMessage());

        assertEquals(Arrays.asList("F-42"), pending());
        Notification notification = notifications().getNotification(0);
        assertEquals("Yeni fatura", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Fatura F-42 geldi", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // The mask tests that one bit, whatever other flags are set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertArrayEquals(new long[]{500, 500, 500, 500}, notification.vibrate);
        // Robolectric's shadow of the PendingIntent returns the intent it wraps, whose target must
        // be the shell.
        assertEquals(WebViewShell.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notificationPayloadIsAppendedAndReplacesThePostedOne() throws Exception {
        FirebaseMessagingService service = registeredService();
        service.onMessageReceived(dataMessage());
        Bundle payload = new Bundle();
        // These gcm.n. keys are the form in which RemoteMessage carries a notification payload,
        // and gcm.n.e set to 1 marks one as present. getNotification() then gives this title and
        // body.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Duyuru");
        payload.putString("gcm.n.body", "Bakım bu gece");
        service.onMessageReceived(new RemoteMessage(payload));

        // The payload's body is appended after the earlier id. Only one notification stays posted,
        // now with the second title.
        assertEquals(Arrays.asList("F-42", "Bakım bu gece"), pending());
        assertEquals(1, notifications().size());
        assertEquals("Duyuru", notifications().getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void newTokenIsKeptAndSentWithTheNextLogin() throws Exception {
        registeredService().onNewToken("device-token-7");
        // The token is kept under the key deviceToken. It is then expected as the next login's
        // pushNotificationToken parameter, which PortalStub records per username.
        assertEquals("device-token-7", new PreferencesStore(getApplication()).getDeviceToken("deviceToken"));

        login(openLogin(), "demo", "demo123");
        assertEquals("device-token-7", portal.pushTokens.get("demo"));
    }
}
