package pl.com.valnovia.emegrencycare;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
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

public class StartActivity extends  AppCompatActivity  implements CheckAppInForeground, CapabilityClient.OnCapabilityChangedListener, MessageClient.OnMessageReceivedListener  {

    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    LocationTrack locationTrack;

    String clientID = "YOUR_CLIENT_ID";
    String id_token;
    String access_token;
    String refresh_token;
    String expires_in;
    String token_type;
    HttpUrl token_endpoint;
    boolean CzyTokenSwiezy = false;

    private double speed = 0;
    private int heading = 0;
    private int altitiude = 0;
    private double lat = 0;
    private double lon = 0;
    private int quality = 1;
    private int nSat = 0;
    private double accuracy = 0;
    private void GNSSoFF()
    {
        boolean APLIKACJAAKTYWOWANA = false;

        if(sharedPref.getString("APLIKACJAAKTYWOWANA", "").equals("TAK"))
        {
            APLIKACJAAKTYWOWANA = true;
        }

        if(APLIKACJAAKTYWOWANA && isOnline(this))
        {

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

            String id_mobile = sharedPref.getString("IDMOBILE", "");
            String access_token = sharedPref.getString("ACCESS_TOKEN", "");
            String token_type = sharedPref.getString("TOKEN_TYPE", "");
            long timestamp = System.currentTimeMillis();
            String sos = "";
            if(sharedPref.contains("SOSPHONENUMBER"))
            {
                sos = sharedPref.getString("SOSPHONENUMBER", "");
            }
            int mcc = 0;
            int mnc = 0;
            int lac = 0;
            int cid = 0;
            int bsic = 0;
            int ch = 0;
            int rssi = 0;

            if(sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC") && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") && sharedPref.contains("RSSI"))
            {
                mcc = sharedPref.getInt("MCC", 0);
                mnc = sharedPref.getInt("MNC", 0);
                lac = sharedPref.getInt("LAC", 0);
                cid = sharedPref.getInt("CID", 0);
                bsic = sharedPref.getInt("BSIC", 0);
                ch = sharedPref.getInt("CH", 0);
                rssi = sharedPref.getInt("RSSI", 0);
            }

            if(sharedPref.contains("LOKALIZACJAZGODA"))
            {
                if (sharedPref.getBoolean("LOKALIZACJAZGODA", false) == true)
                {
                    LocationTrack track = new LocationTrack(getApplicationContext());
                    if (track.canGetLocation())
                    {
                        double longitude = track.getLongitude();
                        double latitude = track.getLatitude();
                        double l_speed = track.getSpeed();

                        // m/s to km/h
                        if (l_speed > 0)
                            speed = l_speed * 3.6;
                        else
                            speed = l_speed;
                        altitiude = track.getAltitude();
                        accuracy = track.getAccuracy();
                        heading = track.getHeading();
                        lat = latitude;
                        lon = longitude;
                        quality = track.getQuality();
                        nSat = track.getSatelites();
                    }
                }
                else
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
            else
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

            int batteryLevel = 0;
            boolean isCharging = false;
            String model = "";
            String marka = "";
            String osInfo = "";

            if(sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO"))
            {
                batteryLevel = sharedPref.getInt("PROCENTBATERII", 0);
                isCharging = sharedPref.getBoolean("LADOWANIEBATERII", false);
                model = sharedPref.getString("MODEL", "");
                marka = sharedPref.getString("MARKA", "");
                osInfo = sharedPref.getString("OSINFO", "");
            }

            if(locationTrack != null)
                locationTrack.stopListener();


            if(!id_mobile.equals("") && !access_token.equals("") && !token_type.equals(""))
            {
                OkHttpClient client = (new OkHttpClient.Builder()).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                HttpUrl url = HttpUrl.parse("https://apis.gateway.example/DeviceGatewayDirect/api/events");

                MediaType jsonType = MediaType.parse("application/json; charset=utf-8");

                JSONObject EventObj = new JSONObject();
                try {
                    EventObj.put("timestamp", timestamp);
                    EventObj.put("idMobile", id_mobile);
                    EventObj.put("eventType", 8);
                    EventObj.put("evetSource", 2);
                    EventObj.put("assistancePhoneNumber", sos);

                    //location
                    LocationTrack logGNSSoFF = new LocationTrack(getApplicationContext());
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

                    boolean LokalizacjaZgoda = false;
                    if (sharedPref.contains("LOKALIZACJAZGODA"))
                    {
                        LokalizacjaZgoda   = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                    }

                    JSONObject Location = new JSONObject();
                    Location.put("timestamp", timestamp);
                    if(logGNSSoFF.canGetLocation() && LokalizacjaZgoda)
                        Location.put("speed", speed);
                    else
                        Location.put("speed", JSONObject.NULL);


                    if(logGNSSoFF.canGetLocation() && LokalizacjaZgoda)
                        Location.put("heading", heading);
                    else
                        Location.put("heading", JSONObject.NULL);

                    if(logGNSSoFF.canGetLocation() && LokalizacjaZgoda)
                        Location.put("altitiude", altitiude);
                    else
                        Location.put("altitiude", JSONObject.NULL);

                    if(logGNSSoFF.canGetLocation() && LokalizacjaZgoda)
                        Location.put("lat", lat);
                    else
                        Location.put("lat", JSONObject.NULL);

                    if(logGNSSoFF.canGetLocation() && LokalizacjaZgoda)
                        Location.put("lon", lon);
                    else
                        Location.put("lon", JSONObject.NULL);

                    if(logGNSSoFF.canGetLocation() && LokalizacjaZgoda)
                    {
                        if(quality != 0)
                            Location.put("quality", quality);
                        else
                            Location.put("quality", 1);
                    }
                    else
                        Location.put("quality", 4);

                    if(logGNSSoFF.canGetLocation() && LokalizacjaZgoda)
                    {
                        if(nSat != 0)
                            Location.put("nSat", nSat);
                        else
                            Location.put("nSat", 1);
                    }
                    else
                        Location.put("nSat", JSONObject.NULL);

                    if(logGNSSoFF.canGetLocation() && LokalizacjaZgoda)
                        Location.put("accuracy", accuracy);
                    else
                        Location.put("accuracy", JSONObject.NULL);

                    EventObj.put("location", Location);

                    //gsm
                    JSONObject GSMObj = new JSONObject();
                    GSMObj.put("timestamp", timestamp);
                    GSMObj.put("mcc", mcc);
                    GSMObj.put("mnc", mnc);
                    GSMObj.put("lac", lac);
                    GSMObj.put("cid", cid);
                    GSMObj.put("bsic", bsic);
                    GSMObj.put("ch", ch);
                    GSMObj.put("rssi", rssi);
                    JSONArray gsmarr = new JSONArray();
                    gsmarr.put(GSMObj);
                    EventObj.put("gsm", gsmarr);

                    //technical data
                    JSONObject TechData = new JSONObject();
                    TechData.put("batteryLevel", batteryLevel);
                    TechData.put("isCharging", isCharging);
                    TechData.put("brand", marka);
                    TechData.put("model", model);
                    TechData.put("osInfo", osInfo);

                    EventObj.put("techData", TechData);
                    logGNSSoFF.stopListener();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                JSONArray jsonArr = new JSONArray();
                jsonArr.put(EventObj);
                Log.d("GNSSoFF", "GNSSoFF JSON ARRAY: " + jsonArr.toString());
                RequestBody events_body = RequestBody.create(jsonType, jsonArr.toString());
                Request keep_alive_request = (new Request.Builder()).header("content-type", "application/json").header("authorization", token_type + " " + access_token).url(url).post(events_body).build();

                client.newCall(keep_alive_request).enqueue(new Callback() {
                    public void onFailure(final Call call, final IOException e) {
                    }
                    public void onResponse(final Call call, final Response events_api_response) {
                        if (events_api_response.code() != 201)
                        {
                            Log.d("EVENTS GNSSoFF API NIEPOWODZENIE", "EVENTS GNSSoN GNSSoFF NIEPOWODZENIE: " + events_api_response);
                        }
                        else
                        {
                            Log.d("EVENTS GNSSoFF API POWODZENIE", "EVENTS GNSSoFF API POWODZENIE: " + events_api_response);
                        }
                        events_api_response.body().close();
                    }
                });
            }
        }
    }

    private void OdswiezTokenyNaStart()
    {
        if(isOnline(this)) {
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            token_endpoint = HttpUrl.parse(sharedPref.getString("TOKEN_ENDPOINT", ""));
            id_token = sharedPref.getString("ID_TOKEN", "");
            access_token = sharedPref.getString("ACCESS_TOKEN", "");
            refresh_token = sharedPref.getString("REFRESH_TOKEN", "");
            expires_in = sharedPref.getString("EXPIRES_IN", "");
            token_type = sharedPref.getString("TOKEN_TYPE", "");


            OkHttpClient client = (new OkHttpClient.Builder()).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
            HttpUrl url = this.token_endpoint;
            RequestBody refresh_tocken_body = RequestBody.create(MediaType.parse("input"), "grant_type=refresh_token&client_id=" + this.clientID + "&refresh_token=" + this.refresh_token + "&scope=openid offline_access dgd_api profile");
            Request refresh_token_request = (new Request.Builder()).header("content-type", "application/x-www-form-urlencoded").url(url).post(refresh_tocken_body).build();


            client.newCall(refresh_token_request).enqueue(new Callback() {
                public void onFailure(final Call call, final IOException e) {
                    String TokenyStr = "{\"APLIKACJAAKTYWOWANA\":\"" + StartActivity.this.sharedPref.getString("APLIKACJAAKTYWOWANA", "") +
                            "\", \"TOKEN_ENDPOINT\":\"" + StartActivity.this.sharedPref.getString("TOKEN_ENDPOINT", "") +
                            "\", \"CZYTOKENSWIEZY\":\"" + StartActivity.this.sharedPref.getString("CZYTOKENSWIEZY", "") +
                            "\", \"ID_TOKEN\":\"" + StartActivity.this.sharedPref.getString("ID_TOKEN", "") +
                            "\", \"ACCESS_TOKEN\":\"" + StartActivity.this.sharedPref.getString("ACCESS_TOKEN", "") +
                            "\", \"REFRESH_TOKEN\":\"" + StartActivity.this.sharedPref.getString("REFRESH_TOKEN", "") +
                            "\", \"TOKEN_TYPE\":\"" + StartActivity.this.sharedPref.getString("TOKEN_TYPE", "") +
                            "\", \"KEEPALIVEINTERVAL\":\"" + StartActivity.this.sharedPref.getString("KEEPALIVEINTERVAL","") +
                            "\", \"TRACKINGINTERVAL\":\"" + StartActivity.this.sharedPref.getString("TRACKINGINTERVAL","") +
                            "\", \"SOSPHONENUMBER\":\"" + StartActivity.this.sharedPref.getString("SOSPHONENUMBER","") +
                            "\", \"IDMOBILE\":\"" + StartActivity.this.sharedPref.getString("IDMOBILE","") + "\"}";

                    byte[] data = TokenyStr.getBytes(StandardCharsets.UTF_8);
                    StartActivity.this.sendDataToWearOS(data);
                    if(StartActivity.this.sharedPref.contains("SAMSUNGWEAROBECNY") && StartActivity.this.sharedPref.getString("SAMSUNGWEAROBECNY","NIE").equals("TAK"))
                    {
                        StartActivity.this.sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        StartActivity.this.editor = StartActivity.this.sharedPref.edit();
                        StartActivity.this.editor.putString("WYSLIJWIADOMOSCDOTIZEN", TokenyStr);
                        StartActivity.this.editor.apply();
                    }

                    Log.d("SERVICE_REFRESH", "Błąd odświeżania tokenów na start: " + e);
                }

                public void onResponse(final Call call, final Response refresh_token_authorization_body) throws IOException {
                    String serverResponse = refresh_token_authorization_body.body().string();
                    // The body holds the tokens, so only the status is logged
                    Log.d("Na Start - SERVER RESPONSE TOKEN REFRESH", "HTTP " + refresh_token_authorization_body.code());
                    try {
                        JSONObject json = new JSONObject(serverResponse);
                        StartActivity.this.id_token = json.getString("id_token");
                        StartActivity.this.access_token = json.getString("access_token");
                        StartActivity.this.refresh_token = json.getString("refresh_token");
                        StartActivity.this.expires_in = json.getString("expires_in");
                        StartActivity.this.token_type = json.getString("token_type");

                        StartActivity.this.sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        StartActivity.this.editor = StartActivity.this.sharedPref.edit();
                        StartActivity.this.editor.putString("ID_TOKEN", StartActivity.this.id_token);
                        StartActivity.this.editor.putString("ACCESS_TOKEN", StartActivity.this.access_token);
                        StartActivity.this.editor.putString("REFRESH_TOKEN", StartActivity.this.refresh_token);
                        StartActivity.this.editor.putString("EXPIRES_IN", StartActivity.this.expires_in);
                        StartActivity.this.editor.putString("TOKEN_TYPE", StartActivity.this.token_type);
                        StartActivity.this.editor.putString("ODPAL_KEEPALIVE_BACKGROUND_SERVICE", "TAK");
                        StartActivity.this.editor.apply();
                        StartActivity.this.CzyTokenSwiezy = true;
                        StartActivity.this.editor = StartActivity.this.sharedPref.edit();
                        StartActivity.this.editor.putString("CZYTOKENSWIEZY", "TAK");
                        StartActivity.this.editor.commit();
                        Log.d("SERVICE_REFRESH", "Odświeżono tokeny na start");
                        refresh_token_authorization_body.body().close();

                        String TokenyStr = "{\"APLIKACJAAKTYWOWANA\":\"" + StartActivity.this.sharedPref.getString("APLIKACJAAKTYWOWANA", "") +
                                "\", \"TOKEN_ENDPOINT\":\"" + StartActivity.this.sharedPref.getString("TOKEN_ENDPOINT", "") +
                                "\", \"CZYTOKENSWIEZY\":\"" + StartActivity.this.sharedPref.getString("CZYTOKENSWIEZY", "") +
                                "\", \"ID_TOKEN\":\"" + StartActivity.this.sharedPref.getString("ID_TOKEN", "") +
                                "\", \"ACCESS_TOKEN\":\"" + StartActivity.this.sharedPref.getString("ACCESS_TOKEN", "") +
                                "\", \"REFRESH_TOKEN\":\"" + StartActivity.this.sharedPref.getString("REFRESH_TOKEN", "") +
                                "\", \"TOKEN_TYPE\":\"" + StartActivity.this.sharedPref.getString("TOKEN_TYPE", "") +
                                "\", \"KEEPALIVEINTERVAL\":\"" + StartActivity.this.sharedPref.getString("KEEPALIVEINTERVAL","") +
                                "\", \"TRACKINGINTERVAL\":\"" + StartActivity.this.sharedPref.getString("TRACKINGINTERVAL","") +
                                "\", \"SOSPHONENUMBER\":\"" + StartActivity.this.sharedPref.getString("SOSPHONENUMBER","") +
                                "\", \"IDMOBILE\":\"" + StartActivity.this.sharedPref.getString("IDMOBILE","") + "\"}";

                        byte[] data = TokenyStr.getBytes(StandardCharsets.UTF_8);
                        StartActivity.this.sendDataToWearOS(data);
                        if(StartActivity.this.sharedPref.contains("SAMSUNGWEAROBECNY") && StartActivity.this.sharedPref.getString("SAMSUNGWEAROBECNY","NIE").equals("TAK"))
                        {
                            StartActivity.this.sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                            StartActivity.this.editor = StartActivity.this.sharedPref.edit();
                            StartActivity.this.editor.putString("WYSLIJWIADOMOSCDOTIZEN", TokenyStr);
                            StartActivity.this.editor.apply();
                        }
                    } catch (JSONException err) {
                        String TokenyStr = "{\"APLIKACJAAKTYWOWANA\":\"" + StartActivity.this.sharedPref.getString("APLIKACJAAKTYWOWANA", "") +
                                "\", \"TOKEN_ENDPOINT\":\"" + StartActivity.this.sharedPref.getString("TOKEN_ENDPOINT", "") +
                                "\", \"CZYTOKENSWIEZY\":\"" + StartActivity.this.sharedPref.getString("CZYTOKENSWIEZY", "") +
                                "\", \"ID_TOKEN\":\"" + StartActivity.this.sharedPref.getString("ID_TOKEN", "") +
                                "\", \"ACCESS_TOKEN\":\"" + StartActivity.this.sharedPref.getString("ACCESS_TOKEN", "") +
                                "\", \"REFRESH_TOKEN\":\"" + StartActivity.this.sharedPref.getString("REFRESH_TOKEN", "") +
                                "\", \"TOKEN_TYPE\":\"" + StartActivity.this.sharedPref.getString("TOKEN_TYPE", "") +
                                "\", \"KEEPALIVEINTERVAL\":\"" + StartActivity.this.sharedPref.getString("KEEPALIVEINTERVAL","") +
                                "\", \"TRACKINGINTERVAL\":\"" + StartActivity.this.sharedPref.getString("TRACKINGINTERVAL","") +
                                "\", \"SOSPHONENUMBER\":\"" + StartActivity.this.sharedPref.getString("SOSPHONENUMBER","") +
                                "\", \"IDMOBILE\":\"" + StartActivity.this.sharedPref.getString("IDMOBILE","") + "\"}";

                        byte[] data = TokenyStr.getBytes(StandardCharsets.UTF_8);
                        StartActivity.this.sendDataToWearOS(data);
                        if(StartActivity.this.sharedPref.contains("SAMSUNGWEAROBECNY") && StartActivity.this.sharedPref.getString("SAMSUNGWEAROBECNY","NIE").equals("TAK"))
                        {
                            StartActivity.this.sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                            StartActivity.this.editor = StartActivity.this.sharedPref.edit();
                            StartActivity.this.editor.putString("WYSLIJWIADOMOSCDOTIZEN", TokenyStr);
                            StartActivity.this.editor.apply();
                        }

                        Log.d("SERVICE_REFRESH", "Błąd odświeżania tokenów na start: " + err);
                    }
                }
            });
        }
    }
}
