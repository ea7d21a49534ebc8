/*
 * A started service that tracks the device through GPS and reports to an HTTP events endpoint. It
 * starts when a preferences flag asks for it, registers for GPS updates at a configured interval,
 * saves each fix to shared preferences and posts a tracking event per fix. A five-second polling
 * loop reads a second flag that switches tracking on or off. Starting or stopping tracking also
 * compares the stored GPS state with the current one and posts an event when it flips. All methods
 * share one private preferences file and the sharedPref and editor fields, which most methods
 * reassign as they go.
 */
package pl.com.valnovia.emegrencycare;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a foreground service on API 26 and above; below that it runs as a plain started service.
 * The GNSSoN and GNSSoFF methods read the sharedPref field before reassigning it, so they must
 * only be called after WlaczSledzenieWTle or WylaczSledzenieWTle has loaded it.
 */
public class RefreshLocationBackgroundService extends Service {
    /**
     * Shared editor, reassigned by nearly every method; each use creates a new one with
     * sharedPref.edit() before writing, so no pending edits carry over between methods.
     */
    SharedPreferences.Editor editor;
    /**
     * LocationTrack instance from the latest WlaczSledzenieWTle or WylaczSledzenieWTle call; the
     * listener uses it to check whether location is still available after each fix.
     */
    LocationTrack locationTrack;
    /**
     * Longitude and latitude of the latest GPS fix, written only by onLocationChanged and stored
     * in preferences as raw long bits.
     */
    double longitude;
    double latitude;
    /**
     * Handle to the private preferences file; the listener uses whatever this holds when a fix
     * arrives, and WlaczSledzenieWTle sets it before registering for updates.
     */
    SharedPreferences sharedPref;
    /**
     * Cached copy of the stored LOKALIZACJAZGODA boolean, refreshed only in WlaczSledzenieWTle;
     * the event methods read the preference again rather than using this field.
     */
    boolean CzyJestZgodaNaLokalizacje = false;
    /**
     * Set true in WlaczSledzenieWTle and false in WylaczSledzenieWTle; only the true value is also
     * written to preferences as CZYWLACZONESLEDZENIE.
     */
    private Boolean CzyJestWlaczoneSledzenie = false;
    /**
     * Minimum time between GPS updates in milliseconds, derived from the TRACKINGINTERVAL
     * preference, which holds seconds.
     */
    int trackingInterval;
    /**
     * Location values reported in event payloads; speed is in km/h after conversion, and each
     * event method refreshes these before building its JSON.
     */
    private double speed = 0;
    private int heading = 0;
    /**
     * The field name is kept as spelled because the JSON key written from it uses the same
     * spelling.
     */
    private int altitiude = 0;
    private double lat = 0;
    private double lon = 0;
    /**
     * Starts at 1; event methods set it to 4 when location consent is missing or refused, and to
     * the tracker's value when a fix can be read.
     */
    private int quality = 1;
    private int nSat = 0;
    private double accuracy = 0;
    /**
     * Set only once tracking has been switched on, so onDestroy and WylaczSledzenieWTle null-check
     * it before removing updates.
     */
    private LocationManager locationManager;
    /**
     * Handler and runnable of the five-second polling loop; they are kept in fields so the loop
     * can be cancelled before a new one starts and again in onDestroy.
     */
    private Handler location_background_handler;
    private Runnable location_background_runnable;
    /**
     * Static flag that other code can read to see whether this service has done its setup; it is
     * set in onStartCommand and cleared in onDestroy.
     */
    public static Boolean RefreshLocationServiceRunning = false;


    /**
     * Builds the notification that a foreground service needs on API 26 and above, where
     * startForeground must be called soon after the service starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW keeps the ongoing notification silent; creating a channel whose id
            // already exists does not add a second one.
            NotificationChannel channel = new NotificationChannel("VPB01", "Emergency Alert", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(getBaseContext(), channel.getId())
                    .setContentTitle(getApplicationContext().getString(R.string.service_powiadomienie_title))
                    .setContentText(getApplicationContext().getString(R.string.service_powiadomienie_content))
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setChannelId(channel.getId())
                    .build();
            // Notification id 1 identifies this ongoing notification; it is removed again by
            // stopForeground(true) in onDestroy.
            startForeground(1, notification);
        }

        Log.d("LOCATION_SERVICE", "SERWIS LOCATION_SERVICE ON CREATE");
    }

    /**
     * Runs on every start request, but does the setup only when ODPAL_LOCATION_BACKGROUND_SERVICE
     * holds "TAK". The intent is never read, so a null intent from a sticky restart causes no
     * error.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

        // The flag is reset to "NIE" before tracking starts, so later start requests such as the
        // one from onTaskRemoved do not start a second polling loop or repeat the setup.
        if (sharedPref.getString("ODPAL_LOCATION_BACKGROUND_SERVICE", "").equals("TAK")) {
            Log.d("LOCATION_SERVICE_ODPALONY", "Dziala w tle location nowo odpalony");
            RefreshLocationServiceRunning = true;
            editor = sharedPref.edit();
            editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE", "NIE");
            editor.apply();

            // Order matters: tracking is switched on first with the current preferences, then the
            // polling loop begins watching for later on or off commands.
            WlaczSledzenieWTle();
            NasluchujWlaczeniaSledzeniazPush();
        }
        // START_STICKY asks the system to recreate the service after it is killed; since the start
        // flag was already set to "NIE", a recreated service stays idle until the flag is set
        // again.
        return START_STICKY;
    }

    /**
     * Binding is not supported; any bindService call on this service gets an
     * UnsupportedOperationException.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * When the user removes the app's task, the service sends itself a new start request so it
     * keeps running; the new request does nothing unless the start flag is "TAK" again.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        startService(restartServiceIntent);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Teardown order: the notification goes first, then WylaczSledzenieWTle, which may post a
     * tracking-stopped event, and then the polling loop and GPS listener are removed.
     */
    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        Log.d("LOCATION_SERVICE", "SERWIS LOCATION_SERVICE ON DESTROY");
        // Besides its other work, WylaczSledzenieWTle creates a new LocationTrack and stops it,
        // and updates GPSWLACZONY, so destroying the service can also post a GNSS on or off event.
        WylaczSledzenieWTle();

        if (location_background_handler != null) {
            location_background_handler.removeCallbacks(location_background_runnable);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        RefreshLocationServiceRunning = false;

        super.onDestroy();
    }


