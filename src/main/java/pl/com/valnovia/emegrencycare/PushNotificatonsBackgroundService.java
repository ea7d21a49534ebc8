/*
 * Handles Firebase data pushes and token refreshes against an HTTP gateway. A new token is saved
 * and then sent in an activation POST; a 201 reply chains into a config GET that fills
 * preferences. A push with ActionType getCommands triggers a GET of pending commands. After a
 * one-second main-looper delay, each command is parsed into instance fields and checked against
 * activation and permission state. WykonajPoleceniePush then runs it: it messages the watch node,
 * posts events, sets flags for the location and token services, and PUTs a commit. State flows
 * through one preferences file and through shared fields such as type_commands.
 */
package pl.com.valnovia.emegrencycare;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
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
 * Extends FirebaseMessagingService so the platform delivers pushes to onMessageReceived and token
 * changes to onNewToken. It implements the capability listener so onCapabilityChanged can refresh
 * the chosen watch node. Code here runs on three kinds of thread: the messaging service's worker
 * thread for the two entry points, OkHttp dispatcher threads for every HTTP callback, and the main
 * looper for command runnables and Task listeners. All of them write the same sharedPref, editor
 * and location fields.
 */
public class PushNotificatonsBackgroundService extends FirebaseMessagingService implements CapabilityClient.OnCapabilityChangedListener {

    /**
     * Set to 1, 2, 3 or 4 at the start of the matching branch in WykonajPoleceniePush. A type
     * outside that range leaves it unchanged.
     */
    int type_commands_wykonano;
    /**
     * Filled from each command's commitTimestamp in getCommandsApi, or from the current time in
     * milliseconds when the server sends null. It is only logged there; CommiteCommandsAPI reports
     * timestamp_commands instead.
     */
    long commitTimestamp;
    /**
     * When non-null, the tracking start and stop branches cast it to StartActivity, so any value
     * stored here must be a StartActivity or those casts throw ClassCastException. When it is
     * null, both branches skip the activity and go straight to the background location service
     * flags.
     */
    Activity activity;
    /**
     * Capability name passed to CapabilityClient.getCapability with FILTER_ALL. Only nodes
     * advertising exactly this name are returned. With none returned, mWearOSNodeWithApp becomes
     * null and CZYAPKANAWEAROS is stored as false.
     */
    private static final String CAPABILITY_WEAROS_APP = "verify_remote_valnovia_wear_app";
    /**
     * Path under which sendDataToWearOS sends every command payload to the watch node. Being
     * public and static, it is reachable as PushNotificatonsBackgroundService.WEAROS_MESSAGE_PATH.
     */
    public static final String WEAROS_MESSAGE_PATH = "/verify_remote_valnovia_wear_app";
    /**
     * Node id used by sendDataToWearOS. pickBestNodeId overwrites it for each node it iterates and
     * never clears it. An empty node set therefore leaves the previous id in place, and messages
     * keep going to that node.
     */
    private String wearosNodeId = null;
    private static final String TAG = "PanicButtonWearActivity";
    /**
     * Node chosen by the latest successful capability lookup or change event.
     * ZweryfikujAplikacjeNaWear turns null into a stored false and any node into a stored true.
     */
    private Node mWearOSNodeWithApp;

    //SHARED PREFERENCES
    boolean CzyAplikacjaJestNaWear =  false;
    /**
     * Points at the app's private preferences file. Most methods reassign it just before reading.
     * GNSSoN and GNSSoFF read it once before reassigning, so it has to be set before they run.
     */
    SharedPreferences sharedPref;
    /**
     * Replaced by a fresh edit() before each batch of writes. apply() updates the in-memory values
     * at once and writes to disk later. commit(), used in a few offline and config paths, blocks
     * until the write is finished.
     */
    SharedPreferences.Editor editor;

    //API CONFIG VARIABLES
    int hardwareType = 2;
    /**
     * Sent with hardwareType, unchanged, in the body of every activation request. Nothing in this
     * class assigns either field after initialisation.
     */
    int osType = 1;
    /**
     * Both intervals are filled with getInt from the config reply and saved as strings. For
     * example, 300 is stored as "300" under KEEPALIVEINTERVAL, so readers of those keys must parse
     * them back.
     */
    int keepAliveInterval = 0;
    int trackingInterval = 0;
    /**
     * These three strings hold config values only until getAPIConfig saves them. The event
     * builders read the SOS number back from preferences, not from this field.
     */
    String sosPhoneNumber ="";
    String securityCode = "";
    String alarmPhones = "";
    /**
     * Taken from the config reply's idMobile and saved over IDMOBILE. The server's value therefore
     * replaces the id that was used to request the config.
     */
    String idMobile = "";
    /**
     * Only the exact value getCommands starts any work. Any other ActionType is read and then
     * ignored.
     */
    String ActionTypePush;
    /**
     * Parsed from the push's Timestamp value before the action type is tested, so a push without a
     * numeric Timestamp fails before any command is fetched.
     */
    double timestampPush;
    /**
     * Command timestamp in milliseconds, or the current time when the server sent null. It is
     * reset to 0 before each command is parsed, so a value that fails to parse is committed as 0
     * rather than inherited.
     */
    long timestamp_commands;
    /**
     * Written by each command runnable and read by WykonajPoleceniePush and CommiteCommandsAPI in
     * the same synchronous pass. It is not reset between commands. If getInt fails, the previous
     * command's type, or 0 for the first, is dispatched, and 0 suppresses the commit.
     */
    int type_commands;
    LocationTrack locationTrack;
    /**
     * Last location sample, shared by the four event builders. Each builder refreshes these fields
     * from LocationTrack or resets them according to the stored consent flag.
     */
    private double speed = 0;
    private int heading = 0;
    private int altitiude = 0;
    private double lat = 0.000000;
    private double lon = 0.000000;
    private int quality = 1;
    private int nSat = 0;
    private double accuracy = 0;

    /**
     * Entry point for every incoming push. Only data messages lead to work. A push whose data map
     * is empty, for example a notification-only message, is logged and nothing else happens.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Sprawdzamy czy otrzymaliśmy wiadomość push.
        Log.d("ODEBRANO WIADOMOSC PUSH", "Push message: "+ remoteMessage);

        //Obsługa danych z PUSH
        Map<String, String> data = remoteMessage.getData();
        if (data.size() > 0) {
            Log.d("ODEBRANO WIADOMOSC PUSH DANE", "Push message data: "+data);
            // Double.parseDouble throws NullPointerException when Timestamp is missing and
            // NumberFormatException when it is not numeric; either ends this call before
            // ActionType is compared. "12345" parses to 12345.0.
            String push_timestamp = data.get("Timestamp");
            ActionTypePush = data.get("ActionType");
            timestampPush = Double.parseDouble(push_timestamp);

            // equals is called on the pushed ActionType, so a data push without that key throws
            // here. The watch lookup only starts the request; its result arrives later on the main
            // thread. getCommandsApi can therefore run before wearosNodeId is known.
            if(ActionTypePush.equals("getCommands")) {
                //Szukamy zegarka Wear OS juz teraz, aby znac go przed wykonaniem komendy
                SprawdzCzyAplikacjaJestNaWearOS();
                //Pobieramy komendy z endpointa api/commands
                getCommandsApi();
            }
        }
    }

    /**
     * Firebase calls this when the registration token changes. The token is stored first because
     * APIReActivation reads FIREBASE_TOKEN back from preferences instead of taking a parameter.
     * apply() updates the in-memory map at once, so that read already sees the new token while the
     * disk write is still pending.
     */
    @Override
    public void onNewToken(String firebase_token_nowy) {
        Log.d("FIREBASE_TOKEN_ODNOWIONO_SUKCES", "Odnowiono token firebase: " + firebase_token_nowy);

        //OBSLUGA REJESTRACJI NOWEGO TOKENU
        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putString("FIREBASE_TOKEN", firebase_token_nowy);
        editor.apply();

        // Within this class this is the only caller of APIReActivation. A failed activation is not
        // retried until the next token change.
        APIReActivation();

    }

