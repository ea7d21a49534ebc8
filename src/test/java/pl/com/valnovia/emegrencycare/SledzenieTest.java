/*
 * Robolectric tests of the tracking tab. They cover starting and stopping tracking from the
 * button, and fixes reaching the sent events and the map. They also cover the PIN asked for when
 * the gateway started tracking, the events sent when GPS goes off and on, the consent and GPS
 * dialogs, and closing the screen partway through its lifecycle. zalogowanyNaSledzeniu gives most
 * tests an activated app on that tab, and pozycja injects a fix through the shadow
 * LocationManager. Robolectric only records background service starts, so the tests build and
 * start RefreshLocationBackgroundService by hand where its work matters.
 */
package pl.com.valnovia.emegrencycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

// Jobs 12 and 13: tracking by the user, the map, the PIN, GNSS on/off.
@RunWith(RobolectricTestRunner.class)
public class SledzenieTest {

    private static StartActivity zalogowanyNaSledzeniu() {
        Urzadzenie.telefonZPozycja(52.2297, 21.0122);
        // Storage permission is granted before the activity starts, so the first consent check
        // already sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity a = Urzadzenie.start();
        Urzadzenie.aktywuj(a);
        ((BottomNavigationView) a.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_tracking);
        // the screen has read the consents once it hides the position line
        Urzadzenie.czekaj(() -> a.findViewById(R.id.trackingMapTitleText) != null
                && a.findViewById(R.id.trackingMapTitleText).getVisibility() == View.INVISIBLE);
        return a;
    }

    private static void pozycja(double lat, double lon) {
        // The fix is stamped with the current time, and simulateLocation hands it to the listeners
        // registered for the GPS provider.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Urzadzenie.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void sledzenieWlaczoneMapaIWylaczone() {
        StartActivity a = zalogowanyNaSledzeniu();
        // The first press turns tracking on, which is reported once as event 11.
        a.findViewById(R.id.buttonTrackingInSignOut2).performClick();
        Urzadzenie.czekaj(() -> Urzadzenie.ile(11) == 1);
        assertTrue(Urzadzenie.prefs().getBoolean("CZYWLACZONESLEDZENIE", false));
        assertTrue(Urzadzenie.uruchomiono(RefreshLocationBackgroundService.class));
        // Clearing the record first means any service start seen afterwards comes from the service
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildService(RefreshLocationBackgroundService.class).create().startCommand(0, 1);
        // started once: it does not start itself again
        assertFalse(Urzadzenie.uruchomiono(RefreshLocationBackgroundService.class));

        pozycja(52.2400, 21.0200);
        // A fix at 52.24 must reach the sent events as event 3.
        Urzadzenie.czekaj(() -> Urzadzenie.ile(3) > 0);
        assertTrue(Urzadzenie.zdarzenia().contains("\"lat\":52.24"));

        // the map follows the new position, and keeps no more listeners as the seconds pass
        MapView mapa = a.findViewById(R.id.mapView);
        Urzadzenie.czekaj(() -> mapa.getVisibility() == View.VISIBLE && mapa.getOverlays().size() == 1
                && ((Marker) mapa.getOverlays().get(0)).getPosition().getLatitude() == 52.24);
        LocationManager lm = (LocationManager) Urzadzenie.context().getSystemService(Context.LOCATION_SERVICE);
        // Five seconds of main-looper time give any periodic refresh a chance to run; an equal
        // request count afterwards shows that no listener was added.
        int sluchacze = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(sluchacze, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(a.getString(R.string.tracking_map), ((TextView) a.findViewById(R.id.trackingMapTitleText)).getText().toString());
        // The label switching to disable_tracking means the next press stops tracking.
        Urzadzenie.czekaj(() -> ((Button) a.findViewById(R.id.buttonTrackingInSignOut2)).getText().toString().equals(a.getString(R.string.disable_tracking)));

        a.findViewById(R.id.buttonTrackingInSignOut2).performClick();
        // stopped by the user: event 12, as TrackingStoppedByUser sends it (4 is the gateway's stop)
        Urzadzenie.czekaj(() -> Urzadzenie.ile(12) > 0);
        assertFalse(Urzadzenie.prefs().getBoolean("CZYWLACZONESLEDZENIE", true));
    }

    @Test
    public void sledzenieZBramkiWylaczaTylkoPIN() {
        StartActivity a = zalogowanyNaSledzeniu();
        // Tracking is turned on directly and then marked as started by the gateway, which makes
        // the button ask for the PIN instead of stopping.
        a.WlaczSledzenie();
        Urzadzenie.prefs().edit().putString("TRACKINGSTARTEDBYAPI", "TAK").commit();
        Urzadzenie.czekaj(() -> ((Button) a.findViewById(R.id.buttonTrackingInSignOut2)).getText().toString().equals(a.getString(R.string.disable_tracking)));
        a.findViewById(R.id.buttonTrackingInSignOut2).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.pinCodeConstraintLayout2).getVisibility());

