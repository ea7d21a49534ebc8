/*
 * Robolectric tests of the push path. The test plays Firebase Cloud Messaging by calling
 * onNewToken or onMessageReceived on a freshly set-up PushNotificatonsBackgroundService, after
 * queuing commands and configuration on the test server. A command counts as done once the
 * server's committed list grows, and komenda waits for that. The watch fields on SA and SAAgent
 * are static, so the @After method resets them before the next test.
 */
package pl.com.valnovia.emegrencycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Jobs 14 and 15: the push token, and commands by push. The run plays Firebase Cloud Messaging.
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String ID = "a1b2c3d4e5f60718";

    @After
    public void zegarekOdchodzi() {
        SA.deviceSupported = false;
        SAAgent.peersInRange.clear();
    }

    private static void push() {
        // Each call sets up a new service instance and hands it a getCommands data message stamped
        // with the current time.
        Robolectric.setupService(PushNotificatonsBackgroundService.class).onMessageReceived(new RemoteMessage.Builder("gateway@fcm")
                .addData("ActionType", "getCommands").addData("Timestamp", String.valueOf(System.currentTimeMillis())).build());
    }

    private static int zatwierdzone() {
        String c = Urzadzenie.serwer("GET", "/stand-in/committed", null);
        // Removing every quoted "idMobile" key and subtracting the lengths yields ten characters
        // per occurrence, so two committed commands give 20. Callers only compare these values, so
        // the factor does not matter.
        return c.length() - c.replace("\"idMobile\"", "").length();
    }

    private static void komenda(int typ) {
        Urzadzenie.serwer("POST", "/stand-in/commands?idMobile=" + ID + "&type=" + typ, "");
        // The count is taken before the push, so a commit that the push makes quickly cannot be
        // missed.
        int przed = zatwierdzone();
        push();
        Urzadzenie.czekaj(() -> zatwierdzone() > przed);
    }

    @Test
    public void nowyTokenWysylaAktywacjeIKonfiguracjeZnowu() {
        StartActivity a = Urzadzenie.start();
        Urzadzenie.aktywuj(a);
        Urzadzenie.serwer("POST", "/stand-in/config?idMobile=" + ID, "{\"keepAliveInterval\":300,\"trackingInterval\":30,"
                + "\"sosPhoneNumber\":\"+48112000112\",\"securityCode\":\"9999\",\"alarmPhones\":\"+48112000112\",\"idMobile\":\"" + ID + "\"}");
        // The configuration queued just before this lets the test see that a new token resends
        // both the activation and the configuration request: SECURITYCODE becomes 9999 and
        // TRACKINGINTERVAL becomes 30.
        Robolectric.setupService(PushNotificatonsBackgroundService.class).onNewToken("push-token-2");
        assertEquals("push-token-2", Urzadzenie.prefs().getString("FIREBASE_TOKEN", ""));
        Urzadzenie.czekaj(() -> Urzadzenie.serwer("GET", "/stand-in/activations", null).contains("push-token-2"));
        Urzadzenie.czekaj(() -> "9999".equals(Urzadzenie.prefs().getString("SECURITYCODE", "")));
        assertEquals("30", Urzadzenie.prefs().getString("TRACKINGINTERVAL", ""));
    }

    @Test
    public void komendyZPushWykonaneIZatwierdzone() {
        Urzadzenie.telefonZPozycja(52.2297, 21.0122);
        // a Samsung watch is paired and in range
        SA.deviceSupported = true;
        SAPeerAgent zegarek = new SAPeerAgent("galaxy-watch-1");
        SAAgent.peersInRange.add(zegarek);
        StartActivity a = Urzadzenie.start();
        Urzadzenie.aktywuj(a);

        // Command 1 must produce event 13 once, forward the command as JSON to the watch in range,
        // and send the phone's position.
        komenda(1);
        Urzadzenie.czekaj(() -> Urzadzenie.ile(13) == 1);
        // handed on to the Samsung watch through the outbox
        Urzadzenie.czekaj(() -> zegarek.received.contains("{\"KOMENDAZPUSHDLAWEAROS\":\"1\"}"));
        assertTrue(Urzadzenie.zdarzenia().contains("\"lat\":52.2297"));

        komenda(2);
        Urzadzenie.czekaj(() -> Urzadzenie.ile(2) == 1 && "TAK".equals(Urzadzenie.prefs().getString("TRACKINGSTARTEDBYAPI", "")));
        Urzadzenie.czekaj(() -> "TAK".equals(Urzadzenie.prefs().getString("ODPAL_LOCATION_BACKGROUND_SERVICE", ""))
                && Urzadzenie.uruchomiono(RefreshLocationBackgroundService.class));
        // Robolectric only records started services, so the test runs
        // RefreshLocationBackgroundService itself to check that tracking gets turned on.
        Robolectric.buildService(RefreshLocationBackgroundService.class).create().startCommand(0, 1);
        assertTrue(Urzadzenie.prefs().getBoolean("CZYWLACZONESLEDZENIE", false));

        // Command 3 stops tracking, which is reported as event 4.
        komenda(3);
        Urzadzenie.czekaj(() -> Urzadzenie.ile(4) == 1);
        assertEquals(false, Urzadzenie.prefs().getBoolean("CZYWLACZONESLEDZENIE", true));

        Urzadzenie.serwer("POST", "/stand-in/config?idMobile=" + ID, "{\"keepAliveInterval\":300,\"trackingInterval\":60,"
                + "\"sosPhoneNumber\":\"+48999\",\"securityCode\":\"4321\",\"alarmPhones\":\"+48112000112\",\"idMobile\":\"" + ID + "\"}");
        // Command 4 must fetch the configuration queued above again, which shows up as the new SOS
        // number.
        komenda(4);
        Urzadzenie.czekaj(() -> "+48999".equals(Urzadzenie.prefs().getString("SOSPHONENUMBER", "")));
        String c = Urzadzenie.serwer("GET", "/stand-in/committed", null);
        assertTrue(c, c.contains("\"type\":1") && c.contains("\"type\":2") && c.contains("\"type\":3") && c.contains("\"type\":4"));
    }

    @Test
    public void wTleBezZgodyNaLokalizacjeWTlePowiadomienie() {
        StartActivity a = Urzadzenie.start();
        Urzadzenie.aktywuj(a);
        // With APKAWTLECZYNIE set to TAK and no telefonZPozycja call, command 1 yields the
        // permissions notification under id 0 and sends no event 13.
        Urzadzenie.prefs().edit().putString("APKAWTLECZYNIE", "TAK").commit();
        Urzadzenie.serwer("POST", "/stand-in/commands?idMobile=" + ID + "&type=1", "");
        push();
        NotificationManager nm = (NotificationManager) Urzadzenie.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Urzadzenie.czekaj(() -> shadowOf(nm).getNotification(0) != null);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals(a.getString(R.string.uprawnienia_powiadomienie_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, Urzadzenie.ile(13));
    }
}
