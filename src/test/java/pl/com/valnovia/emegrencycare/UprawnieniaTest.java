/*
 * Robolectric tests of location and storage permission requests and their disclosure, of how
 * permission results are stored in preferences, and of the dialogs for no network and for a server
 * error. Dialogs are reached through ShadowDialog.getLatestDialog: kliknij presses a button and
 * waits for that dialog to close, and komunikat returns the message of the dialog still showing or
 * null. Request codes are read from the shadow's last requested permission, so each check must
 * directly follow the call that makes the request.
 */
package pl.com.valnovia.emegrencycare;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Jobs 4 and 5: permissions and disclosures, no network, server errors.
@RunWith(RobolectricTestRunner.class)
public class UprawnieniaTest {

    /**
     * Short names for the three permissions passed to onRequestPermissionsResult.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION, COARSE = Manifest.permission.ACCESS_COARSE_LOCATION,
            ZAPIS = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void ujawnienieLokalizacjiIDialogiZgod() {
        StartActivity a = Urzadzenie.start();
        View ujawnienie = a.findViewById(R.id.constraintLayoutLocation);
        assertEquals(View.VISIBLE, ujawnienie.getVisibility());
        a.findViewById(R.id.button_wlacz_location).performClick();
        assertEquals(View.INVISIBLE, ujawnienie.getVisibility());
        // Pressing the disclosure's button hides the disclosure and requests location with code
        // 999.
        assertEquals(999, shadowOf(a).getLastRequestedPermission().requestCode);

        a.ShowPermissionsLocationExplanationDialog();
        kliknij(AlertDialog.BUTTON_NEGATIVE);
        // The explanation dialog's negative button still ends in a location request with code 1.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);

        a.PytajOPozwolenieNaZapisNaDysku();
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);

        a.ShowGPSDisabledSettingsAlert();
        kliknij(AlertDialog.BUTTON_NEGATIVE);
        Urzadzenie.czekaj(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void odpowiedziNaProsbyOZgodeZapisywane() {
        StartActivity a = Urzadzenie.start();
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written fails the assert.
        a.onRequestPermissionsResult(1, new String[]{COARSE, FINE}, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertFalse(Urzadzenie.prefs().getBoolean("LOKALIZACJAZGODA", true));
        a.onRequestPermissionsResult(1, new String[]{COARSE, FINE}, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(Urzadzenie.prefs().getBoolean("LOKALIZACJAZGODA", false));

        a.onRequestPermissionsResult(2, new String[]{ZAPIS}, new int[]{PERMISSION_GRANTED});
        assertTrue(Urzadzenie.prefs().getBoolean("ZGODANAZAPIS", false));
        a.onRequestPermissionsResult(2, new String[]{ZAPIS}, new int[]{PERMISSION_DENIED});
        assertFalse(Urzadzenie.prefs().getBoolean("ZGODANAZAPIS", true));

        // Empty arrays with code 3 turn LOKALIZACJAZGODA from the true stored above back to false.
        a.onRequestPermissionsResult(3, new String[]{}, new int[]{});
        assertFalse(Urzadzenie.prefs().getBoolean("LOKALIZACJAZGODA", true));
        // location granted, storage refused in the same request
        a.onRequestPermissionsResult(3, new String[]{COARSE, FINE, ZAPIS}, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED});
        assertFalse(Urzadzenie.prefs().getBoolean("ZGODANAZAPIS", true));
        a.onRequestPermissionsResult(3, new String[]{COARSE, FINE, ZAPIS}, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(Urzadzenie.prefs().getBoolean("LOKALIZACJAZGODA", false));
        assertTrue(Urzadzenie.prefs().getBoolean("ZGODANAZAPIS", false));

        // 999: the disclosure's request; what the system granted is read back
        Urzadzenie.prefs().edit().putBoolean("LOKALIZACJAZGODA", false).commit();
        // Granting FINE on the shadow application is what makes the flag, reset to false just
        // above, come back true.
        shadowOf(a.getApplication()).grantPermissions(FINE);
        a.onRequestPermissionsResult(999, new String[]{FINE}, new int[]{PERMISSION_GRANTED});
        assertTrue(Urzadzenie.prefs().getBoolean("LOKALIZACJAZGODA", false));
    }

    @Test
    public void startBezSieciPokazujeDialog() {
        // The network is cut before start so the first screen already finds no active network.
        Urzadzenie.bezSieci();
        StartActivity a = Urzadzenie.start();
        assertEquals(a.getString(R.string.no_net_connection), komunikat());
    }

    @Test
    public void bladSerweraPokazujeDialog() {
        // The server is reset and set to answer 503; the activity is then built directly rather
        // than through Urzadzenie.start, whose own reset would drop the 503.
        Urzadzenie.serwer("POST", "/stand-in/reset", "");
        Urzadzenie.serwer("POST", "/stand-in/status?code=503", "");
        Urzadzenie.bateria(80, 3);
        Urzadzenie.samsung();
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        Urzadzenie.czekaj(() -> a.getString(R.string.server_problem).equals(komunikat()));
    }

    private static String komunikat() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest has closed, so callers polling with
        // czekaj keep waiting.
        if (d == null || !d.isShowing()) return null;
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Waiting for the dialog to close keeps a following komunikat or kliknij from acting on the
     * dialog just pressed.
     */
    private static void kliknij(int przycisk) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(przycisk).performClick();
        Urzadzenie.czekaj(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
