/*
 * Robolectric tests of token refresh and logout that drive StartActivity and
 * RefreshTokenBackgroundService through the Urzadzenie helper, which resets the server, signs the
 * app in and runs the main looper until a condition holds. Each test first calls Urzadzenie.start
 * and aktywuj so that the preferences hold tokens. It then compares ACCESS_TOKEN, CZYTOKENSWIEZY,
 * APLIKACJAAKTYWOWANA and toast texts before and after an action. A refusal is arranged by POSTing
 * to /connect/revocation before the app's next refresh, so the revoke must come before the
 * trigger.
 */
package pl.com.valnovia.emegrencycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

// Jobs 8 and 9: token refresh (on start, in the background, on request) and logout.
@RunWith(RobolectricTestRunner.class)
public class TokenyTest {

    /**
     * Reads the current access token from the app's preferences; the empty-string default lets
     * tests compare tokens with equals without null checks.
     */
    private static String token() {
        return Urzadzenie.prefs().getString("ACCESS_TOKEN", "");
    }

    // The host runs the service the app asked for.
    private static ServiceController<RefreshTokenBackgroundService> serwisTokenow() {
        // create then startCommand(0, 1) runs onCreate and one onStartCommand with flags 0 and
        // start id 1; each call builds a new service instance, so calling it twice runs two
        // separate service lifecycles.
        return Robolectric.buildService(RefreshTokenBackgroundService.class).create().startCommand(0, 1);
    }

    @Test
    public void odswiezenieNaStarcieIWTle() {
        StartActivity a = Urzadzenie.start();
        Urzadzenie.aktywuj(a);
        String pierwszy = token();

        // A second StartActivity acts as the next launch, and the wait ends only once the start-up
        // refresh has replaced the first token.
        Robolectric.buildActivity(StartActivity.class).setup();
        Urzadzenie.czekaj(() -> !token().equals(pierwszy));
        String drugi = token();

        // commit writes synchronously, so the flag is already stored when the service is built on
        // the next line.
        Urzadzenie.prefs().edit().putString("ODPAL_BACKGROUND_SERVICE", "TAK").commit();
        serwisTokenow();
        // Moving the looper clock on by 3500 seconds lets any work the service posted with a delay
        // up to that long come due without real waiting; czekaj then idles in 100 ms steps until
        // both conditions hold or 20 real seconds pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3500));
        // the service stores the tokens first and marks them fresh right after
        Urzadzenie.czekaj(() -> !token().equals(drugi) && "TAK".equals(Urzadzenie.prefs().getString("CZYTOKENSWIEZY", "")));
    }

    @Test
    public void odswiezenieNaZadanieOdmowaIBrakSieci() {
        StartActivity a = Urzadzenie.start();
        Urzadzenie.aktywuj(a);
        String pierwszy = token();

        // The test expects both the tokens_refreshed toast and a recorded start of
        // RefreshTokenBackgroundService, which Robolectric records but does not run, hence the
        // explicit serwisTokenow below.
        a.OdswiezTokenyNaZadanie();
        Urzadzenie.czekaj(() -> a.getString(R.string.tokens_refreshed).equals(Urzadzenie.toast()));
        assertTrue(Urzadzenie.uruchomiono(RefreshTokenBackgroundService.class));
        // Clearing the recorded starts makes the next uruchomiono see only starts made by the
        // service run on the following line.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        serwisTokenow();
        // started once: it does not start itself again
        assertFalse(Urzadzenie.uruchomiono(RefreshTokenBackgroundService.class));
        Urzadzenie.czekaj(() -> !token().equals(pierwszy));

        // refused: the stand-in no longer knows the refresh token
        Urzadzenie.serwer("POST", "/connect/revocation", "token=" + token() + "&client_id=YOUR_CLIENT_ID");
        // With the refresh token revoked on the server, this on-demand refresh is expected to fail
        // and show problem_with_app_refresh_tokens.
        a.OdswiezTokenyNaZadanie();
        serwisTokenow();
        Urzadzenie.czekaj(() -> a.getString(R.string.problem_with_app_refresh_tokens).equals(Urzadzenie.toast()));

        // With no active network and both flags set to TAK, the service run must report
        // not_online_refresh_by_hand.
        Urzadzenie.bezSieci();
        Urzadzenie.prefs().edit().putString("ODPAL_BACKGROUND_SERVICE", "TAK").putString("ODSWIEZ_TOKENY_NA_ZADANIE", "TAK").commit();
        serwisTokenow();
        Urzadzenie.czekaj(() -> a.getString(R.string.not_online_refresh_by_hand).equals(Urzadzenie.toast()));
    }