        a.findViewById(R.id.button_zatwierdz_pin2).performClick();
        // An empty PIN gives the empty_security_code toast, and a wrong one, 1111, gives
        // invalid_pin_code while tracking stays on.
        assertEquals(a.getString(R.string.empty_security_code), Urzadzenie.toast());
        ((EditText) a.findViewById(R.id.EnterPinEditText2)).setText("1111");
        a.findViewById(R.id.button_zatwierdz_pin2).performClick();
        assertEquals(a.getString(R.string.invalid_pin_code), Urzadzenie.toast());
        assertTrue(Urzadzenie.prefs().getBoolean("CZYWLACZONESLEDZENIE", false));

        ((EditText) a.findViewById(R.id.EnterPinEditText2)).setText("4321");
        // 4321 is the SECURITYCODE that aktywuj stores, so this press turns tracking off at once,
        // and the PIN layout hides afterwards.
        a.findViewById(R.id.button_zatwierdz_pin2).performClick();
        assertFalse(Urzadzenie.prefs().getBoolean("CZYWLACZONESLEDZENIE", true));
        Urzadzenie.czekaj(() -> a.findViewById(R.id.pinCodeConstraintLayout2).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void wylaczenieIWlaczenieGpsWysylaZdarzenia8I7() {
        StartActivity a = zalogowanyNaSledzeniu();
        assertEquals("TAK", Urzadzenie.prefs().getString("GPSWLACZONY", ""));
        LocationManager lm = (LocationManager) Urzadzenie.context().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, starting tracking must send event 8 once and flip GPSWLACZONY
        // from TAK to NIE.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        a.WlaczSledzenie();
        Urzadzenie.czekaj(() -> Urzadzenie.ile(8) == 1);
        assertEquals("NIE", Urzadzenie.prefs().getString("GPSWLACZONY", ""));

        // Turning GPS back on is noticed when tracking stops, which sends event 7 and stores TAK.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        a.WylaczSledzenie();
        Urzadzenie.czekaj(() -> Urzadzenie.ile(7) == 1);
        assertEquals("TAK", Urzadzenie.prefs().getString("GPSWLACZONY", ""));

        // the location service notices it too
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The service runs with ODPAL_LOCATION_BACKGROUND_SERVICE at TAK, the same value the push
        // test sees before the service starts, and it must send a second event 8 when it finds GPS
        // off.
        Urzadzenie.prefs().edit().putString("ODPAL_LOCATION_BACKGROUND_SERVICE", "TAK").commit();
        Robolectric.buildService(RefreshLocationBackgroundService.class).create().startCommand(0, 1);
        Urzadzenie.czekaj(() -> Urzadzenie.ile(8) == 2);
        assertEquals("NIE", Urzadzenie.prefs().getString("GPSWLACZONY", ""));
    }

    @Test
    public void ekranSledzeniaZamknietyZanimGoWznowiono() {
        // There are no assertions here: the test passes if choosing the tab while paused, running
        // the queued main-looper work, and then stopping and destroying the activity throws
        // nothing.
        ActivityController<StartActivity> ekran = Urzadzenie.uruchom();
        Urzadzenie.aktywuj(ekran.get());
        // the tab is chosen while the app is paused, and the app is closed before it comes back
        ekran.pause();
        ((BottomNavigationView) ekran.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_tracking);
        // idle runs the work that the tab change queued, so it happens before stop and destroy.
        shadowOf(Looper.getMainLooper()).idle();
        ekran.stop().destroy();
    }

    @Test
    public void ekranSledzeniaPytaOZgodeIOWlaczenieGps() {
        StartActivity a = Urzadzenie.start();
        Urzadzenie.aktywuj(a);
        ((BottomNavigationView) a.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_tracking);
        Urzadzenie.czekaj(() -> a.findViewById(R.id.buttonTrackingInSignOut2) != null);
        // Without consents, the press shows a question dialog, and accepting it requests
        // permissions under request code 3.
        a.findViewById(R.id.buttonTrackingInSignOut2).performClick();
        AlertDialog pytanie = (AlertDialog) ShadowDialog.getLatestDialog();
        pytanie.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Urzadzenie.czekaj(() -> shadowOf(a).getLastRequestedPermission() != null);
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        // the system grants them; the result reaches the activity under the screen's code
        Urzadzenie.telefonZPozycja(52.2297, 21.0122);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests, so the result is delivered by hand
        // under the same code 3. Each 0 is PackageManager.PERMISSION_GRANTED, and both consent
        // flags must become true.
        a.onRequestPermissionsResult(3, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0, 0, 0});
        assertTrue(Urzadzenie.prefs().getBoolean("LOKALIZACJAZGODA", false));
        assertTrue(Urzadzenie.prefs().getBoolean("ZGODANAZAPIS", false));

        LocationManager lm = (LocationManager) Urzadzenie.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With consents now given but both providers off, the next press must ask to enable GPS
        // and leave tracking off.
        Urzadzenie.czekaj(() -> a.findViewById(R.id.trackingMapTitleText).getVisibility() == View.INVISIBLE);
        a.findViewById(R.id.buttonTrackingInSignOut2).performClick();
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.do_you_want_enable_gps), ((TextView) gps.findViewById(android.R.id.message)).getText().toString());
        assertFalse(Urzadzenie.prefs().getBoolean("CZYWLACZONESLEDZENIE", false));
    }
}
