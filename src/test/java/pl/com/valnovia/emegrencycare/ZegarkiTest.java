/*
 * Robolectric tests of passing a signed-in state between the phone app and watches. Wear OS
 * messages and capability changes are handed straight to the listener service and to
 * StartActivity, while the Samsung accessory classes SA, SAAgent and SAPeerAgent hold the peers in
 * range and the messages each peer received. stanZegarka copies the sign-in keys from a phone that
 * has signed in into JSON and clears the preferences, so any key found afterwards came from the
 * message. SA.deviceSupported and SAAgent.peersInRange are static and shared between tests, which
 * is why the @After method resets them.
 */
package pl.com.valnovia.emegrencycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Jobs 16 and 17: Wear OS and Samsung watches. The run plays the watches.
@RunWith(RobolectricTestRunner.class)
public class ZegarkiTest {

    /**
     * IDMOBILE is copied too, so the asserts on it compare with the ANDROID_ID written at start.
     */
    private static final String[] KLUCZE = {"APLIKACJAAKTYWOWANA", "TOKEN_ENDPOINT", "CZYTOKENSWIEZY", "ID_TOKEN", "ACCESS_TOKEN",
            "REFRESH_TOKEN", "TOKEN_TYPE", "KEEPALIVEINTERVAL", "TRACKINGINTERVAL", "SOSPHONENUMBER", "IDMOBILE"};

    @After
    public void zegarekOdchodzi() {
        SA.deviceSupported = false;
        SAAgent.peersInRange.clear();
    }

    // What a signed-in watch holds, taken from a phone that signed in, which then forgets it.
    private static String stanZegarka() throws Exception {
        JSONObject stan = new JSONObject();
        for (String k : KLUCZE) stan.put(k, Urzadzenie.prefs().getString(k, ""));
        // Clearing after the copy makes any value found later come from the message, not from the
        // earlier sign-in.
        Urzadzenie.prefs().edit().clear().commit();
        return stan.toString();
    }

