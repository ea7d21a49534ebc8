/*
 * Robolectric tests of sending an SOS. They cover the panic button with position, mobile network
 * and phone data, the case after a permission request, a screen closed before the reply, and the
 * home-screen widget. Each outcome is read from the toast shown, the events recorded, and the
 * shared preferences. A server status of 500 and bezSieci produce the two failure toasts, which
 * both entry points must show.
 */
package pl.com.valnovia.emegrencycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

// Jobs 10, 11 and 18: SOS from the panic button and from the widget, phone data.
@RunWith(RobolectricTestRunner.class)
public class SosTest {

    @Test
    public void sosZPozycjaGsmIDanymiTelefonu() {
        Urzadzenie.telefonZPozycja(52.2297, 21.0122);
        StartActivity a = Urzadzenie.start();
        View sos = a.findViewById(R.id.imageButton_panic_alert);
        // The button stays unclickable until the app is activated, and becomes clickable
        // afterwards.
        Urzadzenie.czekaj(() -> !sos.isClickable());
        Urzadzenie.aktywuj(a);
        Urzadzenie.czekaj(sos::isClickable);

        // phone data: GetTechData stored it, BatteryService keeps the battery current
        assertEquals(Build.MANUFACTURER, Urzadzenie.prefs().getString("MARKA", ""));
        assertEquals(Build.MODEL, Urzadzenie.prefs().getString("MODEL", ""));
        assertEquals(Build.VERSION.RELEASE, Urzadzenie.prefs().getString("OSINFO", ""));
        assertTrue(Urzadzenie.uruchomiono(BatteryService.class));
        // The app's own start of BatteryService is only recorded, so the test sets up an instance
        // whose receiver turns the battery broadcast into PROCENTBATERII 35 and LADOWANIEBATERII
        // true.
        Robolectric.setupService(BatteryService.class);
        Urzadzenie.bateria(35, BatteryManager.BATTERY_STATUS_CHARGING);
        Urzadzenie.czekaj(() -> Urzadzenie.prefs().getInt("PROCENTBATERII", 0) == 35);
        assertTrue(Urzadzenie.prefs().getBoolean("LADOWANIEBATERII", false));

        // the phone last saw GPS off: the tap notices it is back on (event 7)
        Urzadzenie.prefs().edit().putString("GPSWLACZONY", "NIE").commit();
        sos.performClick();
        // With GPSWLACZONY at NIE beforehand, one tap sends event 7 for GPS back on and event 1,
        // each once.
        Urzadzenie.czekaj(() -> Urzadzenie.ile(7) == 1 && Urzadzenie.ile(1) == 1);
        Urzadzenie.czekaj(() -> a.getString(R.string.sos_alert_was_send).equals(Urzadzenie.toast()));
        assertEquals("TAK", Urzadzenie.prefs().getString("GPSWLACZONY", ""));
        String z = Urzadzenie.zdarzenia();
        assertTrue(z, z.contains("\"lat\":52.2297") && z.contains("\"lon\":21.0122"));
        // The event must carry the mobile network codes and the assistance number, with the
        // battery fields in this exact order right before the brand.
        assertTrue(z, z.contains("\"mcc\":260") && z.contains("\"mnc\":1") && z.contains("\"assistancePhoneNumber\":\"+48112000112\""));
        assertTrue(z, z.contains("\"batteryLevel\":35,\"isCharging\":true,\"brand\":\"" + Build.MANUFACTURER + "\""));
        // The tap also stored the user's phone number under NUMERTELEFONUUZYTKOWNIKA.
        assertEquals("+48500100200", Urzadzenie.prefs().getString("NUMERTELEFONUUZYTKOWNIKA", ""));

        // A 500 from the server gives no_sos_alert_send, and no network gives no_net_connection.
        Urzadzenie.serwer("POST", "/stand-in/status?code=500", "");
        sos.performClick();
        Urzadzenie.czekaj(() -> a.getString(R.string.no_sos_alert_send).equals(Urzadzenie.toast()));

        Urzadzenie.bezSieci();
        sos.performClick();
        Urzadzenie.czekaj(() -> a.getString(R.string.no_net_connection).equals(Urzadzenie.toast()));
    }

