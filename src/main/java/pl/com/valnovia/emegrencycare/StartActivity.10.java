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
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity implements CheckAppInForeground,
        CapabilityClient.OnCapabilityChangedListener,
        MessageClient.OnMessageReceivedListener {


    LocationTrack locationTrack;

    SharedPreferences sharedPref;

    private double speed = 0;
    private int heading = 0;
    private int altitiude = 0;
    private double lat = 0;
    private double lon = 0;
    private int quality = 1;
    private int nSat = 0;
    private double accuracy = 0;

    private void TrackingStopped() {
        if (!isOnline(this)) {
            return;
        }
        sharedPref = getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);


        String currentMobileIDString = sharedPref.getString("IDMOBILE", "");
        String android_api_token = sharedPref.getString("ACCESS_TOKEN", "");
        String token_type = sharedPref.getString("TOKEN_TYPE", "");
        String sosPhoneNumber = "";

        long timestampLong = System.currentTimeMillis();


        if (sharedPref.contains("SOSPHONENUMBER")) {
            sosPhoneNumber = sharedPref.getString("SOSPHONENUMBER", "");
        } else {
            sosPhoneNumber = "";
        }


        int mcc = 0;
        int mnc = 0;
        int lac = 0;
        int cid = 0;
        int bsic = 0;
        int ch = 0;
        int rssi = 0;

        if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC")
                && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH")
                && sharedPref.contains("RSSI")) {
            mcc = sharedPref.getInt("MCC", 0);
            mnc = sharedPref.getInt("MNC", 0);
            lac = sharedPref.getInt("LAC", 0);
            cid = sharedPref.getInt("CID", 0);
            bsic = sharedPref.getInt("BSIC", 0);
            ch = sharedPref.getInt("CH", 0);
            rssi = sharedPref.getInt("RSSI", 0);
        }



        //jeśli zgoda na lokalizację
        if (sharedPref.contains("LOKALIZACJAZGODA")) {
            if (sharedPref.getBoolean("LOKALIZACJAZGODA", false)) {
                LocationTrack track = new LocationTrack(this);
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

        //wczytanie z sharedPref zmiennych batteryPercentage, batteryChargingStatus, model, brand, osInfo

        int batteryPercentage = 0;
        boolean batteryChargingStatus = false;
        String model = "";
        String brand = "";
        String osInfo = "";

        if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") &&
                sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
            batteryPercentage = sharedPref.getInt("PROCENTBATERII", 0);
            batteryChargingStatus = sharedPref.getBoolean("LADOWANIEBATERII", false);
            model = sharedPref.getString("MODEL", "");
            brand = sharedPref.getString("MARKA", "");
            osInfo = sharedPref.getString("OSINFO", "");
        }


        if (locationTrack != null) {
            locationTrack.stopListener();
        }

        if (!currentMobileIDString.equals("") && !android_api_token.equals("") && !token_type.equals("")) {

            //EVENT 4
            OkHttpClient.Builder builder_events_api_init = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)// connect timeout
                    .readTimeout(30, TimeUnit.SECONDS);// socket timeout

            OkHttpClient client_post = builder_events_api_init.build();

            HttpUrl eventsUrl = HttpUrl.parse("https://apis.gateway.example/DeviceGatewayDirect/api/events");

            LocationTrack location = new LocationTrack(this);

            JSONObject post_dict_events = new JSONObject();

            try {
                post_dict_events.put("timestamp", timestampLong);
                post_dict_events.put("idMobile", currentMobileIDString);
                post_dict_events.put("eventType", 4);
                post_dict_events.put("evetSource", 2);
                post_dict_events.put("assistancePhoneNumber", sosPhoneNumber);

                boolean LOKALIZACJAZGODA = false;
                Context context = getApplicationContext();
                sharedPref = context.getSharedPreferences(
                        "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                if (sharedPref.contains("LOKALIZACJAZGODA")) {
                    LOKALIZACJAZGODA = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                }

                JSONObject location_dict = new JSONObject();
                location_dict.put("timestamp", timestampLong);

                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    location_dict.put("speed", speed);
                } else
                    location_dict.put("speed", JSONObject.NULL);

                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    location_dict.put("heading", heading);
                } else
                    location_dict.put("heading", JSONObject.NULL);

                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    location_dict.put("altitiude", altitiude);
                } else
                    location_dict.put("altitiude", JSONObject.NULL);

                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    location_dict.put("lat", lat);
                    location_dict.put("lon", lon);
                } else {
                    location_dict.put("lat", JSONObject.NULL);
                    location_dict.put("lon", JSONObject.NULL);
                }

                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    if (quality != 0)
                        location_dict.put("quality", quality);
                    else
                        location_dict.put("quality", 1);

                } else
                    location_dict.put("quality", 4);

                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    if (nSat != 0)
                        location_dict.put("nSat", nSat);
                    else
                        location_dict.put("nSat", 1);

                } else
                    location_dict.put("nSat", JSONObject.NULL);


                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    location_dict.put("accuracy", accuracy);
                } else {
                    location_dict.put("accuracy", JSONObject.NULL);
                }

                post_dict_events.put("location", location_dict);

                //GSM

                JSONObject gsm_dict = new JSONObject();
                gsm_dict.put("timestamp", timestampLong);
                gsm_dict.put("mcc", mcc);
                gsm_dict.put("mnc", mnc);
                gsm_dict.put("lac", lac);
                gsm_dict.put("cid", cid);
                gsm_dict.put("bsic", bsic);
                gsm_dict.put("ch", ch);
                gsm_dict.put("rssi", rssi);

                JSONArray gsm_list = new JSONArray();
                gsm_list.put(gsm_dict);
                post_dict_events.put("gsm", gsm_list);


                //techData

                JSONObject tech_dict = new JSONObject();
                tech_dict.put("batteryLevel", batteryPercentage);
                tech_dict.put("isCharging", batteryChargingStatus);
                tech_dict.put("brand", brand);
                tech_dict.put("model", model);
                tech_dict.put("osInfo", osInfo);

                post_dict_events.put("techData", tech_dict);


                location.stopListener();

            } catch (JSONException e) {
                e.printStackTrace();
            }




            JSONArray post_dict_events_list = new JSONArray();
            post_dict_events_list.put(post_dict_events);



            Log.d("TrackingStopped Foreground", "TrackingStopped Foreground JSON ARRAY: " + post_dict_events_list.toString());

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            okhttp3.RequestBody body_json_events = okhttp3.RequestBody.create(JSON, post_dict_events_list.toString());

            okhttp3.Request request_events = new okhttp3.Request.Builder()
                    .header("content-type", "application/json")
                    .header("authorization", token_type + " " + android_api_token)
                    .url(eventsUrl)
                    .post(body_json_events)
                    .build();

            client_post.newCall(request_events).enqueue(new Callback() {

                @Override
                public void onFailure(final Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, final Response events_api_response) {

                    if (events_api_response.code() != 201) {
                        Log.d("EVENTS TrackingStopped Foreground API NIEPOWODZENIE", "EVENTS TrackingStopped Foreground API NIEPOWODZENIE: " + events_api_response);
                    } else {
                        Log.d("EVENTS TrackingStopped Foreground API POWODZENIE", "EVENTS TrackingStopped Foreground API POWODZENIE: " + events_api_response);
                    }

                    events_api_response.body().close();
                }
            });

        }
    }

    private void TrackingStoppedByUser() {
        if (!isOnline(this)) {
            return;
        }
        sharedPref = getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);


        String currentMobileIDString = sharedPref.getString("IDMOBILE", "");
        String android_api_token = sharedPref.getString("ACCESS_TOKEN", "");
        String token_type = sharedPref.getString("TOKEN_TYPE", "");
        String sosPhoneNumber = "";

        long timestampLong = System.currentTimeMillis();


        if (sharedPref.contains("SOSPHONENUMBER")) {
            sosPhoneNumber = sharedPref.getString("SOSPHONENUMBER", "");
        } else {
            sosPhoneNumber = "";
        }


        int mcc = 0;
        int mnc = 0;
        int lac = 0;
        int cid = 0;
        int bsic = 0;
        int ch = 0;
        int rssi = 0;

        if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC")
                && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH")
                && sharedPref.contains("RSSI")) {
            mcc = sharedPref.getInt("MCC", 0);
            mnc = sharedPref.getInt("MNC", 0);
            lac = sharedPref.getInt("LAC", 0);
            cid = sharedPref.getInt("CID", 0);
            bsic = sharedPref.getInt("BSIC", 0);
            ch = sharedPref.getInt("CH", 0);
            rssi = sharedPref.getInt("RSSI", 0);
        }



        //jeśli zgoda na lokalizację
        if (sharedPref.contains("LOKALIZACJAZGODA")) {
            if (sharedPref.getBoolean("LOKALIZACJAZGODA", false)) {
                LocationTrack track = new LocationTrack(this);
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

        //wczytanie z sharedPref zmiennych batteryPercentage, batteryChargingStatus, model, brand, osInfo

        int batteryPercentage = 0;
        boolean batteryChargingStatus = false;
        String model = "";
        String brand = "";
        String osInfo = "";

        if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") &&
                sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
            batteryPercentage = sharedPref.getInt("PROCENTBATERII", 0);
            batteryChargingStatus = sharedPref.getBoolean("LADOWANIEBATERII", false);
            model = sharedPref.getString("MODEL", "");
            brand = sharedPref.getString("MARKA", "");
            osInfo = sharedPref.getString("OSINFO", "");
        }



        if (locationTrack != null) {
            locationTrack.stopListener();
        }

        if (!currentMobileIDString.equals("") && !android_api_token.equals("") && !token_type.equals("")) {

            //EVENT 12
            OkHttpClient.Builder builder_events_api_init = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)// connect timeout
                    .readTimeout(30, TimeUnit.SECONDS);// socket timeout

            OkHttpClient client_post = builder_events_api_init.build();

            HttpUrl eventsUrl = HttpUrl.parse("https://apis.gateway.example/DeviceGatewayDirect/api/events");

            LocationTrack location = new LocationTrack(this);

            JSONObject post_dict_events = new JSONObject();

            try {
                post_dict_events.put("timestamp", timestampLong);
                post_dict_events.put("idMobile", currentMobileIDString);
                post_dict_events.put("eventType", 12);
                post_dict_events.put("evetSource", 2);
                post_dict_events.put("assistancePhoneNumber", sosPhoneNumber);

                boolean LOKALIZACJAZGODA = false;
                Context context = getApplicationContext();
                sharedPref = context.getSharedPreferences(
                        "ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                if (sharedPref.contains("LOKALIZACJAZGODA")) {
                    LOKALIZACJAZGODA = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                }

                JSONObject location_dict = new JSONObject();
                location_dict.put("timestamp", timestampLong);

                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    location_dict.put("speed", speed);
                } else
                    location_dict.put("speed", JSONObject.NULL);

                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    location_dict.put("heading", heading);
                } else
                    location_dict.put("heading", JSONObject.NULL);

                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    location_dict.put("altitiude", altitiude);
                } else
                    location_dict.put("altitiude", JSONObject.NULL);

                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    location_dict.put("lat", lat);
                    location_dict.put("lon", lon);
                } else {
                    location_dict.put("lat", JSONObject.NULL);
                    location_dict.put("lon", JSONObject.NULL);
                }

                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    if (quality != 0)
                        location_dict.put("quality", quality);
                    else
                        location_dict.put("quality", 1);

                } else
                    location_dict.put("quality", 4);

                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    if (nSat != 0)
                        location_dict.put("nSat", nSat);
                    else
                        location_dict.put("nSat", 1);

                } else
                    location_dict.put("nSat", JSONObject.NULL);


                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    location_dict.put("accuracy", accuracy);
                } else {
                    location_dict.put("accuracy", JSONObject.NULL);
                }

                post_dict_events.put("location", location_dict);

                //GSM

                JSONObject gsm_dict = new JSONObject();
                gsm_dict.put("timestamp", timestampLong);
                gsm_dict.put("mcc", mcc);
                gsm_dict.put("mnc", mnc);
                gsm_dict.put("lac", lac);
                gsm_dict.put("cid", cid);
                gsm_dict.put("bsic", bsic);
                gsm_dict.put("ch", ch);
                gsm_dict.put("rssi", rssi);

                JSONArray gsm_list = new JSONArray();
                gsm_list.put(gsm_dict);
                post_dict_events.put("gsm", gsm_list);


                //techData

                JSONObject tech_dict = new JSONObject();
                tech_dict.put("batteryLevel", batteryPercentage);
                tech_dict.put("isCharging", batteryChargingStatus);
                tech_dict.put("brand", brand);
                tech_dict.put("model", model);
                tech_dict.put("osInfo", osInfo);

                post_dict_events.put("techData", tech_dict);


                location.stopListener();

            } catch (JSONException e) {
                e.printStackTrace();
            }




            JSONArray post_dict_events_list = new JSONArray();
            post_dict_events_list.put(post_dict_events);



            Log.d("TrackingStoppedByUser Foreground", "TrackingStoppedByUser Foreground JSON ARRAY: " + post_dict_events_list.toString());

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            okhttp3.RequestBody body_json_events = okhttp3.RequestBody.create(JSON, post_dict_events_list.toString());

            okhttp3.Request request_events = new okhttp3.Request.Builder()
                    .header("content-type", "application/json")
                    .header("authorization", token_type + " " + android_api_token)
                    .url(eventsUrl)
                    .post(body_json_events)
                    .build();

            client_post.newCall(request_events).enqueue(new Callback() {

                @Override
                public void onFailure(final Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, final Response events_api_response) {

                    if (events_api_response.code() != 201) {
                        Log.d("EVENTS TrackingStoppedByUser Foreground API NIEPOWODZENIE", "EVENTS TrackingStoppedByUser Foreground API NIEPOWODZENIE: " + events_api_response);
                    } else {
                        Log.d("EVENTS TrackingStoppedByUser Foreground API POWODZENIE", "EVENTS TrackingStoppedByUser Foreground API POWODZENIE: " + events_api_response);
                    }

                    events_api_response.body().close();
                }
            });

        }
    }


}