    /**
     * A MessageEvent on the verify path, carrying the JSON as UTF-8 bytes from node zegarek-1.
     */
    private static MessageEvent wiadomosc(String json) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return "/verify_remote_valnovia_phone_app"; }
            public byte[] getData() { return json.getBytes(StandardCharsets.UTF_8); }
            public String getSourceNodeId() { return "zegarek-1"; }
        };
    }

    private static CapabilityInfo zdolnosc(Set<Node> wezly) {
        return new CapabilityInfo() {
            public String getName() { return "verify_remote_valnovia_wear_app"; }
            public Set<Node> getNodes() { return wezly; }
        };
    }

    @Test
    public void zegarekWearOsPrzekazujeLogowanie() throws Exception {
        StartActivity a = Urzadzenie.start();
        Urzadzenie.aktywuj(a);
        String refresh = Urzadzenie.prefs().getString("REFRESH_TOKEN", "");
        String stan = stanZegarka();

        // The listener service must restore the sign-in, keeping the refresh token that was
        // copied.
        Robolectric.setupService(MessageLayerListenerService.class).onMessageReceived(wiadomosc(stan));
        assertEquals("TAK", Urzadzenie.prefs().getString("APLIKACJAAKTYWOWANA", ""));
        assertEquals(refresh, Urzadzenie.prefs().getString("REFRESH_TOKEN", ""));

        Urzadzenie.prefs().edit().clear().commit();
        // The same message is then delivered to StartActivity after a second clear.
        a.onMessageReceived(wiadomosc(stan));
        assertEquals("a1b2c3d4e5f60718", Urzadzenie.prefs().getString("IDMOBILE", ""));

        // the next start acts on it: signed in, tokens refreshed with the watch's refresh token
        StartActivity b = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The wait ends when REFRESH_TOKEN differs from the watch's one, which shows that it was
        // used for a refresh; the login layout must stay invisible and the panic button become
        // clickable.
        Urzadzenie.czekaj(() -> !refresh.equals(Urzadzenie.prefs().getString("REFRESH_TOKEN", "")));
        assertEquals(View.INVISIBLE, b.findViewById(R.id.login_constraint_layout).getVisibility());
        Urzadzenie.czekaj(() -> b.findViewById(R.id.imageButton_panic_alert).isClickable());
    }

    @Test
    public void sprawdzenieAplikacjiNaZegarkuWearOs() {
        StartActivity a = Urzadzenie.start();
        Node zegarek = new Node() {
            public String getId() { return "zegarek-1"; }
            public String getDisplayName() { return "Zegarek"; }
            public boolean isNearby() { return true; }
        };
        // One node sets CZYAPKANAWEAROS true and an empty set sets it false; each assert uses the
        // opposite default.
        a.onCapabilityChanged(zdolnosc(Collections.singleton(zegarek)));
        assertTrue(Urzadzenie.prefs().getBoolean("CZYAPKANAWEAROS", false));
        a.onCapabilityChanged(zdolnosc(Collections.emptySet()));
        assertFalse(Urzadzenie.prefs().getBoolean("CZYAPKANAWEAROS", true));
    }

    @Test
    public void zegarekSamsung() throws Exception {
        // Set before start so the app finds a supported device with one peer already in range.
        SA.deviceSupported = true;
        SAPeerAgent zegarek = new SAPeerAgent("galaxy-watch-1");
        SAAgent.peersInRange.add(zegarek);
        StartActivity a = Urzadzenie.start();
        Urzadzenie.czekaj(() -> "TAK".equals(Urzadzenie.prefs().getString("SAMSUNGWEAROBECNY", "")));
        // The peer's first message is checked by its exact JSON text.
        Urzadzenie.czekaj(() -> zegarek.received.contains("{\"HELLOGALAXY\":\"0\"}"));

        // Writing WYSLIJWIADOMOSCDOTIZEN queues a message that is expected to reach the peer,
        // after which the key must be removed.
        Urzadzenie.prefs().edit().putString("WYSLIJWIADOMOSCDOTIZEN", "{\"KOMENDAZPUSHDLAWEAROS\":\"1\"}").commit();
        Urzadzenie.czekaj(() -> zegarek.received.contains("{\"KOMENDAZPUSHDLAWEAROS\":\"1\"}"));
        assertFalse(Urzadzenie.prefs().contains("WYSLIJWIADOMOSCDOTIZEN"));

        Urzadzenie.aktywuj(a);
        String stan = stanZegarka();
        // The watch's reply carries the copied state and must restore the sign-in on the phone.
        zegarek.sendToPhone(stan.getBytes(StandardCharsets.UTF_8));
        assertEquals("TAK", Urzadzenie.prefs().getString("APLIKACJAAKTYWOWANA", ""));
        assertEquals("a1b2c3d4e5f60718", Urzadzenie.prefs().getString("IDMOBILE", ""));

        // the watch goes out of range: the send fails with the code the service logs
        SAAgent.peersInRange.clear();
        // With no peer in range the send is expected to fail and be logged under tag SAM SERVICE
        // with the failure text below.
        Urzadzenie.prefs().edit().putString("WYSLIJWIADOMOSCDOTIZEN", "{\"KOMENDAZPUSHDLAWEAROS\":\"3\"}").commit();
        Urzadzenie.czekaj(() -> ShadowLog.getLogsForTag("SAM SERVICE").stream()
                .anyMatch(l -> l.msg.contains("FAILURE[ 1793 ] : PEER_AGENT_UNREACHABLE")));
    }

    @Test
    public void wiadomoscCzekaNaZegarekSamsung() {
        SA.deviceSupported = true;
        Urzadzenie.start();
        Urzadzenie.czekaj(() -> "NIE".equals(Urzadzenie.prefs().getString("SAMSUNGWEAROBECNY", "")));
        Urzadzenie.prefs().edit().putString("WYSLIJWIADOMOSCDOTIZEN", "{\"KOMENDAZPUSHDLAWEAROS\":\"1\"}").commit();
        // Ten seconds of looper time with no peer found must leave the queued key in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(Urzadzenie.prefs().contains("WYSLIJWIADOMOSCDOTIZEN"));

        // the watch comes in range and is found: the message waiting for it is delivered
        SAPeerAgent zegarek = new SAPeerAgent("galaxy-watch-1");
        SAAgent.peersInRange.add(zegarek);
        // findPeers on a newly bound service finds the peer just added, and the waiting message is
        // then delivered.
        Urzadzenie.samsung().findPeers();
        Urzadzenie.czekaj(() -> zegarek.received.contains("{\"KOMENDAZPUSHDLAWEAROS\":\"1\"}"));
    }

    @Test
    public void bezTelefonuSamsungaAplikacjaDziala() {
        // Without setting SA.deviceSupported, start must still reach NIE for the watch and show an
        // eight-digit code.
        StartActivity a = Urzadzenie.start();
        Urzadzenie.czekaj(() -> "NIE".equals(Urzadzenie.prefs().getString("SAMSUNGWEAROBECNY", "")));
        Urzadzenie.kodUzytkownika(a);
    }
}