    /**
     * Polls the ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH preference every five seconds, so other
     * code can switch tracking by writing "TAK" or "NIE" to it. The Handler uses the calling
     * thread's looper, which is the main thread when the call comes from onStartCommand.
     */
    public void NasluchujWlaczeniaSledzeniazPush() {
        // Any earlier loop is cancelled first; without this, a second call would leave two
        // runnables polling and each could act on the same command.
        if (location_background_handler != null) {
            location_background_handler.removeCallbacks(location_background_runnable);
        }
        location_background_handler = new Handler();

        location_background_runnable = new Runnable() {
            public void run() {
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();

                // The key is removed after a "TAK" or "NIE" is handled, so each command runs once.
                // Any other value stays in place and is ignored on every later tick.
                if (sharedPref.contains("ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH")) {
                    String ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH_SharedPref = sharedPref.getString("ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH", "");

                    if (ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH_SharedPref.equals("TAK")) {
                        WlaczSledzenieWTle();
                        editor.remove("ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH");
                        editor.apply();
                    } else if (ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH_SharedPref.equals("NIE")) {
                        WylaczSledzenieWTle();
                        editor.remove("ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH");
                        editor.apply();
                    }
                }

                // The next run is scheduled whether or not a command was found, so the loop runs
                // every five seconds until onDestroy removes the callbacks.
                location_background_handler.postDelayed(this, 5 * 1000); // 5 seconds
            }
        };
        // The first check runs as soon as the looper picks it up, not after a five-second delay.
        location_background_handler.post(location_background_runnable);
    }


