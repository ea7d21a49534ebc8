/*
 * Keeps OAuth 2.0 tokens stored in the SharedPreferences file "ValnoViaPanicButtonPrefs" fresh
 * from a long-running Android service, and mirrors their state to a paired Wear OS node.
 * onStartCommand either refreshes at once on request, or loads the stored tokens and starts a
 * CountDownTimer that ends 100 seconds before expires_in runs out. When that timer finishes it
 * calls OdswiezTokenyInner, whose OkHttp callback stores the new tokens and starts the next
 * countdown on the main looper, so the cycle repeats for every token lifetime. A failed request or
 * an unreadable response shows a toast, pushes an eleven-field JSON snapshot of the preferences to
 * the watch and calls RevokujTokeny, which cancels both timers. onDestroy posts a final event with
 * location, cell and device data to an events API.
 */
package pl.com.valnovia.emegrencycare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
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
 * Runs as a started service that returns START_STICKY and, on Android O and later, runs in the
 * foreground; binding is not supported. It also listens for Wear OS capability changes so it knows
 * which node has the companion app.
 */
public class RefreshTokenBackgroundService extends Service implements CapabilityClient.OnCapabilityChangedListener {

    /**
     * Process-wide flag, set to TRUE only when onStartCommand runs its setup branch and back to
     * FALSE in onDestroy; being static, it starts FALSE again whenever the process is recreated.
     */
    public static Boolean RefreshTokenBackgroundServiceRunning = Boolean.FALSE;

    //Wear OS
    private static final String CAPABILITY_WEAROS_APP = "verify_remote_valnovia_wear_app";
    /**
     * Message path on which sendDataToWearOS sends the JSON snapshots; it holds the same string as
     * the capability name used for discovery.
     */
    public static final String WEAROS_MESSAGE_PATH = "/verify_remote_valnovia_wear_app";
    private static final String TAG = "PanicButtonWearActivity";
    /**
     * Node chosen by pickBestNodeId from the latest capability result; ZweryfikujAplikacjeNaWear
     * reads it, and null means no node with the app was reported.
     */
    private Node mWearOSNodeWithApp;
    /**
     * Target of sendDataToWearOS. It starts null and is only overwritten when a capability result
     * contains at least one node, so an empty result keeps the previous id.
     */
    private String wearosNodeId = null;
    /**
     * Mirrors the last decision of ZweryfikujAplikacjeNaWear and is persisted as the boolean
     * CZYAPKANAWEAROS.
     */
    boolean CzyAplikacjaJestNaWear = false;

    //Wear OS

    CountDownTimer zegarTokena;
    /**
     * Countdown used in place of zegarTokena when the service starts offline. Both are cancelled
     * before each new countdown starts, which keeps at most one refresh cycle running.
     */
    CountDownTimer zegarTokenaOnline;
    /**
     * Shared editor, reassigned with a fresh edit() before each group of writes and finished with
     * apply() or commit(). apply() updates the in-memory values at once, so reads made straight
     * after it already see the new values.
     */
    SharedPreferences.Editor editor;
    /**
     * Parsed from TOKEN_ENDPOINT and REVOCATION_ENDPOINT. HttpUrl.parse returns null for a missing
     * or malformed string, and RevokujTokeny needs revocation_endpoint to have been set by an
     * earlier load.
     */
    HttpUrl token_endpoint, revocation_endpoint;
    /**
     * In-memory copies of the stored token response, all kept as strings. expires_in must parse as
     * an int, because both countdowns compute their length from it.
     */
    String id_token, access_token, refresh_token, expires_in, token_type;
    SharedPreferences sharedPref;
    /**
     * client_id sent in both the refresh body and the revocation body.
     */
    String clientID = "YOUR_CLIENT_ID";
    /**
     * Remaining whole seconds of zegarTokena. It is written to TIMERTOKENA on every tick and set
     * to "0" when the timer finishes.
     */
    String timerTokena;
    /**
     * Remaining seconds of zegarTokenaOnline; unlike timerTokena, it is only kept in memory.
     */
    String timerTokenaOnline;
    /**
     * Set true after a successful refresh and false when either countdown finishes; the stored
     * CZYTOKENSWIEZY string follows the same transitions.
     */
    boolean CzyTokenSwiezy = false;

    //SPRAWDZANIE LOKALIZACJI
    private double speed = 0;
    /**
     * Last location reading used for the shutdown event. AppShuttedDown fills these fields from
     * LocationTrack, or resets them to zeros with quality 4 when location consent is absent.
     */
    private int heading = 0;
    private int altitiude = 0;
    private double lat = 0;
    private double lon = 0;
    private int quality = 1;
    private int nSat = 0;
    private double accuracy = 0;
    /**
     * Tracker created in AppShuttedDown; its listener is stopped there once the reading has been
     * copied.
     */
    LocationTrack locationTrack;