    //METODY
    public void APIReActivation() {
        //PRZY DZIALAJACYM INTERNECIE, PONOWNIE WYSYLAMY PARAMETRY AKTYWACYJNE
        if (isOnline()) {
            // When online, re-registers the device. IDMOBILE, ACCESS_TOKEN, TOKEN_TYPE and
            // FIREBASE_TOKEN must all be non-empty; otherwise nothing is sent and no flag changes.
            // A 201 reply chains into getAPIConfig. An IO failure or any other status sets
            // APLIKACJAAKTYWOWANA to NIE.
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            String idmobile_activation = sharedPref.getString("IDMOBILE", "");
            String access_token = sharedPref.getString("ACCESS_TOKEN", "");
            String token_type = sharedPref.getString("TOKEN_TYPE", "");
            String firebase_token = sharedPref.getString("FIREBASE_TOKEN", "");

            //TYLKO JAK MAMY POBRANY TOKEN FIREBASE I DANE DOSTEPOWE
            if (!firebase_token.equals("") && !idmobile_activation.equals("") && !access_token.equals("") && !token_type.equals("")) {

                //AKTYWACJA API
                OkHttpClient client_activate_api = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                HttpUrl valnovia_activate_api_url = HttpUrl.parse("https://apis.devicegateway.example/DeviceGatewayDirect/api/activation");
                //DANE AKTYWACYJNE WYSYLANE DO API
                JSONObject json_activate_api = new JSONObject();
                try {
                    // Example body: {"id":"abc","pushToken":"tok","hardwareType":2,"osType":1},
                    // with the two numbers taken from the fields. None of these put calls can
                    // throw for these value types, so the catch is not reached in practice.
                    json_activate_api.put("id", idmobile_activation);
                    json_activate_api.put("pushToken", firebase_token);
                    json_activate_api.put("hardwareType", hardwareType);
                    json_activate_api.put("osType", osType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON text is encoded with the charset named in the media type, UTF-8 here.
                // The same pattern is used for every JSON body in this class.
                RequestBody body_activate_api = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json_activate_api.toString());
                // Authorization is TOKEN_TYPE, a space, then ACCESS_TOKEN. A type "Bearer" and
                // token "xyz" give "Bearer xyz". Every request in this class builds the header the
                // same way.
                Request request_activate_api = new Request.Builder().header("content-type", "application/json").header("authorization", token_type + " " + access_token).url(valnovia_activate_api_url).post(body_activate_api).build();
                // enqueue returns immediately. Both callbacks run later on OkHttp dispatcher
                // threads, so the flag writes and the getAPIConfig chain happen off the thread
                // that called this method.
                client_activate_api.newCall(request_activate_api).enqueue(new Callback() {

                    // Any IOException lands here, including a 30-second connect or read timeout
                    // from the client builder. It only marks the app as not activated.
                    @Override
                    public void onFailure(final Call call_activate_api, IOException e_api) {
                        Log.d("AKTYWACJA API NIEPOWODZENIE Z SERWISU", "AKTYWACJA API NIEPOWODZENIE Z SERWISU: " + e_api);
                        //AKTYWACJA NIEUDANA
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                        editor.apply();
                    }

                    @Override
                    public void onResponse(Call call_activate_api, final Response activate_api_response) {
                        // Only 201 counts as success; 200 or any other code is treated as a
                        // failure. Closing the body releases the connection back to OkHttp in both
                        // branches.
                        if (!(activate_api_response.code() == 201)) {
                            Log.d("AKTYWACJA API NIEPOWODZENIE Z SERWISU", "AKTYWACJA API NIEPOWODZENIE Z SERWISU: " + activate_api_response);
                            //AKTYWACJA NIEUDANA
                            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                            editor.apply();
                            activate_api_response.body().close();
                        } else {
                            //AKTYWACJA UDANA - POBIERAMY KONFIGURACJE
                            Log.d("AKTYWACJA API POWODZENIE Z SERWISU", "AKTYWACJA API POWODZENIE Z SERWISU: " + activate_api_response);
                            activate_api_response.body().close();
                            // The body is closed before getAPIConfig enqueues the next request, so
                            // this response holds no connection during the config call.
                            getAPIConfig();
                        }
                    }
                });
            }
            //JAK BRAK TOKENU FIREBASE LUB DANYCH DOSTEPOWYCH - NIE ROBIMY NIC
        }
        else if (!isOnline()) {
            //REJESTRACJA NIEUDANA - BRAK DOSTEPU DO INTERNETU
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            // The else branch calls isOnline() a second time. If connectivity changes between the
            // two checks, neither branch runs. This path uses commit(), which blocks the caller
            // until the flag is on disk.
            editor = sharedPref.edit();
            editor.putString("APLIKACJAAKTYWOWANA", "NIE");
            editor.commit();
        }
    }

    /**
     * Fetches configuration with a GET that carries idMobile as a query parameter. IDMOBILE,
     * ACCESS_TOKEN and TOKEN_TYPE must be non-empty; the push token is not needed. It is reached
     * after a 201 activation and from command type 4. Only a 200 reply is parsed. A valid object
     * lacking one of the five checked keys changes nothing.
     */
    public void getAPIConfig() {

        if (isOnline()) {
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            String get_api_id_mobile = sharedPref.getString("IDMOBILE", "");
            String get_api_access_token = sharedPref.getString("ACCESS_TOKEN", "");
            String get_api_token_type = sharedPref.getString("TOKEN_TYPE", "");

            //TYLKO JAK MAMY POBRANY ACCESS TOKEN, TOKEN TYPE I ID MOBILE
            if (!get_api_id_mobile.equals("") && !get_api_access_token.equals("") && !get_api_token_type.equals("")) {

                // A new OkHttpClient, with its own dispatcher and connection pool, is built for
                // each request in this class. The 30-second connect and read timeouts are the same
                // everywhere.
                OkHttpClient client_config_api = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                // The stored idMobile is concatenated straight into the query string before
                // HttpUrl.parse. For example, id abc123 yields a config URL ending in
                // ?idMobile=abc123.
                HttpUrl valnovia_api_config_backgroundservice = HttpUrl.parse("https://apis.devicegateway.example/DeviceGatewayDirect/api/config?idMobile=" + get_api_id_mobile);
                // Without a method() call the builder produces a GET. The content-type header is
                // sent although the request has no body.
                Request request_config_api = new Request.Builder().header("content-type", "application/json").header("authorization", get_api_token_type + " " + get_api_access_token).url(valnovia_api_config_backgroundservice).build();
                client_config_api.newCall(request_config_api).enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call_get_api, IOException e_get_api) {
                        Log.d("POBRANIE KONFIGURACJI API NIEPOWODZENIE", "POBRANIE KONFIGURACJI API NIEPOWODZENIE: " + e_get_api);
                        //POBRANIE KONFIGURACJI API NIEUDANE
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                        editor.apply();
                    }

                    @Override
                    public void onResponse(Call call_get_api, final Response activate_api_response) throws IOException {
                        // Any status other than 200, such as 401 or 500, sets APLIKACJAAKTYWOWANA
                        // to NIE and closes the body without reading it.
                        if (!(activate_api_response.code() == 200)) {
                            Log.d("POBRANIE KONFIGURACJI API NIEPOWODZENIE", "POBRANIE KONFIGURACJI API NIEPOWODZENIE: " + activate_api_response);
                            //POBRANIE KONFIGURACJI API NIEUDANE
                            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                            editor.apply();
                            activate_api_response.body().close();
                        } else {
                            //POBRANIE KONFIGURACJI API UDANE - MOZLIWE DALSZE KROKI
                            Log.d("POBRANIE KONFIGURACJI API POWODZENIE", "POBRANIE KONFIGURACJI API POWODZENIE: " + activate_api_response);
                            // string() reads the whole body into memory and closes it, so it can
                            // be called only once per response. The later close() calls find the
                            // body already closed.
                            final String responseData_endpoint = activate_api_response.body().string();

                            try {
                                JSONObject json_config_endpoint = new JSONObject(responseData_endpoint);
                                // All five keys must be present or the block is skipped, with no
                                // save and no flag change. idMobile is not among them, so a reply
                                // without it throws at getString below and lands in the catch,
                                // which marks the app not activated.
                                if (json_config_endpoint.has("keepAliveInterval") && json_config_endpoint.has("trackingInterval") && json_config_endpoint.has("sosPhoneNumber") && json_config_endpoint.has("securityCode") && json_config_endpoint.has("alarmPhones")) {
                                    //API CONFIG ENDPOINT
                                    keepAliveInterval = json_config_endpoint.getInt("keepAliveInterval");
                                    trackingInterval = json_config_endpoint.getInt("trackingInterval");
                                    sosPhoneNumber = json_config_endpoint.getString("sosPhoneNumber");
                                    securityCode = json_config_endpoint.getString("securityCode");
                                    alarmPhones = json_config_endpoint.getString("alarmPhones");
                                    idMobile = json_config_endpoint.getString("idMobile");

                                    //ZAPISYWANIE KONFIGURACJI API
                                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                                    editor = sharedPref.edit();
                                    editor.putString("KEEPALIVEINTERVAL", String.valueOf(keepAliveInterval));
                                    editor.putString("TRACKINGINTERVAL", String.valueOf(trackingInterval));
                                    editor.putString("SOSPHONENUMBER", sosPhoneNumber);
                                    editor.putString("SECURITYCODE", securityCode);
                                    editor.putString("ALARMPHONES", alarmPhones);
                                    editor.putString("IDMOBILE", idMobile);
                                    // Written in the same batch as the config values, so this flag
                                    // never appears without them. commit() blocks this callback
                                    // thread until the whole batch is on disk.
                                    editor.putString("ODPAL_KEEPALIVE_BACKGROUND_SERVICE", "TAK");
                                    editor.commit();

                                    activate_api_response.body().close();
                                }
                            } catch (JSONException e) {
                                //NIEPRAWIDLOWY JSON KONFIGURACJI API
                                Log.d("PROBLEM Z JSONEM API CONFIG", "PROBLEM Z JSONEM API CONFIG: " + e);
                                // Reached both for a body that is not a JSON object and for a
                                // missing or mistyped key inside the block above. It marks the app
                                // not activated and writes synchronously.
                                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                                editor = sharedPref.edit();
                                editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                                editor.commit();
                                activate_api_response.body().close();
                            }
                        }
                    }
                });
            }
        }
        else if (!isOnline()) {
            //POBRANIE KONFIGURACJI NIEUDANE - BRAK DOSTEPU DO INTERNETU
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("APLIKACJAAKTYWOWANA", "NIE");
            editor.commit();
        }
    }

    /**
     * Counts the device as online only when the active network has a WiFi or cellular transport. A
     * null ConnectivityManager, no active network, or any other transport gives false. Only the
     * transport type is checked, not whether the network actually reaches the internet.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nw;
        if (cm == null) return false;
        // sprawdzamy czy aktywna siec to WiFi lub komorkowa
        nw = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (nw == null) return false;
        return nw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * When online, fetches pending commands as a JSON array and schedules each element on the main
     * looper. ID_TOKEN must exist and be non-empty even though only ACCESS_TOKEN and TOKEN_TYPE go
     * into the request. IDMOBILE must exist but may be empty. Offline or with missing keys, it
     * returns silently without touching any flag.
     */
    public void getCommandsApi() {
        if (isOnline()) {
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            if(sharedPref.contains("ID_TOKEN") && sharedPref.contains("ACCESS_TOKEN") && sharedPref.contains("TOKEN_TYPE") && sharedPref.contains("IDMOBILE")) {
                String id_token_api_commands = sharedPref.getString("ID_TOKEN", "");
                String access_token_api_commands = sharedPref.getString("ACCESS_TOKEN", "");
                String token_type_api_commands = sharedPref.getString("TOKEN_TYPE", "");
                String idMobile_api_commands = sharedPref.getString("IDMOBILE", "");

                //TYLKO JAK MAMY POBRANY ID TOKEN
                if (!id_token_api_commands.equals("") && !access_token_api_commands.equals("") && !token_type_api_commands.equals("")) {
                    OkHttpClient client_commands_api = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                    HttpUrl valnovia_api_commands_service = HttpUrl.parse("https://apis.devicegateway.example/DeviceGatewayDirect/api/commands?idMobile=" + idMobile_api_commands);
                    Log.d("api_commands_url", "api_commands_url: " + valnovia_api_commands_service);

                    Request request_commands_api = new Request.Builder().header("content-type", "application/json")
                            .header("authorization", token_type_api_commands + " " + access_token_api_commands)
                            .url(valnovia_api_commands_service)
                            .build();
                    // Failures are only logged. Nothing in this class retries the fetch; commands
                    // are requested again only on the next getCommands push.
                    client_commands_api.newCall(request_commands_api).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(final Call call_commands_api, IOException e_commands_api) {
                            Log.d("POBRANIE COMMANDS API NIEPOWODZENIE", "POBRANIE COMMANDS API NIEPOWODZENIE: " + e_commands_api);
                        }

                        @Override
                        public void onResponse(Call call, final Response api_commands_response) throws IOException {
                            if (!(api_commands_response.code() == 200)) {
                                Log.d("POBRANIE COMMANDS API NIEPOWODZENIE", "POBRANIE COMMANDS API NIEPOWODZENIE: " + api_commands_response);
                                api_commands_response.body().close();
                            } else {
                                Log.d("POBRANIE COMMANDS API POWODZENIE", "POBRANIE COMMANDS API POWODZENIE: " + api_commands_response);
                                final String responseData_api_commands = api_commands_response.body().string();
                                try {
                                    // The body must be a top-level JSON array. An object or an
                                    // empty body throws, and all commands are dropped with just a
                                    // log line. An empty array [] schedules nothing.
                                    JSONArray json_api_commands = new JSONArray(responseData_api_commands);
                                    Log.d("API COMMANDS JSON", "api_commands_json: " + json_api_commands);

                                    // Every element gets the same 1000 ms delay, so the runnables
                                    // fire together about a second later and run one after another
                                    // in array order. They share the timestamp and type fields.
                                    // Each runnable writes those fields and finishes its
                                    // synchronous dispatch before the next one starts.
                                    for (int i = 0; i < json_api_commands.length(); i++) {
                                        // An element that is not an object throws here and ends
                                        // the loop. Runnables already posted for earlier elements
                                        // still run, because the catch below does not remove them.
                                        final JSONObject json_api_commands_obiekt = json_api_commands.getJSONObject(i);

                                        Handler handler_polecenie = new Handler(Looper.getMainLooper());
                                        handler_polecenie.postDelayed(() -> {
                                            // A command missing any of timestamp, type or
                                            // commitTimestamp is skipped entirely: no dispatch and
                                            // no commit.
                                            if (json_api_commands_obiekt.has("timestamp") && json_api_commands_obiekt.has("type") && json_api_commands_obiekt.has("commitTimestamp")) {
                                                // Both timestamps start at 0 for every command. A
                                                // value that fails to parse below is therefore sent
                                                // as 0 instead of the previous command's value.
                                                timestamp_commands = 0;
                                                commitTimestamp = 0;
                                                try {
                                                    // getString renders a JSON null as the text "null".
                                                    // The test therefore matches both a JSON null and
                                                    // the string "null" in any case, with spaces
                                                    // trimmed, and substitutes the current time in ms.
                                                    // Otherwise getLong accepts 1234 or "1234".
                                                    if (json_api_commands_obiekt.getString("timestamp").toLowerCase().trim().equals("null")) {
                                                        timestamp_commands = System.currentTimeMillis();
                                                    } else {
                                                        timestamp_commands = json_api_commands_obiekt.getLong("timestamp");
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                try {
                                                    if (json_api_commands_obiekt.getString("commitTimestamp").toLowerCase().trim().equals("null")) {
                                                        commitTimestamp = System.currentTimeMillis();
                                                    } else {
                                                        commitTimestamp = json_api_commands_obiekt.getLong("commitTimestamp");
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                Log.d("commitTimestamp", "commitTimestamp: " + commitTimestamp);

                                                try {
                                                    // The parsed type selects the branch in
                                                    // WykonajPoleceniePush: 1, 2 and 3 each have their
                                                    // own branch, 4 reloads configuration, and anything
                                                    // else does nothing.
                                                    type_commands = json_api_commands_obiekt.getInt("type");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                //SPRAWDZAMY CZY APLIKACJA JEST NA WATCH - ABY UPEWNIC SIE CZY NIE SKASOWANO JEJ PO URUCHOMIENIU
                                                SprawdzCzyAplikacjaJestNaWearOS();

                                                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                                                // Commands run only while APLIKACJAAKTYWOWANA is
                                                // exactly TAK; any other value or a missing key
                                                // skips both dispatch and commit. This class writes
                                                // that key only as NIE.
                                                if (sharedPref.getString("APLIKACJAAKTYWOWANA", "").equals("TAK")) {
                                                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                                                    editor = sharedPref.edit();
                                                    //ODSWIEZ TOKENY NA ZADANIE
                                                    editor.putString("ODSWIEZ_TOKENY_NA_ZADANIE", "TAK");
                                                    //WYKONAJ POLECENIE URUCHOMIENIA BACKGROUND SERVICE
                                                    editor.putString("ODPAL_BACKGROUND_SERVICE", "TAK");
                                                    editor.apply();


                                                    //URUCHOMIENIE REFRESH TOKENS SERVICE, JESLI JESZCZE NIE DZIALA
                                                    Intent intent_refresh_tokens = new Intent(getApplicationContext(), RefreshTokenBackgroundService.class);
                                                    if (RefreshTokenBackgroundService.RefreshTokenBackgroundServiceRunning) {
                                                        Log.d("API COMMAND REPORT", "Wydano polecenie odświeżenia tokenów RefreshTokenBackgroundService Running");
                                                    }
                                                    else {
                                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            ContextCompat.startForegroundService(getApplicationContext(), intent_refresh_tokens);
                                                            Log.d("API COMMAND REPORT", "Wydano polecenie odświeżenia tokenów RefreshTokenBackgroundService NOT Running >> 26");
                                                        } else {
                                                            startService(intent_refresh_tokens);
                                                            Log.d("API COMMAND REPORT", "Wydano polecenie odświeżenia tokenów RefreshTokenBackgroundService NOT Running");
                                                        }
                                                    }

                                                    //WYKONUJEMY POLECENIE ZALEZNIE OD TYPU

                                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                        // On API 29+ with APKAWTLECZYNIE equal to TAK, the
                                                        // command runs only if ACCESS_BACKGROUND_LOCATION is
                                                        // granted. Otherwise a notification is shown and the
                                                        // command is neither dispatched nor committed. Below
                                                        // API 29, or when APKAWTLECZYNIE is not TAK (the
                                                        // default is NIE), it runs directly.
                                                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                                                        if (sharedPref.getString("APKAWTLECZYNIE", "NIE").equals("TAK")) {
                                                            //aplikacja w tle - potrzebny dostep do lokalizacji w tle
                                                            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                                                //Zezwolono w ustawieniach
                                                                WykonajPoleceniePush();
                                                            }
                                                            else {
                                                                //wysylamy notyfikacje
                                                                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "VPB01")
                                                                        .setSmallIcon(R.drawable.ic_stat_notification)
                                                                        .setContentTitle(getApplicationContext().getString(R.string.uprawnienia_powiadomienie_title))
                                                                        .setContentText(getApplicationContext().getString(R.string.permissions_background_short));

                                                                // Intent otwierajacy StartActivity
                                                                Intent notifyIntent = new Intent(getApplicationContext(), StartActivity.class);
                                                                // addParentStack builds the back stack from the
                                                                // parent activity declared for StartActivity in the
                                                                // manifest. Request code 0 with FLAG_UPDATE_CURRENT
                                                                // means repeated notifications reuse and update one
                                                                // PendingIntent.
                                                                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                                                                stackBuilder.addParentStack(StartActivity.class);
                                                                stackBuilder.addNextIntent(notifyIntent);
                                                                builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

                                                                NotificationManager notifyMgr =
                                                                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                                                // The notification id is fixed at 0, so each later
                                                                // command without the permission replaces the shown
                                                                // notification instead of adding another. On API 26+
                                                                // channel VPB01 must already exist for it to appear.
                                                                notifyMgr.notify(0, builder.build());
                                                            }
                                                        }
                                                        else {
                                                            //aplikacja nie jest w tle - wykonujemy komende
                                                            WykonajPoleceniePush();
                                                        }
                                                    }
                                                    else {
                                                        //nie potrzeba dostepu wysylamy komende
                                                        WykonajPoleceniePush();
                                                    }

                                                }
                                            }
                                        }, 1000);
                                    }

                                    // Closed after all commands are posted. The runnables keep
                                    // only their parsed JSONObject, not the response.
                                    api_commands_response.body().close();
                                } catch (JSONException e) {
                                    Log.d("PROBLEM Z JSONEM API COMMANDS", "PROBLEM Z JSONEM API COMMANDS: " + e);
                                    api_commands_response.body().close();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Dispatches on type_commands, which the caller must set first. Types 1 to 3 send a JSON
     * message to the watch, mirror it into a second preference, do their own work, commit, and
     * finally compare location availability with GPSWLACZONY. Type 4 reloads configuration and
     * commits. Other values do nothing, not even a commit.
     */
    public void WykonajPoleceniePush() {
        //POLECENIE 1 - WYSLANIE POZYCJI
        if (type_commands == 1) {
            type_commands_wykonano = 1;

            //ODDAJ KOMENDE DO ZEGARKA
            byte[] bytes_wyslij_WearOS = "{\"KOMENDAZPUSHDLAWEAROS\":\"1\"}".getBytes(StandardCharsets.UTF_8);
            sendDataToWearOS(bytes_wyslij_WearOS);
            Log.d("WYSLANO_POLECENIE_DO_WEAR_OS", "WYSLANO_POLECENIE_DO_WEAR_OS: " + "{\"KOMENDAZPUSHDLAWEAROS\":\"1\"}");

            //JESLI SAMSUNG WEAR JEST OBECNY - PRZEKAZUJEMY KOMENDE PRZEZ PREFERENCJE
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            // A missing key or any value but TAK skips this. Otherwise the same JSON text is
            // written under a second preference key, replacing whatever was stored there before.
            if (sharedPref.contains("SAMSUNGWEAROBECNY") && sharedPref.getString("SAMSUNGWEAROBECNY", "NIE").equals("TAK")) {
                editor = sharedPref.edit();
                editor.putString("WYSLIJWIADOMOSCDOTIZEN", "{\"KOMENDAZPUSHDLAWEAROS\":\"1\"}");
                editor.apply();
            }

            //WYWOLAJ WYSLANIE POZYCJI API
            SendLocationAPICall();

            //Informujemy bazę że wykonano polecenie
            CommiteCommandsAPI();

            //uruchamiamy obsługę pozycji
            locationTrack = new LocationTrack(getApplicationContext());
            // GPSWLACZONY makes the GNSS events edge-triggered. With a location available, GNSSoN
            // is sent only if the stored value is NIE. Without one, GNSSoFF is sent only if it is
            // TAK. The value is then rewritten. Example: stored NIE and a location now gives
            // GNSSoN and TAK; the next such command sends nothing. A missing key sends nothing and
            // just initialises it.
            if (locationTrack.canGetLocation()) {
                //SKORO MAMY POZYCJE ODPALAMY GNSSON
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                    //GPS BYL WYLACZONY - WIEC ODPALAMY GNSSON
                    GNSSoN();
                }
                //UAKTUALNIENIE PREFERENCJI GPSWLACZONY
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putString("GPSWLACZONY", "TAK");
                editor.apply();
            } else {
                //BRAK POZYCJI - JESLI GPS BYL WLACZONY ODPALAMY GNSSOFF
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                    GNSSoFF();
                }
                //UAKTUALNIENIE PREFERENCJI GPSWLACZONY
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putString("GPSWLACZONY", "NIE");
                editor.apply();
            }

            //ZATRZYMANIE NASLUCHU POZYCJI
            if (locationTrack != null) {
                // GNSSoN and GNSSoFF also call stopListener on this same field, so this instance
                // may be stopped twice.
                locationTrack.stopListener();
            }
        }
        //TRACKING START
        else if (type_commands == 2) {
            type_commands_wykonano = 2;

            //ODDAJ KOMENDE DO ZEGARKA
            byte[] bytes_wyslij_WearOS = "{\"KOMENDAZPUSHDLAWEAROS\":\"2\"}".getBytes(StandardCharsets.UTF_8);
            sendDataToWearOS(bytes_wyslij_WearOS);
            Log.d("WYSLANO_POLECENIE_DO_WEAR_OS", "WYSLANO_POLECENIE_DO_WEAR_OS: " + "{\"KOMENDAZPUSHDLAWEAROS\":\"2\"}");

            //JESLI SAMSUNG WEAR JEST OBECNY - PRZEKAZUJEMY KOMENDE PRZEZ PREFERENCJE
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            if (sharedPref.contains("SAMSUNGWEAROBECNY") && sharedPref.getString("SAMSUNGWEAROBECNY", "NIE").equals("TAK")) {
                editor = sharedPref.edit();
                editor.putString("WYSLIJWIADOMOSCDOTIZEN", "{\"KOMENDAZPUSHDLAWEAROS\":\"2\"}");
                editor.apply();
            }

            //WYSLANIE ZDARZENIA STARTU SLEDZENIA
            TrackingStartedAPICall();
            // These flags are written at once, three seconds before the delayed block below
            // decides how tracking is switched on.
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("TRACKINGSTARTEDBYAPI", "TAK");
            editor.putBoolean("CZYWLACZONESLEDZENIE", true);
            editor.apply();

            // The block runs 3000 ms later on the main looper, after this method has returned, the
            // commit is enqueued and the GPS comparison has run. With StartActivity in the
            // foreground, the activity starts tracking. Otherwise the location service, if
            // running, only gets flags; if not, it is started with
            // ODPAL_LOCATION_BACKGROUND_SERVICE added.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                //FOREGROUND ŚLEDZENIE START
                if (activity != null) {
                    StartActivity startActivity1 = (StartActivity) activity;
                    //DLA FOREGROUND
                    if (startActivity1.isAppInForGround()) {
                        startActivity1.WlaczSledzenie();
                    } else {
                        // RefreshLocationServiceRunning is a static flag read when the delayed
                        // block fires, not when the command arrived.
                        if (RefreshLocationBackgroundService.RefreshLocationServiceRunning) {
                            //Usluga dziala - ustawiamy tylko flagi
                            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH", "TAK");
                            editor.putBoolean("CZYWLACZONESLEDZENIE", true);
                            editor.apply();
                        } else {
                            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE", "TAK");
                            editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH", "TAK");
                            editor.putBoolean("CZYWLACZONESLEDZENIE", true);
                            editor.apply();

                            //Uruchamiamy bo nie działa
                            Intent intent_location_back = new Intent(getApplicationContext(), RefreshLocationBackgroundService.class);
                            startService(intent_location_back);
                        }
                    }
                } else {
                    // The same handling as the background case above, taken when no activity is
                    // attached.
                    if (RefreshLocationBackgroundService.RefreshLocationServiceRunning) {
                        //Usluga dziala - ustawiamy tylko flagi
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH", "TAK");
                        editor.putBoolean("CZYWLACZONESLEDZENIE", true);
                        editor.apply();
                    } else {
                        //Odpal usluge i ustaw flagi
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE", "TAK");
                        editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH", "TAK");
                        editor.putBoolean("CZYWLACZONESLEDZENIE", true);
                        editor.apply();

                        //Uruchamiamy bo nie działa
                        Intent intent_location_back = new Intent(getApplicationContext(), RefreshLocationBackgroundService.class);
                        startService(intent_location_back);
                    }
                }
            }, 3000);

            //Informujemy bazę że wykonano polecenie
            CommiteCommandsAPI();

            //uruchamiamy obsługę pozycji
            locationTrack = new LocationTrack(getApplicationContext());
            // The same GPS comparison as in type 1. It runs before the delayed tracking block,
            // which fires three seconds later.
            if (locationTrack.canGetLocation()) {
                //SKORO MAMY POZYCJE ODPALAMY GNSSON
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                    //GPS BYL WYLACZONY - WIEC ODPALAMY GNSSON
                    GNSSoN();
                }
                //UAKTUALNIENIE PREFERENCJI GPSWLACZONY
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putString("GPSWLACZONY", "TAK");
                editor.apply();
            } else {
                //BRAK POZYCJI - JESLI GPS BYL WLACZONY ODPALAMY GNSSOFF
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                    GNSSoFF();
                }
                //UAKTUALNIENIE PREFERENCJI GPSWLACZONY
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putString("GPSWLACZONY", "NIE");
                editor.apply();
            }

            //ZATRZYMANIE NASLUCHU POZYCJI
            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            // CZYPOKAZYWACMAPE ends as TAK after a tracking start and NIE after a stop. In both
            // branches it is the last write.
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("CZYPOKAZYWACMAPE", "TAK");
            editor.apply();
        }
        //TRACKING STOP
        else if (type_commands == 3) {
            // Handles the stop like type 2 handles the start, but without an event call or delay:
            // the stop is decided and applied immediately.
            type_commands_wykonano = 3;

            //ODDAJ KOMENDE DO ZEGARKA
            byte[] bytes_wyslij_WearOS = "{\"KOMENDAZPUSHDLAWEAROS\":\"3\"}".getBytes(StandardCharsets.UTF_8);
            sendDataToWearOS(bytes_wyslij_WearOS);
            Log.d("WYSLANO_POLECENIE_DO_WEAR_OS", "WYSLANO_POLECENIE_DO_WEAR_OS: " + "{\"KOMENDAZPUSHDLAWEAROS\":\"3\"}");

            //JESLI SAMSUNG WEAR JEST OBECNY - PRZEKAZUJEMY KOMENDE PRZEZ PREFERENCJE
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            if (sharedPref.contains("SAMSUNGWEAROBECNY") && sharedPref.getString("SAMSUNGWEAROBECNY", "NIE").equals("TAK")) {
                editor = sharedPref.edit();
                editor.putString("WYSLIJWIADOMOSCDOTIZEN", "{\"KOMENDAZPUSHDLAWEAROS\":\"3\"}");
                editor.apply();
            }

            if (activity != null) {
                StartActivity startActivity1 = (StartActivity) activity;
                if (startActivity1.isAppInForGround()) {
                    //WYŁĄCZENIE ŚLEDZENIA W FOREGROUND
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putString("TRACKINGSTOPPEDBYAPI", "TAK");
                    editor.putBoolean("CZYWLACZONESLEDZENIE", false);
                    editor.apply();
                    startActivity1.WylaczSledzenie();
                } else {
                    // A running location service gets only the flags. A stopped one is started
                    // with ODPAL_LOCATION_BACKGROUND_SERVICE TAK, Z_PUSH NIE and
                    // CZYWLACZONESLEDZENIE false, so even a stop command starts that service when
                    // it is not running.
                    if (RefreshLocationBackgroundService.RefreshLocationServiceRunning) {
                        //Usluga dziala - ustawiamy tylko flagi
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH", "NIE");
                        editor.putBoolean("CZYWLACZONESLEDZENIE", false);
                        editor.apply();
                    } else {
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE", "TAK");
                        editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH", "NIE");
                        editor.putBoolean("CZYWLACZONESLEDZENIE", false);

                        editor.apply();

                        //Uruchamiamy bo nie działa
                        Intent intent_location_back = new Intent(getApplicationContext(), RefreshLocationBackgroundService.class);
                        startService(intent_location_back);
                    }
                }
            } else {
                if (RefreshLocationBackgroundService.RefreshLocationServiceRunning) {
                    //Usluga dziala - ustawiamy tylko flagi
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH", "NIE");
                    editor.putBoolean("CZYWLACZONESLEDZENIE", false);
                    editor.apply();
                } else {
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE", "TAK");
                    editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH", "NIE");
                    editor.putBoolean("CZYWLACZONESLEDZENIE", false);
                    editor.apply();

                    //Uruchamiamy bo nie działa
                    Intent intent_location_back = new Intent(getApplicationContext(), RefreshLocationBackgroundService.class);
                    startService(intent_location_back);
                }
            }

            //Informujemy bazę że wykonano polecenie
            CommiteCommandsAPI();

            //uruchamiamy obsługę pozycji
            locationTrack = new LocationTrack(getApplicationContext());
            // The same GPS comparison as types 1 and 2, now after the stop flags and the commit.
            if (locationTrack.canGetLocation()) {
                //SKORO MAMY POZYCJE ODPALAMY GNSSON
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                    //GPS BYL WYLACZONY - WIEC ODPALAMY GNSSON
                    GNSSoN();
                }
                //UAKTUALNIENIE PREFERENCJI GPSWLACZONY
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putString("GPSWLACZONY", "TAK");
                editor.apply();
            } else {
                //BRAK POZYCJI - JESLI GPS BYL WLACZONY ODPALAMY GNSSOFF
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                    GNSSoFF();
                }
                //UAKTUALNIENIE PREFERENCJI GPSWLACZONY
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putString("GPSWLACZONY", "NIE");
                editor.apply();
            }

            //ZATRZYMANIE NASLUCHU POZYCJI
            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("CZYPOKAZYWACMAPE", "NIE");
            editor.apply();
        }
        else if (type_commands == 4) {
            // getAPIConfig and the commit both enqueue immediately. The commit does not wait for
            // the config reply, so the command is reported even if the config fetch later fails.
            type_commands_wykonano = 4;
            //POBRANIE KONFIGURACJI API
            getAPIConfig();

            //Informujemy bazę że wykonano polecenie
            CommiteCommandsAPI();

        }

    }

    /**
     * Reports the current command with a PUT. The ACCESS_TOKEN, TOKEN_TYPE and IDMOBILE keys must
     * exist, though unlike other requests they may be empty, and type_commands must be non-zero.
     * commitTimestamp carries timestamp_commands, the command's own time, while timestamp is now.
     * Example: type 1 with timestamp 1000 committed at 5000 sends
     * {"timestamp":5000,"idMobile":"x","type":1,"commitTimestamp":1000}.
     */
    public void CommiteCommandsAPI() {

        if (isOnline()) {
            final String method_name = "CommiteCommandsAPI";

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            if (sharedPref.contains("ACCESS_TOKEN") && sharedPref.contains("TOKEN_TYPE") && sharedPref.contains("IDMOBILE")) {
                String access_token_commit = sharedPref.getString("ACCESS_TOKEN", "");
                String token_type_commit = sharedPref.getString("TOKEN_TYPE", "");
                String idMobile_commit = sharedPref.getString("IDMOBILE", "");

                if (type_commands != 0) {
                    OkHttpClient client_commit_commands = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                    HttpUrl valnovia_commit_commands_url = HttpUrl.parse("https://apis.devicegateway.example/DeviceGatewayDirect/api/commands/commited-commands");
                    JSONObject json_commit_commands = new JSONObject();
                    try {
                        json_commit_commands.put("timestamp", System.currentTimeMillis());
                        json_commit_commands.put("idMobile", idMobile_commit);
                        json_commit_commands.put("type", type_commands);
                        json_commit_commands.put("commitTimestamp", timestamp_commands);
                    } catch (JSONException e) {

                    }
                    Log.d(method_name, method_name + " JSON: " + json_commit_commands.toString());
                    RequestBody body_commit_commands = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json_commit_commands.toString());
                    // put() makes this an HTTP PUT, unlike the POSTs used for activation and
                    // events. A 201 reply is the only one logged as success.
                    Request request_commit_commands = new Request.Builder().header("content-type", "application/json").header("authorization", token_type_commit + " " + access_token_commit).url(valnovia_commit_commands_url).put(body_commit_commands).build();
                    // Transport failures are swallowed without a log line, and nothing re-sends
                    // the commit. The body is closed on every response path.
                    client_commit_commands.newCall(request_commit_commands).enqueue(new Callback() {

                        @Override
                        public void onFailure(final Call call_send_commit, IOException e_send_commit) {
                        }

                        @Override
                        public void onResponse(Call call_commit, final Response commite_commands_api_response) {
                            if (!(commite_commands_api_response.code() == 201)) {
                                Log.d(method_name + " API NIEPOWODZENIE", method_name + " API NIEPOWODZENIE: " + commite_commands_api_response);
                            } else {
                                Log.d(method_name + " API POWODZENIE", method_name + " API POWODZENIE: " + commite_commands_api_response);
                            }
                            commite_commands_api_response.body().close();
                        }
                    });
                }
            }
        }
    }

    /**
     * When online, builds and POSTs one event with eventType 2. IDMOBILE, ACCESS_TOKEN and
     * TOKEN_TYPE must be non-empty. The event has identity fields, a location object, a
     * one-element gsm array built from stored cell values, and techData built from stored battery
     * and device values. SendLocationAPICall, GNSSoN and GNSSoFF build the same shape with other
     * event types.
     */
    private void TrackingStartedAPICall() {

        if (isOnline()) {
            final String method_name = "EVENTS TrackingStartedByAPI";

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            String idMobile_tracking_started = sharedPref.getString("IDMOBILE", "");
            String access_token_tracking_started = sharedPref.getString("ACCESS_TOKEN", "");
            String token_type_tracking_started = sharedPref.getString("TOKEN_TYPE", "");

            // One timestamp is reused for the event, its location and its gsm entry, so all three
            // carry the same millisecond value.
            final long timestamp_tracking_started = System.currentTimeMillis();
            String sosPhoneNumber_tracking = "";
            if (sharedPref.contains("SOSPHONENUMBER")) sosPhoneNumber_tracking = sharedPref.getString("SOSPHONENUMBER", "");

            int MCC_tracking = 0;
            int MNC_tracking = 0;
            int LAC_tracking = 0;
            int CID_tracking = 0;
            int BSIC_tracking = 0;
            int CH_tracking = 0;
            int RSSI_tracking = 0;

            // Cell values are used only when all seven keys exist; otherwise all are sent as 0.
            // getInt throws ClassCastException if one of those keys was stored with a non-int
            // type.
            if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC") && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") && sharedPref.contains("RSSI")) {
                MCC_tracking = sharedPref.getInt("MCC", 0);
                MNC_tracking = sharedPref.getInt("MNC", 0);
                LAC_tracking = sharedPref.getInt("LAC", 0);
                CID_tracking = sharedPref.getInt("CID", 0);
                BSIC_tracking = sharedPref.getInt("BSIC", 0);
                CH_tracking = sharedPref.getInt("CH", 0);
                RSSI_tracking = sharedPref.getInt("RSSI", 0);
            }

            // Consent stored as true with a location available refreshes the shared fields.
            // Consent true without a location leaves them as the previous builder left them.
            // Consent false or missing resets them to zeros with quality 4.
            if(sharedPref.contains("LOKALIZACJAZGODA")) {
                if (sharedPref.getBoolean("LOKALIZACJAZGODA", false) == true) {
                    locationTrack = new LocationTrack(getApplicationContext());
                    if (locationTrack.canGetLocation()) {
                        lon = locationTrack.getLongitude();
                        lat = locationTrack.getLatitude();
                        speed = locationTrack.getSpeed();
                        // m/s -> km/h
                        if (speed > 0) {
                            // The speed from LocationTrack is scaled by 3.6, as for metres per
                            // second to kilometres per hour: 10 becomes 36. Zero and negative
                            // values are left as they are.
                            speed = speed * 3.6;
                        }
                        altitiude = locationTrack.getAltitude();
                        accuracy = locationTrack.getAccuracy();
                        heading = locationTrack.getHeading();
                        quality = locationTrack.getQuality();
                        nSat = locationTrack.getSatelites();
                    }
                }
                else {
                    speed = 0;
                    heading = 0;
                    altitiude = 0;
                    lat = 0.000000;
                    lon = 0.000000;
                    quality = 4;
                    nSat = 0;
                    accuracy = 0;
                }
            }
            else {
                speed = 0;
                heading = 0;
                altitiude = 0;
                lat = 0.000000;
                lon = 0.000000;
                quality = 4;
                nSat = 0;
                accuracy = 0;
            }

            int BatteryLevel_tracking = 0;
            boolean ChargingBattery_tracking = false;
            String ModeMobile_tracking = "";
            String BrandMobile_tracking = "";
            String OsInfoMobile_tracking = "";

            // Device data is used only when all five keys exist. Otherwise 0, false and empty
            // strings are sent.
            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                BatteryLevel_tracking = sharedPref.getInt("PROCENTBATERII", 0);
                ChargingBattery_tracking = sharedPref.getBoolean("LADOWANIEBATERII", false);
                ModeMobile_tracking = sharedPref.getString("MODEL", "");
                BrandMobile_tracking = sharedPref.getString("MARKA", "");
                OsInfoMobile_tracking = sharedPref.getString("OSINFO", "");
            }

            // Stops the instance created above. When consent was off, it stops whatever instance
            // the field still holds from earlier.
            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            // The credentials check comes after the location sampling, so a location is read even
            // when no request will be sent.
            if (!idMobile_tracking_started.equals("") && !access_token_tracking_started.equals("") && !token_type_tracking_started.equals("")) {

                OkHttpClient client_tracking_started = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                HttpUrl valnovia_api_tracking_started = HttpUrl.parse("https://apis.devicegateway.example/DeviceGatewayDirect/api/events");

                JSONObject json_tracking = new JSONObject();
                try {
                    json_tracking.put("timestamp", timestamp_tracking_started);
                    json_tracking.put("idMobile", idMobile_tracking_started);
                    json_tracking.put("eventType", 2);
                    // evetSource here and altitiude below are the exact key strings placed in the
                    // JSON. Changing their spelling changes the payload sent.
                    json_tracking.put("evetSource", 2);
                    json_tracking.put("assistancePhoneNumber", sosPhoneNumber_tracking);
                    // A second LocationTrack is created only to test canGetLocation() per field.
                    // The values sent come from the shared fields filled earlier. If this test
                    // passes where the earlier one did not, those fields still hold the previous
                    // sample.
                    locationTrack = new LocationTrack(getApplicationContext());

                    //BEZ ZGODY NA LOKALIZACJE WYSYLAMY NULL
                    boolean LocalizationAgree = false;
                    if(sharedPref.contains("LOKALIZACJAZGODA")) LocalizationAgree = sharedPref.getBoolean("LOKALIZACJAZGODA", false);

                    JSONObject json_location = new JSONObject();
                    json_location.put("timestamp", timestamp_tracking_started);
                    // Each location field is gated on the same two conditions. When either fails
                    // the field is JSON null, except quality, which is sent as 4.
                    if (locationTrack.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("speed", speed);
                    }
                    else {
                        json_location.put("speed", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("heading", heading);
                    }
                    else {
                        json_location.put("heading", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("altitiude", altitiude);
                    }
                    else {
                        json_location.put("altitiude", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("lat", lat);
                        json_location.put("lon", lon);

                    }
                    else {
                        json_location.put("lat", JSONObject.NULL);
                        json_location.put("lon", JSONObject.NULL);
                    }
                    // quality 0 is sent as 1 and any other value passes through; 3 stays 3.
                    if (locationTrack.canGetLocation() && LocalizationAgree == true) {
                        if(quality != 0) {
                            json_location.put("quality", quality);
                        }
                        else {
                            json_location.put("quality", 1);
                        }
                    }
                    else {
                        json_location.put("quality", 4);
                    }
                    if (locationTrack.canGetLocation() && LocalizationAgree == true) {

                        // nSat 0 is sent as 1, 7 stays 7, and without location or consent the
                        // field is null rather than 0.
                        if(nSat != 0) {
                            json_location.put("nSat", nSat);
                        }
                        else {
                            json_location.put("nSat", 1);
                        }

                    }
                    else {
                        json_location.put("nSat", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("accuracy", accuracy);

                    }
                    else {
                        json_location.put("accuracy", JSONObject.NULL);
                    }

                    //Dane dla locations
                    json_tracking.put("location", json_location);

                    JSONObject json_gsm = new JSONObject();
                    json_gsm.put("timestamp", timestamp_tracking_started);
                    json_gsm.put("mcc", MCC_tracking);
                    json_gsm.put("mnc", MNC_tracking);
                    json_gsm.put("lac", LAC_tracking);
                    json_gsm.put("cid", CID_tracking);
                    json_gsm.put("bsic", BSIC_tracking);
                    json_gsm.put("ch", CH_tracking);
                    json_gsm.put("rssi", RSSI_tracking);

                    //Dane dla gsm
                    JSONArray jsonArrayGsm = new JSONArray();
                    // gsm is always an array holding exactly one entry, even when every value in
                    // it is the 0 default.
                    jsonArrayGsm.put(json_gsm);

                    json_tracking.put("gsm", jsonArrayGsm);

                    JSONObject json_techData = new JSONObject();
                    json_techData.put("batteryLevel", BatteryLevel_tracking);
                    json_techData.put("isCharging", ChargingBattery_tracking);
                    json_techData.put("brand", BrandMobile_tracking);
                    json_techData.put("model", ModeMobile_tracking);
                    json_techData.put("osInfo", OsInfoMobile_tracking);

                    //Dane dla techData
                    json_tracking.put("techData", json_techData);


                    if (locationTrack != null) {
                        locationTrack.stopListener();
                    }
                } catch (JSONException e) {
                    // If a put throws, json_tracking is only partly built, and that partial object
                    // is still wrapped and sent below.
                    e.printStackTrace();
                }

                // The events endpoint receives an array, here holding exactly one event. Only 201
                // is logged as success, and transport failures pass silently.
                JSONArray jsonArrayEvents_tracking = new JSONArray();
                jsonArrayEvents_tracking.put(json_tracking);
                Log.d("TrackingStartedByAPI", "TrackingStartedByAPI JSON ARRAY: " + jsonArrayEvents_tracking.toString());
                RequestBody body_events_tracking = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonArrayEvents_tracking.toString());
                Request request_events_tracking = new Request.Builder().header("content-type", "application/json").header("authorization", token_type_tracking_started + " " + access_token_tracking_started).url(valnovia_api_tracking_started).post(body_events_tracking).build();
                client_tracking_started.newCall(request_events_tracking).enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call_events_api_tracking, IOException e_events_api_tracking) {
                    }

                    @Override
                    public void onResponse(Call call_events_api_tracking, final Response events_api_response) {
                        if (!(events_api_response.code() == 201)) {
                            Log.d(method_name + " API NIEPOWODZENIE", method_name + " API NIEPOWODZENIE: " + events_api_response);
                        } else {
                            Log.d(method_name + " API POWODZENIE", method_name + " API POWODZENIE: " + events_api_response);
                        }
                        events_api_response.body().close();
                    }
                });
            }
        }
    }

    /**
     * Builds the same payload as TrackingStartedAPICall but with eventType 13. Being private, it
     * is reached only from the type 1 branch, before the commit.
     */
    private void SendLocationAPICall() {

        if (isOnline()) {
            final String method_name = "EVENTS SendLocationAPICall";

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            String idMobile_tracking_started = sharedPref.getString("IDMOBILE", "");
            String access_token_tracking_started = sharedPref.getString("ACCESS_TOKEN", "");
            String token_type_tracking_started = sharedPref.getString("TOKEN_TYPE", "");

            final long timestamp_tracking_started = System.currentTimeMillis();
            String sosPhoneNumber_tracking = "";
            if (sharedPref.contains("SOSPHONENUMBER")) sosPhoneNumber_tracking = sharedPref.getString("SOSPHONENUMBER", "");

            int MCC_tracking = 0;
            int MNC_tracking = 0;
            int LAC_tracking = 0;
            int CID_tracking = 0;
            int BSIC_tracking = 0;
            int CH_tracking = 0;
            int RSSI_tracking = 0;

            if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC") && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") && sharedPref.contains("RSSI")) {
                MCC_tracking = sharedPref.getInt("MCC", 0);
                MNC_tracking = sharedPref.getInt("MNC", 0);
                LAC_tracking = sharedPref.getInt("LAC", 0);
                CID_tracking = sharedPref.getInt("CID", 0);
                BSIC_tracking = sharedPref.getInt("BSIC", 0);
                CH_tracking = sharedPref.getInt("CH", 0);
                RSSI_tracking = sharedPref.getInt("RSSI", 0);
            }

            if(sharedPref.contains("LOKALIZACJAZGODA")) {
                // getSharedPreferences returns the same cached instance for the same name, so this
                // reassignment does not change the values read.
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                if (sharedPref.getBoolean("LOKALIZACJAZGODA", false) == true) {
                    locationTrack = new LocationTrack(getApplicationContext());
                    if (locationTrack.canGetLocation()) {
                        lon = locationTrack.getLongitude();
                        lat = locationTrack.getLatitude();
                        speed = locationTrack.getSpeed();
                        // m/s -> km/h
                        if (speed > 0) {
                            speed = speed * 3.6;
                        }
                        altitiude = locationTrack.getAltitude();
                        accuracy = locationTrack.getAccuracy();
                        heading = locationTrack.getHeading();
                        quality = locationTrack.getQuality();
                        nSat = locationTrack.getSatelites();
                    }
                }
                else {
                    speed = 0;
                    heading = 0;
                    altitiude = 0;
                    lat = 0.000000;
                    lon = 0.000000;
                    quality = 4;
                    nSat = 0;
                    accuracy = 0;
                }
            }
            else {
                speed = 0;
                heading = 0;
                altitiude = 0;
                lat = 0.000000;
                lon = 0.000000;
                quality = 4;
                nSat = 0;
                accuracy = 0;
            }

            int BatteryLevel_tracking = 0;
            boolean ChargingBattery_tracking = false;
            String ModeMobile_tracking = "";
            String BrandMobile_tracking = "";
            String OsInfoMobile_tracking = "";

            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                BatteryLevel_tracking = sharedPref.getInt("PROCENTBATERII", 0);
                ChargingBattery_tracking = sharedPref.getBoolean("LADOWANIEBATERII", false);
                ModeMobile_tracking = sharedPref.getString("MODEL", "");
                BrandMobile_tracking = sharedPref.getString("MARKA", "");
                OsInfoMobile_tracking = sharedPref.getString("OSINFO", "");
            }

            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            if (!idMobile_tracking_started.equals("") && !access_token_tracking_started.equals("") && !token_type_tracking_started.equals("")) {

                OkHttpClient client_send_location_api = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                HttpUrl valnovia_api_send_location = HttpUrl.parse("https://apis.devicegateway.example/DeviceGatewayDirect/api/events");

                JSONObject json_send_location = new JSONObject();
                try {
                    json_send_location.put("timestamp", timestamp_tracking_started);
                    json_send_location.put("idMobile", idMobile_tracking_started);
                    json_send_location.put("eventType", 13);
                    json_send_location.put("evetSource", 2);
                    json_send_location.put("assistancePhoneNumber", sosPhoneNumber_tracking);
                    locationTrack = new LocationTrack(getApplicationContext());

                    JSONObject json_location = new JSONObject();
                    json_location.put("timestamp", timestamp_tracking_started);

                    //BEZ ZGODY NA LOKALIZACJE WYSYLAMY NULL
                    boolean LocalizationAgree = false;
                    if(sharedPref.contains("LOKALIZACJAZGODA")) LocalizationAgree = sharedPref.getBoolean("LOKALIZACJAZGODA", false);

                    // With consent and a location, speed 36.0, heading 90, quality 0 and nSat 0
                    // give {"speed":36.0,"heading":90,...,"quality":1,"nSat":1}. Without consent
                    // every field is null except quality 4.
                    if (locationTrack.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("speed", speed);
                    }
                    else {
                        json_location.put("speed", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("heading", heading);
                    }
                    else {
                        json_location.put("heading", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("altitiude", altitiude);
                    }
                    else {
                        json_location.put("altitiude", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("lat", lat);
                        json_location.put("lon", lon);

                    }
                    else {
                        json_location.put("lat", JSONObject.NULL);
                        json_location.put("lon", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && LocalizationAgree == true) {
                        if(quality != 0) {
                            json_location.put("quality", quality);
                        }
                        else {
                            json_location.put("quality", 1);
                        }
                    }
                    else {
                        json_location.put("quality", 4);
                    }
                    if (locationTrack.canGetLocation() && LocalizationAgree == true) {

                        if(nSat != 0) {
                            json_location.put("nSat", nSat);
                        }
                        else {
                            json_location.put("nSat", 1);
                        }

                    }
                    else {
                        json_location.put("nSat", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("accuracy", accuracy);

                    }
                    else {
                        json_location.put("accuracy", JSONObject.NULL);
                    }

                    //Dane dla locations
                    json_send_location.put("location", json_location);

                    JSONObject json_gsm = new JSONObject();
                    json_gsm.put("timestamp", timestamp_tracking_started);
                    json_gsm.put("mcc", MCC_tracking);
                    json_gsm.put("mnc", MNC_tracking);
                    json_gsm.put("lac", LAC_tracking);
                    json_gsm.put("cid", CID_tracking);
                    json_gsm.put("bsic", BSIC_tracking);
                    json_gsm.put("ch", CH_tracking);
                    json_gsm.put("rssi", RSSI_tracking);

                    //Dane dla gsm
                    JSONArray jsonArrayGsm = new JSONArray();
                    jsonArrayGsm.put(json_gsm);

                    json_send_location.put("gsm", jsonArrayGsm);

                    JSONObject json_techData = new JSONObject();
                    json_techData.put("batteryLevel", BatteryLevel_tracking);
                    json_techData.put("isCharging", ChargingBattery_tracking);
                    json_techData.put("brand", BrandMobile_tracking);
                    json_techData.put("model", ModeMobile_tracking);
                    json_techData.put("osInfo", OsInfoMobile_tracking);

                    //Dane dla techData
                    json_send_location.put("techData", json_techData);


                    if (locationTrack != null) {
                        locationTrack.stopListener();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray jsonArrayEvents_tracking = new JSONArray();
                jsonArrayEvents_tracking.put(json_send_location);
                Log.d("SendLocationAPICall", "SendLocationAPICall JSON ARRAY: " + jsonArrayEvents_tracking.toString());
                RequestBody body_events_tracking = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonArrayEvents_tracking.toString());
                Request request_events_tracking = new Request.Builder().header("content-type", "application/json").header("authorization", token_type_tracking_started + " " + access_token_tracking_started).url(valnovia_api_send_location).post(body_events_tracking).build();
                client_send_location_api.newCall(request_events_tracking).enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call_events_api_tracking, IOException e_events_api_tracking) {
                    }

                    @Override
                    public void onResponse(Call call_events_api_tracking, final Response events_api_response) {
                        if (!(events_api_response.code() == 201)) {
                            Log.d(method_name + " API NIEPOWODZENIE", method_name + " API NIEPOWODZENIE: " + events_api_response);
                        } else {
                            Log.d(method_name + " API POWODZENIE", method_name + " API POWODZENIE: " + events_api_response);
                        }
                        events_api_response.body().close();
                    }
                });
            }
        }
    }

    /**
     * Receives capability updates from the CapabilityClient. It chooses a node and stores
     * CZYAPKANAWEAROS the same way a completed lookup does.
     */
    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Log.d(TAG, "onCapabilityChanged(): " + capabilityInfo);
        mWearOSNodeWithApp = pickBestNodeId(capabilityInfo.getNodes());
        ZweryfikujAplikacjeNaWear();
    }

    /**
     * Queries all known nodes (FILTER_ALL, not only connected ones) for the capability. On success
     * the last node becomes mWearOSNodeWithApp and wearosNodeId. On failure the flag is first
     * stored as false, but then ZweryfikujAplikacjeNaWear recomputes it from the unchanged
     * mWearOSNodeWithApp. After a failed lookup, the stored flag therefore follows the previous
     * node.
     */
    private void SprawdzCzyAplikacjaJestNaWearOS() {
        Log.d(TAG, "checkIfPhoneHasApp()");

        Task<CapabilityInfo> capabilityInfoTask = Wearable.getCapabilityClient(this).getCapability(CAPABILITY_WEAROS_APP, CapabilityClient.FILTER_ALL);

        // The listener is delivered on the main thread after the task completes, so the node
        // fields are not updated by the time this method returns.
        capabilityInfoTask.addOnCompleteListener((task) -> {

            if (task.isSuccessful()) {
                Log.d(TAG, "Capability request succeeded.");
                CapabilityInfo capabilityInfo = task.getResult();
                mWearOSNodeWithApp = pickBestNodeId(capabilityInfo.getNodes());
            } else {
                Log.d(TAG, "Capability request failed to return any results.");
                CzyAplikacjaJestNaWear = false;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("CZYAPKANAWEAROS", CzyAplikacjaJestNaWear);
                editor.apply();
            }
            ZweryfikujAplikacjeNaWear();
        });
    }

    /**
     * No ranking is applied: it returns the last node the set's iterator yields and writes each
     * node's id into wearosNodeId along the way. Nodes iterated as A then B give B. An empty set
     * returns null and leaves wearosNodeId unchanged.
     */
    private Node pickBestNodeId(Set<Node> nodes) {
        Log.d(TAG, "pickBestNodeId(): " + nodes);
        Node bestNodeId = null;
        // Bierzemy ostatni wezel ze zbioru
        for (Node node : nodes) {
            bestNodeId = node;
            wearosNodeId = node.getId();
        }

        return bestNodeId;
    }

    /**
     * Both the lookup listener and onCapabilityChanged end here, so CZYAPKANAWEAROS is rewritten
     * from mWearOSNodeWithApp after every lookup or change event.
     */
    private void ZweryfikujAplikacjeNaWear() {

        if (mWearOSNodeWithApp != null) {
            // ZNALEZIONO APKE
            Log.d("APKANAWEAROS Z BACKGROUNDU", "APKA JEST NA WEAROS Z BACKGROUNDU PUSH");
            CzyAplikacjaJestNaWear = true;
        } else {
            // NIE MA APKI
            Log.d("APKANAWEAR Z BACKGROUNDU", "APKI NIE MA NA WEAROS Z BACKGROUNDU PUSH");
            CzyAplikacjaJestNaWear = false;
        }

        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putBoolean("CZYAPKANAWEAROS", CzyAplikacjaJestNaWear);
        editor.apply();
    }

    /**
     * Uses wearosNodeId, not mWearOSNodeWithApp, so it can still send after the node field became
     * null. Without an id it only logs. Success and failure listeners both just log; the caller
     * continues without waiting and cannot learn the outcome.
     */
    private void sendDataToWearOS(byte[] bytestring) {
        if (wearosNodeId != null) {
            Task<Integer> sendTask =
                    Wearable.getMessageClient(getApplicationContext())
                            .sendMessage(wearosNodeId, WEAROS_MESSAGE_PATH, bytestring);

            sendTask.addOnSuccessListener(new OnSuccessListener<Integer>() {
                @Override
                public void onSuccess(Integer sendTaskResult) {
                    Log.d("WIADOMOSCDOWEAROS Z BACKGROUNDU", "WEAR OS JEST Z ZASIEGU Z BACKGROUNDU PUSH - WIADOMOSC DO WEAR OS WYSLANO POPRAWNIE");
                }
            });

            sendTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    Log.d("WIADOMOSCDOWEAROS Z BACKGROUNDU", "WEAR OS JEST Z ZASIEGU Z BACKGROUNDU PUSH - WIADOMOSCI DO WEAR OS NIE MOZNA DOSTARCZYC");
                }
            });
        }
        else {
            Log.d("WIADOMOSCDOWEAROS Z BACKGROUNDU", "WIADOMOSCI DO WEAR OS NIE MOZNA WYSLAC Z BACKGROUNDU PUSH, BRAK WEAR OS");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts an event with eventType 7 when APLIKACJAAKTYWOWANA is TAK and the device is online.
     * That flag is read through the sharedPref field before it is reassigned, so callers must set
     * sharedPref first, as WykonajPoleceniePush does just before calling. Location is sampled into
     * local LocationTrack instances instead of the locationTrack field.
     */
    private void GNSSoN() {

        //GNSS ON
        if (sharedPref.getString("APLIKACJAAKTYWOWANA", "").equals("TAK") && isOnline()) {
            final String method_name = "EVENTS GNSSoN";

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            String idMobile_gpson = sharedPref.getString("IDMOBILE", "");
            String access_token_gpson = sharedPref.getString("ACCESS_TOKEN", "");
            String token_type_gpson = sharedPref.getString("TOKEN_TYPE", "");

            final long timestamp_gpson = System.currentTimeMillis();
            String sosPhoneNumber_gpson = "";
            if (sharedPref.contains("SOSPHONENUMBER")) sosPhoneNumber_gpson = sharedPref.getString("SOSPHONENUMBER", "");

            int MCC_gpson = 0;
            int MNC_gpson = 0;
            int LAC_gpson = 0;
            int CID_gpson = 0;
            int BSIC_gpson = 0;
            int CH_gpson = 0;
            int RSSI_gpson = 0;

            if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC") && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") && sharedPref.contains("RSSI")) {
                MCC_gpson = sharedPref.getInt("MCC", 0);
                MNC_gpson = sharedPref.getInt("MNC", 0);
                LAC_gpson = sharedPref.getInt("LAC", 0);
                CID_gpson = sharedPref.getInt("CID", 0);
                BSIC_gpson = sharedPref.getInt("BSIC", 0);
                CH_gpson = sharedPref.getInt("CH", 0);
                RSSI_gpson = sharedPref.getInt("RSSI", 0);
            }

            if(sharedPref.contains("LOKALIZACJAZGODA")) {
                if (sharedPref.getBoolean("LOKALIZACJAZGODA", false) == true) {
                    LocationTrack locationTrack_gpson = new LocationTrack(getApplicationContext());
                    if (locationTrack_gpson.canGetLocation()) {
                        lon = locationTrack_gpson.getLongitude();
                        lat = locationTrack_gpson.getLatitude();
                        speed = locationTrack_gpson.getSpeed();
                        // m/s -> km/h
                        if (speed > 0) {
                            speed = speed * 3.6;
                        }
                        altitiude = locationTrack_gpson.getAltitude();
                        accuracy = locationTrack_gpson.getAccuracy();
                        heading = locationTrack_gpson.getHeading();
                        quality = locationTrack_gpson.getQuality();
                        nSat = locationTrack_gpson.getSatelites();
                    }
                }
                else {
                    speed = 0;
                    heading = 0;
                    altitiude = 0;
                    lat = 0.000000;
                    lon = 0.000000;
                    quality = 4;
                    nSat = 0;
                    accuracy = 0;
                }
            }
            else {
                speed = 0;
                heading = 0;
                altitiude = 0;
                lat = 0.000000;
                lon = 0.000000;
                quality = 4;
                nSat = 0;
                accuracy = 0;
            }

            int BatteryLevel_gpson = 0;
            boolean ChargingBattery_gpson = false;
            String ModeMobile_gpson = "";
            String BrandMobile_gpson = "";
            String OsInfoMobile_gpson = "";

            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                BatteryLevel_gpson = sharedPref.getInt("PROCENTBATERII", 0);
                ChargingBattery_gpson = sharedPref.getBoolean("LADOWANIEBATERII", false);
                ModeMobile_gpson = sharedPref.getString("MODEL", "");
                BrandMobile_gpson = sharedPref.getString("MARKA", "");
                OsInfoMobile_gpson = sharedPref.getString("OSINFO", "");
            }

            // This stops the field set by the calling command branch, not the local instance
            // created above. The caller stops the same field again afterwards.
            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            if (!idMobile_gpson.equals("") && !access_token_gpson.equals("") && !token_type_gpson.equals("")) {

                OkHttpClient client_gpson = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                HttpUrl valnovia_api_gpson = HttpUrl.parse("https://apis.devicegateway.example/DeviceGatewayDirect/api/events");

                JSONObject json_gpson = new JSONObject();
                try {
                    json_gpson.put("timestamp", timestamp_gpson);
                    json_gpson.put("idMobile", idMobile_gpson);
                    json_gpson.put("eventType", 7);
                    json_gpson.put("evetSource", 2);
                    json_gpson.put("assistancePhoneNumber", sosPhoneNumber_gpson);
                    LocationTrack locationTrack_json_gpson = new LocationTrack(getApplicationContext());

                    //BEZ ZGODY NA LOKALIZACJE WYSYLAMY NULL
                    boolean LocalizationAgree = false;
                    if(sharedPref.contains("LOKALIZACJAZGODA")) LocalizationAgree = sharedPref.getBoolean("LOKALIZACJAZGODA", false);

                    JSONObject json_location = new JSONObject();
                    json_location.put("timestamp", timestamp_gpson);

                    if (locationTrack_json_gpson.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("speed", speed);
                    }
                    else {
                        json_location.put("speed", JSONObject.NULL);
                    }
                    if (locationTrack_json_gpson.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("heading", heading);
                    }
                    else {
                        json_location.put("heading", JSONObject.NULL);
                    }
                    if (locationTrack_json_gpson.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("altitiude", altitiude);
                    }
                    else {
                        json_location.put("altitiude", JSONObject.NULL);
                    }
                    if (locationTrack_json_gpson.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("lat", lat);
                        json_location.put("lon", lon);

                    }
                    else {
                        json_location.put("lat", JSONObject.NULL);
                        json_location.put("lon", JSONObject.NULL);
                    }
                    if (locationTrack_json_gpson.canGetLocation() && LocalizationAgree == true) {
                        if(quality != 0) {
                            json_location.put("quality", quality);
                        }
                        else {
                            json_location.put("quality", 1);
                        }
                    }
                    else {
                        json_location.put("quality", 4);
                    }
                    if (locationTrack_json_gpson.canGetLocation() && LocalizationAgree == true) {

                        if(nSat != 0) {
                            json_location.put("nSat", nSat);
                        }
                        else {
                            json_location.put("nSat", 1);
                        }

                    }
                    else {
                        json_location.put("nSat", JSONObject.NULL);
                    }
                    if (locationTrack_json_gpson.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("accuracy", accuracy);

                    }
                    else {
                        json_location.put("accuracy", JSONObject.NULL);
                    }

                    //Dane dla locations
                    json_gpson.put("location", json_location);

                    JSONObject json_gsm = new JSONObject();
                    json_gsm.put("timestamp", timestamp_gpson);
                    json_gsm.put("mcc", MCC_gpson);
                    json_gsm.put("mnc", MNC_gpson);
                    json_gsm.put("lac", LAC_gpson);
                    json_gsm.put("cid", CID_gpson);
                    json_gsm.put("bsic", BSIC_gpson);
                    json_gsm.put("ch", CH_gpson);
                    json_gsm.put("rssi", RSSI_gpson);

                    //Dane dla gsm
                    JSONArray jsonArrayGsm = new JSONArray();
                    jsonArrayGsm.put(json_gsm);

                    json_gpson.put("gsm", jsonArrayGsm);

                    JSONObject json_techData = new JSONObject();
                    json_techData.put("batteryLevel", BatteryLevel_gpson);
                    json_techData.put("isCharging", ChargingBattery_gpson);
                    json_techData.put("brand", BrandMobile_gpson);
                    json_techData.put("model", ModeMobile_gpson);
                    json_techData.put("osInfo", OsInfoMobile_gpson);

                    //Dane dla techData
                    json_gpson.put("techData", json_techData);

                    // Only the instance used for gating is stopped here. If a put throws first,
                    // the catch skips this call.
                    locationTrack_json_gpson.stopListener();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray jsonArrayEvents_gpson = new JSONArray();
                jsonArrayEvents_gpson.put(json_gpson);
                Log.d("GNSSoN", "GNSSoN JSON ARRAY: " + jsonArrayEvents_gpson.toString());
                RequestBody body_events_gpson = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonArrayEvents_gpson.toString());
                Request request_events_gpson = new Request.Builder().header("content-type", "application/json").header("authorization", token_type_gpson + " " + access_token_gpson).url(valnovia_api_gpson).post(body_events_gpson).build();
                client_gpson.newCall(request_events_gpson).enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call_events_api_gps, IOException e_events_api_gps) {
                    }

                    @Override
                    public void onResponse(Call call_events_api_gps, final Response events_api_response) {
                        if (!(events_api_response.code() == 201)) {

                            Log.d(method_name + " API NIEPOWODZENIE", method_name + " API NIEPOWODZENIE: " + events_api_response);
                        } else {
                            Log.d(method_name + " API POWODZENIE", method_name + " API POWODZENIE: " + events_api_response);
                        }
                        events_api_response.body().close();
                    }
                });
            }
        }
    }

    /**
     * Works like GNSSoN but sends eventType 8. It is called when a command finds no location while
     * GPSWLACZONY is TAK. Its location block comes from fresh LocationTrack instances, so it holds
     * values if one of them reports a location now, even though the caller found none.
     */
    private void GNSSoFF() {
        ///GNSS OFF
        if (sharedPref.getString("APLIKACJAAKTYWOWANA", "").equals("TAK") && isOnline()) {
            final String method_name = "EVENTS GNSSoFF";

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            String idMobile_gps_off = sharedPref.getString("IDMOBILE", "");
            String access_token_gps_off = sharedPref.getString("ACCESS_TOKEN", "");
            String token_type_gps_off = sharedPref.getString("TOKEN_TYPE", "");

            final long timestamp_gps_off = System.currentTimeMillis();
            String sosPhoneNumber_gps_off = "";
            if (sharedPref.contains("SOSPHONENUMBER")) sosPhoneNumber_gps_off = sharedPref.getString("SOSPHONENUMBER", "");

            int MCC_gps_off = 0;
            int MNC_gps_off = 0;
            int LAC_gps_off = 0;
            int CID_gps_off = 0;
            int BSIC_gps_off = 0;
            int CH_gps_off = 0;
            int RSSI_gps_off = 0;

            if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC") && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") && sharedPref.contains("RSSI")) {
                MCC_gps_off = sharedPref.getInt("MCC", 0);
                MNC_gps_off = sharedPref.getInt("MNC", 0);
                LAC_gps_off = sharedPref.getInt("LAC", 0);
                CID_gps_off = sharedPref.getInt("CID", 0);
                BSIC_gps_off = sharedPref.getInt("BSIC", 0);
                CH_gps_off = sharedPref.getInt("CH", 0);
                RSSI_gps_off = sharedPref.getInt("RSSI", 0);
            }

            if(sharedPref.contains("LOKALIZACJAZGODA")) {
                if (sharedPref.getBoolean("LOKALIZACJAZGODA", false) == true) {
                    // Here, too, the shared fields are refreshed only with consent and an
                    // available location. Otherwise they keep their last values or are reset as
                    // described for the other builders.
                    LocationTrack locationTrack_gps_off = new LocationTrack(getApplicationContext());
                    if (locationTrack_gps_off.canGetLocation()) {
                        lon = locationTrack_gps_off.getLongitude();
                        lat = locationTrack_gps_off.getLatitude();
                        speed = locationTrack_gps_off.getSpeed();
                        // m/s -> km/h
                        if (speed > 0) {
                            speed = speed * 3.6;
                        }
                        altitiude = locationTrack_gps_off.getAltitude();
                        accuracy = locationTrack_gps_off.getAccuracy();
                        heading = locationTrack_gps_off.getHeading();
                        quality = locationTrack_gps_off.getQuality();
                        nSat = locationTrack_gps_off.getSatelites();
                    }
                }
                else {
                    speed = 0;
                    heading = 0;
                    altitiude = 0;
                    lat = 0.000000;
                    lon = 0.000000;
                    quality = 4;
                    nSat = 0;
                    accuracy = 0;
                }
            }
            else {
                speed = 0;
                heading = 0;
                altitiude = 0;
                lat = 0.000000;
                lon = 0.000000;
                quality = 4;
                nSat = 0;
                accuracy = 0;
            }

            int BatteryLevel_gps_off = 0;
            boolean ChargingBattery_gps_off = false;
            String ModeMobile_gps_off = "";
            String BrandMobile_gps_off = "";
            String OsInfoMobile_gps_off = "";

            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                BatteryLevel_gps_off = sharedPref.getInt("PROCENTBATERII", 0);
                ChargingBattery_gps_off = sharedPref.getBoolean("LADOWANIEBATERII", false);
                ModeMobile_gps_off = sharedPref.getString("MODEL", "");
                BrandMobile_gps_off = sharedPref.getString("MARKA", "");
                OsInfoMobile_gps_off = sharedPref.getString("OSINFO", "");
            }

            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            if (!idMobile_gps_off.equals("") && !access_token_gps_off.equals("") && !token_type_gps_off.equals("")) {

                OkHttpClient client_gps_off = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                HttpUrl valnovia_api_gps_off = HttpUrl.parse("https://apis.devicegateway.example/DeviceGatewayDirect/api/events");

                JSONObject json_gps_off = new JSONObject();
                try {
                    json_gps_off.put("timestamp", timestamp_gps_off);
                    json_gps_off.put("idMobile", idMobile_gps_off);
                    json_gps_off.put("eventType", 8);
                    json_gps_off.put("evetSource", 2);
                    json_gps_off.put("assistancePhoneNumber", sosPhoneNumber_gps_off);
                    // This third instance decides, field by field, between the shared values and
                    // JSON null. It is stopped at the end of the try block.
                    LocationTrack locationTrack_json_gps_off = new LocationTrack(getApplicationContext());

                    //BEZ ZGODY NA LOKALIZACJE WYSYLAMY NULL
                    boolean LocalizationAgree = false;
                    if(sharedPref.contains("LOKALIZACJAZGODA")) LocalizationAgree = sharedPref.getBoolean("LOKALIZACJAZGODA", false);

                    JSONObject json_location = new JSONObject();
                    json_location.put("timestamp", timestamp_gps_off);
                    if (locationTrack_json_gps_off.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("speed", speed);
                    }
                    else {
                        json_location.put("speed", JSONObject.NULL);
                    }
                    if (locationTrack_json_gps_off.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("heading", heading);
                    }
                    else {
                        json_location.put("heading", JSONObject.NULL);
                    }
                    if (locationTrack_json_gps_off.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("altitiude", altitiude);
                    }
                    else {
                        json_location.put("altitiude", JSONObject.NULL);
                    }
                    if (locationTrack_json_gps_off.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("lat", lat);
                        json_location.put("lon", lon);

                    }
                    else {
                        json_location.put("lat", JSONObject.NULL);
                        json_location.put("lon", JSONObject.NULL);
                    }
                    if (locationTrack_json_gps_off.canGetLocation() && LocalizationAgree == true) {
                        if(quality != 0) {
                            json_location.put("quality", quality);
                        }
                        else {
                            json_location.put("quality", 1);
                        }
                    }
                    else {
                        json_location.put("quality", 4);
                    }
                    if (locationTrack_json_gps_off.canGetLocation() && LocalizationAgree == true) {

                        if(nSat != 0) {
                            json_location.put("nSat", nSat);
                        }
                        else {
                            json_location.put("nSat", 1);
                        }

                    }
                    else {
                        json_location.put("nSat", JSONObject.NULL);
                    }
                    if (locationTrack_json_gps_off.canGetLocation() && LocalizationAgree == true) {
                        json_location.put("accuracy", accuracy);

                    }
                    else {
                        json_location.put("accuracy", JSONObject.NULL);
                    }

                    //Dane dla locations
                    json_gps_off.put("location", json_location);

                    JSONObject json_gsm = new JSONObject();
                    json_gsm.put("timestamp", timestamp_gps_off);
                    json_gsm.put("mcc", MCC_gps_off);
                    json_gsm.put("mnc", MNC_gps_off);
                    json_gsm.put("lac", LAC_gps_off);
                    json_gsm.put("cid", CID_gps_off);
                    json_gsm.put("bsic", BSIC_gps_off);
                    json_gsm.put("ch", CH_gps_off);
                    json_gsm.put("rssi", RSSI_gps_off);

                    //Dane dla gsm
                    JSONArray jsonArrayGsm = new JSONArray();
                    jsonArrayGsm.put(json_gsm);

                    json_gps_off.put("gsm", jsonArrayGsm);

                    JSONObject json_techData = new JSONObject();
                    json_techData.put("batteryLevel", BatteryLevel_gps_off);
                    json_techData.put("isCharging", ChargingBattery_gps_off);
                    json_techData.put("brand", BrandMobile_gps_off);
                    json_techData.put("model", ModeMobile_gps_off);
                    json_techData.put("osInfo", OsInfoMobile_gps_off);

                    //Dane dla techData
                    json_gps_off.put("techData", json_techData);

                    locationTrack_json_gps_off.stopListener();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray jsonArrayEvents_tracking_false = new JSONArray();
                jsonArrayEvents_tracking_false.put(json_gps_off);
                Log.d("GNSSoFF", "GNSSoFF JSON ARRAY: " + jsonArrayEvents_tracking_false.toString());
                RequestBody body_events_tracking_false = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonArrayEvents_tracking_false.toString());
                Request request_events_tracking_false = new Request.Builder().header("content-type", "application/json").header("authorization", token_type_gps_off + " " + access_token_gps_off).url(valnovia_api_gps_off).post(body_events_tracking_false).build();
                client_gps_off.newCall(request_events_tracking_false).enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call_events_api_tracking, IOException e_events_api_tracking) {
                    }

                    @Override
                    public void onResponse(Call call_events_api_tracking, final Response events_api_response) {
                        if (!(events_api_response.code() == 201)) {
                            Log.d(method_name + " API NIEPOWODZENIE", "EVENTS GNSSoN GNSSoFF NIEPOWODZENIE: " + events_api_response);
                        } else {
                            Log.d(method_name + " API POWODZENIE", method_name + " API POWODZENIE: " + events_api_response);
                        }
                        // The body is closed on every response path, and both status outcomes are
                        // only logged.
                        events_api_response.body().close();
                    }
                });
            }
        }
    }

}
