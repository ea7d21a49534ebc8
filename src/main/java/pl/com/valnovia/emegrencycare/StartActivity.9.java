package pl.com.valnovia.emegrencycare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.MessageClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

public class StartActivity extends AppCompatActivity implements CheckAppInForeground, CapabilityClient.OnCapabilityChangedListener, MessageClient.OnMessageReceivedListener {

    ConstraintLayout LayoutLogowania;

    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;

    boolean CzyAplikacjaAktywowana = false;

    int keepAliveInterval = 0;
    int trackingInterval = 0;
    String sosPhoneNumber = "";
    String securityCode = "";
    String alarmPhones = "";
    String idMobile = "";

    LocationTrack locationTrack;


    private double speed = 0.0;
    private int heading = 0;
    private int altitiude = 0;
    private double lat = 0.0;
    private double lon = 0.0;
    private int quality = 1;
    private int nSat = 0;
    private double accuracy = 0.0;

    //zmienne potrzebne do komunikacji z urządzeniem Samsung Galaxy Watch
    private boolean mIsBound = false; // flaga czy zbindowalismy sie do konsumenta (flaga mówiąca czy obsługa globalnego serwisu
    // dostępnego we wszyskich aktywnościach aplikacji jest aktywna)
    private SamsungConsumerService mConsumerService = null; // inicjalizacja obsługi globalengo serwisu dostepnego w całej aplikacji.
    // Serwis ten służy do przekazywania instrkucji i danych do urządzn Samsung Galaxy Watch.
    // Poprzez ta obsługę przekazujemy te instrukcje i dane.