    /**
     * On API 26 and above, creates the low-importance channel "VPB01" and promotes the service to
     * the foreground with notification id 1. Creating a channel again with the same id does not
     * duplicate it. On older versions the service stays an ordinary started service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(  NOTIFICATION_SERVICE  );
            NotificationChannel notificationChannel = new NotificationChannel( "VPB01",  "Panic Button", NotificationManager.IMPORTANCE_LOW );
            mNotificationManager.createNotificationChannel( notificationChannel );
            Notification notification = new Notification.Builder( getBaseContext(), "VPB01")
                    .setContentTitle( getApplicationContext().getString(R.string.service_powiadomienie_title) )
                    .setContentText( getApplicationContext().getString(R.string.service_powiadomienie_content) )
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setChannelId( "VPB01" )
                    .build();
            startForeground(1, notification);
        }

        Log.d( "REFRESH_TOKEN_SERVICE",  "SERWIS REFRESH_TOKEN_SERVICE ON CREATE"  );

    }

    /**
     * Setup runs only when ODPAL_BACKGROUND_SERVICE holds "TAK", and the flag is switched to "NIE"
     * straight away. A sticky restart, or the restart sent from onTaskRemoved, therefore only
     * returns START_STICKY unless something sets "TAK" again, and it starts no new timers or
     * listeners. The intent argument is never read, which matters because a sticky restart
     * delivers a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
        if(sharedPref.getString("ODPAL_BACKGROUND_SERVICE", "").equals( "TAK" ))
        {
            Log.d( "REFRESH_TOKEN_SERVICE",  "REFRESH_TOKEN_SERVICE Dziala w tle nowo odpalony"  );
            RefreshTokenBackgroundServiceRunning= Boolean.TRUE;
            this.editor = sharedPref.edit();
            this.editor.putString( "ODPAL_BACKGROUND_SERVICE", "NIE" );
            this.editor.apply();



            //ODLICZANIE TOKENOW
            if(zegarTokena!=null){zegarTokena.cancel();}
            if(zegarTokenaOnline!=null){zegarTokenaOnline.cancel();}

            // ODSWIEZ_TOKENY_NA_ZADANIE asks for an immediate refresh. Both branches remove the
            // key with commit(), so a request is consumed once, whether or not it could be served.
            if (sharedPref.contains( "ODSWIEZ_TOKENY_NA_ZADANIE" ))
            {
                if(isOnline()) {
                    this.editor = sharedPref.edit();
                    this.editor.remove("ODSWIEZ_TOKENY_NA_ZADANIE");
                    this.editor.commit();
                    // The refresh reads its token values from preferences, not from this object's
                    // fields, and schedules the next countdown itself when it succeeds.
                    OdswiezTokenyInner();
                }
                else if(!isOnline())
                {
                    this.editor = sharedPref.edit();
                    this.editor.remove("ODSWIEZ_TOKENY_NA_ZADANIE");
                    this.editor.commit();

                    // Toasts have to be shown from the main thread, so the toast is posted to a
                    // handler on the main looper.
                    Handler handler = new Handler( Looper.getMainLooper() );
                    handler.post( ( ) -> {
                        Toast toast = Toast.makeText( getApplicationContext(), getResources().getString( R.string.not_online_refresh_by_hand ), Toast.LENGTH_LONG );
                        toast.show();
                    } );
                }
            }

            else if (!sharedPref.contains( "ODSWIEZ_TOKENY_NA_ZADANIE" ))
            {
                // With no explicit request, the stored tokens are loaded and a countdown starts
                // that refreshes them shortly before they expire.
                StartSerwisuOdswiezaniaTokenowWTle();
            }



            // The listener is only called when the capability set changes, so the current state is
            // also queried once right after registering. This registration is paired with the
            // removal in onDestroy.
            Wearable.getCapabilityClient(this).addListener( this, CAPABILITY_WEAROS_APP );
            SprawdzCzyAplikacjaJestNaWearOS();

        }

        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again with a null intent.
        return START_STICKY ;
    }



    /**
     * Binding is not supported; any bind request that reaches this method throws
     * UnsupportedOperationException.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException( "Not yet implemented" );
    }

    /**
     * When the user removes the app's task, the service sends itself a new start command;
     * setPackage limits that intent to this app. The new command only returns START_STICKY unless
     * ODPAL_BACKGROUND_SERVICE has been set to "TAK" again.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent( getApplicationContext(),this.getClass() );
        restartServiceIntent.setPackage( getPackageName() );
        startService( restartServiceIntent );
        super.onTaskRemoved( rootIntent );
    }

    /**
     * Teardown order: leave the foreground, drop the Wear OS listener, post the shutdown event,
     * then cancel both countdowns and clear the running flag. AppShuttedDown only enqueues its
     * request, so it returns before the event is delivered.
     */
    @Override
    public void onDestroy() {

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            // Passing true also removes the foreground notification.
            stopForeground( true );
        }
        //Wear OS
        Wearable.getCapabilityClient(this).removeListener( this, CAPABILITY_WEAROS_APP );
        //Wear OS

        AppShuttedDown();

        if (zegarTokena != null) {
            zegarTokena.cancel();
        }

        if (zegarTokenaOnline != null) {
            zegarTokenaOnline.cancel();
        }

        Log.d( "REFRESH_TOKEN_SERVICE",  "SERWIS REFRESH_TOKEN_SERVICE ON DESTROY"  );

