package pl.com.valnovia.emegrencycare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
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
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity implements CheckAppInForeground,
        CapabilityClient.OnCapabilityChangedListener,
        MessageClient.OnMessageReceivedListener {

    Button ActivateButton, SignInButton, ReadPrivacyPolicyButton;
    TextView ActivationInfoText, PobieramKodAktywacjiText, UsecCodeTimer, UserCode;
    ProgressBar ActivationProgressBar;
    ImageView CzekamNaAktywacjeImage;
    ConstraintLayout LayoutLogowania, LayoutWebView;
    ImageButton RefreshUserCodeButton;

    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;

    CountDownTimer zegarUserCode;

    HttpUrl device_authorization_endpoint, token_endpoint, revocation_endpoint, verification_uri;

    String clientID = "YOUR_CLIENT_ID",
            device_code,
            user_code,
            verification_uri_complete,
            token_interval;

    String access_token, id_token, refresh_token, expires_in, token_type;

    int user_code_expires_in = 0, timerUserCodeInt = 0,timerTokenaInformacjaSeconds = 0, timerTokenaInformacjaMinutes = 0;
    String timerUserCode = "0";

    boolean CzyAplikacjaAktywowana = false, CzyTokenSwiezy = false;

    private Handler activation_and_token_handler;
    private Runnable activation_and_token_runnable;

   public void GetValnoViaDeviceCodeRequest() {

        OkHttpClient client = new OkHttpClient
                .Builder()
                .connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        final HttpUrl endpoint = device_authorization_endpoint;
        Request.Builder b = new Request.Builder().header("content-type", "application/x-www-form-urlencoded").url(endpoint);
        RequestBody body = RequestBody.create(MediaType.parse("input"), "response_type=code&client_id=" + clientID + "&scope=openid offline_access dgd_api profile");
        b.post(body);
        Request r = b.build();

        client.newCall(r).enqueue(new Callback() {
            @Override public void onFailure(final Call call, IOException e) {
                runOnUiThread(() -> {
                    ShowServerErrorDialog();
                });
            }

            @Override public void onResponse(Call call, final Response device_authorization_response) throws IOException {

                final String device_authorization_string = device_authorization_response.body().string();
                Log.d( "SERVER RESPONSE CODE REQUEST", "Response received");
                try {
                    //formatowanie otrzymanego JSONA
                    final JSONObject device_authorization_json = new JSONObject(device_authorization_string);

                    if (device_authorization_json.has("error") && device_authorization_json.getString("error").equals("invalid_client")) {
                        runOnUiThread(() -> {
                            ShowServerErrorDialog();
                        });

                        device_authorization_response.body().close();
                    }
                    else {

                        Log.i("SUKCES ", "device_authorization_json received");

                        device_code = device_authorization_json.getString("device_code");
                        user_code = device_authorization_json.getString("user_code");
                        verification_uri = HttpUrl.parse(device_authorization_json.getString("verification_uri"));
                        verification_uri_complete = device_authorization_json.getString("verification_uri_complete");
                        token_interval = device_authorization_json.getString("interval");
                        user_code_expires_in = device_authorization_json.getInt("expires_in");

                        //Zapis do SharedPreferences CODE'ów
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();

                        editor.putString("DEVICE_CODE", device_code);
                        editor.putString("USER_CODE", user_code);
                        editor.apply();

                        //Zamknij Response na wyjściu z REST API
                        device_authorization_response.body().close();

                        runOnUiThread(() -> {

                            UserCode.setText(user_code);

                            YoYo.with(Techniques.SlideInLeft)
                                    .duration(300)
                                    .repeat(0)
                                    .playOn(UserCode);

                            YoYo.with(Techniques.SlideInRight)
                                    .duration(300)
                                    .repeat(0)
                                    .playOn(RefreshUserCodeButton);

                            YoYo.with(Techniques.SlideInLeft)
                                    .duration(300)
                                    .repeat(0)
                                    .playOn(UsecCodeTimer);

                            YoYo.with(Techniques.FadeOut)
                                    .duration(300)
                                    .repeat(0)
                                    .playOn(PobieramKodAktywacjiText);

                            YoYo.with(Techniques.FadeOut)
                                    .duration(300)
                                    .repeat(0)
                                    .playOn(ActivationProgressBar);

                            YoYo.with(Techniques.FadeIn)
                                    .duration(600)
                                    .repeat(0)
                                    .playOn(CzekamNaAktywacjeImage);

                            YoYo.with(Techniques.Bounce)
                                    .duration(2000)
                                    .repeat(-1)
                                    .playOn(CzekamNaAktywacjeImage);

                            YoYo.with(Techniques.FadeIn)
                                    .duration(600)
                                    .repeat(0)
                                    .playOn(ActivationInfoText);

                            YoYo.with(Techniques.SlideInRight)
                                    .duration(300)
                                    .repeat(0)
                                    .playOn(ActivateButton);

                            YoYo.with(Techniques.SlideInLeft)
                                    .duration(300)
                                    .repeat(0)
                                    .playOn(SignInButton);

                            YoYo.with(Techniques.SlideInLeft)
                                    .duration(300)
                                    .repeat(0)
                                    .playOn(ReadPrivacyPolicyButton);

                            ActivateButton.setEnabled(true);
                            SignInButton.setEnabled(true);
                            ReadPrivacyPolicyButton.setEnabled(true);

                            if (zegarUserCode != null) zegarUserCode.cancel();

                            //Uruchom odliczanie ważności user_code
                            OdliczanieSwiezosciUserCode();
                        });
                    }
                } catch (JSONException exception) {
                    runOnUiThread(() -> {
                        ShowServerErrorDialog();
                    });
                    device_authorization_response.body().close();
                }
            }
        });
    }

    public void OdliczanieSwiezosciUserCode() {

        zegarUserCode = new CountDownTimer(user_code_expires_in*1000, 1000) {


            @Override
            public void onTick(long millisUntilFinished) {

                runOnUiThread(()->{

                    timerUserCode = Long.toString(millisUntilFinished/1000);

                    timerUserCodeInt = Integer.parseInt(timerUserCode);

                    timerTokenaInformacjaSeconds = timerUserCodeInt % 60;
                    timerTokenaInformacjaMinutes = (timerUserCodeInt % 3600) / 60;


                    String mins = String.valueOf(timerTokenaInformacjaMinutes);
                    if (mins.length() == 1) mins = "0" + mins;

                    String secs = String.valueOf(timerTokenaInformacjaSeconds);
                    if (secs.length() == 1) secs = "0" + secs;

                    String daneTimera = mins + " : "+ secs;

                    UsecCodeTimer.setText(daneTimera);

                });

            }

            public void onFinish() {

                if (zegarUserCode != null) zegarUserCode.cancel();

                if (LayoutWebView.getVisibility() == View.VISIBLE) CloseWebViewOperator();

                YoYo.with(Techniques.FadeOut)
                        .duration(300)
                        .repeat(0)
                        .playOn(UserCode);

                YoYo.with(Techniques.FadeOut)
                        .duration(300)
                        .repeat(0)
                        .playOn(UsecCodeTimer);

                YoYo.with(Techniques.FadeOut)
                        .duration(300)
                        .repeat(0)
                        .playOn(ActivateButton);

                YoYo.with(Techniques.FadeOut)
                        .duration(300)
                        .repeat(0)
                        .playOn(SignInButton);

                YoYo.with(Techniques.FadeOut)
                        .duration(300)
                        .repeat(0)
                        .playOn(ReadPrivacyPolicyButton);


                YoYo.with(Techniques.SlideOutRight)
                        .duration(300)
                        .repeat(0)
                        .playOn(RefreshUserCodeButton);

                YoYo.with(Techniques.FadeIn)
                        .duration(300)
                        .repeat(0)
                        .playOn(ActivationProgressBar);

                CzyZapisanoUserCode();
            }

        }.start();

    }

    public void StopUserCodeTimer() {
        if (zegarUserCode != null) zegarUserCode.cancel();
    }

   public void PobierzTokeny() {

        OkHttpClient client = new OkHttpClient
                .Builder()
                .connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        final HttpUrl endpoint = token_endpoint;
        Request.Builder b = new Request.Builder().header("content-type", "application/x-www-form-urlencoded").url(endpoint);
        RequestBody body = RequestBody.create(MediaType.parse("input"),
                "grant_type=urn:ietf:params:oauth:grant-type:device_code" +
                        "&client_id=" + clientID +
                        "&device_code=" + device_code +
                        "&scope=openid offline_access dgd_api profile");
        b.post(body);
        Request r = b.build();

        client.newCall(r).enqueue(new Callback() {
            @Override public void onFailure(final Call call, IOException e) {

                runOnUiThread(()->{

                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putString("APLIKACJAAKTYWOWANA","NIE");
                    editor.apply();

                    CzyAplikacjaAktywowana = false;

                    LayoutLogowania.setVisibility(View.VISIBLE);

                    ShowServerErrorDialog();
                });
            }

            @Override public void onResponse(Call call, final Response token_authorization_response) throws IOException {

                final String token_json_string = token_authorization_response.body().string();
                Log.d( "SERVER RESPONSE TOKEN REQUEST", "Response received");
                try {

                    JSONObject token_json = new JSONObject(token_json_string);

                    if (token_json.has("error") && token_json.getString("error").equals("authorization_pending")) {
                        runOnUiThread(() -> {

                            String mToastString = getResources().getString(R.string.urzadzenie_nieautoryzowane);
                            ShowCustomToast(mToastString);

                            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("APLIKACJAAKTYWOWANA","NIE");
                            editor.apply();

                            CzyAplikacjaAktywowana = false;

                            LayoutLogowania.setVisibility(View.VISIBLE);
                        });
                        token_authorization_response.body().close();
                    } else {

                        id_token = token_json.getString("id_token");
                        access_token = token_json.getString("access_token");
                        refresh_token = token_json.getString("refresh_token");
                        expires_in = token_json.getString("expires_in");
                        token_type = token_json.getString("token_type");

                        //Czy Aplikacja Aktywowana??
                        CzyAplikacjaAktywowana = true;
                        CzyTokenSwiezy = true;

                        //Zapisz Aktywowaną do SharedPreferences
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("APLIKACJAAKTYWOWANA","TAK");
                        editor.putString("CZYTOKENSWIEZY","TAK");
                        editor.putString("ID_TOKEN", id_token);
                        editor.putString("ACCESS_TOKEN", access_token);
                        editor.putString("REFRESH_TOKEN", refresh_token);
                        editor.putString("EXPIRES_IN", expires_in);
                        editor.putString("TOKEN_TYPE", token_type);
                        editor.commit();

                        APIActivation();

                    }
                } catch (JSONException exception) {

                    runOnUiThread(() -> {

                        ShowServerErrorDialog();

                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("APLIKACJAAKTYWOWANA","NIE");
                        editor.apply();

                        CzyAplikacjaAktywowana = false;

                        LayoutLogowania.setVisibility(View.VISIBLE);
                    });
                    token_authorization_response.body().close();
                }
            }
        });
    }

    public void RevokujTokeny() {

        OkHttpClient client = new OkHttpClient
                .Builder()
                .connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        final HttpUrl endpoint = revocation_endpoint;
        Request.Builder b = new Request.Builder().header("content-type", "application/x-www-form-urlencoded").url(endpoint);
        RequestBody body = RequestBody.create(MediaType.parse("input"),
                "token=" + access_token +
                        "&client_id=" + clientID);
        b.post(body);
        final Request r = b.build();

        client.newCall(r).enqueue(new Callback() {
            @Override public void onFailure(final Call call, IOException e) {

                 if (activation_and_token_handler != null) {
                     activation_and_token_handler.removeMessages(0);
                     activation_and_token_handler.removeCallbacks(activation_and_token_runnable);
                 }

                //Service automatycznego odświeżania tokenów
                if (isServiceRunning(RefreshTokenBackgroundService.class)) {
                    stopService(new Intent(getApplicationContext(), RefreshTokenBackgroundService.class));
                    Log.d("ZATRZYMANO_SERVICE", "ZATRZYMANO");
                }

            }

            @Override public void onResponse(Call call, final Response token_revoke_response) throws IOException {

                Log.d("REVOCATION_RESPONSE", "Response: " + token_revoke_response.body().string());

                 //Wyłączamy Timer Odświeżania Tokenów
                if (activation_and_token_handler != null) {
                    activation_and_token_handler.removeMessages(0);
                    activation_and_token_handler.removeCallbacks(activation_and_token_runnable);
                }

                //Service automatycznego odświeżania tokenów
                if (isServiceRunning(RefreshTokenBackgroundService.class)) {
                    stopService(new Intent(getApplicationContext(), RefreshTokenBackgroundService.class));
                    Log.d("ZATRZYMANO_SERVICE", "ZATRZYMANO");
                }

                //Zamknij Response na wyjściu z REST API
                token_revoke_response.body().close();
            }
        });
    }

    public void OdswiezTokeny() {
        if(isOnline(this)) {
            runOnUiThread(()->{
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putString("ODPAL_BACKGROUND_SERVICE", "TAK");
                editor.apply();

                if (isServiceRunning(RefreshTokenBackgroundService.class)) {
                    Log.d ("SERVICE_RAPORT", "Runing");
                }  else {
                    Log.d("SERVICE_RAPORT","Not Runing");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(this,
                                new Intent(getApplicationContext(), RefreshTokenBackgroundService.class));
                    } else {
                        startService(new Intent(getApplicationContext(), RefreshTokenBackgroundService.class));
                    }
                }

                ShowCustomToast(getResources().getString(R.string.tokens_refreshed));

            });

        } else {
            runOnUiThread(this::ShowNoNetDialog);
        }
    }

    public void OdswiezTokenyNaZadanie() {
        if (CzyAplikacjaAktywowana) {
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("ODSWIEZ_TOKENY_NA_ZADANIE", "TAK");
            editor.apply();
            OdswiezTokeny();
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_about) {
            ShowAboutDialog();
        }
        else if (id == R.id.action_help) {
            PokazSamouczek();
        }

        return super.onOptionsItemSelected(item);
    }

    public void ShowNoNetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.no_net_connection_title).
                setMessage(R.string.no_net_connection)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_understand, (dialog, which) -> TestyWstepne());
        builder.show();
    }

    public void ShowServerErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.server_problem_title).
                setMessage(R.string.server_problem)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_understand, (dialog, which) -> runOnUiThread(()->{
                            CzyZapisanoUserCode();
                        })
                );

        builder.show();
    }

    public void ShowAboutDialog() {
        String longMessage = getString(R.string.about_dialog_line_one) + "\n\n" +
                getString(R.string.about_dialog_line_two);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_aboutapp).
                setMessage(longMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_close, (dialog, which) -> {

                })
                .setNegativeButton(R.string.dialog_odwiedz, (dialog, which) -> OpenValnoViaWebsite());
        builder.show();
    }

    public void OpenValnoViaWebsite() {
        Uri valnoviaSite = Uri.parse("https://vendor.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, valnoviaSite);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String title = getResources().getString(R.string.open_webbrowser_intent);
        Intent chooser = Intent.createChooser(intent, title);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(chooser);
        }
    }

    public void adjustFontScale( Configuration configuration) {
        configuration.fontScale = (float) 1;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);

    }

    private boolean isOnline(Activity activity) {

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) return false;

        Network networkInfo = connectivityManager.getActiveNetwork();

        if (networkInfo == null) return false;

        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(networkInfo);

        if (networkCapabilities == null) return false;

        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

}
