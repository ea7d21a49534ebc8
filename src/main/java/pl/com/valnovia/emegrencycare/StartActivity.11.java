package pl.com.valnovia.emegrencycare;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.MessageClient;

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

public class StartActivity extends AppCompatActivity implements CheckAppInForeground,CapabilityClient.OnCapabilityChangedListener, MessageClient.OnMessageReceivedListener {
    LocationTrack locationTrack;
    SharedPreferences sharedPref;
    private double speed = 0;
    private int heading = 0;
    private int altitiude = 0;
    private double lat = 0;
    private double lon = 0;
    private int quality = 1;
    private int nSat = 0;
    private double accuracy= 0;

    //called when user click on Widget Button
    private void SOSCallFromWidget()
    {
        if (isOnline(StartActivity.this)) {
            sharedPref = getSharedPreferences("ValnoViaPanicButtonPrefs",MODE_PRIVATE);
            String id = sharedPref.getString("IDMOBILE", "");
            String token = sharedPref.getString("ACCESS_TOKEN", "");
            String tokenType = sharedPref.getString("TOKEN_TYPE", "");
            long timestamp = System.currentTimeMillis();
            String sosPhoneNumber = "";
            if (sharedPref.contains("SOSPHONENUMBER"))
                sosPhoneNumber = sharedPref.getString("SOSPHONENUMBER", "");
            int mcc, mnc, lac, cid, bsic, ch, rssi;
            mcc = mnc = lac = cid = bsic = ch = rssi = 0;
            int procentBaterii;
            boolean czyBaterientJestŁadowana;
            String model, marka, systemOperacyjny;
            model = marka = systemOperacyjny = "";
            procentBaterii = 0;
            czyBaterientJestŁadowana = false;
            if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC")
                    && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") &&
                    sharedPref.contains("RSSI")) {
                mcc = sharedPref.getInt("MCC", 0);
                mnc = sharedPref.getInt("MNC", 0);
                lac = sharedPref.getInt("LAC", 0);
                cid = sharedPref.getInt("CID", 0);
                bsic = sharedPref.getInt("BSIC", 0);
                ch = sharedPref.getInt("CH", 0);
                rssi = sharedPref.getInt("RSSI", 0);
            }
            if (sharedPref.contains("LOKALIZACJAZGODA")) {
                if (sharedPref.getBoolean("LOKALIZACJAZGODA",false)) {
                    LocationTrack track = new LocationTrack(this);
                    if (track.canGetLocation()) {
                        lon = track.getLongitude();
                        lat = track.getLatitude();
                        speed = track.getSpeed();//m/s
                        if (speed > 0)
                            speed = speed * 3.6;//converting to km/h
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
            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") &&
                    sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                procentBaterii = sharedPref.getInt("PROCENTBATERII", 0);
                czyBaterientJestŁadowana = sharedPref.getBoolean("LADOWANIEBATERII", false);
                model = sharedPref.getString("MODEL", "");
                marka = sharedPref.getString("MARKA", "");
                systemOperacyjny = sharedPref.getString("OSINFO", "");
            }
            if (locationTrack!=null)
                locationTrack.stopListener();

            if (!id.equals("") && !token.equals("") && !tokenType.equals("")) {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS).build();
                HttpUrl url = HttpUrl.parse("https://api.events-gateway.example/DeviceGatewayDirect/api/events");

                LocationTrack track = new LocationTrack(StartActivity.this);
                JSONObject eventJSONObject = new JSONObject();
                try {
                    eventJSONObject.put("timestamp", timestamp);
                    eventJSONObject.put("idMobile", id);
                    eventJSONObject.put("eventType", 1);
                    eventJSONObject.put("evetSource", 2);
                    eventJSONObject.put("assistancePhoneNumber", sosPhoneNumber);
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    boolean lokalizacja = false;

                    if (sharedPref.contains("LOKALIZACJAZGODA")) {
                        lokalizacja = sharedPref.getBoolean("LOKALIZACJAZGODA", false);//false  -  lokalizacja domyślnie wyłączona
                    } else
                        lokalizacja = false;
                    JSONObject locationJSONObject = new JSONObject();
                    locationJSONObject.put("timestamp", timestamp);
                    if (track.canGetLocation() && lokalizacja)//jesli nie mamy uprawnien, wywalać materiały z jsona
                        locationJSONObject.put("speed", speed);//chociaz ustawienia lokalizacji są włączone
                    else
                        locationJSONObject.put("speed", JSONObject.NULL);
                    if (track.canGetLocation() && lokalizacja)
                        locationJSONObject.put("heading", heading);
                    else
                        locationJSONObject.put("heading", JSONObject.NULL);
                    if (track.canGetLocation() && lokalizacja)
                        locationJSONObject.put("altitiude", altitiude);
                    else
                        locationJSONObject.put("altitiude", JSONObject.NULL);
                    if (track.canGetLocation() && lokalizacja) {
                        locationJSONObject.put("lat", lat);
                        locationJSONObject.put("lon", lon);
                    } else {
                        locationJSONObject.put("lat", JSONObject.NULL);
                        locationJSONObject.put("lon", JSONObject.NULL);
                    }
                    if (track.canGetLocation() && lokalizacja && quality != 0)
                        locationJSONObject.put("quality", quality);
                    else if (track.canGetLocation() && lokalizacja && quality == 0)
                        locationJSONObject.put("quality", 1);
                    else
                        locationJSONObject.put("quality", 4);
                    if (track.canGetLocation() && lokalizacja && nSat != 0)
                        locationJSONObject.put("nSat", nSat);
                    else if (track.canGetLocation() && lokalizacja && nSat == 0)
                        locationJSONObject.put("nSat", 1);
                    else
                        locationJSONObject.put("nSat", JSONObject.NULL);
                    if (track.canGetLocation() && lokalizacja)
                        locationJSONObject.put("accuracy", accuracy);
                    else
                        locationJSONObject.put("accuracy", JSONObject.NULL);
                    eventJSONObject.put("location", locationJSONObject);

                    JSONObject gsmJSONObject = new JSONObject();
                    gsmJSONObject.put("timestamp", timestamp);
                    gsmJSONObject.put("mcc", mcc);
                    gsmJSONObject.put("mnc", mnc);
                    gsmJSONObject.put("lac", lac);
                    gsmJSONObject.put("cid", cid);
                    gsmJSONObject.put("bsic", bsic);
                    gsmJSONObject.put("ch", ch);
                    gsmJSONObject.put("rssi", rssi);
                    JSONArray gsmJSONArray = new JSONArray();
                    gsmJSONArray.put(gsmJSONObject);
                    eventJSONObject.put("gsm", gsmJSONArray);


                    JSONObject techDataJSONObject = new JSONObject();
                    techDataJSONObject.put("batteryLevel", procentBaterii);//integer
                    techDataJSONObject.put("isCharging", czyBaterientJestŁadowana);//boolean
                    techDataJSONObject.put("brand", marka);
                    techDataJSONObject.put("model", model);
                    techDataJSONObject.put("osInfo", systemOperacyjny);
                    eventJSONObject.put("techData", techDataJSONObject);
                    track.stopListener();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray array = new JSONArray();
                array.put(eventJSONObject);
                Log.d("SOSCallFromWidget", "SOSCallFromWidget JSON ARRAY: " + array.toString());
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), array.toString());

                okhttp3.Request post_event_request = new okhttp3.Request.Builder()
                        .header("content-type", "application/json")
                        .header("authorization", tokenType + " " + token)
                        .url(url)
                        .post(body)
                        .build();
                client.newCall(post_event_request).enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, final Response events_api_response) {
                        if (events_api_response.code() != 201) {
                            Log.d("EVENTS SOSCallFromWidget API NIEPOWODZENIE", "EVENTS SOSCallFromWidget API NIEPOWODZENIE: " + events_api_response);

                        } else {
                            Log.d("EVENTS SOSCallFromWidget API POWODZENIE", "EVENTS SOSCallFromWidget API POWODZENIE: " + events_api_response);
                        }

                        events_api_response.body().close();
                    }
                });

            }
        }
    }
    private void GNSSoN()
    {
        String appStatus = sharedPref.getString("APLIKACJAAKTYWOWANA", "");


        if (appStatus.equals("TAK"))
        {

            if (isOnline(StartActivity.this))
            {
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",MODE_PRIVATE);  // 0 - for private mode

                String id = sharedPref.getString("IDMOBILE", "");
                String token = sharedPref.getString("ACCESS_TOKEN", "");
                String tokenType = sharedPref.getString("TOKEN_TYPE", "");
                long timestamp = System.currentTimeMillis();
                String sosPhoneNumber = "";
                if (sharedPref.contains("SOSPHONENUMBER"))
                    sosPhoneNumber = sharedPref.getString("SOSPHONENUMBER","");
                int mcc,mnc,lac,cid,bsic,ch,rssi;
                mcc = mnc = lac = cid = bsic = ch = rssi = 0;
                int procentBaterii;
                boolean czyBaterientJestŁadowana;
                String model,marka,systemOperacyjny;
                model = marka = systemOperacyjny = "";
                procentBaterii = 0;
                czyBaterientJestŁadowana = false;
                if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC")
                    && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") &&
                    sharedPref.contains("RSSI"))
                {
                    mcc = sharedPref.getInt("MCC", 0);
                    mnc = sharedPref.getInt("MNC", 0);
                    lac = sharedPref.getInt("LAC", 0);
                    cid = sharedPref.getInt("CID", 0);
                    bsic = sharedPref.getInt("BSIC", 0);
                    ch = sharedPref.getInt("CH", 0);
                    rssi = sharedPref.getInt("RSSI", 0);
                }
                if (sharedPref.contains("LOKALIZACJAZGODA"))
                {
                if (sharedPref.getBoolean("LOKALIZACJAZGODA",false))
                {
                    LocationTrack track  = new LocationTrack(getApplicationContext());
                    if (track.canGetLocation())
                    {
                        lon = track.getLongitude();
                        lat = track.getLatitude();
                        speed = track.getSpeed();//m/s
                        if (speed > 0)
                            speed = speed * 3.6;//converting to km/h
                        altitiude = track.getAltitude();
                        accuracy = track.getAccuracy();
                        heading = track.getHeading();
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
                } else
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
                    if (sharedPref.contains("PROCENTBATERII")  && sharedPref.contains("LADOWANIEBATERII") &&
                    sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO"))
                    {
                    procentBaterii = sharedPref.getInt("PROCENTBATERII", 0);
                    czyBaterientJestŁadowana = sharedPref.getBoolean("LADOWANIEBATERII", false);
                    model = sharedPref.getString("MODEL", "");
                    marka =  sharedPref.getString("MARKA", "");
                    systemOperacyjny =  sharedPref.getString("OSINFO", "");
                }
                    if (locationTrack!=null)
                    locationTrack.stopListener();

                    if (!id.equals("") && !token.equals("") && !tokenType.equals("")) {
                    OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS).build();
                    HttpUrl url = HttpUrl.parse("https://api.events-gateway.example/DeviceGatewayDirect/api/events");

                    JSONObject eventJSONObject = new JSONObject();
                    try {
                        eventJSONObject.put("timestamp", timestamp);
                        eventJSONObject.put("idMobile", id);
                        eventJSONObject.put("eventType", 7);
                        eventJSONObject.put("evetSource", 2);
                        eventJSONObject.put("assistancePhoneNumber", sosPhoneNumber);
                        LocationTrack track = new LocationTrack(getApplicationContext());
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        boolean lokalizacja = false;

                        if (sharedPref.contains("LOKALIZACJAZGODA"))
                            {
                            lokalizacja = sharedPref.getBoolean("LOKALIZACJAZGODA",false);//false  -  lokalizacja domyślnie wyłączona
                        } else
                            lokalizacja = false;
                        JSONObject locationJSONObject = new JSONObject();
                        locationJSONObject.put("timestamp", timestamp);
                        if (track.canGetLocation() && lokalizacja)//jesli nie mamy uprawnien, wywalać materiały z jsona
                            locationJSONObject.put("speed", speed);//chociaz ustawienia lokalizacji są włączone
                        else
                            locationJSONObject.put("speed", JSONObject.NULL);
                        if (track.canGetLocation() && lokalizacja)
                            locationJSONObject.put("heading", heading);
                        else
                            locationJSONObject.put("heading", JSONObject.NULL);
                        if (track.canGetLocation() && lokalizacja)
                            locationJSONObject.put("altitiude", altitiude);
                        else
                            locationJSONObject.put("altitiude", JSONObject.NULL);
                        if (track.canGetLocation() && lokalizacja)
                            {
                            locationJSONObject.put("lat", lat);
                            locationJSONObject.put("lon", lon);
                        } else
                            {
                            locationJSONObject.put("lat", JSONObject.NULL);
                            locationJSONObject.put("lon", JSONObject.NULL);
                        }
                        if (track.canGetLocation() && lokalizacja && quality != 0)
                            locationJSONObject.put("quality", quality);
                        else if (track.canGetLocation() && lokalizacja && quality == 0)
                            locationJSONObject.put("quality", 1);
                        else
                            locationJSONObject.put("quality", 4);
                        if (track.canGetLocation() && lokalizacja && nSat != 0)
                            locationJSONObject.put("nSat", nSat);
                        else if (track.canGetLocation() && lokalizacja && nSat == 0)
                            locationJSONObject.put("nSat", 1);
                        else
                            locationJSONObject.put("nSat", JSONObject.NULL);
                        if (track.canGetLocation() && lokalizacja)
                        locationJSONObject.put("accuracy", accuracy);
                        else
                            locationJSONObject.put("accuracy", JSONObject.NULL);
                        eventJSONObject.put("location", locationJSONObject);

                        JSONObject gsmJSONObject = new JSONObject();
                        gsmJSONObject.put("timestamp", timestamp);
                        gsmJSONObject.put("mcc", mcc);
                        gsmJSONObject.put("mnc", mnc);
                        gsmJSONObject.put("lac", lac);
                        gsmJSONObject.put("cid", cid);
                        gsmJSONObject.put("bsic", bsic);
                        gsmJSONObject.put("ch", ch);
                        gsmJSONObject.put("rssi", rssi);
                        JSONArray gsmJSONArray = new JSONArray();
                        gsmJSONArray.put(gsmJSONObject);
                        eventJSONObject.put("gsm", gsmJSONArray);


                        JSONObject techDataJSONObject = new JSONObject();
                        techDataJSONObject.put("batteryLevel", procentBaterii);//integer
                        techDataJSONObject.put("isCharging", czyBaterientJestŁadowana);//boolean
                        techDataJSONObject.put("brand", marka);
                        techDataJSONObject.put("model", model);
                        techDataJSONObject.put("osInfo", systemOperacyjny);
                        eventJSONObject.put("techData", techDataJSONObject);
                        track.stopListener();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONArray array = new JSONArray();
                    array.put(eventJSONObject);
                    Log.d("GNSSoN", "GNSSoN JSON ARRAY: " + array.toString());
                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), array.toString());

                    okhttp3.Request post_event_request = new okhttp3.Request.Builder()
                            .header("content-type", "application/json")
                            .header("authorization",  tokenType + " " + token)
                            .url(url)
                            .post(body)
                            .build();
                    client.newCall(post_event_request).enqueue(new Callback() {
                        @Override
                        public void onFailure(final Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, final Response events_api_response) {
                            if(events_api_response.code() != 201){
                                Log.d("EVENTS GNSSoN API NIEPOWODZENIE", "EVENTS GNSSoN API NIEPOWODZENIE: " + events_api_response);

                            } else {
                                Log.d("EVENTS GNSSoN API POWODZENIE", "EVENTS GNSSoN API POWODZENIE: " + events_api_response);
                            }

                            events_api_response.body().close();
                        }
                    });

                }

            }
        }

    }
}