    public void getAPIConfig() {

        //check if mobile device connected to the inernet
        if (isOnline(this)) {
            sharedPref = getApplicationContext().getSharedPreferences
                    ("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

            String access_token = sharedPref.getString("ACCESS_TOKEN", "");
            String token_type = sharedPref.getString("TOKEN_TYPE", "");
            String idMobile = sharedPref.getString("IDMOBILE", "");

            if (idMobile.equals("") == false && access_token.equals("") == false && token_type.equals("") == false) {

                OkHttpClient api_config_request_client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                HttpUrl api_config_request_url = HttpUrl.parse("https://api.devicegateway.example/DeviceGatewayDirect/api/config?idMobile=" + idMobile);

                Request api_config_request_req = new Request.Builder()
                        .header("content-type", "application/json")
                        .header("authorization", token_type + " " + access_token)
                        .url(api_config_request_url)
                        .build();

                api_config_request_client.newCall(api_config_request_req).enqueue(new Callback() {
                    public void onFailure(final Call call, IOException e) {
                        Log.d("POBRANIE KONFIGURACJI API NIEPOWODZENIE", "POBRANIE KONFIGURACJI API NIEPOWODZENIE: " + e);

                        StartActivity.this.runOnUiThread(() -> {
                            sharedPref = getApplicationContext().getSharedPreferences
                                    ("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

                            editor = sharedPref.edit();
                            editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                            editor.apply();
                            CzyAplikacjaAktywowana = false;
                            ShowServerErrorDialog();
                        });

                    }

                    public void onResponse(Call call, final Response activate_api_response) throws IOException {
                        if (activate_api_response.code() != 200) {
                            Log.d("POBRANIE KONFIGURACJI API NIEPOWODZENIE", "POBRANIE KONFIGURACJI API NIEPOWODZENIE: " + activate_api_response);

                            StartActivity.this.runOnUiThread(() -> {
                                sharedPref = getApplicationContext().getSharedPreferences
                                        ("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

                                editor = sharedPref.edit();
                                editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                                editor.apply();
                                CzyAplikacjaAktywowana = false;

                                activate_api_response.body().close();
                                ShowServerErrorDialog();
                            });

                        } else {
                            Log.d("POBRANIE KONFIGURACJI API POWODZENIE", "POBRANIE KONFIGURACJI API POWODZENIE: " + activate_api_response);

                            String api_config_string_response = activate_api_response.body().string();

                            JSONObject api_config_json_response = null;

                            try {
                                api_config_json_response = new JSONObject(api_config_string_response);

                                if (api_config_json_response.has("keepAliveInterval") && api_config_json_response.has("trackingInterval") && api_config_json_response.has("sosPhoneNumber")
                                        && api_config_json_response.has("securityCode") && api_config_json_response.has("alarmPhones")) {
                                    keepAliveInterval = api_config_json_response.getInt("keepAliveInterval");
                                    trackingInterval = api_config_json_response.getInt("trackingInterval");
                                    sosPhoneNumber = api_config_json_response.getString("sosPhoneNumber");
                                    securityCode = api_config_json_response.getString("securityCode");
                                    alarmPhones = api_config_json_response.getString("alarmPhones");
                                    StartActivity.this.idMobile = api_config_json_response.getString("idMobile");

                                    Log.d("API_CONFIG", "KEEPALIVEINTERVAL: " + keepAliveInterval);
                                    Log.d("API_CONFIG", "TRACKINGINTERVAL: " + trackingInterval);
                                    Log.d("API_CONFIG", "SOSPHONENUMBER: " + sosPhoneNumber);
                                    Log.d("API_CONFIG", "SECURITYCODE: ***");
                                    Log.d("API_CONFIG", "ALARMPHONES: " + alarmPhones);
                                    Log.d("API_CONFIG", "IDMOBILE: " + StartActivity.this.idMobile);


                                    sharedPref = getApplicationContext().getSharedPreferences
                                            ("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

                                    editor = sharedPref.edit();
                                    editor.putString("KEEPALIVEINTERVAL", String.valueOf(keepAliveInterval));
                                    editor.putString("TRACKINGINTERVAL", String.valueOf(trackingInterval));
                                    editor.putString("SOSPHONENUMBER", String.valueOf(sosPhoneNumber));
                                    editor.putString("SECURITYCODE", String.valueOf(securityCode));
                                    editor.putString("ALARMPHONES", String.valueOf(alarmPhones));
                                    editor.putString("IDMOBILE", String.valueOf(StartActivity.this.idMobile));
                                    editor.putString("ODPAL_KEEPALIVE_BACKGROUND_SERVICE", "TAK");

                                    editor.commit();

                                    activate_api_response.body().close();

                                    //Tworzymy z danych json uzykanego z endpointu API CONFIG string json
                                    //gotowy do przekazania do urządzenai Samsung Galaxy Watch
                                    String stringDlaWearOs = "{\"APLIKACJAAKTYWOWANA\":\"" + sharedPref.getString("APLIKACJAAKTYWOWANA", "") + "\", "
                                            + "\"TOKEN_ENDPOINT\":\"" + sharedPref.getString("TOKEN_ENDPOINT", "") + "\", " +
                                            "\"CZYTOKENSWIEZY\":\"" + sharedPref.getString("CZYTOKENSWIEZY", "") + "\", " +
                                            "\"ID_TOKEN\":\"" + sharedPref.getString("ID_TOKEN", "") + "\", " +
                                            "\"ACCESS_TOKEN\":\"" + sharedPref.getString("ACCESS_TOKEN", "") + "\", " +
                                            "\"REFRESH_TOKEN\":\"" + sharedPref.getString("REFRESH_TOKEN", "") + "\", " +
                                            "\"TOKEN_TYPE\":\"" + sharedPref.getString("TOKEN_TYPE", "") + "\", " +
                                            "\"KEEPALIVEINTERVAL\":\"" + sharedPref.getString("KEEPALIVEINTERVAL", "") + "\", " +
                                            "\"TRACKINGINTERVAL\":\"" + sharedPref.getString("TRACKINGINTERVAL", "") + "\", " +
                                            "\"SOSPHONENUMBER\":\"" + sharedPref.getString("SOSPHONENUMBER", "") + "\", " +
                                            "\"IDMOBILE\":\"" + sharedPref.getString("IDMOBILE", "") + "\"}";
                                    // string zawiera tokeny, wiec logujemy tylko jego dlugosc
                                    Log.d("JSON STRING DLA WEAROS", "JSON STRING DLA WEAROS: dlugosc " + stringDlaWearOs.length());

                                    sendDataToWearOS(stringDlaWearOs.getBytes(StandardCharsets.UTF_8));

                                    if (mIsBound && mConsumerService != null) {
                                        mConsumerService.findPeers();

                                        final String finalJsonString = stringDlaWearOs;

                                        // Zaplanuj wysłanie wiadomości po opóźnieniu 1 sekundy (1000 ms)
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                            mConsumerService.findPeers();
                                            mConsumerService.sendData(finalJsonString);
                                        }, 1000);
                                    } else {
                                        sharedPref = getApplicationContext().getSharedPreferences
                                                ("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

                                        editor = sharedPref.edit();
                                        editor.putString("SAMSUNGWEAROBECNY", "NIE");
                                        editor.apply();
                                    }
                                }

                            } catch (JSONException e) {
                                Log.d("PROBLEM Z JSONEM API CONFIG", "PROBLEM Z JSONEM API CONFIG: " + e);


                                StartActivity.this.runOnUiThread(() -> {
                                    sharedPref = getApplicationContext().getSharedPreferences
                                            ("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

                                    editor = sharedPref.edit();
                                    editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                                    editor.apply();
                                    CzyAplikacjaAktywowana = false;

                                    ShowServerErrorDialog();
                                });


                            }
                        }
                    }
                });
            }
        } else if (isOnline(this) == false) {
            StartActivity.this.runOnUiThread(() -> {
                sharedPref = getApplicationContext().getSharedPreferences
                        ("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

                editor = sharedPref.edit();
                editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                editor.apply();
                CzyAplikacjaAktywowana = false;

                LayoutLogowania.setVisibility(View.VISIBLE);

                ShowNoNetDialog();
            });
        }
    }

    //Przy wylogowaniu markujemy ze zdarzeni programowe i wysłąnie danych z lokalziacja GPS, danymi GMS i danymi techincznymi
    //do API zdarzeń
    private void LoggedOutByTheUser() {
        if (isOnline(this)) {
            sharedPref = getSharedPreferences
                    ("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

            String idMobile = sharedPref.getString("IDMOBILE", "");
            String access_token = sharedPref.getString("ACCESS_TOKEN", "");
            String token_type = sharedPref.getString("TOKEN_TYPE", "");
            long longTime = System.currentTimeMillis();
            String sosPhoneNumber = "";

            if (sharedPref.contains("SOSPHONENUMBER")) {
                sosPhoneNumber = sharedPref.getString("SOSPHONENUMBER", "");
            }

            int mcc = 0, mnc = 0, lac = 0, cid = 0, bsic = 0, ch = 0, rssi = 0;
            int batteryLevel = 0;
            boolean isCharging = false;
            String model = "";
            String brand = "";
            String osInfo = "";


            if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC") && sharedPref.contains("CID")
                    && sharedPref.contains("BSIC") && sharedPref.contains("CH") && sharedPref.contains("RSSI")) {
                mcc = sharedPref.getInt("MCC", 0);
                mnc = sharedPref.getInt("MNC", 0);
                lac = sharedPref.getInt("LAC", 0);
                cid = sharedPref.getInt("CID", 0);
                bsic = sharedPref.getInt("BSIC", 0);
                ch = sharedPref.getInt("CH", 0);
                rssi = sharedPref.getInt("RSSI", 0);
            }


            if (sharedPref.contains("LOKALIZACJAZGODA")) {
                if (sharedPref.getBoolean("LOKALIZACJAZGODA", false)) {
                    LocationTrack track = new LocationTrack(StartActivity.this);

                    if (track.canGetLocation()) {
                        lon = track.getLongitude();
                        lat = track.getLatitude();
                        speed = track.getSpeed();

                        if (speed > 0) {
                            speed = speed * 3.6;
                        }

                        altitiude = track.getAltitude();
                        accuracy = track.getAccuracy();
                        heading = track.getHeading();
                        quality = track.getQuality();
                        nSat = track.getSatelites();
                    }
                } else {
                    speed = 0d;
                    heading = 0;
                    altitiude = 0;
                    lat = 0d;
                    lon = 0d;
                    quality = 4;
                    nSat = 0;
                    accuracy = 0d;
                }
            } else {
                speed = 0d;
                heading = 0;
                altitiude = 0;
                lat = 0d;
                lon = 0d;
                quality = 4;
                nSat = 0;
                accuracy = 0d;
            }

            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") &&
                    sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                batteryLevel = sharedPref.getInt("PROCENTBATERII", 0);
                isCharging = sharedPref.getBoolean("LADOWANIEBATERII", false);
                model = sharedPref.getString("MODEL", "");
                brand = sharedPref.getString("MARKA", "");
                osInfo = sharedPref.getString("OSINFO", "");
            }

            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            if (idMobile.equals("") == false && access_token.equals("") == false && token_type.equals("") == false) {
                //wysłanie danych lokacji GPS, danychGSM oraz zdarzeniem programowym do API zdarzeń
                OkHttpClient events_api_request_client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                HttpUrl events_api_request_url = HttpUrl.parse("https://api.devicegateway.example/DeviceGatewayDirect/api/events");


                LocationTrack locationTrack = new LocationTrack(StartActivity.this);
                JSONObject event = new JSONObject();

                try {
                    event.put("timestamp", longTime);
                    event.put("idMobile", idMobile);
                    event.put("eventType", 9);
                    event.put("evetSource", 2);
                    event.put("assistancePhoneNumber", sosPhoneNumber);


                    sharedPref = getApplicationContext().getSharedPreferences
                            ("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

                    boolean LOKALIZACJAZGODA = false;

                    if (sharedPref.contains("LOKALIZACJAZGODA")) {
                        LOKALIZACJAZGODA = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                    }


                    JSONObject locationJSONObject = new JSONObject();
                    locationJSONObject.put("timestamp", longTime);
                    if (locationTrack.canGetLocation() && LOKALIZACJAZGODA) {
                        locationJSONObject.put("speed", this.speed);
                    } else {
                        locationJSONObject.put("speed", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && LOKALIZACJAZGODA) {
                        locationJSONObject.put("heading", heading);
                    } else {
                        locationJSONObject.put("heading", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && LOKALIZACJAZGODA) {
                        locationJSONObject.put("altitiude", altitiude);
                    } else {
                        locationJSONObject.put("altitiude", JSONObject.NULL);
                    }


                    if (locationTrack.canGetLocation() && LOKALIZACJAZGODA) {
                        locationJSONObject.put("lat", lat);
                        locationJSONObject.put("lon", lon);
                    } else {
                        locationJSONObject.put("lat", JSONObject.NULL);
                        locationJSONObject.put("lon", JSONObject.NULL);
                    }

                    if (locationTrack.canGetLocation() && LOKALIZACJAZGODA) {
                        if (quality != 0) {
                            locationJSONObject.put("quality", quality);
                        } else {
                            locationJSONObject.put("quality", 1);
                        }
                    } else {
                        locationJSONObject.put("quality", 4);
                    }

                    if (locationTrack.canGetLocation() && LOKALIZACJAZGODA) {
                        if (nSat != 0) {
                            locationJSONObject.put("nSat", nSat);
                        } else {
                            locationJSONObject.put("nSat", 1);
                        }
                    } else {
                        locationJSONObject.put("nSat", JSONObject.NULL);
                    }

                    if (locationTrack.canGetLocation() && LOKALIZACJAZGODA) {
                        locationJSONObject.put("accuracy", accuracy);
                    } else {
                        locationJSONObject.put("accuracy", JSONObject.NULL);
                    }

                    event.put("location", locationJSONObject);

                    JSONObject gsmJSONObject = new JSONObject();
                    gsmJSONObject.put("timestamp", longTime);
                    gsmJSONObject.put("mcc", mcc);
                    gsmJSONObject.put("mnc", mnc);
                    gsmJSONObject.put("lac", lac);
                    gsmJSONObject.put("cid", cid);
                    gsmJSONObject.put("bsic", bsic);
                    gsmJSONObject.put("ch", ch);
                    gsmJSONObject.put("rssi", rssi);

                    JSONArray gsmJSONArray = new JSONArray();
                    gsmJSONArray.put(gsmJSONObject);
                    event.put("gsm", gsmJSONArray);

                    JSONObject techDataJSONObject = new JSONObject();
                    techDataJSONObject.put("batteryLevel", batteryLevel);
                    techDataJSONObject.put("isCharging", isCharging);
                    techDataJSONObject.put("brand", brand);
                    techDataJSONObject.put("model", model);
                    techDataJSONObject.put("osInfo", osInfo);

                    event.put("techData", techDataJSONObject);

                    locationTrack.stopListener();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray jsonEventArray = new JSONArray();
                jsonEventArray.put(event);

                Log.d("LoggedOutByTheUser", "LoggedOutByTheUser JSON ARRAY: " + jsonEventArray.toString());


                final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody events_request_api_body = RequestBody.create(JSON, jsonEventArray.toString());

                Request events_api_request_req = new Request.Builder()
                        .header("content-type", "application/json")
                        .header("authorization", token_type + " " + access_token)
                        .url(events_api_request_url)
                        .post(events_request_api_body)
                        .build();

                events_api_request_client.newCall(events_api_request_req).enqueue(new Callback() {
                    public void onResponse(Call call, final Response events_api_response) {

                        if (events_api_response.code() != 201) {

                            Log.d("EVENTS LoggedOutByTheUser API NIEPOWODZENIE", "EVENTS LoggedOutByTheUser API NIEPOWODZENIE: " + events_api_response);
                        } else {
                            Log.d("EVENTS LoggedOutByTheUser API POWODZENIE", "EVENTS LoggedOutByTheUser API POWODZENIE: " + events_api_response);
                        }
                        events_api_response.body().close();
                    }

                    public void onFailure(final Call call, IOException e) {

                    }
                });

            }

        }
    }
}
