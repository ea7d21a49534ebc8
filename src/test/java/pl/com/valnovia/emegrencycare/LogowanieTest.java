/*
 * Robolectric tests of signing in by device code. Each test starts StartActivity through the
 * Urzadzenie helper, drives its views, then checks the shared preferences and what the test server
 * recorded. The first test follows the user code from the screen, through the login WebView, to
 * expiry and manual refresh. The others cover activation before and after approval, a refused
 * device, and a server that no longer knows the client.
 */
package pl.com.valnovia.emegrencycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Jobs 6 and 7: sign-in by device code, activation and configuration.
@RunWith(RobolectricTestRunner.class)
public class LogowanieTest {

    @Test
    public void kodUzytkownikaOdliczanieINowyKod() {
        StartActivity a = Urzadzenie.start();
        String kod = Urzadzenie.kodUzytkownika(a);
        // The code shown on screen must be the same one saved under USER_CODE.
        assertEquals(kod, Urzadzenie.prefs().getString("USER_CODE", ""));
        TextView zegar = a.findViewById(R.id.textViewDeviceCodeTimer);
        // Waiting for the timer to read "04 : " shows that the countdown is running before the
        // login button is pressed.
        Urzadzenie.czekaj(() -> zegar.getText().toString().startsWith("04 : "));

        a.findViewById(R.id.button_zaloguj_sie).performClick();
        WebView web = a.findViewById(R.id.loginWebView);
        assertEquals("https://auth.northwind.example/device?userCode=" + kod, shadowOf(web).getLastLoadedUrl());
        // Robolectric loads no page and fires no WebViewClient callbacks, so the test calls
        // onPageFinished itself; the WebView layout is expected to be visible only after that
        // call.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.findViewById(R.id.constraintLayoutWebView).getVisibility());
        a.findViewById(R.id.button_zamknij_web_view).performClick();
        Urzadzenie.czekaj(() -> a.findViewById(R.id.constraintLayoutWebView).getVisibility() == View.INVISIBLE);

        // the code runs out: a new one is fetched
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        Urzadzenie.czekaj(() -> !Urzadzenie.kodUzytkownika(a).equals(kod));
        String drugi = Urzadzenie.kodUzytkownika(a);
        // The refresh button fetches yet another code without waiting for expiry.
        a.findViewById(R.id.imageButtonRefreshUserCode).performClick();
        Urzadzenie.czekaj(() -> !Urzadzenie.kodUzytkownika(a).equals(drugi));
    }

    @Test
    public void aktywacjaPoZatwierdzeniuKodu() {
        StartActivity a = Urzadzenie.start();
        Urzadzenie.kodUzytkownika(a);
        // Activating before the code is approved must fail with the unauthorised toast and leave
        // APLIKACJAAKTYWOWANA at NIE.
        a.findViewById(R.id.button_activate_app).performClick();
        Urzadzenie.czekaj(() -> a.getString(R.string.urzadzenie_nieautoryzowane).equals(Urzadzenie.toast()));
        assertEquals("NIE", Urzadzenie.prefs().getString("APLIKACJAAKTYWOWANA", ""));

        Urzadzenie.aktywuj(a);
        assertEquals("TAK", Urzadzenie.prefs().getString("APLIKACJAAKTYWOWANA", ""));
        assertEquals("TAK", Urzadzenie.prefs().getString("CZYTOKENSWIEZY", ""));
        assertEquals("4321", Urzadzenie.prefs().getString("SECURITYCODE", ""));
        assertEquals("60", Urzadzenie.prefs().getString("TRACKINGINTERVAL", ""));
        assertEquals("+48112000112", Urzadzenie.prefs().getString("SOSPHONENUMBER", ""));
        // The server must hold an activation that carries this device's id and its push token.
        String aktywacje = Urzadzenie.serwer("GET", "/stand-in/activations", null);
        assertTrue(aktywacje, aktywacje.contains("\"id\":\"a1b2c3d4e5f60718\"") && aktywacje.contains("\"pushToken\":\"push-token-1\""));
        Urzadzenie.czekaj(() -> a.findViewById(R.id.login_constraint_layout).getVisibility() == View.INVISIBLE);
        assertTrue(Urzadzenie.uruchomiono(RefreshTokenBackgroundService.class));
    }

    @Test
    public void urzadzenieOdrzuconeZostajeNieaktywne() {
        StartActivity a = Urzadzenie.start();
        // The server is told to refuse this device id before approval, so the activation answer
        // marks the device unauthorised.
        Urzadzenie.serwer("POST", "/stand-in/refuse?idMobile=a1b2c3d4e5f60718", "");
        Urzadzenie.zatwierdzIAktywuj(a);
        // the toast is posted before the flag is stored
        Urzadzenie.czekaj(() -> a.getString(R.string.urzadzenie_nieautoryzowane).equals(Urzadzenie.toast())
                && "NIE".equals(Urzadzenie.prefs().getString("APLIKACJAAKTYWOWANA", "")));
    }

    @Test
    public void nieznanyKlientPokazujeBladSerwera() {
        StartActivity a = Urzadzenie.start();
        String kod = Urzadzenie.kodUzytkownika(a);
        // Once the server forgets the clients, refreshing shows the server_problem dialog and
        // USER_CODE keeps the earlier code.
        Urzadzenie.serwer("POST", "/stand-in/forget-clients", "");
        a.findViewById(R.id.imageButtonRefreshUserCode).performClick();
        Urzadzenie.czekaj(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(a.getString(R.string.server_problem),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(kod, Urzadzenie.prefs().getString("USER_CODE", ""));
    }
}