    /**
     * Switches on GPS tracking if the LOKALIZACJAZGODA preference exists and is true; otherwise it
     * only shows a toast. It also compares the stored GPSWLACZONY value with the current state,
     * posts a GNSS event when the state flips, and registers the listener with the interval from
     * preferences.
     */
    public void WlaczSledzenieWTle() {
        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

        if (!sharedPref.contains("LOKALIZACJAZGODA")) {
            // Toasts need a thread with a looper, so they are posted to the main looper; this also
            // covers calls that do not run on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_location_permission_background), Toast.LENGTH_LONG).show();
            });
        } else if (sharedPref.contains("LOKALIZACJAZGODA")) {
            CzyJestZgodaNaLokalizacje = sharedPref.getBoolean("LOKALIZACJAZGODA", false);

            if (!CzyJestZgodaNaLokalizacje) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.you_not_agree_location), Toast.LENGTH_LONG).show();
                });
            } else {
                // A new LocationTrack is used here to test whether location can be read right now;
                // its own listener is stopped once the GPS updates below are registered.
                locationTrack = new LocationTrack(getApplicationContext());

                if (locationTrack.canGetLocation()) {
                    sharedPref = getApplicationContext().getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

                    // GNSSoN is posted only when GPS goes from a stored "NIE" to available. A
                    // missing key or a stored "TAK" posts nothing, and the value is then stored as
                    // "TAK".
                    if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                        GNSSoN();
                    }

                    sharedPref = getApplicationContext().getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putString("GPSWLACZONY", "TAK");
                    editor.apply();
                } else {
                    sharedPref = getApplicationContext().getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

                    // This is the reverse case: GNSSoFF is posted only when the stored value was
                    // "TAK". The value is then set to "NIE" so the next check can detect GPS
                    // coming back.
                    if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                        GNSSoFF();
                    }

                    sharedPref = getApplicationContext().getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putString("GPSWLACZONY", "NIE");
                    editor.apply();

                    // The toast reaches the main looper through three nested posts; each post only
                    // adds one more trip through the main queue before the toast is shown.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_location_gps_disabled), Toast.LENGTH_LONG).show();
                            });
                        });
                    });
                }

                // Tracking is marked as on in the field and in CZYWLACZONESLEDZENIE even when GPS
                // is not available right now, since the GPS listener is still registered below.
                CzyJestWlaczoneSledzenie = true;
                editor = sharedPref.edit();
                editor.putBoolean("CZYWLACZONESLEDZENIE", CzyJestWlaczoneSledzenie);
                editor.apply();

                // TRACKINGINTERVAL holds seconds as a string; "30" becomes 30000 ms. A non-numeric
                // string makes parseInt throw NumberFormatException, and values above 2147483
                // seconds overflow the int multiplication.
                if (sharedPref.contains("TRACKINGINTERVAL")) {
                    String TRACKINGINTERVAL_SharedPref = sharedPref.getString("TRACKINGINTERVAL", "");
                    trackingInterval = Integer.parseInt(TRACKINGINTERVAL_SharedPref) * 1000;
                } else {
                    // With no configured interval, updates come at most once every 60000 ms.
                    trackingInterval = 1 * 60 * 1000; // 1 minute
                }

                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                // Both coarse and fine permission are required; if either is missing, no updates
                // are registered and no message is shown, although tracking is already marked as
                // on.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The interval is the minimum time and 500 is the minimum distance in metres
                    // between updates, so a device that stays still may get few or no callbacks.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, trackingInterval, 500, locationListener);
                    if (locationTrack != null) {
                        locationTrack.stopListener();
                    }
                }
            }
        }
    }

    /**
     * Switches tracking off: it updates the stored GPS state as WlaczSledzenieWTle does, posts a
     * tracking-stopped event unless a one-time suppress flag is set, and then removes the GPS
     * listener. The CZYWLACZONESLEDZENIE preference is not changed here.
     */
    public void WylaczSledzenieWTle() {
        CzyJestWlaczoneSledzenie = false;
        // A fresh LocationTrack checks the current GPS state so the GNSS on or off event is still
        // posted during shutdown; it is stopped at the end of this method.
        locationTrack = new LocationTrack(getApplicationContext());

        if (locationTrack.canGetLocation()) {
            sharedPref = getApplicationContext().getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

            // Same transition rule as in WlaczSledzenieWTle: a stored "NIE" with GPS available
            // posts GNSSoN, a stored "TAK" with GPS unavailable posts GNSSoFF.
            if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                GNSSoN();
            }

            sharedPref = getApplicationContext().getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("GPSWLACZONY", "TAK");
            editor.apply();
        } else {
            sharedPref = getApplicationContext().getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

            if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                GNSSoFF();
            }

            sharedPref = getApplicationContext().getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("GPSWLACZONY", "NIE");
            editor.apply();
        }

        sharedPref = getApplicationContext().getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        // TRACKINGSTOPPEDBYUSERFORBACKGROUND works as a one-time flag: when present it is removed
        // and the stop event is skipped for this call only; when absent, TrackingStopped posts
        // event type 4.
        if (sharedPref.contains("TRACKINGSTOPPEDBYUSERFORBACKGROUND")) {
            editor = sharedPref.edit();
            editor.remove("TRACKINGSTOPPEDBYUSERFORBACKGROUND");
            editor.apply();
        } else {
            TrackingStopped();
        }

        // Removing the listener ends the updates that onLocationChanged handles; the listener
        // field is final, so the same object is valid to pass to removeUpdates whether or not it
        // was registered.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (locationTrack != null) {
            locationTrack.stopListener();
        }
    }


    /**
     * SharedPreferences has no double type, so the value is stored as its raw 64-bit pattern, for
     * example 52.0 as 0x404A000000000000; a reader must use Double.longBitsToDouble(getLong(key,
     * ...)) to get it back.
     */
    void putDouble(final SharedPreferences.Editor edit, final String key, final double value) {
        edit.putLong(key, Double.doubleToRawLongBits(value));
    }


    /**
     * Receives GPS fixes from the LocationManager registration in WlaczSledzenieWTle; callbacks
     * come on the main looper because registration happens on the main thread.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Each fix overwrites the previous coordinates; both are written in one editor and one
            // apply, so they are saved together.
            longitude = location.getLongitude();
            latitude = location.getLatitude();

            editor = sharedPref.edit();
            putDouble(editor, "LONGITUDE", longitude);
            putDouble(editor, "LATITUDE", latitude);
            editor.apply();

            // An event is posted for every delivered fix, using values TrackingInProgress reads
            // from a new LocationTrack rather than this Location object.
            TrackingInProgress();

            // After each fix the GPS state is checked again; if location became unavailable and
            // the stored value was "TAK", GNSSoFF is posted and a toast is shown.
            if (!locationTrack.canGetLocation()) {
                // The preference handle is loaded again before it is read, even though sharedPref
                // was already used above.
                sharedPref = getApplicationContext().getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

                if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                    GNSSoFF();
                }

                sharedPref = getApplicationContext().getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putString("GPSWLACZONY", "NIE");
                editor.apply();

                new Handler(Looper.getMainLooper()).post(() -> {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_location_gps_disabled), Toast.LENGTH_LONG).show();
                    });
                });
            }
        }

        // Provider status and enable or disable callbacks are left empty; GPS loss is detected
        // only through canGetLocation in onLocationChanged.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };


    // ***** IS ONLINE ? *****
    private boolean isOnline() {
        // Returns true only if the active network has Wi-Fi or cellular transport. A null
        // ConnectivityManager, no active network or no capabilities all give false, and each event
        // method then sends nothing.
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        } else {
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());

            if (networkCapabilities == null) {
                return false;
            } else {
                return (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
            }
        }
    }


    // EVENTTYPE: TRACKINGINPROGRESS
    private void TrackingInProgress() {
        // Posts event type 3 for each GPS fix. The payload holds identity, location, cell and
        // device data read from preferences and from a new LocationTrack. When offline, or when
        // the id, token or token type is empty, the event is dropped and not queued.
        if (isOnline()) {
            String idMobileSharedPrefs = "";
            String accessToken = "";
            String tokenType = "";
            String assistancePhoneNumber = "";
            boolean CzyLokalizacjaZgoda = false;
            int MCC = 0;
            int MNC = 0;
            int LAC = 0;
            int CID = 0;
            int BSIC = 0;
            int CH = 0;
            int RSSI = 0;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            idMobileSharedPrefs = sharedPref.getString("IDMOBILE", "");
            accessToken = sharedPref.getString("ACCESS_TOKEN", "");
            tokenType = sharedPref.getString("TOKEN_TYPE", "");
            long currentTimeMillis = System.currentTimeMillis();

            if (sharedPref.contains("SOSPHONENUMBER")) {
                assistancePhoneNumber = sharedPref.getString("SOSPHONENUMBER", "");
            }

            // Cell fields are read only when all seven keys exist; if any one is missing, all
            // seven are sent as 0.
            if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC") && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") && sharedPref.contains("RSSI")) {
                MCC = sharedPref.getInt("MCC", 0);
                MNC = sharedPref.getInt("MNC", 0);
                LAC = sharedPref.getInt("LAC", 0);
                CID = sharedPref.getInt("CID", 0);
                BSIC = sharedPref.getInt("BSIC", 0);
                CH = sharedPref.getInt("CH", 0);
                RSSI = sharedPref.getInt("RSSI", 0);
            }

            if (sharedPref.contains("LOKALIZACJAZGODA")) {
                CzyLokalizacjaZgoda = sharedPref.getBoolean("LOKALIZACJAZGODA", false);

                // When location can be read, the shared fields are refreshed from a new tracker.
                // If consent is given but location cannot be read, the fields keep the values from
                // the previous event method.
                if (CzyLokalizacjaZgoda) {
                    LocationTrack track = new LocationTrack(getApplicationContext());
                    if (track.canGetLocation()) {
                        lon = track.getLongitude();
                        lat = track.getLatitude();
                        speed = track.getSpeed();
                        if (speed > 0) {
                            // Only positive speeds are converted; 5 m/s becomes 18 km/h, and zero
                            // or negative values are sent unchanged.
                            speed = 3.6 * speed; // metres/second to km/hour
                        }
                        altitiude = track.getAltitude();
                        accuracy = track.getAccuracy();
                        heading = track.getHeading();
                        quality = track.getQuality();
                        nSat = track.getSatelites();
                    }
                } else {
                    // Without consent all location fields are zeroed and quality is set to 4; the
                    // JSON below then sends nulls and quality 4 for these values anyway.
                    speed = 0;
                    heading = 0;
                    altitiude = 0;
                    lat = 0;
                    lon = 0;
                    quality = 4;
                    nSat = 0;
                    accuracy = 0;
                }
            } else {
                speed = 0;
                heading = 0;
                altitiude = 0;
                lat = 0;
                lon = 0;
                quality = 4;
                nSat = 0;
                accuracy = 0;
            }

            int PROCENTBATERII_int = 0;
            boolean LADOWANIEBATERII_boolean = false;
            String model = "";
            String marka = "";
            String osInfo = "";

            // Device data is used only if all five keys exist; otherwise the payload carries 0,
            // false and empty strings.
            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                PROCENTBATERII_int = sharedPref.getInt("PROCENTBATERII", 0);
                LADOWANIEBATERII_boolean = sharedPref.getBoolean("LADOWANIEBATERII", false);
                model = sharedPref.getString("MODEL", "");
                marka = sharedPref.getString("MARKA", "");
                osInfo = sharedPref.getString("OSINFO", "");
            }

            // The tracking LocationTrack is stopped here; the fix for the payload comes from the
            // tracker created above.
            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            // All three credentials must be non-empty before any request is built; an empty token
            // type would otherwise produce an authorization header that starts with a space.
            if (!idMobileSharedPrefs.equals("") && !accessToken.equals("") && !tokenType.equals("")) {
                //create OkHttpClient
                final OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                // A new client with 30-second connect and read timeouts is built for every event;
                // the endpoint receives an array, though only one event is ever in it.
                HttpUrl eventApiUrl = HttpUrl.parse("https://apis.gateway.example/DeviceGatewayDirect/api/events"); // posting to array
                JSONObject eventJSONObject = new JSONObject(); //create our event json object
                try {
                    eventJSONObject.put("timestamp", currentTimeMillis); //set your current timestamp
                    eventJSONObject.put("idMobile", idMobileSharedPrefs); //set your ID Mobile
                    // This method sends event type 3; TrackingStopped sends 4, GNSSoN 7 and
                    // GNSSoFF 8. evetSource is 2 in all four, and the key keeps that spelling.
                    eventJSONObject.put("eventType", 3); //set event type
                    eventJSONObject.put("evetSource", 2); //set event source
                    eventJSONObject.put("assistancePhoneNumber", assistancePhoneNumber); //set your assistance phone number

                    // **** location JSON object inside eventJSONObject ****
                    LocationTrack trackIsLocation = new LocationTrack(getApplicationContext());

                    boolean TrackingChoiceBool = false;
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    if (sharedPref.contains("LOKALIZACJAZGODA")) {
                        TrackingChoiceBool = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                    }

                    // location JSON
                    JSONObject eventJSONObjectLocation = new JSONObject();
                    eventJSONObjectLocation.put("timestamp", currentTimeMillis);  //set your current timestamp
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("speed", speed);
                    } else {
                        eventJSONObjectLocation.put("speed", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("heading", heading);
                    } else {
                        eventJSONObjectLocation.put("heading", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("altitiude", altitiude);
                    } else {
                        eventJSONObjectLocation.put("altitiude", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("lat", lat);
                        eventJSONObjectLocation.put("lon", lon);
                    } else {
                        eventJSONObjectLocation.put("lat", JSONObject.NULL);
                        eventJSONObjectLocation.put("lon", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        // Quality 0 is sent as 1 when location is available; quality is 4 when
                        // location is not available, so the field is never null.
                        if (quality != 0) {
                            eventJSONObjectLocation.put("quality", quality);
                        } else {
                            eventJSONObjectLocation.put("quality", 1);
                        }
                    } else {
                        eventJSONObjectLocation.put("quality", 4);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        // nSat 0 is sent as 1, so an available fix never reports zero satellites;
                        // without location the field is null.
                        if (nSat != 0) {
                            eventJSONObjectLocation.put("nSat", nSat);
                        } else {
                            eventJSONObjectLocation.put("nSat", 1);
                        }
                    } else {
                        eventJSONObjectLocation.put("nSat", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("accuracy", accuracy);
                    } else {
                        eventJSONObjectLocation.put("accuracy", JSONObject.NULL);
                    }
                    eventJSONObject.put("location", eventJSONObjectLocation);
                    // *****

                    // **** gsm JSON object inside eventJSONObject ****
                    // gsm JSON
                    JSONObject eventJSONObjectGSM = new JSONObject();
                    eventJSONObjectGSM.put("timestamp", currentTimeMillis); //set your current timestamp
                    eventJSONObjectGSM.put("mcc", MCC);
                    eventJSONObjectGSM.put("mnc", MNC);
                    eventJSONObjectGSM.put("lac", LAC);
                    eventJSONObjectGSM.put("cid", CID);
                    eventJSONObjectGSM.put("bsic", BSIC);
                    eventJSONObjectGSM.put("ch", CH);
                    eventJSONObjectGSM.put("rssi", RSSI);

                    // ***** gsm JSONArray
                    JSONArray eventJSONArrayGSM = new JSONArray();
                    eventJSONArrayGSM.put(eventJSONObjectGSM);
                    // gsm is an array holding one cell object, stamped with the same timestamp as
                    // the event.
                    eventJSONObject.put("gsm", eventJSONArrayGSM); // set JSONArray of gsm data to gsm element inside eventJSONObject
                    // ***** eventJSONArrayGSM JSONArray

                    // techData JSON
                    JSONObject eventJSONObjectTechData = new JSONObject();
                    eventJSONObjectTechData.put("batteryLevel", PROCENTBATERII_int);
                    eventJSONObjectTechData.put("isCharging", LADOWANIEBATERII_boolean);
                    eventJSONObjectTechData.put("brand", marka);
                    eventJSONObjectTechData.put("model", model);
                    eventJSONObjectTechData.put("osInfo", osInfo);
                    eventJSONObject.put("techData", eventJSONObjectTechData); // set our techData JSONObject to eventJSONObject element named techData

                    trackIsLocation.stopListener();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // put our eventJSONObject to JSONArray
                JSONArray eventJSONArray = new JSONArray();
                eventJSONArray.put(eventJSONObject);

                Log.d("TrackingInProgress Background", "TrackingInProgress Background JSON ARRAY: " + eventJSONArray.toString());

                // The body is the one-element array; the authorization header joins token type and
                // token with a space, for example "Bearer abc123".
                RequestBody eventRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), eventJSONArray.toString());
                Request eventRequest = new Request.Builder()
                        .header("content-type", "application/json")
                        .header("authorization", (tokenType + " " + accessToken))
                        .url(eventApiUrl)
                        .post(eventRequestBody)
                        .build();
                // enqueue runs the request on OkHttp's own threads, so this method returns at
                // once. Only status 201 is logged as success, and there is no retry on failure.
                client.newCall(eventRequest).enqueue(new Callback() {
                    @Override
                    public void onResponse(final Call call, final Response events_api_response) {
                        if (events_api_response.code() != 201) {
                            Log.d("EVENTS TrackingInProgress Background API NIEPOWODZENIE", "EVENTS TrackingInProgress Background API NIEPOWODZENIE: " + events_api_response);
                        } else {
                            Log.d("EVENTS TrackingInProgress Background API POWODZENIE", "EVENTS TrackingInProgress Background API POWODZENIE: " + events_api_response);
                        }
                        // Closing the body releases the connection for reuse; this applies on both
                        // success and error status codes.
                        events_api_response.body().close();
                    }

                    @Override
                    public void onFailure(final Call call, IOException e) {
                        Log.d("EVENTS TrackingInProgress Background API NIEPOWODZENIE", "EVENTS TrackingInProgress Background API NIEPOWODZENIE: " + e);
                    }
                });
            }
        } // end isonline
    } // end trackinginprogress


    // EVENTTYPE: TRACKINGSTOPPED
    private void TrackingStopped() {
        // Posts event type 4 when tracking is switched off, with the same payload rules as
        // TrackingInProgress. It is called only from WylaczSledzenieWTle, and only when the
        // one-time suppress flag is absent; when offline the event is dropped.
        if (isOnline()) {
            String idMobileSharedPrefs = "";
            String accessToken = "";
            String tokenType = "";
            String assistancePhoneNumber = "";
            boolean CzyLokalizacjaZgoda = false;
            int MCC = 0;
            int MNC = 0;
            int LAC = 0;
            int CID = 0;
            int BSIC = 0;
            int CH = 0;
            int RSSI = 0;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            idMobileSharedPrefs = sharedPref.getString("IDMOBILE", "");
            accessToken = sharedPref.getString("ACCESS_TOKEN", "");
            tokenType = sharedPref.getString("TOKEN_TYPE", "");
            long currentTimeMillis = System.currentTimeMillis();

            if (sharedPref.contains("SOSPHONENUMBER")) {
                assistancePhoneNumber = sharedPref.getString("SOSPHONENUMBER", "");
            }

            // As in TrackingInProgress, the seven cell values are all-or-nothing; one missing key
            // sends all seven as 0.
            if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC") && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") && sharedPref.contains("RSSI")) {
                MCC = sharedPref.getInt("MCC", 0);
                MNC = sharedPref.getInt("MNC", 0);
                LAC = sharedPref.getInt("LAC", 0);
                CID = sharedPref.getInt("CID", 0);
                BSIC = sharedPref.getInt("BSIC", 0);
                CH = sharedPref.getInt("CH", 0);
                RSSI = sharedPref.getInt("RSSI", 0);
            }

            if (sharedPref.contains("LOKALIZACJAZGODA")) {
                CzyLokalizacjaZgoda = sharedPref.getBoolean("LOKALIZACJAZGODA", false);

                // Refreshes the shared location fields when consent is given and a fix can be
                // read; otherwise they keep their earlier values or are zeroed if consent is false
                // or missing.
                if (CzyLokalizacjaZgoda) {
                    LocationTrack track = new LocationTrack(getApplicationContext());
                    if (track.canGetLocation()) {
                        lon = track.getLongitude();
                        lat = track.getLatitude();
                        speed = track.getSpeed();
                        if (speed > 0) {
                            speed = 3.6 * speed; // metres/second to km/hour
                        }
                        altitiude = track.getAltitude();
                        accuracy = track.getAccuracy();
                        heading = track.getHeading();
                        quality = track.getQuality();
                        nSat = track.getSatelites();
                    }
                } else {
                    speed = 0;
                    heading = 0;
                    altitiude = 0;
                    lat = 0;
                    lon = 0;
                    quality = 4;
                    nSat = 0;
                    accuracy = 0;
                }
            } else {
                speed = 0;
                heading = 0;
                altitiude = 0;
                lat = 0;
                lon = 0;
                quality = 4;
                nSat = 0;
                accuracy = 0;
            }

            int PROCENTBATERII_int = 0;
            boolean LADOWANIEBATERII_boolean = false;
            String model = "";
            String marka = "";
            String osInfo = "";

            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                PROCENTBATERII_int = sharedPref.getInt("PROCENTBATERII", 0);
                LADOWANIEBATERII_boolean = sharedPref.getBoolean("LADOWANIEBATERII", false);
                model = sharedPref.getString("MODEL", "");
                marka = sharedPref.getString("MARKA", "");
                osInfo = sharedPref.getString("OSINFO", "");
            }

            // This stops the tracker that WylaczSledzenieWTle has just created, before the request
            // is sent; WylaczSledzenieWTle stops it again afterwards.
            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            // Credentials gate the request exactly as in TrackingInProgress; with any one empty,
            // nothing is logged or sent.
            if (!idMobileSharedPrefs.equals("") && !accessToken.equals("") && !tokenType.equals("")) {
                //create OkHttpClient
                final OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                HttpUrl eventApiUrl = HttpUrl.parse("https://apis.gateway.example/DeviceGatewayDirect/api/events"); // posting to array
                JSONObject eventJSONObject = new JSONObject(); //create our event json object
                try {
                    eventJSONObject.put("timestamp", currentTimeMillis); //set your current timestamp
                    eventJSONObject.put("idMobile", idMobileSharedPrefs); //set your ID Mobile
                    // Event type 4 marks a stop; the other fields are filled exactly as in
                    // TrackingInProgress.
                    eventJSONObject.put("eventType", 4); //set event type
                    eventJSONObject.put("evetSource", 2); //set event source
                    eventJSONObject.put("assistancePhoneNumber", assistancePhoneNumber); //set your assistance phone number

                    // **** location JSON object inside eventJSONObject ****
                    LocationTrack trackIsLocation = new LocationTrack(getApplicationContext());

                    boolean TrackingChoiceBool = false;
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    if (sharedPref.contains("LOKALIZACJAZGODA")) {
                        TrackingChoiceBool = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                    }

                    // location JSON
                    JSONObject eventJSONObjectLocation = new JSONObject();
                    eventJSONObjectLocation.put("timestamp", currentTimeMillis);  //set your current timestamp
                    // Each location field needs both a readable location now and stored consent;
                    // otherwise it is sent as null, while quality becomes 4.
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("speed", speed);
                    } else {
                        eventJSONObjectLocation.put("speed", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("heading", heading);
                    } else {
                        eventJSONObjectLocation.put("heading", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("altitiude", altitiude);
                    } else {
                        eventJSONObjectLocation.put("altitiude", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("lat", lat);
                        eventJSONObjectLocation.put("lon", lon);
                    } else {
                        eventJSONObjectLocation.put("lat", JSONObject.NULL);
                        eventJSONObjectLocation.put("lon", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        if (quality != 0) {
                            eventJSONObjectLocation.put("quality", quality);
                        } else {
                            eventJSONObjectLocation.put("quality", 1);
                        }
                    } else {
                        eventJSONObjectLocation.put("quality", 4);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        if (nSat != 0) {
                            eventJSONObjectLocation.put("nSat", nSat);
                        } else {
                            eventJSONObjectLocation.put("nSat", 1);
                        }
                    } else {
                        eventJSONObjectLocation.put("nSat", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("accuracy", accuracy);
                    } else {
                        eventJSONObjectLocation.put("accuracy", JSONObject.NULL);
                    }
                    eventJSONObject.put("location", eventJSONObjectLocation);
                    // *****

                    // **** gsm JSON object inside eventJSONObject ****
                    // gsm JSON
                    JSONObject eventJSONObjectGSM = new JSONObject();
                    eventJSONObjectGSM.put("timestamp", currentTimeMillis); //set your current timestamp
                    eventJSONObjectGSM.put("mcc", MCC);
                    eventJSONObjectGSM.put("mnc", MNC);
                    eventJSONObjectGSM.put("lac", LAC);
                    eventJSONObjectGSM.put("cid", CID);
                    eventJSONObjectGSM.put("bsic", BSIC);
                    eventJSONObjectGSM.put("ch", CH);
                    eventJSONObjectGSM.put("rssi", RSSI);

                    // ***** gsm JSONArray
                    JSONArray eventJSONArrayGSM = new JSONArray();
                    eventJSONArrayGSM.put(eventJSONObjectGSM);
                    eventJSONObject.put("gsm", eventJSONArrayGSM); // set JSONArray of gsm data to gsm element inside eventJSONObject
                    // ***** eventJSONArrayGSM JSONArray

                    // techData JSON
                    JSONObject eventJSONObjectTechData = new JSONObject();
                    eventJSONObjectTechData.put("batteryLevel", PROCENTBATERII_int);
                    eventJSONObjectTechData.put("isCharging", LADOWANIEBATERII_boolean);
                    eventJSONObjectTechData.put("brand", marka);
                    eventJSONObjectTechData.put("model", model);
                    eventJSONObjectTechData.put("osInfo", osInfo);
                    eventJSONObject.put("techData", eventJSONObjectTechData); // set our techData JSONObject to eventJSONObject element named techData

                    // The second tracker is stopped only if no JSONException occurred before this
                    // point.
                    trackIsLocation.stopListener();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // put our eventJSONObject to JSONArray
                JSONArray eventJSONArray = new JSONArray();
                eventJSONArray.put(eventJSONObject);

                Log.d("TrackingStoppedByAPI Background", "TrackingStoppedByAPI Background JSON ARRAY: " + eventJSONArray.toString());

                RequestBody eventRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), eventJSONArray.toString());
                Request eventRequest = new Request.Builder()
                        .header("content-type", "application/json")
                        .header("authorization", (tokenType + " " + accessToken))
                        .url(eventApiUrl)
                        .post(eventRequestBody)
                        .build();
                // Sent asynchronously; the callback only logs the result, and only 201 counts as
                // success.
                client.newCall(eventRequest).enqueue(new Callback() {
                    @Override
                    public void onResponse(final Call call, final Response events_api_response) {
                        if (events_api_response.code() != 201) {
                            Log.d("EVENTS TrackingStoppedByAPI Background API NIEPOWODZENIE", "EVENTS TrackingStoppedByAPI Background API NIEPOWODZENIE: " + events_api_response);
                        } else {
                            Log.d("EVENTS TrackingStoppedByAPI Background API POWODZENIE", "EVENTS TrackingStoppedBYAPI Background API POWODZENIE: " + events_api_response);
                        }
                        events_api_response.body().close();
                    }

                    @Override
                    public void onFailure(final Call call, IOException e) {
                        Log.d("EVENTS TrackingStoppedByAPI Background API NIEPOWODZENIE", "EVENTS TrackingStoppedByAPI Background API NIEPOWODZENIE: " + e);
                    }
                });
            }
        }
    }


    // EVENTTYPE: GNSSON
    private void GNSSoN() {
        // Posts event type 7 when GPS becomes available. It needs APLIKACJAAKTYWOWANA to be "TAK"
        // and a Wi-Fi or cellular network, and it reads the sharedPref field before loading it, so
        // callers must have set sharedPref first.
        if (sharedPref.getString("APLIKACJAAKTYWOWANA", "").equals("TAK") && isOnline()) {
            String idMobileSharedPrefs = "";
            String accessToken = "";
            String tokenType = "";
            String assistancePhoneNumber = "";
            boolean CzyLokalizacjaZgoda = false;
            int MCC = 0;
            int MNC = 0;
            int LAC = 0;
            int CID = 0;
            int BSIC = 0;
            int CH = 0;
            int RSSI = 0;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            idMobileSharedPrefs = sharedPref.getString("IDMOBILE", "");
            accessToken = sharedPref.getString("ACCESS_TOKEN", "");
            tokenType = sharedPref.getString("TOKEN_TYPE", "");
            long currentTimeMillis = System.currentTimeMillis();

            if (sharedPref.contains("SOSPHONENUMBER")) {
                assistancePhoneNumber = sharedPref.getString("SOSPHONENUMBER", "");
            }

            // All seven cell keys must exist for real values; otherwise zeros are sent.
            if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC") && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") && sharedPref.contains("RSSI")) {
                MCC = sharedPref.getInt("MCC", 0);
                MNC = sharedPref.getInt("MNC", 0);
                LAC = sharedPref.getInt("LAC", 0);
                CID = sharedPref.getInt("CID", 0);
                BSIC = sharedPref.getInt("BSIC", 0);
                CH = sharedPref.getInt("CH", 0);
                RSSI = sharedPref.getInt("RSSI", 0);
            }

            if (sharedPref.contains("LOKALIZACJAZGODA")) {
                CzyLokalizacjaZgoda = sharedPref.getBoolean("LOKALIZACJAZGODA", false);

                // The tracker values go into the same fields the other event methods use, so the
                // last caller's values win.
                if (CzyLokalizacjaZgoda) {
                    LocationTrack track = new LocationTrack(getApplicationContext());
                    if (track.canGetLocation()) {
                        lon = track.getLongitude();
                        lat = track.getLatitude();
                        speed = track.getSpeed();
                        if (speed > 0) {
                            speed = 3.6 * speed; // metres/second to km/hour
                        }
                        altitiude = track.getAltitude();
                        accuracy = track.getAccuracy();
                        heading = track.getHeading();
                        quality = track.getQuality();
                        nSat = track.getSatelites();
                    }
                } else {
                    speed = 0;
                    heading = 0;
                    altitiude = 0;
                    lat = 0;
                    lon = 0;
                    quality = 4;
                    nSat = 0;
                    accuracy = 0;
                }
            } else {
                speed = 0;
                heading = 0;
                altitiude = 0;
                lat = 0;
                lon = 0;
                quality = 4;
                nSat = 0;
                accuracy = 0;
            }

            int PROCENTBATERII_int = 0;
            boolean LADOWANIEBATERII_boolean = false;
            String model = "";
            String marka = "";
            String osInfo = "";

            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                PROCENTBATERII_int = sharedPref.getInt("PROCENTBATERII", 0);
                LADOWANIEBATERII_boolean = sharedPref.getBoolean("LADOWANIEBATERII", false);
                model = sharedPref.getString("MODEL", "");
                marka = sharedPref.getString("MARKA", "");
                osInfo = sharedPref.getString("OSINFO", "");
            }

            // This also stops the tracker that WlaczSledzenieWTle or WylaczSledzenieWTle created,
            // while that method is still running.
            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            if (!idMobileSharedPrefs.equals("") && !accessToken.equals("") && !tokenType.equals("")) {
                //create OkHttpClient
                final OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                HttpUrl eventApiUrl = HttpUrl.parse("https://apis.gateway.example/DeviceGatewayDirect/api/events"); // posting to array
                JSONObject eventJSONObject = new JSONObject(); //create our event json object
                try {
                    eventJSONObject.put("timestamp", currentTimeMillis); //set your current timestamp
                    eventJSONObject.put("idMobile", idMobileSharedPrefs); //set your ID Mobile
                    // Event type 7, sent only on the stored "NIE" to available transition found by
                    // WlaczSledzenieWTle, WylaczSledzenieWTle or the listener.
                    eventJSONObject.put("eventType", 7); //set event type
                    eventJSONObject.put("evetSource", 2); //set event source
                    eventJSONObject.put("assistancePhoneNumber", assistancePhoneNumber); //set your assistance phone number

                    // **** location JSON object inside eventJSONObject ****
                    LocationTrack trackIsLocation = new LocationTrack(getApplicationContext());

                    boolean TrackingChoiceBool = false;
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    if (sharedPref.contains("LOKALIZACJAZGODA")) {
                        TrackingChoiceBool = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                    }

                    // location JSON
                    JSONObject eventJSONObjectLocation = new JSONObject();
                    eventJSONObjectLocation.put("timestamp", currentTimeMillis);  //set your current timestamp
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("speed", speed);
                    } else {
                        eventJSONObjectLocation.put("speed", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("heading", heading);
                    } else {
                        eventJSONObjectLocation.put("heading", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("altitiude", altitiude);
                    } else {
                        eventJSONObjectLocation.put("altitiude", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("lat", lat);
                        eventJSONObjectLocation.put("lon", lon);
                    } else {
                        eventJSONObjectLocation.put("lat", JSONObject.NULL);
                        eventJSONObjectLocation.put("lon", JSONObject.NULL);
                    }
                    // Quality follows the same rule as in the other events: 0 becomes 1, and
                    // without location it is 4.
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        if (quality != 0) {
                            eventJSONObjectLocation.put("quality", quality);
                        } else {
                            eventJSONObjectLocation.put("quality", 1);
                        }
                    } else {
                        eventJSONObjectLocation.put("quality", 4);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        if (nSat != 0) {
                            eventJSONObjectLocation.put("nSat", nSat);
                        } else {
                            eventJSONObjectLocation.put("nSat", 1);
                        }
                    } else {
                        eventJSONObjectLocation.put("nSat", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("accuracy", accuracy);
                    } else {
                        eventJSONObjectLocation.put("accuracy", JSONObject.NULL);
                    }
                    eventJSONObject.put("location", eventJSONObjectLocation);
                    // *****

                    // **** gsm JSON object inside eventJSONObject ****
                    // gsm JSON
                    JSONObject eventJSONObjectGSM = new JSONObject();
                    eventJSONObjectGSM.put("timestamp", currentTimeMillis); //set your current timestamp
                    eventJSONObjectGSM.put("mcc", MCC);
                    eventJSONObjectGSM.put("mnc", MNC);
                    eventJSONObjectGSM.put("lac", LAC);
                    eventJSONObjectGSM.put("cid", CID);
                    eventJSONObjectGSM.put("bsic", BSIC);
                    eventJSONObjectGSM.put("ch", CH);
                    eventJSONObjectGSM.put("rssi", RSSI);

                    // ***** gsm JSONArray
                    JSONArray eventJSONArrayGSM = new JSONArray();
                    eventJSONArrayGSM.put(eventJSONObjectGSM);
                    eventJSONObject.put("gsm", eventJSONArrayGSM); // set JSONArray of gsm data to gsm element inside eventJSONObject
                    // ***** eventJSONArrayGSM JSONArray

                    // techData JSON
                    JSONObject eventJSONObjectTechData = new JSONObject();
                    eventJSONObjectTechData.put("batteryLevel", PROCENTBATERII_int);
                    eventJSONObjectTechData.put("isCharging", LADOWANIEBATERII_boolean);
                    eventJSONObjectTechData.put("brand", marka);
                    eventJSONObjectTechData.put("model", model);
                    eventJSONObjectTechData.put("osInfo", osInfo);
                    eventJSONObject.put("techData", eventJSONObjectTechData); // set our techData JSONObject to eventJSONObject element named techData

                    trackIsLocation.stopListener();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // put our eventJSONObject to JSONArray
                JSONArray eventJSONArray = new JSONArray();
                eventJSONArray.put(eventJSONObject);

                Log.d("GNSSoN", "GNSSoN JSON ARRAY: " + eventJSONArray.toString());

                RequestBody eventRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), eventJSONArray.toString());
                Request eventRequest = new Request.Builder()
                        .header("content-type", "application/json")
                        .header("authorization", (tokenType + " " + accessToken))
                        .url(eventApiUrl)
                        .post(eventRequestBody)
                        .build();
                // The outcome is only logged; a failed GNSSoN is not sent again, because
                // GPSWLACZONY was already stored as "TAK" by the caller.
                client.newCall(eventRequest).enqueue(new Callback() {
                    @Override
                    public void onResponse(final Call call, final Response events_api_response) {
                        if (events_api_response.code() != 201) {
                            Log.d("EVENTS GNSSoN API NIEPOWODZENIE", "EVENTS GNSSoN API NIEPOWODZENIE: " + events_api_response);
                        } else {
                            Log.d("EVENTS GNSSoN API POWODZENIE", "EVENTS GNSSoN API POWODZENIE: " + events_api_response);
                        }
                        events_api_response.body().close();
                    }

                    @Override
                    public void onFailure(final Call call, IOException e) {
                        // Error occurred while sending
                        Log.d("EVENTS GNSSoN API NIEPOWODZENIE", "EVENTS GNSSoN API NIEPOWODZENIE: " + e);
                    }
                });
            }
        }
    }


    // EVENTTYPE: GNSSOFF
    private void GNSSoFF() {
        // Posts event type 8 when GPS stops being available, under the same activation and network
        // checks as GNSSoN. Callers store GPSWLACZONY as "NIE" after this call whether or not the
        // event was sent.
        if (sharedPref.getString("APLIKACJAAKTYWOWANA", "").equals("TAK") && isOnline()) {
            String idMobileSharedPrefs = "";
            String accessToken = "";
            String tokenType = "";
            String assistancePhoneNumber = "";
            boolean CzyLokalizacjaZgoda = false;
            int MCC = 0;
            int MNC = 0;
            int LAC = 0;
            int CID = 0;
            int BSIC = 0;
            int CH = 0;
            int RSSI = 0;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            idMobileSharedPrefs = sharedPref.getString("IDMOBILE", "");
            accessToken = sharedPref.getString("ACCESS_TOKEN", "");
            tokenType = sharedPref.getString("TOKEN_TYPE", "");
            long currentTimeMillis = System.currentTimeMillis();

            if (sharedPref.contains("SOSPHONENUMBER")) {
                assistancePhoneNumber = sharedPref.getString("SOSPHONENUMBER", "");
            }

            // All-or-nothing cell data, as in the other three event methods.
            if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC") && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") && sharedPref.contains("RSSI")) {
                MCC = sharedPref.getInt("MCC", 0);
                MNC = sharedPref.getInt("MNC", 0);
                LAC = sharedPref.getInt("LAC", 0);
                CID = sharedPref.getInt("CID", 0);
                BSIC = sharedPref.getInt("BSIC", 0);
                CH = sharedPref.getInt("CH", 0);
                RSSI = sharedPref.getInt("RSSI", 0);
            }

            if (sharedPref.contains("LOKALIZACJAZGODA")) {
                CzyLokalizacjaZgoda = sharedPref.getBoolean("LOKALIZACJAZGODA", false);

                // With location just turned off, canGetLocation is usually false here, so the
                // fields keep their earlier values; the JSON below then sends nulls and quality 4
                // for them.
                if (CzyLokalizacjaZgoda) {
                    LocationTrack track = new LocationTrack(getApplicationContext());
                    if (track.canGetLocation()) {
                        lon = track.getLongitude();
                        lat = track.getLatitude();
                        speed = track.getSpeed();
                        if (speed > 0) {
                            speed = 3.6 * speed; // metres/second to km/hour
                        }
                        altitiude = track.getAltitude();
                        accuracy = track.getAccuracy();
                        heading = track.getHeading();
                        quality = track.getQuality();
                        nSat = track.getSatelites();
                    }
                } else {
                    speed = 0;
                    heading = 0;
                    altitiude = 0;
                    lat = 0;
                    lon = 0;
                    quality = 4;
                    nSat = 0;
                    accuracy = 0;
                }
            } else {
                speed = 0;
                heading = 0;
                altitiude = 0;
                lat = 0;
                lon = 0;
                quality = 4;
                nSat = 0;
                accuracy = 0;
            }

            int PROCENTBATERII_int = 0;
            boolean LADOWANIEBATERII_boolean = false;
            String model = "";
            String marka = "";
            String osInfo = "";

            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                PROCENTBATERII_int = sharedPref.getInt("PROCENTBATERII", 0);
                LADOWANIEBATERII_boolean = sharedPref.getBoolean("LADOWANIEBATERII", false);
                model = sharedPref.getString("MODEL", "");
                marka = sharedPref.getString("MARKA", "");
                osInfo = sharedPref.getString("OSINFO", "");
            }

            // Stops the caller's tracker before the request is built, as GNSSoN does.
            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            if (!idMobileSharedPrefs.equals("") && !accessToken.equals("") && !tokenType.equals("")) {
                //create OkHttpClient
                final OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                HttpUrl eventApiUrl = HttpUrl.parse("https://apis.gateway.example/DeviceGatewayDirect/api/events"); // posting to array
                JSONObject eventJSONObject = new JSONObject(); //create our event json object
                try {
                    eventJSONObject.put("timestamp", currentTimeMillis); //set your current timestamp
                    eventJSONObject.put("idMobile", idMobileSharedPrefs); //set your ID Mobile
                    // Event type 8; the payload layout is the same as in the other three events.
                    eventJSONObject.put("eventType", 8); //set event type
                    eventJSONObject.put("evetSource", 2); //set event source
                    eventJSONObject.put("assistancePhoneNumber", assistancePhoneNumber); //set your assistance phone number

                    // **** location JSON object inside eventJSONObject ****
                    LocationTrack trackIsLocation = new LocationTrack(getApplicationContext());

                    boolean TrackingChoiceBool = false;
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    if (sharedPref.contains("LOKALIZACJAZGODA")) {
                        TrackingChoiceBool = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                    }

                    // location JSON
                    JSONObject eventJSONObjectLocation = new JSONObject();
                    eventJSONObjectLocation.put("timestamp", currentTimeMillis);  //set your current timestamp
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("speed", speed);
                    } else {
                        eventJSONObjectLocation.put("speed", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("heading", heading);
                    } else {
                        eventJSONObjectLocation.put("heading", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("altitiude", altitiude);
                    } else {
                        eventJSONObjectLocation.put("altitiude", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("lat", lat);
                        eventJSONObjectLocation.put("lon", lon);
                    } else {
                        eventJSONObjectLocation.put("lat", JSONObject.NULL);
                        eventJSONObjectLocation.put("lon", JSONObject.NULL);
                    }
                    // Without an available location, quality is sent as 4 and nSat as null.
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        if (quality != 0) {
                            eventJSONObjectLocation.put("quality", quality);
                        } else {
                            eventJSONObjectLocation.put("quality", 1);
                        }
                    } else {
                        eventJSONObjectLocation.put("quality", 4);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        if (nSat != 0) {
                            eventJSONObjectLocation.put("nSat", nSat);
                        } else {
                            eventJSONObjectLocation.put("nSat", 1);
                        }
                    } else {
                        eventJSONObjectLocation.put("nSat", JSONObject.NULL);
                    }
                    if (trackIsLocation.canGetLocation() && TrackingChoiceBool) {
                        eventJSONObjectLocation.put("accuracy", accuracy);
                    } else {
                        eventJSONObjectLocation.put("accuracy", JSONObject.NULL);
                    }
                    eventJSONObject.put("location", eventJSONObjectLocation);
                    // *****

                    // **** gsm JSON object inside eventJSONObject ****
                    // gsm JSON
                    JSONObject eventJSONObjectGSM = new JSONObject();
                    eventJSONObjectGSM.put("timestamp", currentTimeMillis); //set your current timestamp
                    eventJSONObjectGSM.put("mcc", MCC);
                    eventJSONObjectGSM.put("mnc", MNC);
                    eventJSONObjectGSM.put("lac", LAC);
                    eventJSONObjectGSM.put("cid", CID);
                    eventJSONObjectGSM.put("bsic", BSIC);
                    eventJSONObjectGSM.put("ch", CH);
                    eventJSONObjectGSM.put("rssi", RSSI);

                    // ***** gsm JSONArray
                    JSONArray eventJSONArrayGSM = new JSONArray();
                    eventJSONArrayGSM.put(eventJSONObjectGSM);
                    eventJSONObject.put("gsm", eventJSONArrayGSM); // set JSONArray of gsm data to gsm element inside eventJSONObject
                    // ***** eventJSONArrayGSM JSONArray

                    // techData JSON
                    JSONObject eventJSONObjectTechData = new JSONObject();
                    eventJSONObjectTechData.put("batteryLevel", PROCENTBATERII_int);
                    eventJSONObjectTechData.put("isCharging", LADOWANIEBATERII_boolean);
                    eventJSONObjectTechData.put("brand", marka);
                    eventJSONObjectTechData.put("model", model);
                    eventJSONObjectTechData.put("osInfo", osInfo);
                    eventJSONObject.put("techData", eventJSONObjectTechData); // set our techData JSONObject to eventJSONObject element named techData

                    trackIsLocation.stopListener();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // put our eventJSONObject to JSONArray
                JSONArray eventJSONArray = new JSONArray();
                eventJSONArray.put(eventJSONObject);

                Log.d("GNSSoFF", "GNSSoFF JSON ARRAY: " + eventJSONArray.toString());

                RequestBody eventRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), eventJSONArray.toString());
                Request eventRequest = new Request.Builder()
                        .header("content-type", "application/json")
                        .header("authorization", (tokenType + " " + accessToken))
                        .url(eventApiUrl)
                        .post(eventRequestBody)
                        .build();
                // The response is logged and its body closed; onFailure covers network errors and
                // timeouts after the 30-second limits.
                client.newCall(eventRequest).enqueue(new Callback() {
                    @Override
                    public void onResponse(final Call call, final Response events_api_response) {
                        if (events_api_response.code() != 201) {
                            Log.d("EVENTS GNSSoFF API NIEPOWODZENIE", "EVENTS GNSSoFF API NIEPOWODZENIE: " + events_api_response);
                        } else {
                            Log.d("EVENTS GNSSoFF API POWODZENIE", "EVENTS GNSSoFF API POWODZENIE: " + events_api_response);
                        }
                        events_api_response.body().close();
                    }

                    @Override
                    public void onFailure(final Call call, IOException e) {
                        Log.d("EVENTS GNSSoFF API NIEPOWODZENIE", "EVENTS GNSSoFF API NIEPOWODZENIE: " + e);
                    }
                });
            }
        }
    }


}
