package pl.com.valnovia.emegrencycare;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// Plays the phone (battery, clock) and talks to the stand-in server for the tests.
final class Urzadzenie {

    /**
     * Set from any thread by the handler installed in uruchom() and read by czekaj on the test
     * thread, hence volatile.
     */
    static volatile Throwable awaria;

    private Urzadzenie() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
    }

    // A fresh start of the app as its user starts it, against a reset stand-in.
    static StartActivity start() {
        return uruchom().get();
    }

    // The same start, keeping the host's hold on the screen's lifecycle.
    static ActivityController<StartActivity> uruchom() {
        // a crash of the app's code on one of its background threads fails the test
        awaria = null;
        // a new process: the services' flags start cleared
        RefreshLocationBackgroundService.RefreshLocationServiceRunning = false;
        RefreshTokenBackgroundService.RefreshTokenBackgroundServiceRunning = false;
        // Only a crash with a frame in the app's package counts; crashes of library or host
        // threads are not recorded.
        Thread.setDefaultUncaughtExceptionHandler((watek, blad) -> {
            for (StackTraceElement e : blad.getStackTrace()) {
                if (e.getClassName().startsWith("pl.com.valnovia")) awaria = blad;
            }
        });
        serwer("POST", "/stand-in/reset", "");
        bateria(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        samsung();
        // The tests later expect this value back as IDMOBILE.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return Robolectric.buildActivity(StartActivity.class).setup();
    }

    static String kodUzytkownika(StartActivity a) {
        TextView kod = a.findViewById(R.id.textViewDeviceCode);
        // The code is shown once it is exactly eight digits; until then the field may be empty or
        // hold other text.
        czekaj(() -> kod.getText().toString().matches("\\d{8}"));
        return kod.getText().toString();
    }

    // Sign-in as a person does it: Firebase hands the push token, the code is approved on the
    // stand-in's page, then Activate.
    static void zatwierdzIAktywuj(StartActivity a) {
        Robolectric.setupService(PushNotificatonsBackgroundService.class).onNewToken("push-token-1");
        serwer("POST", "/device", "userCode=" + kodUzytkownika(a));
        a.findViewById(R.id.button_activate_app).performClick();
    }

    static void aktywuj(StartActivity a) {
        zatwierdzIAktywuj(a);
        // The security code is saved only once activation is done, so its key marks the end of
        // sign-in.
        czekaj(() -> prefs().contains("SECURITYCODE"));
    }

    // The host binds StartActivity to the Samsung service it creates, as Android does.
    static SamsungConsumerService samsung() {
        SamsungConsumerService s = Robolectric.setupService(SamsungConsumerService.class);
        // Without this mapping bindService would not reach this instance, and the screen would get
        // no binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(context(), SamsungConsumerService.class), new ComponentName(context(), SamsungConsumerService.class), s.onBind(null));
        return s;
    }

    static void bateria(int procent, int status) {
        // frames (the spinners, YoYo animations) advance with the clock instead of spinning in place
        ShadowChoreographer.setPaused(true);
        // Sticky, so a receiver registered later still gets the level at once; with scale 100 the
        // level is the percent, e.g. 80 of 100 is 80%.
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, procent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    // Runs the main looper (and its clock) until the condition holds.
    static void czekaj(BooleanSupplier warunek) {
        // 20 s of real time, not looper time; a crash is reported before a timeout, since it is
        // checked first.
        long koniec = System.currentTimeMillis() + 20_000;
        while (!warunek.getAsBoolean()) {
            if (awaria != null) throw new AssertionError("the app crashed", awaria);
            if (System.currentTimeMillis() > koniec) throw new AssertionError("condition not met in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // Real sleep gives the app's background threads time to reach the server.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // The phone's line, network and GPS fix, with the permissions granted.
    static void telefonZPozycja(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("+48500100200");
        shadowOf(tm).setNetworkOperator("26001");
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    static void bezSieci() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static String zdarzenia() {
        return serwer("GET", "/stand-in/events", null);
    }

    // How many events of this type reached the stand-in.
    static int ile(int typ) {
        // The lookahead stops type 1 from counting "eventType":10, e.g. in a list with types 1 and
        // 10 ile(1) is 1.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"eventType\":" + typ + "(?!\\d)").matcher(zdarzenia());
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    // Whether the app started this service since the last look.
    static boolean uruchomiono(Class<?> serwis) {
        // Each call drains started services up to the match, so a later call sees only starts made
        // after it.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(serwis.getName())) return true;
        }
        return false;
    }

    // What the latest toast says; the app's own toasts carry their text in R.id.text.
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        // Plain toasts have no such view and fall back to the text Robolectric recorded.
        return t.getView() != null && t.getView().findViewById(R.id.text) != null
                ? ((TextView) t.getView().findViewById(R.id.text)).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    static String serwer(String metoda, String sciezka, String tresc) {
        for (int proba = 0; ; proba++) {
            try {
                return zapytanie(metoda, sciezka, tresc);
            } catch (java.net.ConnectException e) {
                // the stand-in is still starting
                if (proba > 60) throw new AssertionError(e);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new AssertionError(ie);
                }
            }
        }
    }

    private static String zapytanie(String metoda, String sciezka, String tresc) throws java.net.ConnectException {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://auth.northwind.example" + sciezka).openConnection();
            c.setRequestMethod(metoda);
            if (tresc != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(tresc.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Codes of 400 and above return the error body instead of throwing, so tests can read
            // texts like invalid_grant.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // An error stream may be null; the reply is then an empty string.
            if (in != null) in.transferTo(b);
            return b.toString(StandardCharsets.UTF_8);
        } catch (java.net.ConnectException e) {
            // Rethrown on its own so serwer can retry; every other failure ends the test at once.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