        RefreshTokenBackgroundServiceRunning= Boolean.FALSE;
        super.onDestroy();
    }



    /**
     * Loads tokens only when all six keys exist: TOKEN_ENDPOINT, ID_TOKEN, ACCESS_TOKEN,
     * REFRESH_TOKEN, EXPIRES_IN and TOKEN_TYPE. REVOCATION_ENDPOINT is read but not required, and
     * may parse to null. Online it starts zegarTokena and offline zegarTokenaOnline; when any key
     * is missing, the app is marked inactive and the Wear OS node is told so.
     */
    public void StartSerwisuOdswiezaniaTokenowWTle()
    {
        sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
        if(sharedPref.contains( "TOKEN_ENDPOINT" ) && sharedPref.contains( "ID_TOKEN" ) && sharedPref.contains( "ACCESS_TOKEN" ) && sharedPref.contains( "REFRESH_TOKEN" ) && sharedPref.contains( "EXPIRES_IN" ) && sharedPref.contains( "TOKEN_TYPE" ))
        {
            token_endpoint = HttpUrl.parse( sharedPref.getString( "TOKEN_ENDPOINT", "" ) );
            revocation_endpoint = HttpUrl.parse( sharedPref.getString( "REVOCATION_ENDPOINT", "" ) );

            id_token = sharedPref.getString( "ID_TOKEN", "" );
            access_token = sharedPref.getString( "ACCESS_TOKEN", "" );
            refresh_token = sharedPref.getString( "REFRESH_TOKEN", "" );
            expires_in = sharedPref.getString( "EXPIRES_IN", "" );
            token_type = sharedPref.getString( "TOKEN_TYPE", "" );


            // Both countdowns last expires_in minus 100 seconds. Only zegarTokena publishes its
            // remaining time to TIMERTOKENA.
            if(isOnline())
            {
                OdliczanieSwiezosciTokenow();
            }
            else if(!isOnline())
            {
                Handler handler = new Handler( Looper.getMainLooper() );
                handler.post( ( ) -> {
                    // The message puts the raw expires_in string, in seconds, between two string
                    // resources.
                    Toast toast = Toast.makeText( getApplicationContext(), getResources().getString( R.string.you_are_not_online_part_one ) + " " + expires_in + " " + getResources().getString( R.string.you_are_not_online_part_two ), Toast.LENGTH_LONG );
                    toast.show();
                } );
                OdliczanieSwiezosciTokenowDoPrzejsciaOnline();
            }


        }
        else
        {
            // With incomplete token data, the stored state is set to inactive and not fresh before
            // the snapshot is built, so the Wear OS node receives "NIE" in both fields.
            this.editor = sharedPref.edit();
            this.editor.putString("APLIKACJAAKTYWOWANA", "NIE");
            this.editor.putString("CZYTOKENSWIEZY", "NIE");
            this.editor.apply();

            // Snapshot of eleven preference values as a flat JSON object of strings, built by
            // concatenation; a missing key contributes an empty string. The same snapshot is
            // rebuilt after every failure and after a successful refresh, so the node gets the
            // state that each outcome leaves behind.
            String BACKGROUND_WEAROS_JSON = "{\"APLIKACJAAKTYWOWANA\":\"" + sharedPref.getString( "APLIKACJAAKTYWOWANA", "" ) + "\", \"TOKEN_ENDPOINT\":\"" + sharedPref.getString( "TOKEN_ENDPOINT", "" ) + "\", \"CZYTOKENSWIEZY\":\"" + sharedPref.getString( "CZYTOKENSWIEZY", "" ) + "\", \"ID_TOKEN\":\"" + sharedPref.getString( "ID_TOKEN", "" ) + "\", \"ACCESS_TOKEN\":\"" + sharedPref.getString( "ACCESS_TOKEN", "" ) + "\", \"REFRESH_TOKEN\":\"" + sharedPref.getString( "REFRESH_TOKEN", "" ) + "\", \"TOKEN_TYPE\":\"" + sharedPref.getString( "TOKEN_TYPE", "" ) + "\", \"KEEPALIVEINTERVAL\":\"" + sharedPref.getString( "KEEPALIVEINTERVAL", "" ) + "\", \"TRACKINGINTERVAL\":\"" + sharedPref.getString( "TRACKINGINTERVAL", "" ) + "\", \"SOSPHONENUMBER\":\"" + sharedPref.getString( "SOSPHONENUMBER", "" ) + "\", \"IDMOBILE\":\"" + sharedPref.getString( "IDMOBILE", "" ) + "\"}";
            // Only the length is logged, so no token values reach the log here.
            Log.d( "JSON STRING DLA WEAROS Z BACKGROUNDU", "JSON STRING DLA WEAROS Z BACKGROUNDU, dlugosc: " + BACKGROUND_WEAROS_JSON.length() );
            sendDataToWearOS(BACKGROUND_WEAROS_JSON.getBytes( StandardCharsets.UTF_8 ));

            // When SAMSUNGWEAROBECNY is "TAK", the same snapshot is also stored under
            // WYSLIJWIADOMOSCDOTIZEN. A missing key and any other value both skip this step.
            if (sharedPref.contains("SAMSUNGWEAROBECNY"))
            {
                if(sharedPref.getString("SAMSUNGWEAROBECNY", "NIE").equals("TAK"))
                {
                    sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
                    this.editor = sharedPref.edit();
                    this.editor.putString( "WYSLIJWIADOMOSCDOTIZEN", BACKGROUND_WEAROS_JSON );
                    this.editor.apply();
                }

            }


            Log.d( "SERVICE_REFRESH",  "Nie ma zmiennych"  );
            // Posted to the main looper for the same reason as the other toasts; the message
            // reports the refresh problem.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.problem_with_app_refresh_tokens), Toast.LENGTH_LONG);
                toast.show();
            });
        }

    }

    /**
     * Countdown used after an offline start. It runs for the token lifetime minus 100 seconds with
     * one-second ticks; for example, EXPIRES_IN "3600" gives 3500 s. At the end it refreshes if a
     * connection exists. Otherwise it marks the app inactive and not fresh, pushes the snapshot
     * and shows the refresh-problem toast.
     */
    public void OdliczanieSwiezosciTokenowDoPrzejsciaOnline()
    {
        // parseInt throws NumberFormatException for an empty or non-numeric string. A value of 100
        // or less gives a zero or negative length, which CountDownTimer finishes at its first
        // message. Values above 2,147,583 overflow the int product. CountDownTimer binds its
        // handler to the looper of the thread that creates it, so this method must run on a thread
        // that has a looper.
        zegarTokenaOnline = new CountDownTimer( (Integer.parseInt( expires_in ) - 100) *1000, 1000 ) {
            public void onTick(long millisUntilFinished) {
                // Only whole seconds are kept; for example, 12,999 ms left is stored as "12".
                timerTokenaOnline = Long.toString(millisUntilFinished / 1000);

            }

            public void onFinish() {
                // The in-memory flag is cleared before branching, so both branches leave it false.
                CzyTokenSwiezy = false;
                timerTokenaOnline = "0";

                // The connection is checked again at expiry, so one that appeared during the
                // countdown leads straight to a refresh.
                if (isOnline()) {
                    sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
                    editor = sharedPref.edit();
                    editor.putString("CZYTOKENSWIEZY", "NIE");
                    editor.apply();

                    OdswiezTokenyInner();
                } else if (!isOnline()) {

                    // Unlike the zegarTokena path, this one also sets APLIKACJAAKTYWOWANA to
                    // "NIE". It uses commit(), which writes to disk synchronously before the
                    // snapshot is built.
                    sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
                    editor = sharedPref.edit();
                    editor.putString( "APLIKACJAAKTYWOWANA","NIE" );
                    editor.putString("CZYTOKENSWIEZY", "NIE");
                    editor.commit();

                    String BACKGROUND_WEAROS_JSON = "{\"APLIKACJAAKTYWOWANA\":\"" + sharedPref.getString( "APLIKACJAAKTYWOWANA", "" ) + "\", \"TOKEN_ENDPOINT\":\"" + sharedPref.getString( "TOKEN_ENDPOINT", "" ) + "\", \"CZYTOKENSWIEZY\":\"" + sharedPref.getString( "CZYTOKENSWIEZY", "" ) + "\", \"ID_TOKEN\":\"" + sharedPref.getString( "ID_TOKEN", "" ) + "\", \"ACCESS_TOKEN\":\"" + sharedPref.getString( "ACCESS_TOKEN", "" ) + "\", \"REFRESH_TOKEN\":\"" + sharedPref.getString( "REFRESH_TOKEN", "" ) + "\", \"TOKEN_TYPE\":\"" + sharedPref.getString( "TOKEN_TYPE", "" ) + "\", \"KEEPALIVEINTERVAL\":\"" + sharedPref.getString( "KEEPALIVEINTERVAL", "" ) + "\", \"TRACKINGINTERVAL\":\"" + sharedPref.getString( "TRACKINGINTERVAL", "" ) + "\", \"SOSPHONENUMBER\":\"" + sharedPref.getString( "SOSPHONENUMBER", "" ) + "\", \"IDMOBILE\":\"" + sharedPref.getString( "IDMOBILE", "" ) + "\"}";
                    Log.d( "JSON STRING DLA WEAROS Z BACKGROUNDU", "JSON STRING DLA WEAROS Z BACKGROUNDU, dlugosc: " + BACKGROUND_WEAROS_JSON.length() );
                    sendDataToWearOS(BACKGROUND_WEAROS_JSON.getBytes( StandardCharsets.UTF_8 ));

                    if (sharedPref.contains("SAMSUNGWEAROBECNY"))
                    {
                        if(sharedPref.getString("SAMSUNGWEAROBECNY", "NIE").equals("TAK"))
                        {
                            sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
                            editor = sharedPref.edit();
                            editor.putString( "WYSLIJWIADOMOSCDOTIZEN", BACKGROUND_WEAROS_JSON );
                            editor.apply();
                        }

                    }


                    // Same refresh-problem toast as the other failure paths, posted to the main
                    // thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString( R.string.problem_with_app_refresh_tokens ), Toast.LENGTH_LONG);
                        toast.show();
                    });
                }

            }
        };

        zegarTokenaOnline.start();
    }

    /**
     * Countdown started by StartSerwisuOdswiezaniaTokenowWTle and after every successful refresh;
     * its length follows the same rule as zegarTokenaOnline. Each tick publishes the remaining
     * seconds under TIMERTOKENA. The finish stores "NIE" and "0" before it tries
     * OdswiezTokenyInner, so readers see the token as stale until a refresh succeeds.
     */
    public void OdliczanieSwiezosciTokenow() {

        zegarTokena = new CountDownTimer(  (Integer.parseInt( expires_in ) - 100) *1000, 1000 ) {
            public void onTick(long millisUntilFinished) {
                // One apply() per second. apply() only schedules the disk write, so the tick does
                // not block the main thread on I/O.
                timerTokena = Long.toString(millisUntilFinished / 1000);

                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putString("TIMERTOKENA", timerTokena);
                editor.apply();
            }

            public void onFinish() {
                CzyTokenSwiezy = false;
                timerTokena = "0";

                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putString("CZYTOKENSWIEZY", "NIE");
                editor.putString("TIMERTOKENA", timerTokena);
                editor.apply();

                // When offline at expiry, no further countdown is scheduled here. The state stays
                // stale until the next flagged start command or the next refresh request.
                if (isOnline()) {
                    OdswiezTokenyInner();
                } else if (!isOnline()) {
                    // APLIKACJAAKTYWOWANA keeps its stored value in this path; only CZYTOKENSWIEZY
                    // and TIMERTOKENA were changed above.
                    sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
                    editor = sharedPref.edit();
                    editor.commit();

                    String BACKGROUND_WEAROS_JSON = "{\"APLIKACJAAKTYWOWANA\":\"" + sharedPref.getString( "APLIKACJAAKTYWOWANA", "" ) + "\", \"TOKEN_ENDPOINT\":\"" + sharedPref.getString( "TOKEN_ENDPOINT", "" ) + "\", \"CZYTOKENSWIEZY\":\"" + sharedPref.getString( "CZYTOKENSWIEZY", "" ) + "\", \"ID_TOKEN\":\"" + sharedPref.getString( "ID_TOKEN", "" ) + "\", \"ACCESS_TOKEN\":\"" + sharedPref.getString( "ACCESS_TOKEN", "" ) + "\", \"REFRESH_TOKEN\":\"" + sharedPref.getString( "REFRESH_TOKEN", "" ) + "\", \"TOKEN_TYPE\":\"" + sharedPref.getString( "TOKEN_TYPE", "" ) + "\", \"KEEPALIVEINTERVAL\":\"" + sharedPref.getString( "KEEPALIVEINTERVAL", "" ) + "\", \"TRACKINGINTERVAL\":\"" + sharedPref.getString( "TRACKINGINTERVAL", "" ) + "\", \"SOSPHONENUMBER\":\"" + sharedPref.getString( "SOSPHONENUMBER", "" ) + "\", \"IDMOBILE\":\"" + sharedPref.getString( "IDMOBILE", "" ) + "\"}";
                    Log.d( "JSON STRING DLA WEAROS Z BACKGROUNDU", "JSON STRING DLA WEAROS Z BACKGROUNDU, dlugosc: " + BACKGROUND_WEAROS_JSON.length() );
                    sendDataToWearOS(BACKGROUND_WEAROS_JSON.getBytes( StandardCharsets.UTF_8 ));

                    if (sharedPref.contains("SAMSUNGWEAROBECNY"))
                    {
                        if(sharedPref.getString("SAMSUNGWEAROBECNY", "NIE").equals("TAK"))
                        {
                            sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
                            editor = sharedPref.edit();
                            editor.putString( "WYSLIJWIADOMOSCDOTIZEN", BACKGROUND_WEAROS_JSON );
                            editor.apply();
                        }

                    }

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString( R.string.problem_with_app_refresh_tokens ), Toast.LENGTH_LONG);
                        toast.show();
                    });


                }

            }
        }.start();
    }

    /**
     * Performs the refresh-token grant against the stored token endpoint. It first reloads the
     * endpoints and tokens from preferences, so it uses values saved elsewhere since the last
     * load. The request is enqueued and its callback runs on an OkHttp worker thread. Success
     * saves the new tokens and restarts zegarTokena. A network failure, or a response without all
     * five token fields, pushes the snapshot, shows a toast and revokes the access token. When
     * offline, no request is sent.
     */
    public void OdswiezTokenyInner ()
    {
        if (isOnline()){

            sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
            token_endpoint = HttpUrl.parse( sharedPref.getString( "TOKEN_ENDPOINT", "" ) );
            revocation_endpoint = HttpUrl.parse( sharedPref.getString( "REVOCATION_ENDPOINT", "" ) );
            this.id_token = sharedPref.getString( "ID_TOKEN", "" );
            this.access_token = sharedPref.getString( "ACCESS_TOKEN", "" );
            this.refresh_token = sharedPref.getString( "REFRESH_TOKEN", "" );
            this.expires_in = sharedPref.getString( "EXPIRES_IN", "" );
            this.token_type = sharedPref.getString( "TOKEN_TYPE", "" );

            // A new client is built for each call, with 30-second connect and read timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout( 30, TimeUnit.SECONDS )
                    .readTimeout( 30, TimeUnit.SECONDS )
                    .build();

            // Form body carrying grant_type, client_id, the stored refresh token and the requested
            // scopes, with the values concatenated as they are. The content-type header below
            // declares the form encoding.
            RequestBody body = RequestBody.create( MediaType.parse( "input" ), "grant_type=refresh_token&client_id=" + clientID + "&refresh_token=" + this.refresh_token + "&scope=openid offline_access dgd_api profile" );

            Request request = new Request.Builder()
                    .header( "content-type", "application/x-www-form-urlencoded" )
                    .url( token_endpoint )
                    .post( body )
                    .build();

            // enqueue returns at once, and both callbacks run off the main thread. That is why the
            // toasts and the new countdown are posted to the main looper.
            client.newCall( request ).enqueue( new Callback() {
                // Reached on transport failures such as a timeout or an unreachable host. An HTTP
                // error status arrives in onResponse instead.
                @Override
                public void onFailure(final Call call, IOException e) {
                    sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
                    editor = sharedPref.edit();
                    editor.apply();

                    String BACKGROUND_WEAROS_JSON = "{\"APLIKACJAAKTYWOWANA\":\"" + sharedPref.getString( "APLIKACJAAKTYWOWANA", "" ) + "\", \"TOKEN_ENDPOINT\":\"" + sharedPref.getString( "TOKEN_ENDPOINT", "" ) + "\", \"CZYTOKENSWIEZY\":\"" + sharedPref.getString( "CZYTOKENSWIEZY", "" ) + "\", \"ID_TOKEN\":\"" + sharedPref.getString( "ID_TOKEN", "" ) + "\", \"ACCESS_TOKEN\":\"" + sharedPref.getString( "ACCESS_TOKEN", "" ) + "\", \"REFRESH_TOKEN\":\"" + sharedPref.getString( "REFRESH_TOKEN", "" ) + "\", \"TOKEN_TYPE\":\"" + sharedPref.getString( "TOKEN_TYPE", "" ) + "\", \"KEEPALIVEINTERVAL\":\"" + sharedPref.getString( "KEEPALIVEINTERVAL", "" ) + "\", \"TRACKINGINTERVAL\":\"" + sharedPref.getString( "TRACKINGINTERVAL", "" ) + "\", \"SOSPHONENUMBER\":\"" + sharedPref.getString( "SOSPHONENUMBER", "" ) + "\", \"IDMOBILE\":\"" + sharedPref.getString( "IDMOBILE", "" ) + "\"}";
                    Log.d( "JSON STRING DLA WEAROS Z BACKGROUNDU", "JSON STRING DLA WEAROS Z BACKGROUNDU, dlugosc: " + BACKGROUND_WEAROS_JSON.length() );
                    sendDataToWearOS(BACKGROUND_WEAROS_JSON.getBytes( StandardCharsets.UTF_8 ));

                    if (sharedPref.contains("SAMSUNGWEAROBECNY"))
                    {
                        if(sharedPref.getString("SAMSUNGWEAROBECNY", "NIE").equals("TAK"))
                        {
                            sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
                            editor = sharedPref.edit();
                            editor.putString( "WYSLIJWIADOMOSCDOTIZEN", BACKGROUND_WEAROS_JSON );
                            editor.apply();
                        }

                    }


                    // The exception is logged together with a fixed prefix.
                    Log.d( "SERVICE_REFRESH", "Błąd odświeżania1: " + e );

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString( R.string.problem_with_app_refresh_tokens ), Toast.LENGTH_LONG);
                        toast.show();
                    });
                    // Revocation sends the access_token currently held in the field, which was
                    // reloaded from preferences just before the request.
                    RevokujTokeny();
                }

                // The whole body is read as a string. Every response, including an HTTP error, is
                // handled by trying to parse the five fields, so an error body such as
                // {"error":"invalid_grant"} throws JSONException at the first getString and takes
                // the catch path.
                @Override
                public void onResponse(Call call, final Response refresh_token_authorization_body) throws IOException {
                    String refresh_token_authorization_body_response = refresh_token_authorization_body.body().string();

                    Log.d( "SERVER RESPONSE BACKGROUND TOKEN REFRESH", "Response length: " + refresh_token_authorization_body_response.length() );

                    try {
                        JSONObject authresponse = new JSONObject( refresh_token_authorization_body_response );
                        // The fields are assigned one at a time. If a later field is missing, the
                        // earlier ones already hold the new values while preferences still hold
                        // the old ones, and the revocation in the catch then sends the new
                        // access_token if that field was present.
                        id_token = authresponse.getString( "id_token" );
                        access_token = authresponse.getString( "access_token" );
                        refresh_token = authresponse.getString( "refresh_token" );
                        // Android's JSONObject.getString turns a numeric value into its string
                        // form; for example, 3600 becomes "3600", which the countdowns can parse.
                        expires_in = authresponse.getString( "expires_in" );
                        token_type = authresponse.getString( "token_type" );

                        sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
                        editor = sharedPref.edit();
                        editor.putString( "ID_TOKEN", id_token );
                        editor.putString( "ACCESS_TOKEN", access_token );
                        editor.putString( "REFRESH_TOKEN", refresh_token );
                        editor.putString( "EXPIRES_IN", expires_in );
                        editor.putString( "TOKEN_TYPE", token_type );
                        // ODPAL_KEEPALIVE_BACKGROUND_SERVICE is stored as "TAK" together with the
                        // tokens; nothing in this service reads it.
                        editor.putString( "ODPAL_KEEPALIVE_BACKGROUND_SERVICE", "TAK" );
                        editor.apply();
                        CzyTokenSwiezy = true;
                        sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
                        editor = sharedPref.edit();
                        // CZYTOKENSWIEZY is committed synchronously, in a second edit after the
                        // tokens.
                        editor.putString( "CZYTOKENSWIEZY", "TAK" );
                        editor.commit();

                        // Both countdowns are cancelled before the new one starts, so a refresh
                        // triggered while a timer is still running does not leave two timers.
                        if (zegarTokena != null) {
                            zegarTokena.cancel();
                        }

                        if (zegarTokenaOnline != null) {
                            zegarTokenaOnline.cancel();
                        }

                        // CountDownTimer takes its handler from the looper of the thread that
                        // creates it, and this OkHttp callback thread has none, so the countdown
                        // is created on the main looper.
                        new Handler( Looper.getMainLooper() ).post( ( ) -> {
                            OdliczanieSwiezosciTokenow();
                            Log.d( "SERVICE_REFRESH",  "Odświeżono tokeny w tle"  );
                        } );

                        // string() has already consumed the body; closing it again has no further
                        // effect.
                        refresh_token_authorization_body.body().close();

                        // The snapshot now carries the new tokens and CZYTOKENSWIEZY "TAK", read
                        // back from the values just stored.
                        String BACKGROUND_WEAROS_JSON = "{\"APLIKACJAAKTYWOWANA\":\"" + sharedPref.getString( "APLIKACJAAKTYWOWANA", "" ) + "\", \"TOKEN_ENDPOINT\":\"" + sharedPref.getString( "TOKEN_ENDPOINT", "" ) + "\", \"CZYTOKENSWIEZY\":\"" + sharedPref.getString( "CZYTOKENSWIEZY", "" ) + "\", \"ID_TOKEN\":\"" + sharedPref.getString( "ID_TOKEN", "" ) + "\", \"ACCESS_TOKEN\":\"" + sharedPref.getString( "ACCESS_TOKEN", "" ) + "\", \"REFRESH_TOKEN\":\"" + sharedPref.getString( "REFRESH_TOKEN", "" ) + "\", \"TOKEN_TYPE\":\"" + sharedPref.getString( "TOKEN_TYPE", "" ) + "\", \"KEEPALIVEINTERVAL\":\"" + sharedPref.getString( "KEEPALIVEINTERVAL", "" ) + "\", \"TRACKINGINTERVAL\":\"" + sharedPref.getString( "TRACKINGINTERVAL", "" ) + "\", \"SOSPHONENUMBER\":\"" + sharedPref.getString( "SOSPHONENUMBER", "" ) + "\", \"IDMOBILE\":\"" + sharedPref.getString( "IDMOBILE", "" ) + "\"}";
                        Log.d( "JSON STRING DLA WEAROS Z BACKGROUNDU", "JSON STRING DLA WEAROS Z BACKGROUNDU, dlugosc: " + BACKGROUND_WEAROS_JSON.length() );
                        sendDataToWearOS(BACKGROUND_WEAROS_JSON.getBytes( StandardCharsets.UTF_8 ));

                        if (sharedPref.contains("SAMSUNGWEAROBECNY"))
                        {
                            if(sharedPref.getString("SAMSUNGWEAROBECNY", "NIE").equals("TAK"))
                            {
                                sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
                                editor = sharedPref.edit();
                                editor.putString( "WYSLIJWIADOMOSCDOTIZEN", BACKGROUND_WEAROS_JSON );
                                editor.apply();
                            }

                        }

                    } catch (
                            JSONException e) {
                        // Reached when the response is unreadable or incomplete. Preferences still
                        // hold the previous tokens, so the snapshot sent below reflects the old
                        // state.
                        sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
                        editor = sharedPref.edit();
                        editor.commit();

                        String BACKGROUND_WEAROS_JSON = "{\"APLIKACJAAKTYWOWANA\":\"" + sharedPref.getString( "APLIKACJAAKTYWOWANA", "" ) + "\", \"TOKEN_ENDPOINT\":\"" + sharedPref.getString( "TOKEN_ENDPOINT", "" ) + "\", \"CZYTOKENSWIEZY\":\"" + sharedPref.getString( "CZYTOKENSWIEZY", "" ) + "\", \"ID_TOKEN\":\"" + sharedPref.getString( "ID_TOKEN", "" ) + "\", \"ACCESS_TOKEN\":\"" + sharedPref.getString( "ACCESS_TOKEN", "" ) + "\", \"REFRESH_TOKEN\":\"" + sharedPref.getString( "REFRESH_TOKEN", "" ) + "\", \"TOKEN_TYPE\":\"" + sharedPref.getString( "TOKEN_TYPE", "" ) + "\", \"KEEPALIVEINTERVAL\":\"" + sharedPref.getString( "KEEPALIVEINTERVAL", "" ) + "\", \"TRACKINGINTERVAL\":\"" + sharedPref.getString( "TRACKINGINTERVAL", "" ) + "\", \"SOSPHONENUMBER\":\"" + sharedPref.getString( "SOSPHONENUMBER", "" ) + "\", \"IDMOBILE\":\"" + sharedPref.getString( "IDMOBILE", "" ) + "\"}";
                        Log.d( "JSON STRING DLA WEAROS Z BACKGROUNDU", "JSON STRING DLA WEAROS Z BACKGROUNDU, dlugosc: " + BACKGROUND_WEAROS_JSON.length() );
                        sendDataToWearOS(BACKGROUND_WEAROS_JSON.getBytes( StandardCharsets.UTF_8 ));

                        if (sharedPref.contains("SAMSUNGWEAROBECNY"))
                        {
                            if(sharedPref.getString("SAMSUNGWEAROBECNY", "NIE").equals("TAK"))
                            {
                                sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
                                editor = sharedPref.edit();
                                editor.putString( "WYSLIJWIADOMOSCDOTIZEN", BACKGROUND_WEAROS_JSON );
                                editor.apply();
                            }

                        }

                        Log.d( "SERVICE_REFRESH", "Błąd odświeżania2 JSON: " + e );
                        // The toast is posted to the main thread because this callback runs on an
                        // OkHttp worker.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString( R.string.problem_with_app_refresh_tokens ), Toast.LENGTH_LONG);
                            toast.show();
                        });
                        // The body is closed before revoking; the revocation uses its own client
                        // and callback.
                        refresh_token_authorization_body.body().close();
                        RevokujTokeny();

                    }
                }
            } );
        }
        else {
            // Offline branch: no request is sent and no countdown is restarted. Only the current
            // stored state is pushed to the Wear OS node, and a toast is shown.
            sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
            editor = sharedPref.edit();
            editor.commit();

            String BACKGROUND_WEAROS_JSON = "{\"APLIKACJAAKTYWOWANA\":\"" + sharedPref.getString( "APLIKACJAAKTYWOWANA", "" ) + "\", \"TOKEN_ENDPOINT\":\"" + sharedPref.getString( "TOKEN_ENDPOINT", "" ) + "\", \"CZYTOKENSWIEZY\":\"" + sharedPref.getString( "CZYTOKENSWIEZY", "" ) + "\", \"ID_TOKEN\":\"" + sharedPref.getString( "ID_TOKEN", "" ) + "\", \"ACCESS_TOKEN\":\"" + sharedPref.getString( "ACCESS_TOKEN", "" ) + "\", \"REFRESH_TOKEN\":\"" + sharedPref.getString( "REFRESH_TOKEN", "" ) + "\", \"TOKEN_TYPE\":\"" + sharedPref.getString( "TOKEN_TYPE", "" ) + "\", \"KEEPALIVEINTERVAL\":\"" + sharedPref.getString( "KEEPALIVEINTERVAL", "" ) + "\", \"TRACKINGINTERVAL\":\"" + sharedPref.getString( "TRACKINGINTERVAL", "" ) + "\", \"SOSPHONENUMBER\":\"" + sharedPref.getString( "SOSPHONENUMBER", "" ) + "\", \"IDMOBILE\":\"" + sharedPref.getString( "IDMOBILE", "" ) + "\"}";
            Log.d( "JSON STRING DLA WEAROS Z BACKGROUNDU", "JSON STRING DLA WEAROS Z BACKGROUNDU, dlugosc: " + BACKGROUND_WEAROS_JSON.length() );
            sendDataToWearOS(BACKGROUND_WEAROS_JSON.getBytes( StandardCharsets.UTF_8 ));

            if (sharedPref.contains("SAMSUNGWEAROBECNY"))
            {
                if(sharedPref.getString("SAMSUNGWEAROBECNY", "NIE").equals("TAK"))
                {
                    sharedPref = getApplicationContext().getSharedPreferences( "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE );
                    this.editor = sharedPref.edit();
                    this.editor.putString( "WYSLIJWIADOMOSCDOTIZEN", BACKGROUND_WEAROS_JSON );
                    this.editor.apply();
                }

            }

            Log.d( "SERVICE_REFRESH", "Jest Offline: " );

            // Same refresh-problem toast, posted to the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString( R.string.problem_with_app_refresh_tokens ), Toast.LENGTH_LONG);
                toast.show();
            });
        }
    }

    /**
     * Sends the current access_token and client_id to revocation_endpoint, which must already hold
     * a parsed URL. Whatever the outcome, both countdowns are cancelled, so after a failed refresh
     * no automatic refresh remains until the service is set up again. The response body is only
     * logged.
     */
    public void RevokujTokeny()
    {
        // A default client, so OkHttp's default timeouts apply here rather than the 30-second ones
        // used for the refresh.
        OkHttpClient client = new OkHttpClient();

        // The access token is inserted as it is; the content-type header below declares the body
        // as form-encoded.
        RequestBody body = RequestBody.create( MediaType.parse( "input" ), "token=" + this.access_token + "&client_id=" + clientID );

        Request request = new Request.Builder()
                .header( "content-type", "application/x-www-form-urlencoded" )
                .url( revocation_endpoint )
                .post( body )
                .build();

        client.newCall( request ).enqueue( new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // A failed revocation still stops both countdowns.
                if (zegarTokena != null) {
                    zegarTokena.cancel();
                }

                if (zegarTokenaOnline != null) {
                    zegarTokenaOnline.cancel();
                }
            }


            @Override
            public void onResponse(Call call, final Response token_revoke_response) throws IOException {

                // The revocation response is logged in full, then the timers are cancelled and the
                // body is closed.
                String ResponseforRevoke = token_revoke_response.body().string();
                Log.d("REVOCATION_RESPONSE", "Response: " + ResponseforRevoke);

                if (zegarTokena != null) {
                    zegarTokena.cancel();


                }

                if (zegarTokenaOnline != null) {
                    zegarTokenaOnline.cancel();


                }

                token_revoke_response.body().close();

            }

        } );

    }

    /**
     * Returns true only when the active network has a Wi-Fi or cellular transport. It returns
     * false when there is no connectivity manager, when no capabilities are reported, or when the
     * network has only other transports, for example Ethernet alone. It does not check whether the
     * network actually reaches the internet.
     */
    private boolean isOnline() {
        Context context = getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );

        if (cm == null) {
            return false;
        }

        Network activeNetwork = cm.getActiveNetwork();
        NetworkCapabilities capabilities = cm.getNetworkCapabilities( activeNetwork );

        if (capabilities == null) {
            return false;
        }

        return capabilities.hasTransport( NetworkCapabilities.TRANSPORT_WIFI ) ||
                capabilities.hasTransport( NetworkCapabilities.TRANSPORT_CELLULAR );

    }

    //WEAROS
    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        // Re-picks the node from the changed capability set and rewrites CZYAPKANAWEAROS. An empty
        // set gives a null node and a false flag, but wearosNodeId keeps its previous id.
        Log.d(TAG, "onCapabilityChanged(): " + capabilityInfo);

        mWearOSNodeWithApp = pickBestNodeId(capabilityInfo.getNodes());
        ZweryfikujAplikacjeNaWear();
    }

    /**
     * Asynchronous one-off query for every node declaring the capability; FILTER_ALL includes
     * nodes that are not currently reachable. On failure it stores false, but
     * ZweryfikujAplikacjeNaWear then rewrites the flag from mWearOSNodeWithApp, which a failed
     * request leaves at its earlier value.
     */
    private void SprawdzCzyAplikacjaJestNaWearOS() {
        Log.d(TAG, "checkIfPhoneHasApp()");

        Task<CapabilityInfo> capabilityInfoTask = Wearable.getCapabilityClient(this)
                .getCapability(CAPABILITY_WEAROS_APP, CapabilityClient.FILTER_ALL);


        capabilityInfoTask.addOnCompleteListener(new OnCompleteListener<CapabilityInfo>() {
            @Override
            public void onComplete(Task<CapabilityInfo> task) {

                if (task.isSuccessful()) {
                    Log.d(TAG, "Capability request succeeded.");
                    Set<Node> results = task.getResult().getNodes();

                    // pickBestNodeId also updates wearosNodeId, so later sendDataToWearOS calls go
                    // to this node.
                    mWearOSNodeWithApp = pickBestNodeId(results);
                } else {
                    Log.d(TAG, "Capability request failed to return any results.");
                    CzyAplikacjaJestNaWear=false;

                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("CZYAPKANAWEAROS", CzyAplikacjaJestNaWear);
                    editor.apply();
                }

                ZweryfikujAplikacjeNaWear();
            }
        });
    }

    /**
     * Returns the last node in the set's iteration order, or null for an empty set, and records
     * that node's id in wearosNodeId as a side effect. With two nodes, for example, the one
     * iterated second is used.
     */
    private Node pickBestNodeId(Set<Node> nodes) {
        Log.d(TAG, "pickBestNodeId(): " + nodes);
        Node bestNodeId = null;
        // The last node in the set wins
        for (Node node : nodes) {
            bestNodeId = node;
            wearosNodeId = node.getId();
        }
        return bestNodeId;
    }

    /**
     * Persists, as a boolean under CZYAPKANAWEAROS, whether a node with the app is currently
     * known.
     */
    private void ZweryfikujAplikacjeNaWear()
    {

        if (mWearOSNodeWithApp != null) {

            Log.d("APKANAWEAROS Z BACKGROUNDU", "APKA JEST NA WEAROS Z BACKGROUNDU");
            CzyAplikacjaJestNaWear=true;
        } else {

            Log.d("APKANAWEAR Z BACKGROUNDU", "APKI NIE MA NA WEAROS Z BACKGROUNDU");
            CzyAplikacjaJestNaWear=false;
        }

        // The flag is written with apply() on every call, even when its value has not changed.
        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putBoolean("CZYAPKANAWEAROS", CzyAplikacjaJestNaWear);
        editor.apply();
    }

    /**
     * Sends the bytes as a message on WEAROS_MESSAGE_PATH to wearosNodeId. The send is
     * asynchronous and its result is only logged. With no known node id, the message is dropped
     * after a log line; this happens to any snapshot sent before the first capability result names
     * a node.
     */
    private void sendDataToWearOS(byte[] JSON_WEAROS)
    {

        if(wearosNodeId!=null) //OBIEKT ISTNIEJE
        {

            Task<Integer> sendMessageTask = Wearable.getMessageClient( getApplicationContext())
                    .sendMessage(wearosNodeId, WEAROS_MESSAGE_PATH, JSON_WEAROS );

            sendMessageTask
                    .addOnSuccessListener((integer) -> {
                        Log.d("WIADOMOSCDOWEAROS Z BACKGROUNDU", "WEAR OS JEST Z ZASIEGU Z BACKGROUNDU - WIADOMOSC DO WEAR OS WYSLANO POPRAWNIE");
                    } )
                    .addOnFailureListener( e -> {
                        Log.d( "WIADOMOSCDOWEAROS Z BACKGROUNDU", "WEAR OS JEST Z ZASIEGU Z BACKGROUNDU - WIADOMOSCI DO WEAR OS NIE MOZNA DOSTARCZYC" );
                    });

        }
        else
        {
            Log.d("WIADOMOSCDOWEAROS Z BACKGROUNDU", "WIADOMOSCI DO WEAR OS NIE MOZNA WYSLAC Z BACKGROUNDU, BRAK WEAR OS");

        }
    }
    //WEAROS

    private void AppShuttedDown() {
        // Called from onDestroy, and only when online, it posts a single event of type 10 to the
        // events API using the stored IDMOBILE, ACCESS_TOKEN and TOKEN_TYPE. The event combines a
        // fresh location reading, taken only with LOKALIZACJAZGODA true, with cell and device
        // values read from preferences. Each group falls back to zero or empty defaults when any
        // of its keys is missing.
        if (isOnline()) {


            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            String idmobile = sharedPref.getString("IDMOBILE", "");
            String access_token = sharedPref.getString("ACCESS_TOKEN", "");
            String token_type = sharedPref.getString("TOKEN_TYPE", "");

            // One timestamp in milliseconds is shared by the event, its location and its gsm
            // entry.
            long timestamp = System.currentTimeMillis();
            String SOSNUMBER="";
            if (sharedPref.contains("SOSPHONENUMBER")) {SOSNUMBER = sharedPref.getString( "SOSPHONENUMBER", "");}

            int MCC= 0;
            int MNC= 0;
            int LAC= 0;
            int CID= 0;
            int BSIC=0;
            int CH=0;
            int RSSI=0;
            // All seven cell keys must exist. If any one is missing, all seven stay 0 rather than
            // mixing stored and default values.
            if (sharedPref.contains( "MCC" ) && sharedPref.contains( "MNC" ) && sharedPref.contains( "LAC" ) && sharedPref.contains( "CID" ) && sharedPref.contains( "BSIC" ) && sharedPref.contains( "CH" ) && sharedPref.contains( "RSSI" )) { MCC= sharedPref.getInt("MCC", 0) ; MNC= sharedPref.getInt("MNC", 0) ;LAC= sharedPref.getInt("LAC", 0) ;  CID= sharedPref.getInt("CID", 0) ; BSIC= sharedPref.getInt("BSIC", 0) ; CH= sharedPref.getInt("CH", 0) ; RSSI= sharedPref.getInt("RSSI", 0) ; }


            //SPRAWDZANIE LOKALIZACJI

            if(sharedPref.contains( "LOKALIZACJAZGODA" ))
            {
                // Only an explicit true consent reads a location. A missing key and a false value
                // both reset the fields to zeros, with quality 4.
                Boolean czyzgoda = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                if(czyzgoda==true) //ZGODA NA LOKALIZACJE
                {
                    locationTrack = new LocationTrack( getApplicationContext() );
                    // If the tracker cannot get a location, the fields keep their earlier values,
                    // initially zeros with quality 1.
                    if (locationTrack.canGetLocation())
                    {
                        lon = locationTrack.getLongitude();
                        lat = locationTrack.getLatitude();
                        speed = locationTrack.getSpeed();
                        // Positive speeds are multiplied by 3.6; for example, 10.0 becomes 36.0.
                        // Zero and negative values are kept as read.
                        if(speed >0){speed=speed*3.6;}
                        altitiude = locationTrack.getAltitude();
                        accuracy = locationTrack.getAccuracy();
                        heading = locationTrack.getHeading();
                        quality = locationTrack.getQuality();
                        nSat = locationTrack.getSatelites();
                    }

                }
                else //NIE ZGODZIL SIE
                {
                    speed = 0;
                    heading = 0;
                    altitiude = 0;
                    lat = 0;
                    lon = 0;
                    quality = 4;
                    nSat = 0;
                    accuracy = 0;
                }
            }
            else //NIE ZGODZIL SIE
            {
                speed = 0;
                heading = 0;
                altitiude = 0;
                lat = 0;
                lon = 0;
                quality = 4;
                nSat = 0;
                accuracy = 0;
            }
            //SPRAWDZANIE LOKALIZACJI

            int BatteryLevel = 0;
            boolean ChargingPhone = false;
            String ModelPhone = "";
            String BrandPhone = "";
            String OSInfoPhone = "";

            // The five device keys are all-or-nothing, like the cell values; otherwise battery
            // stays 0, charging false and the strings empty.
            if (sharedPref.contains( "PROCENTBATERII" ) && sharedPref.contains( "LADOWANIEBATERII" ) && sharedPref.contains( "MODEL" ) && sharedPref.contains( "MARKA" ) && sharedPref.contains( "OSINFO" ))
            {
                BatteryLevel = sharedPref.getInt( "PROCENTBATERII", 0 );
                ChargingPhone = sharedPref.getBoolean( "LADOWANIEBATERII", false );
                ModelPhone = sharedPref.getString( "MODEL", "" );
                BrandPhone = sharedPref.getString( "MARKA", "" );
                OSInfoPhone = sharedPref.getString( "OSINFO", "" );

            }



            // The first tracker's listener is stopped once its values have been copied.
            if(locationTrack!=null)
            {
                locationTrack.stopListener();
            }

            // If the id, the token or the token type is empty, the request is skipped entirely.
            if (!idmobile.equals("") && !access_token.equals("") && !token_type.equals("")) {


                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                // The events endpoint is fixed in code rather than read from preferences.
                HttpUrl events_api_base_url = HttpUrl.parse("https://gateway.example/DeviceGatewayDirect/api/events");

                JSONObject eventDataFromDevice = new JSONObject();

                try {
                    eventDataFromDevice.put("timestamp", timestamp);
                    eventDataFromDevice.put("idMobile", idmobile);
                    eventDataFromDevice.put("eventType", 10);

                    eventDataFromDevice.put("evetSource", 2);
                    eventDataFromDevice.put("assistancePhoneNumber", SOSNUMBER);

                    // A second tracker is created only to decide whether the location fields are
                    // sent; the values themselves come from the first reading above. This tracker
                    // is stopped at the end of the try block.
                    LocationTrack locationTrack = new LocationTrack(getApplicationContext());
                    boolean czyzgoda = false;
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    if (sharedPref.contains("LOKALIZACJAZGODA")) {
                        czyzgoda = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                    }

                    JSONObject locationsOBJ = new JSONObject();
                    locationsOBJ.put("timestamp", timestamp);
                    // Each location field is sent as JSON null unless the second tracker can get a
                    // location and consent is true.
                    if (locationTrack.canGetLocation() && czyzgoda == true) {
                        locationsOBJ.put("speed", speed);
                    } else {
                        locationsOBJ.put("speed", JSONObject.NULL); //NO FIX FOR SPEED
                    }

                    if (locationTrack.canGetLocation() && czyzgoda == true) {
                        locationsOBJ.put("heading", heading);
                    } else {
                        locationsOBJ.put("heading", JSONObject.NULL);
                    }

                    if (locationTrack.canGetLocation() && czyzgoda == true) {
                        locationsOBJ.put("altitiude", altitiude);
                    } else {
                        locationsOBJ.put("altitiude", JSONObject.NULL);
                    }

                    if (locationTrack.canGetLocation() && czyzgoda == true) {
                        locationsOBJ.put("lat", lat);
                        locationsOBJ.put("lon", lon);
                    } else {
                        locationsOBJ.put("lat", JSONObject.NULL);
                        locationsOBJ.put("lon", JSONObject.NULL);
                    }



                    // A quality of 0 is sent as 1, and an nSat of 0 is also sent as 1. Without a
                    // location, quality is sent as 4 and nSat as null.
                    if (locationTrack.canGetLocation() && czyzgoda == true) {
                        if(quality!=0) {locationsOBJ.put("quality", quality);}
                        else{locationsOBJ.put("quality", 1);}
                    } else {
                        locationsOBJ.put("quality", 4);
                    }

                    if (locationTrack.canGetLocation() && czyzgoda == true) {
                        if(nSat!=0) {locationsOBJ.put("nSat", nSat);}
                        else{locationsOBJ.put("nSat", 1);}
                    } else {
                        locationsOBJ.put("nSat", JSONObject.NULL);
                    }

                    if (locationTrack.canGetLocation() && czyzgoda == true) {
                        locationsOBJ.put("accuracy", accuracy);
                    } else {
                        locationsOBJ.put("accuracy", JSONObject.NULL);
                    }

                    eventDataFromDevice.put("location", locationsOBJ);

                    JSONObject gsmOBJ = new JSONObject();
                    gsmOBJ.put("timestamp", timestamp);

                    gsmOBJ.put("mcc", MCC);
                    gsmOBJ.put("mnc", MNC);
                    gsmOBJ.put("lac", LAC);
                    gsmOBJ.put("cid", CID);
                    gsmOBJ.put("bsic", BSIC);
                    gsmOBJ.put("ch", CH);
                    gsmOBJ.put("rssi", RSSI);

                    // The cell data is sent as a one-element array.
                    JSONArray gsm = new JSONArray();
                    gsm.put(gsmOBJ);
                    eventDataFromDevice.put("gsm", gsm);

                    JSONObject techData = new JSONObject();
                    techData.put( "batteryLevel", BatteryLevel);
                    techData.put( "isCharging", ChargingPhone);
                    techData.put( "brand", BrandPhone);
                    techData.put( "model", ModelPhone);
                    techData.put( "osInfo", OSInfoPhone);
                    eventDataFromDevice.put( "techData", techData);

                    locationTrack.stopListener();

                } catch (JSONException e) {
                    // A JSONException leaves the object partly filled, and it is still sent below.
                    e.printStackTrace();
                }

                // The API receives an array holding this single event.
                JSONArray eventDataFromDevices = new JSONArray();
                eventDataFromDevices.put(eventDataFromDevice);

                Log.d("TrackingStopped", "AppShuttedDown JSON ARRAY: " + eventDataFromDevices.toString());

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), eventDataFromDevices.toString());

                // The authorization header is token_type and access_token joined by a space, for
                // example "Bearer abc".
                Request request = new Request.Builder()
                        .header("content-type", "application/json")
                        .header("authorization", token_type + " " + access_token)
                        .url(events_api_base_url)
                        .post(body)
                        .build();

                // Transport failures are ignored. Any status other than 201 is only logged as a
                // failure, and the body is closed in both cases.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, final Response events_api_response) {
                        if (events_api_response.code() != 201)
                        {
                            Log.d("EVENTS AppShuttedDown API NIEPOWODZENIE", "EVENTS AppShuttedDown API NIEPOWODZENIE: " + events_api_response);

                        } else {
                            Log.d("EVENTS AppShuttedDown API POWODZENIE", "EVENTS AppShuttedDown API POWODZENIE: " + events_api_response);

                        }

                        events_api_response.body().close();

                    }

                });

            }


        }


    }
}
