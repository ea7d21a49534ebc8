package pl.com.valnovia.emegrencycare;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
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
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity implements CheckAppInForeground, CapabilityClient.OnCapabilityChangedListener, MessageClient.OnMessageReceivedListener
{
    Button SignInButton, ActivateButton, ReadPrivacyPolicyButton;
    SharedPreferences sharedPref;
    boolean CzyAplikacjaAktywowana = false, CzyTokenSwiezy = false;
    int hardwareType = 2, osType = 1;
    SharedPreferences.Editor editor;
    TextView PobieramKodAktywacjiText, UserCode;
    CountDownTimer zegarUserCode;
    ProgressBar ActivationProgressBar;
    ImageView CzekamNaAktywacjeImage;
    HttpUrl device_authorization_endpoint;
    String timerTokena = "0";

    private Handler activation_and_token_handler;
    private Runnable activation_and_token_runnable;

    private boolean mIsBound = false;
    private SamsungConsumerService mConsumerService = null;

    ConstraintLayout LayoutLogowania;

    public void WylogujUzytkownika()
    {
        if (zegarUserCode != null)
        {
            zegarUserCode.cancel();
        }

        if (activation_and_token_handler != null)
        {
            activation_and_token_handler.removeMessages (0);
            activation_and_token_handler.removeCallbacks (activation_and_token_runnable);
        }


        if (isServiceRunning(RefreshTokenBackgroundService.class))
        {
            Intent backgroundserviceIntent = new Intent(getApplicationContext(), RefreshTokenBackgroundService.class);
            stopService(backgroundserviceIntent);
            Log.d("ZATRZYMANO_SERVICE", "ZATRZYMANO");
        }


        CzyAplikacjaAktywowana = false;
        CzyTokenSwiezy = false;
        timerTokena = "0";
        editor = sharedPref.edit();
        editor.putString("APLIKACJAAKTYWOWANA", "NIE");
        editor.putString("TIMERTOKENA", timerTokena);
        editor.apply();

        String wiadomosc_datawear_backgroud = "{\"APLIKACJAAKTYWOWANA\":\"" + sharedPref.getString("APLIKACJAAKTYWOWANA", "") + "\", \"TOKEN_ENDPOINT\":\"" + sharedPref.getString("TOKEN_ENDPOINT", "") + "\", \"CZYTOKENSWIEZY\":\"" + sharedPref.getString("CZYTOKENSWIEZY", "") + "\", \"ID_TOKEN\":\"" + sharedPref.getString("ID_TOKEN", "") + "\", \"ACCESS_TOKEN\":\"" + sharedPref.getString("ACCESS_TOKEN", "") + "\", \"REFRESH_TOKEN\":\"" + sharedPref.getString("REFRESH_TOKEN", "") + "\", \"TOKEN_TYPE\":\"" + sharedPref.getString("TOKEN_TYPE", "") + "\", \"KEEPALIVEINTERVAL\":\"" + sharedPref.getString("KEEPALIVEINTERVAL", "") + "\", \"TRACKINGINTERVAL\":\"" + sharedPref.getString("TRACKINGINTERVAL", "") + "\", \"SOSPHONENUMBER\":\"" + sharedPref.getString("SOSPHONENUMBER", "") + "\", \"IDMOBILE\":\"" + sharedPref.getString("IDMOBILE", "") + "\"}";
        // The payload holds tokens, so only its size is logged
        Log.d("JSON STRING DLA WEAROS Z BACKGROUNDU", "JSON STRING DLA WEAROS Z BACKGROUNDU: " + wiadomosc_datawear_backgroud.length() + " B");


        sendDataToWearOS(wiadomosc_datawear_backgroud.getBytes(StandardCharsets.UTF_8));

        if (mIsBound && mConsumerService != null)
        {
            mConsumerService.findPeers();

            // Look for peers again and send the data after 1000 ms
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                mConsumerService.findPeers();
                mConsumerService.sendData(wiadomosc_datawear_backgroud);
            }, 1000);
        }
        else {
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("SAMSUNGWEAROBECNY", "NIE");
            editor.apply();
        }

        runOnUiThread(() -> {

            ShowCustomToast(getResources().getString(R.string.application_deactivated));

            UserCode.setText("");
            ActivateButton.setAlpha(0);
            SignInButton.setAlpha(0);
            ReadPrivacyPolicyButton.setAlpha(0);
            ActivationProgressBar.setAlpha(1);
            PobieramKodAktywacjiText.setAlpha(1);
            CzekamNaAktywacjeImage.clearAnimation();
            CzyZapisanoUserCode();

        });

        LoggedOutByTheUser();


        GetValnoViaServerConfiguration();
        Handler handler_lub_wylogowaniu = new Handler();
        handler_lub_wylogowaniu.postDelayed
                (
                        () -> {
                            if (device_authorization_endpoint != null) {
                                GetValnoViaDeviceCodeRequest();
                            }
                        }, 3000L
                );


        RevokujTokeny();

    }

    public void ShowCustomToast(String message_toast_custom)
    {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_container));

        TextView showtext_toast = layout.findViewById(R.id.text);
        showtext_toast.setText(message_toast_custom);

        Toast toast_custom = new Toast(getApplicationContext());
        toast_custom.setGravity(Gravity.BOTTOM, 0, 300);
        toast_custom.setDuration(Toast.LENGTH_LONG);
        toast_custom.setView(layout);
        toast_custom.show();
    }

    public boolean CzyUserZalogowanyFragment()
    {
        return CzyAplikacjaAktywowana;
    }

    public boolean CzyTokenAktualnyFragment()
    {
        return CzyTokenSwiezy;
    }

    public void APIActivation()
    {
        if (isOnline(this))
        {
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            String idmobile_activation = sharedPref.getString("IDMOBILE", "");
            String accesstoken_activation = sharedPref.getString("ACCESS_TOKEN", "");
            String tokentype_activation = sharedPref.getString("TOKEN_TYPE", "");
            String pushtoken_activation = sharedPref.getString("FIREBASE_TOKEN", "");



            if (!pushtoken_activation.equals("") && !idmobile_activation.equals("") && !accesstoken_activation.equals("") && !tokentype_activation.equals(""))
            {
                OkHttpClient activate_client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                HttpUrl activate_endpoint = HttpUrl.parse("https://apis.provider.example/DeviceGatewayDirect/api/activation");

                JSONObject activate_json_object = new JSONObject();

                try
                {
                    activate_json_object.put("id", idmobile_activation);
                    activate_json_object.put("pushToken", pushtoken_activation);
                    activate_json_object.put("hardwareType", hardwareType);
                    activate_json_object.put("osType", osType);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                RequestBody activate_request_body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), activate_json_object.toString());
                Request activate_http_request = new Request.Builder()
                        .header("content-type", "application/json")
                        .header("authorization", tokentype_activation + " " + accesstoken_activation)
                        .url(activate_endpoint)
                        .post(activate_request_body)
                        .build();

                activate_client.newCall(activate_http_request).enqueue(new Callback()
                {
                    @Override
                    public void onFailure(final Call activate_api_call, IOException activate_api_exception)
                    {
                        Log.d("AKTYWACJA API NIEPOWODZENIE", "AKTYWACJA API NIEPOWODZENIE: " + activate_api_exception);

                        runOnUiThread(() -> {

                            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                            editor.apply();
                            CzyAplikacjaAktywowana = false;
                            ShowServerErrorDialog();

                        });
                    }

                    @Override
                    public void onResponse(Call activate_api_call, final Response activate_api_response)
                    {
                        if (activate_api_response.code() != 201 && activate_api_response.code() == 409) {
                            new Thread(() -> {
                                runOnUiThread(() -> {
                                    String custom_toast_message_add3 = getResources().getString(R.string.urzadzenie_nieautoryzowane);
                                    ShowCustomToast(custom_toast_message_add3);
                                });

                                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                                editor = sharedPref.edit();
                                editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                                editor.apply();
                                CzyAplikacjaAktywowana = false;

                                activate_api_response.body().close();

                                runOnUiThread(() -> CzyZapisanoUserCode());

                            }).start();
                        }
                        else if (activate_api_response.code() == 201)
                        {
                            Log.d("AKTYWACJA API POWODZENIE", "AKTYWACJA API POWODZENIE: " + activate_api_response);

                            activate_api_response.body().close();

                            new Thread(() -> {
                                //Dodajemy informacje o sukcesie
                                runOnUiThread(() -> {
                                    String custom_toast_message_add3 = getResources().getString(R.string.urzadzenie_autoryzowane_poprawnie);
                                    ShowCustomToast(custom_toast_message_add3);
                                    LayoutLogowania.setVisibility(View.INVISIBLE);
                                });

                                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                                editor = sharedPref.edit();
                                editor.putString("ODPAL_BACKGROUND_SERVICE", "TAK");
                                editor.apply();


                                if (isServiceRunning(RefreshTokenBackgroundService.class))
                                {
                                    Log.d("SERVICE_RAPORT", "Runing");
                                }
                                else
                                {
                                    Log.d("SERVICE_RAPORT", "Not Runing");

                                    Intent backgroundserviceIntent = new Intent(getApplicationContext(), RefreshTokenBackgroundService.class);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        ContextCompat.startForegroundService(StartActivity.this, backgroundserviceIntent);
                                    }
                                    else
                                        {
                                            startService(backgroundserviceIntent);
                                        }
                                }

                                if (zegarUserCode != null) {
                                    zegarUserCode.cancel();
                                }

                                runOnUiThread(() -> CzyZapisanoUserCode());

                                getAPIConfig();


                            }).start();
                        }
                        else
                        {
                            Log.d("AKTYWACJA API NIEPOWODZENIE", "AKTYWACJA API NIEPOWODZENIE: " + activate_api_response);

                            runOnUiThread(() -> {

                                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                                editor = sharedPref.edit();
                                editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                                editor.apply();
                                CzyAplikacjaAktywowana = false;

                                activate_api_response.body().close();

                                ShowServerErrorDialog();
                                runOnUiThread(() -> CzyZapisanoUserCode());

                            });
                        }
                    }

                });
            }
        }
        else
            {
                if (!isOnline(this)) {

                    runOnUiThread(() -> {
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                        editor.apply();
                        CzyAplikacjaAktywowana = false;
                        ShowNoNetDialog();

                    });
                }
            }
    }
}
