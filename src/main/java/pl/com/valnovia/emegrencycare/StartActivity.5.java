package pl.com.valnovia.emegrencycare;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import java.util.Locale;
import java.util.Objects;
import net.openid.appauth.AuthorizationServiceConfiguration;
import okhttp3.HttpUrl;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity implements CheckAppInForeground, CapabilityClient.OnCapabilityChangedListener, MessageClient.OnMessageReceivedListener  {

    Boolean isAppInForeGround;
    public boolean isAppInForGround() {
        return isAppInForeGround;
    }

    private JSONObject discoveryDocument;

    private String wearosNodeId = null;

    Uri authorization_endpoint;

    HttpUrl token_endpoint;
    Uri userinfo_endpoint;
    String end_session_endpoint;
    Uri check_session_iframe;
    HttpUrl revocation_endpoint;
    Uri introspection_endpoint;
    HttpUrl device_authorization_endpoint;
    AuthorizationServiceConfiguration serviceConfigurationReuse;

    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;

    int batteryLevel = 0;
    boolean isCharging = false;
    String brand = "";
    String model = "";
    String osInfo = "";
    String UUIDunique = "";

    ConstraintLayout LayoutWebView;
    WebView LoginWebView;

    Button SignInButton;
    Button CloseWebViewButton;
    Button PobierzKodPonownieButton;
    ProgressBar ActivationProgressBar;

    Button ActivateButton;
    Button ReadPrivacyPolicyButton;

    TextView ActivationInfoText;
    ImageButton RefreshUserCodeButton;
    ImageView CzekamNaAktywacjeImage;


    String verification_uri_complete;


    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if(messageEvent.getPath().equals("/verify_remote_valnovia_phone_app")) {
            String messageEventData = new String(messageEvent.getData());

            try {
                JSONObject jsonObject = new JSONObject(messageEventData);

                String APLIKACJAAKTYWOWANA = jsonObject.getString("APLIKACJAAKTYWOWANA");
                String TOKEN_ENDPOINT = jsonObject.getString("TOKEN_ENDPOINT");
                String CZYTOKENSWIEZY = jsonObject.getString("CZYTOKENSWIEZY");
                String ID_TOKEN = jsonObject.getString("ID_TOKEN");
                String ACCESS_TOKEN = jsonObject.getString("ACCESS_TOKEN");
                String REFRESH_TOKEN = jsonObject.getString("REFRESH_TOKEN");
                String TOKEN_TYPE = jsonObject.getString("TOKEN_TYPE");
                String KEEPALIVEINTERVAL = jsonObject.getString("KEEPALIVEINTERVAL");
                String TRACKINGINTERVAL= jsonObject.getString("TRACKINGINTERVAL");
                String SOSPHONENUMBER = jsonObject.getString("SOSPHONENUMBER");
                String IDMOBILE = jsonObject.getString("IDMOBILE");


                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putString("APLIKACJAAKTYWOWANA", APLIKACJAAKTYWOWANA);
                editor.putString("TOKEN_ENDPOINT",TOKEN_ENDPOINT);
                editor.putString("CZYTOKENSWIEZY", CZYTOKENSWIEZY);
                editor.putString("ID_TOKEN",ID_TOKEN);
                editor.putString("ACCESS_TOKEN",ACCESS_TOKEN);
                editor.putString("REFRESH_TOKEN",REFRESH_TOKEN);
                editor.putString("TOKEN_TYPE",TOKEN_TYPE);
                editor.putString("KEEPALIVEINTERVAL",KEEPALIVEINTERVAL);
                editor.putString("TRACKINGINTERVAL",TRACKINGINTERVAL);
                editor.putString("SOSPHONENUMBER",SOSPHONENUMBER);
                editor.putString("IDMOBILE",IDMOBILE);
                editor.apply();

            } catch (JSONException e) {

            }
        }
    }

    private void sendDataToWearOS(byte[] annotationWearOS){
        if(wearosNodeId!=null){

            Task<Integer> sendMessageTask =
                    Wearable.getMessageClient(getApplicationContext())
                            .sendMessage(wearosNodeId, "/verify_remote_valnovia_wear_app", annotationWearOS);

            sendMessageTask.addOnSuccessListener(integer -> {
                Log.d("WIADOMOSCDOWEAROS","WEAR OS JEST Z ZASIEGU - WIADOMOSC DO WEAR OS WYSLANO POPRAWNIE");
            });

            sendMessageTask.addOnFailureListener(e -> {
                Log.d("WIADOMOSCDOWEAROS","WEAR OS JEST Z ZASIEGU - WIADOMOSCI DO WEAR OS NIE MOZNA DOSTARCZYC");
            });

        }else{
            Log.d("WIADOMOSCDOWEAROS","WIADOMOSCI DO WEAR OS NIE MOZNA WYSLAC, BRAK WEAR OS");
        }
    }


    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    public void LoginToValnoViaSerwerOperator() {

        YoYo.with(Techniques.FadeOut).duration(300).repeat(0).playOn(ActivationInfoText);
        YoYo.with(Techniques.FadeOut).duration(300).repeat(0).playOn(ActivateButton);
        YoYo.with(Techniques.FadeOut).duration(300).repeat(0).playOn(SignInButton);
        YoYo.with(Techniques.FadeOut).duration(300).repeat(0).playOn(ReadPrivacyPolicyButton);
        YoYo.with(Techniques.FadeOut).duration(300).repeat(0).playOn(CzekamNaAktywacjeImage);
        YoYo.with(Techniques.FadeIn).duration(600).repeat(0).playOn(ActivationProgressBar);

        RefreshUserCodeButton.setAlpha(0.3f);
        RefreshUserCodeButton.setEnabled(false);

        ActivateButton.setEnabled(false);
        SignInButton.setEnabled(false);
        ReadPrivacyPolicyButton.setEnabled(false);
        PobierzKodPonownieButton.setEnabled(false);

        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        String URLToLoginValnoViaServeString = sharedPref.getString("USER_CODE", "");

        LoginWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(LoginWebView, url);

                String languageCode = Locale.getDefault().getLanguage();
                String runJavaScript = "";
                // Restyle and translate the login page; only English and Polish are supported
                if(languageCode.equals("en")){
                    runJavaScript = "$( document ).ready(function() { $('.body-container').css({'margin':'10px 0px 0px 0px', 'padding':'0'}); $('.nav-page').css('display','none'); $('.lead').css('display','none'); $('label').css('display','none'); $('#rememberLabel').css('display','none'); $('#cancelButton').css('display','none'); $('#loginPanelHeading').css('display','none'); $('body').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginPage').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginPageHeader').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginRow').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0','outline':'none'}); $('#loginPanelContainer').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#Username').attr('placeholder','Enter username');$('#Password').attr('placeholder','Enter password'); $('#login-form').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginPanel').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'});  $('#loginPanelBody').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '10px'}); $('#loginButton').css({'width':'100%', 'border-radius':'8px', 'color': '#fff','background-color': '#1C9FCA','border-color':' #1C9FCA','display': 'block !important','text-transform': 'uppercase'}); $('#loginButton').text('SIGN IN');  $('.alert').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('.alert strong').css('display','none'); $('ul').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0','list-style':'none','text-align':'center'}); $('.alert li:contains(\"The Username field is required.\")').text('The Username field is required');$('.alert li:contains(\"The Password field is required.\")').text('The Password field is required'); $('#uccIdentityScopesPanel').css('display','none'); $('#uccApiScopesPanel').css('display','none'); $('#uccDescriptionPanel').css('display','none'); $('#uccRememberConsentPanel').css('display','none'); $('#uccValidationSummary').css('display','none'); $('#uccValidationSummary').css('display','none'); $('#uccButtonsNo').css('display','none'); $('#uccHeader').css('display','block'); $('#uccHeader p').css('display','none'); $('#uccHeader small').css('display','none'); $('#uccHeader h1').css({'font-size':'18px','margin-bottom':'30px','text-align':'center'}); $('#uccHeader h1').text('Northwind Panic Button app is requesting your permission'); $('#uccButtonsYes').text('YES ALLOW'); $('#uccButtonsYes').css({'width':'100%', 'border-radius':'8px', 'color': '#fff','background-color': '#1C9FCA','border-color':' #1C9FCA','display': 'block !important','text-transform': 'uppercase','outline':'none'}); $('.page-device-success .lead').css('display','block'); $('.page-device-success h1').css('display','none'); $('.page-device-success p').css({'font-size':'18px','text-align':'center','font-weight':'bold'}); $('.page-device-success p').text('Thank you! You have successfully authorized the device. Now you may activate the application.');   });";
                }else if(languageCode.equals("pl")){
                    runJavaScript = "$( document ).ready(function() { $('.body-container').css({'margin':'10px 0px 0px 0px', 'padding':'0'}); $('.nav-page').css('display','none'); $('.lead').css('display','none'); $('label').css('display','none'); $('#rememberLabel').css('display','none'); $('#cancelButton').css('display','none'); $('#loginPanelHeading').css('display','none'); $('body').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginPage').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginPageHeader').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginRow').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0','outline':'none'}); $('#loginPanelContainer').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#Username').attr('placeholder','Wpisz login');$('#Password').attr('placeholder','Wpisz hasło'); $('#login-form').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginPanel').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'});  $('#loginPanelBody').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '10px'}); $('#loginButton').css({'width':'100%', 'border-radius':'8px', 'color': '#fff','background-color': '#1C9FCA','border-color':' #1C9FCA','display': 'block !important','text-transform': 'uppercase'}); $('#loginButton').text('ZALOGUJ SIĘ');  $('.alert').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('.alert strong').css('display','none'); $('ul').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0','list-style':'none','text-align':'center'}); $('.alert li:contains(\"The Username field is required.\")').text('Nazwa Użytkownika jest wymagana');$('.alert li:contains(\"The Password field is required.\")').text('Hasło jest wymagane'); $('#uccIdentityScopesPanel').css('display','none'); $('#uccApiScopesPanel').css('display','none'); $('#uccDescriptionPanel').css('display','none'); $('#uccRememberConsentPanel').css('display','none'); $('#uccValidationSummary').css('display','none'); $('#uccValidationSummary').css('display','none'); $('#uccButtonsNo').css('display','none'); $('#uccHeader').css('display','block'); $('#uccHeader p').css('display','none'); $('#uccHeader small').css('display','none'); $('#uccHeader h1').css({'font-size':'18px','margin-bottom':'30px','text-align':'center'}); $('#uccHeader h1').text('Northwind Panic Button prosi o twoją autoryzację'); $('#uccButtonsYes').text('TAK POZWÓL'); $('#uccButtonsYes').css({'width':'100%', 'border-radius':'8px', 'color': '#fff','background-color': '#1C9FCA','border-color':' #1C9FCA','display': 'block !important','text-transform': 'uppercase','outline':'none'}); $('.page-device-success .lead').css('display','block'); $('.page-device-success h1').css('display','none'); $('.page-device-success p').css({'font-size':'18px','text-align':'center','font-weight':'bold'}); $('.page-device-success p').text('Dziękujemy! Urządzenie zostało autoryzowane w systemie Northwind. Można teraz aktywować aplikację.');   });";
                }

                String finalRunJavaScript = runJavaScript;
                if (!finalRunJavaScript.isEmpty()) {
                    LoginWebView.evaluateJavascript(finalRunJavaScript, s -> {

                    });
                }

                YoYo.with(Techniques.FadeOut).duration(500).repeat(0).playOn(ActivationProgressBar);


                LayoutWebView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInLeft).duration(500).repeat(0).playOn(LoginWebView);
                YoYo.with(Techniques.SlideInRight).duration(500).repeat(0).playOn(CloseWebViewButton);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                runOnUiThread(() -> {ShowServerErrorDialog(); });
            }

        });


        final Runnable runnable = () -> {
            LoginWebView.getSettings().setJavaScriptEnabled(true);
            LoginWebView.loadUrl(verification_uri_complete);
        };

        runOnUiThread(runnable);
    }


    public void CloseWebViewOperator(){
        YoYo.with(Techniques.SlideOutRight).duration(300).repeat(0).playOn(LoginWebView);
        YoYo.with(Techniques.SlideOutLeft).duration(300).repeat(0).playOn(CloseWebViewButton);

        new Handler().postDelayed(() -> {
            LayoutWebView.setVisibility(View.INVISIBLE);

            LoginWebView.clearCache(true);
            LoginWebView.getSettings().setJavaScriptEnabled(false);
            LoginWebView.stopLoading();

            YoYo.with(Techniques.FadeIn).duration(600).repeat(0).playOn(ActivationInfoText);

            YoYo.with(Techniques.SlideInRight).duration(300).repeat(0).playOn(ActivateButton);
            YoYo.with(Techniques.SlideInLeft).duration(300).repeat(0).playOn(SignInButton);
            YoYo.with(Techniques.SlideInLeft).duration(300).repeat(0).playOn(ReadPrivacyPolicyButton);

            RefreshUserCodeButton.setAlpha(1f);
            RefreshUserCodeButton.setEnabled(true);

            YoYo.with(Techniques.FadeIn).duration(600).repeat(0).playOn(CzekamNaAktywacjeImage);

            ActivateButton.setEnabled(true);
            SignInButton.setEnabled(true);
            ReadPrivacyPolicyButton.setEnabled(true);

        }, 300);
    }


    public void GetTechData(){

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getApplicationContext().registerReceiver(null, intentFilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        batteryLevel = Math.round((level / (float) scale) * 100);
        Log.d("Procent baterii: ", String.valueOf(batteryLevel));

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        Log.d("Ładowanie baterii: ", String.valueOf(isCharging));


        model = Build.MODEL;
        brand = Build.MANUFACTURER;
        osInfo = Build.VERSION.RELEASE;
        UUIDunique = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        Log.d("Model: ", model);
        Log.d("Marka: ", brand);
        Log.d("OS info: ", osInfo);
        Log.d("UUID: ", UUIDunique);

        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putInt("PROCENTBATERII", batteryLevel);
        editor.putBoolean("LADOWANIEBATERII",isCharging);
        editor.putString("MODEL",model);
        editor.putString("MARKA",brand);
        editor.putString("OSINFO",osInfo);
        editor.putString("IDMOBILE", UUIDunique);
        editor.apply();

        boolean serwisOdczytujacyBaterieTrwa = isServiceRunning(BatteryService.class);
        if(!serwisOdczytujacyBaterieTrwa){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), BatteryService.class));
            else
                startService(new Intent(getApplicationContext(), BatteryService.class));
        }


    }



    public void GetValnoViaServerConfiguration(){

        Log.d("SERVER CONFIG", "Rozpoczynam pobierania konfiguracji servera");

        AuthorizationServiceConfiguration.RetrieveConfigurationCallback retrieveCallback =
                (serviceConfiguration, ex) -> {


                    Log.d("SERVER CONFIG", "Pobieram konfiguracje servera");

                    if (ex != null) {
                        runOnUiThread(this::ShowServerErrorDialog);
                        return;
                    }

                    Log.d("SERVER CONFIG", String.valueOf(serviceConfiguration));

                    try {
                        discoveryDocument = Objects.requireNonNull(serviceConfiguration).toJson().getJSONObject("discoveryDoc");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    serviceConfigurationReuse = serviceConfiguration;

                    authorization_endpoint = Objects.requireNonNull(serviceConfiguration).authorizationEndpoint;

                    try {
                        token_endpoint = HttpUrl.parse(discoveryDocument.getString("token_endpoint"));
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("TOKEN_ENDPOINT", discoveryDocument.getString("token_endpoint"));
                        editor.apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        userinfo_endpoint = Uri.parse(discoveryDocument.getString("userinfo_endpoint"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        end_session_endpoint = discoveryDocument.getString("end_session_endpoint");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        check_session_iframe = Uri.parse(discoveryDocument.getString("check_session_iframe"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    try {
                        revocation_endpoint = HttpUrl.parse(discoveryDocument.getString("revocation_endpoint"));
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("REVOCATION_ENDPOINT", discoveryDocument.getString("revocation_endpoint"));
                        editor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        introspection_endpoint = Uri.parse(discoveryDocument.getString("introspection_endpoint"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        device_authorization_endpoint = HttpUrl.parse(discoveryDocument.getString("device_authorization_endpoint"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                };



        Uri discoveryUri = Uri.parse("https://auth.northwind.example/.well-known/openid-configuration");
        AuthorizationServiceConfiguration.fetchFromUrl(discoveryUri, retrieveCallback);
    }


}