    @Test
    public void zamkniecieSerwisuWysylaZdarzenie10() {
        // Phone permissions and a GPS fix are set before start so that a position can be read for
        // the event sent when the service is destroyed.
        Urzadzenie.telefonZPozycja(52.2297, 21.0122);
        StartActivity a = Urzadzenie.start();
        Urzadzenie.aktywuj(a);
        Urzadzenie.prefs().edit().putBoolean("LOKALIZACJAZGODA", true).commit();
        ServiceController<RefreshTokenBackgroundService> serwis = serwisTokenow();
        LocationManager lm = (LocationManager) Urzadzenie.context().getSystemService(Context.LOCATION_SERVICE);
        // The count of GPS location requests is taken while the service is alive; after destroy it
        // must be the same, so any request added to read the position has been removed.
        int sluchacze = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        serwis.destroy();
        // ile counts "eventType":10 in the server's event list; its negative lookahead keeps 100
        // or 105 from matching.
        Urzadzenie.czekaj(() -> Urzadzenie.ile(10) > 0);
        // the position it read for the event is no longer listened to
        assertEquals(sluchacze, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void odrzuconyRefreshTokenNaStarcieWracaDoLogowania() throws InterruptedException {
        StartActivity a = Urzadzenie.start();
        String staryKod = Urzadzenie.kodUzytkownika(a);
        Urzadzenie.aktywuj(a);
        // the sign-in service no longer takes the refresh token (it ran out); the next start tries it
        Urzadzenie.serwer("POST", "/connect/revocation", "token=" + token() + "&client_id=YOUR_CLIENT_ID");
        // This launch tries the revoked refresh token; the test waits for both flags to become
        // NIE, then for the login layout to show an eight-digit code different from the old one.
        Robolectric.buildActivity(StartActivity.class).setup();
        Urzadzenie.czekaj(() -> "NIE".equals(Urzadzenie.prefs().getString("APLIKACJAAKTYWOWANA", ""))
                && "NIE".equals(Urzadzenie.prefs().getString("CZYTOKENSWIEZY", "")));
        Urzadzenie.czekaj(() -> a.findViewById(R.id.login_constraint_layout).getVisibility() == View.VISIBLE
                && !Urzadzenie.kodUzytkownika(a).equals(staryKod));

        // one new code to sign in with, which stays while the person types it
        String kod = Urzadzenie.kodUzytkownika(a);
        // 30 rounds of 200 ms looper time plus 50 ms real sleep, 6 seconds of app clock in all,
        // check that the new code is not replaced while on screen.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertEquals(kod, Urzadzenie.kodUzytkownika(a));
    }

    @Test
    public void zatrzymanyEkranNieOdswiezaJuzTokenow() {
        ActivityController<StartActivity> ekran = Urzadzenie.uruchom();
        Urzadzenie.aktywuj(ekran.get());
        // the sign-in is checked once more, as after a server error dialog, and the person
        // leaves the app just as that check takes over the per-second refresh
        ekran.get().CzyZapisanoUserCode();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ekran.pause().stop();
        // Stale tokens are set after stop so any refresh still running from the stopped screen has
        // something to act on; resetting ShadowToast first makes a toast in the next 3 seconds
        // fail assertNull.
        Urzadzenie.prefs().edit().putString("CZYTOKENSWIEZY", "NIE").commit();
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(Urzadzenie.toast());
    }

    @Test
    public void wylogowanieUniewaznaTokenyIWracaDoLogowania() {
        StartActivity a = Urzadzenie.start();
        Urzadzenie.aktywuj(a);
        // The old code and refresh token are kept to check afterwards that the code changed and
        // the old refresh token is refused.
        String staryKod = Urzadzenie.prefs().getString("USER_CODE", "");
        String refresh = Urzadzenie.prefs().getString("REFRESH_TOKEN", "");

        a.WylogujUzytkownika();
        Urzadzenie.czekaj(() -> a.getString(R.string.application_deactivated).equals(Urzadzenie.toast()));
        assertEquals("NIE", Urzadzenie.prefs().getString("APLIKACJAAKTYWOWANA", ""));
        // Event type 9 must reach the server after the deactivation.
        Urzadzenie.czekaj(() -> Urzadzenie.ile(9) > 0);
        // Polls the token endpoint with the pre-logout refresh token until the server answers
        // invalid_grant; each poll is a real request, and serwer retries only on ConnectException.
        Urzadzenie.czekaj(() -> Urzadzenie.serwer("POST", "/connect/token",
                "grant_type=refresh_token&client_id=YOUR_CLIENT_ID&refresh_token=" + refresh).contains("invalid_grant"));
        Urzadzenie.czekaj(() -> a.findViewById(R.id.login_constraint_layout).getVisibility() == View.VISIBLE
                && !Urzadzenie.kodUzytkownika(a).equals(staryKod));
        assertNotEquals("", Urzadzenie.kodUzytkownika(a));
    }
}