    @Test
    public void sosBezZgodyPytaOUprawnienia() {
        StartActivity a = Urzadzenie.start();
        Urzadzenie.aktywuj(a);
        // Without telefonZPozycja first, the tap asks for consent, and accepting requests
        // CALL_PHONE as the first permission.
        a.findViewById(R.id.imageButton_panic_alert).performClick();
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Urzadzenie.czekaj(() -> shadowOf(a).getLastRequestedPermission() != null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest prosba = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, prosba.requestedPermissions[0]);

        // the person grants them: the answer reaches the fragment, which sends the SOS
        Urzadzenie.telefonZPozycja(52.2297, 21.0122);
        // The result is passed in by hand with the request's own code. A new int array is all
        // zeros, which is PERMISSION_GRANTED, so every permission counts as granted and the
        // fragment goes on to send.
        a.onRequestPermissionsResult(prosba.requestCode, prosba.requestedPermissions, new int[prosba.requestedPermissions.length]);
        Urzadzenie.czekaj(() -> Urzadzenie.zdarzenia().contains("\"mcc\":260"));
    }

    @Test
    public void odpowiedzNaSosPoZamknieciuEkranu() {
        Urzadzenie.telefonZPozycja(52.2297, 21.0122);
        ActivityController<StartActivity> ekran = Urzadzenie.uruchom();
        Urzadzenie.aktywuj(ekran.get());
        View sos = ekran.get().findViewById(R.id.imageButton_panic_alert);
        Urzadzenie.czekaj(sos::isClickable);
        sos.performClick();
        // the SOS goes out a second after the tap; the person leaves the app before the reply
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ekran.pause().stop().destroy();
        // The send must still be counted and logged under EVENTS API POWODZENIE after the screen
        // is gone.
        Urzadzenie.czekaj(() -> Urzadzenie.ile(1) == 1 && !ShadowLog.getLogsForTag("EVENTS API POWODZENIE").isEmpty());
        // Another half second of real time keeps the test running while any late reply handling
        // finishes.
        long koniec = System.currentTimeMillis() + 500;
        Urzadzenie.czekaj(() -> System.currentTimeMillis() > koniec);
    }

    @Test
    public void sosZWidgetu() {
        StartActivity a = Urzadzenie.start();
        Urzadzenie.aktywuj(a);
        // Each widget start builds a new StartActivity with STARTZWIDGETU at TAK; the first one,
        // with the app activated, sends the SOS.
        Robolectric.buildActivity(StartActivity.class, new Intent(a, StartActivity.class).putExtra("STARTZWIDGETU", "TAK")).setup();
        Urzadzenie.czekaj(() -> Urzadzenie.ile(1) > 0 && a.getString(R.string.sos_alert_was_send).equals(Urzadzenie.toast()));

        // the gateway refuses it, or there is no network: the person is told it was not sent
        Urzadzenie.serwer("POST", "/stand-in/status?code=500", "");
        Robolectric.buildActivity(StartActivity.class, new Intent(a, StartActivity.class).putExtra("STARTZWIDGETU", "TAK")).setup();
        Urzadzenie.czekaj(() -> a.getString(R.string.no_sos_alert_send).equals(Urzadzenie.toast()));
        Urzadzenie.bezSieci();
        Robolectric.buildActivity(StartActivity.class, new Intent(a, StartActivity.class).putExtra("STARTZWIDGETU", "TAK")).setup();
        // This toast is checked without waiting, so it must already be shown by the end of setup.
        assertEquals(a.getString(R.string.no_net_connection), Urzadzenie.toast());

        // With the app no longer activated, the widget only shows widget_activation_info, and
        // ile(1) still reads one after all the later starts.
        Urzadzenie.prefs().edit().putString("APLIKACJAAKTYWOWANA", "NIE").commit();
        Robolectric.buildActivity(StartActivity.class, new Intent(a, StartActivity.class).putExtra("STARTZWIDGETU", "TAK")).setup();
        assertEquals(a.getString(R.string.widget_activation_info), Urzadzenie.toast());
        assertEquals(1, Urzadzenie.ile(1));
    }
}
