/*
 * Runs the app's entry screen around one SharedPreferences file whose string flags, chiefly
 * APLIKACJAAKTYWOWANA set to TAK or NIE, decide what happens next. onResume calls TestyWstepne,
 * which refreshes tokens and calls CzyZapisanoUserCode. That method fetches OpenID discovery and,
 * after a fixed 3000 ms wait, either polls the flags every second or requests a device user code.
 * The activate button runs PobierzTokeny, whose success chains into APIActivation and then
 * getAPIConfig. The resulting tokens and settings are pushed to a Wear OS node and to the bound
 * consumer service. Other methods post single events to an events API, handle permissions and step
 * through a four-card help overlay.
 */
package pl.com.valnovia.emegrencycare;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import net.openid.appauth.AuthorizationServiceConfiguration;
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;

/*
 * Start activity. Holds the activity's views, the OAuth/device-authorization
 * endpoints and tokens, the device and location state, the Wear OS and Samsung
 * service connection, and the state of the activation and help screens.
 */
public class StartActivity extends AppCompatActivity implements CheckAppInForeground,
        CapabilityClient.OnCapabilityChangedListener,
        MessageClient.OnMessageReceivedListener {

    /**
     * Log tag used only by the Wear OS capability and node-lookup logs further down; the other
     * logs in this class pass their own literal tags.
     */
    private static final String TAG = "PanicButtonWearActivity";
    /**
     * Built in onCreate from the four bottom-navigation destinations, so each of them counts as
     * top level and the action bar shows no up arrow on any of them.
     */
    AppBarConfiguration appBarConfiguration;
    /**
     * Filled from the discovery document in the GetValnoViaServerConfiguration callback; if that
     * key is missing, the JSONException is logged and the field keeps its earlier value.
     */
    String end_session_endpoint;
    /**
     * In-memory access token, set by PobierzTokeny and OdswiezTokenyNaStart. RevokujTokeny sends
     * this field rather than the ACCESS_TOKEN preference, so it holds whatever the last of those
     * two methods stored here.
     */
    String access_token;
    /**
     * Navigation controller of the nav host fragment; it is shared by the action bar and the
     * bottom navigation view.
     */
    NavController navController;
    /**
     * Shared editor field. Almost every write first reassigns it from sharedPref.edit(), and that
     * includes writes made from OkHttp worker threads, so any code that reads it between two
     * writes gets whichever editor was assigned last.
     */
    SharedPreferences.Editor editor;
    /**
     * The raw discoveryDoc object taken from AppAuth's configuration JSON. Each endpoint field
     * below is read from it in its own try block.
     */
    private JSONObject discoveryDocument;
    /**
     * OkHttp URLs from discovery. device_authorization_endpoint also tells callers whether
     * discovery has finished: they check it for null after a fixed delay instead of waiting on the
     * callback.
     */
    HttpUrl token_endpoint, verification_uri, device_authorization_endpoint, revocation_endpoint;
    /**
     * Values from the device-authorization and token responses. user_code is shown on screen,
     * device_code is sent when polling for tokens, and verification_uri_complete is the page the
     * login web view loads.
     */
    String user_code, device_code, expires_in, token_interval, refresh_token, id_token, verification_uri_complete;
    /**
     * Uri-typed endpoints from discovery; they are parsed and stored in the callback like the
     * HttpUrl ones.
     */
    Uri userinfo_endpoint, introspection_endpoint, check_session_iframe, authorization_endpoint;
    /**
     * Token type from the token response, for example Bearer; it prefixes the access token in
     * every authorization header this class builds.
     */
    String token_type;

    /**
     * Request codes checked in onRequestPermissionsResult. The disclosure button and onStop ask
     * with 999, which is none of these three, so for those requests only the checks at the end of
     * that method run.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCALIZATION = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION_PACKAGE = 3;

    /**
     * Set to true in onResume and false in onStop, and returned by isAppInForGround. It is a boxed
     * Boolean, so it stays null until one of those two callbacks has run.
     */
    Boolean isAppInForeGround;
    /**
     * Tracker created in onCreate and in the tracking methods. In each place it is stopped again
     * after its canGetLocation check or readings.
     */
    LocationTrack locationTrack;

    /**
     * The five permissions asked for together by the disclosure button, onStop and WlaczSledzenie.
     * onRequestPermissionsResult seeds a map with these same five as denied before reading results
     * for code 3.
     */
    String[] PERMISSIONS_LOCATION = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Number of the help card on screen, from 1 to 4. A swipe moves it by one, and a swipe past
     * either end leaves it unchanged.
     */
    int SamuczekKarta = 1;
    /**
     * Client identifier placed in the device-code, token, refresh and revocation form bodies;
     * every OAuth request in this class uses it.
     */
    String clientID = "YOUR_CLIENT_ID";
    /**
     * user_code_expires_in is the code lifetime in seconds taken from the device response.
     * timerUserCodeInt is the number of seconds left, which TestyWstepne compares with 10. The two
     * Informacja fields hold that value split into minutes and seconds for the label.
     */
    int user_code_expires_in = 0, timerUserCodeInt = 0, timerTokenaInformacjaSeconds = 0, timerTokenaInformacjaMinutes = 0;
    /**
     * Reset to "0" when the polling loop sees stale tokens and on logout; on logout it is also
     * stored under TIMERTOKENA.
     */
    String timerTokena = "0";
    /**
     * Seconds left on the user code as text, written by each countdown tick before it is parsed
     * into timerUserCodeInt.
     */
    String timerUserCode = "0";

    /**
     * In-memory copies of the activation, token-freshness and location-consent flags. Each one
     * mirrors a preference key and is rewritten whenever that key is written.
     */
    boolean CzyAplikacjaAktywowana = false,
            CzyTokenSwiezy = false,
            CzyJestZgodaNaLokalizacje = false;
    /**
     * Mirrors the CZYWLACZONESLEDZENIE preference. onStop reads it to decide whether background
     * location work should start.
     */
    private Boolean CzyJestWlaczoneSledzenie = false;
    boolean CzyJestZgodaNaZapis = false;
    boolean CzySamouczekOtwarty = false;
    /**
     * hardwareType and osType are sent as they are in the activation body. The two intervals come
     * from getAPIConfig, and batteryLevel is filled in by GetTechData.
     */
    int hardwareType = 2, osType = 1, keepAliveInterval = 0, trackingInterval = 0, batteryLevel = 0;
    /**
     * Configuration and device strings. Empty until getAPIConfig or GetTechData fills them; the
     * event methods read the preferences instead of these fields.
     */
    String sosPhoneNumber = "", securityCode = "", alarmPhones = "", idMobile = "", brand = "", model = "", osInfo = "", UUIDunique = "";
    /**
     * Charging state from the last GetTechData call; FULL also counts as charging there.
     */
    boolean isCharging = false;

    /**
     * Countdown for the user code on screen. Every path that starts a new one, or requests a new
     * code, cancels the existing one first.
     */
    CountDownTimer zegarUserCode;
    /**
     * Handle to the app's preferences file. It is reassigned constantly, but every assignment in
     * this class opens the same file name in private mode.
     */
    SharedPreferences sharedPref;
    /**
     * Last configuration delivered by discovery, kept next to the fields taken from it.
     */
    AuthorizationServiceConfiguration serviceConfigurationReuse;
    /**
     * Mirrors CZYAPKANAWEAROS. Written on every probe result: true when a capable node was found,
     * false otherwise.
     */
    boolean CzyAplikacjaJestNaWear = false;
    /**
     * Id of a node chosen by pickBestNodeId. sendDataToWearOS only logs and sends nothing while
     * this is null.
     */
    private String wearosNodeId = null;
    /**
     * Message path on which token and settings payloads are sent to the Wear OS node.
     */
    public static final String WEAROS_MESSAGE_PATH = "/verify_remote_valnovia_wear_app";
    /**
     * Capability name queried at resume and listened for while the activity is resumed. Unlike the
     * two paths it has no leading slash.
     */
    private static final String CAPABILITY_WEAROS_APP = "verify_remote_valnovia_wear_app";
    /**
     * Path of incoming messages that onMessageReceived accepts. Messages on any other path are
     * ignored.
     */
    private static final String CAPABILITY_PHONE_APP = "/verify_remote_valnovia_phone_app";
    /**
     * Node chosen from those advertising the watch capability. Null means no watch app, which
     * ZweryfikujAplikacjeNaWear records as false.
     */
    private Node mWearOSNodeWithApp;
    /**
     * Latest location readings shared by the event builders. Speed is converted to km/h when
     * positive, and when location consent is missing these fields are zeroed and quality is set to
     * 4.
     */
    private double speed = 0.0, accuracy = 0;
    private int heading = 0, altitiude = 0, quality = 1, nSat = 0;
    private double lat = 0.0, lon = 0.0;

    /**
     * Main-thread handler and the runnable that rechecks activation every 1000 ms. onStop,
     * RevokujTokeny, logout and the offline branch of the runnable itself remove them.
     */
    private Handler activation_and_token_handler;
    private Runnable activation_and_token_runnable;

    //zmienne potrzebne do komunikacji z urządzeniem Samsung Galaxy Watch
    private boolean mIsBound = false; // flaga czy zbindowalismy sie do konsumenta (flaga mówiąca czy obsługa globalnego serwisu
    // dostępnego we wszyskich aktywnościach aplikacji jest aktywna)
    private SamsungConsumerService mConsumerService = null; // inicjalizacja obsługi globalengo serwisu dostepnego w całej aplikacji.
    // Serwis ten służy do przekazywania instrkucji i danych do urządzn Samsung Galaxy Watch.
    // Poprzez ta obsługę przekazujemy te instrukcje i dane.
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's local binder class, so the service has to run in
            // this same process. From this point onResume and the send paths can call
            // mConsumerService.
            mConsumerService = ((SamsungConsumerService.LocalBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Mark the Samsung wearable as no longer present
            mConsumerService = null;
            // Once this is false, onDestroy skips unbindService, and the send paths treat the
            // watch as absent.
            mIsBound = false;

            // Writes the same SAMSUNGWEAROBECNY = NIE marker that onResume, onDestroy and the send
            // paths write whenever no consumer service is bound.
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("SAMSUNGWEAROBECNY", "NIE");
            editor.apply();
        }
    };

    /**
     * The web view that shows the verification page while the user signs in. JavaScript is turned
     * on just before each load and off again on close.
     */
    WebView LoginWebView;
    /**
     * Text views of the activation screen and of the help overlay; UserCode shows the code and
     * UsecCodeTimer its mm : ss countdown.
     */
    TextView UserCode, UsecCodeTimer, ActivationInfoText, PobieramKodAktywacjiText, HelpTitleText, HelpText;
    Button ActivateButton, PobierzKodPonownieButton, CloseWebViewButton;
    ProgressBar ActivationProgressBar;
    /**
     * Icons of the activation screen and of the help overlay. The four bullet images mark the
     * current card by turning grey.
     */
    ImageView CzekamNaAktywacjeImage, HelpImage, HelpBulletImage1, HelpBulletImage2, HelpBulletImage3, HelpBulletImage4;
    ImageButton RefreshUserCodeButton;
    /**
     * Overlay layouts shown and hidden by visibility on top of the navigation host: privacy
     * policy, help, login, web view and location disclosure.
     */
    ConstraintLayout PPLayout, HelpLayout, LayoutLogowania, LayoutWebView, LayoutLokalizacjaDisclosure;
    Button ReadPrivacyPolicyButton, ClosePrivacyPolicyButton, CloseHelpButton, SignInButton, ZamknijDisclosure, ZgodzSieDisclosure;
    TextView PPText;

    /**
     * Wires up views, listeners and navigation, hides the activation controls until a user code
     * arrives, starts background services, binds the consumer service and records GPS and consent
     * state. The activation check itself runs later, when onResume calls TestyWstepne.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that the window is created with it.
        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // Forces the font scale to 1 before the layout is inflated, so the screens ignore the
        // system text-size setting.
        adjustFontScale(getResources().getConfiguration());
        setContentView(R.layout.activity_start);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        LayoutLogowania = findViewById(R.id.login_constraint_layout);
        SignInButton = findViewById(R.id.button_zaloguj_sie);
        LoginWebView = findViewById(R.id.loginWebView);
        ActivateButton = findViewById(R.id.button_activate_app);
        PobierzKodPonownieButton = findViewById(R.id.button_pobierz_kod_ponownie);
        UserCode = findViewById(R.id.textViewDeviceCode);
        ActivationInfoText = findViewById(R.id.textView_opis_aktywacji);
        LayoutWebView = findViewById(R.id.constraintLayoutWebView);
        CloseWebViewButton = findViewById(R.id.button_zamknij_web_view);
        ActivationProgressBar = findViewById(R.id.progressBarLogIn);
        PobieramKodAktywacjiText = findViewById(R.id.textView_pobieram_kod);
        CzekamNaAktywacjeImage = findViewById(R.id.WaitForActivationImage);
        ReadPrivacyPolicyButton = findViewById(R.id.zobacz_pp_Button);
        ClosePrivacyPolicyButton = findViewById(R.id.button_zamknij_pp);
        PPLayout = findViewById(R.id.constraintLayoutPP);
        PPText = findViewById(R.id.PPText);
        RefreshUserCodeButton = findViewById(R.id.imageButtonRefreshUserCode);
        UsecCodeTimer = findViewById(R.id.textViewDeviceCodeTimer);

        HelpLayout = findViewById(R.id.constraintLayoutHelp);
        HelpImage = findViewById(R.id.HelpImage);
        HelpTitleText = findViewById(R.id.textView_help_title);
        HelpText = findViewById(R.id.textView_help_text);
        CloseHelpButton = findViewById(R.id.button_zamknij_help);
        HelpBulletImage1 = findViewById(R.id.HelpBullet1Image);
        HelpBulletImage2 = findViewById(R.id.HelpBullet2Image);
        HelpBulletImage3 = findViewById(R.id.HelpBullet3Image);
        HelpBulletImage4 = findViewById(R.id.HelpBullet4Image);


        //newdisclosure
        LayoutLokalizacjaDisclosure = findViewById(R.id.constraintLayoutLocation);
        ZamknijDisclosure = findViewById(R.id.button_zamknij_location);
        ZgodzSieDisclosure = findViewById(R.id.button_wlacz_location);

        // The location disclosure starts hidden with both buttons disabled. It is shown near the
        // end of onCreate only when none of the four checked permissions is granted.
        LayoutLokalizacjaDisclosure.setVisibility(View.INVISIBLE);
        ZamknijDisclosure.setEnabled(false);
        ZgodzSieDisclosure.setEnabled(false);



        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_panicbutton, R.id.navigation_call_help, R.id.navigation_tracking, R.id.navigation_settings)
                .build();

        // The action bar and the bottom bar share this NavController, so the title and the
        // selected tab change together.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        // getSupportActionBar can return null under some themes; requireNonNull then throws, and
        // the catch below skips the logo setup without failing onCreate.
        try {
            //dodaje logo w styl belki
            Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.valnovia_logo_top_left);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent)));
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        catch ( NullPointerException e)
        {

        }

        // Every activation control starts fully transparent and disabled.
        // GetValnoViaDeviceCodeRequest fades them in and enables them once a code exists, and the
        // retry state shows only the fetch-again button.
        LayoutWebView.setVisibility(View.INVISIBLE);
        ActivateButton.setAlpha(0);
        SignInButton.setAlpha(0);
        ReadPrivacyPolicyButton.setAlpha(0);
        UserCode.setAlpha(0);
        RefreshUserCodeButton.setAlpha(0);
        UsecCodeTimer.setAlpha(0);
        ActivationInfoText.setAlpha(0);
        ActivationProgressBar.setAlpha(0); //dla pewnosci

        // Only the progress bar fades in while discovery and the user-code request run.
        YoYo.with(Techniques.FadeIn)
                .duration(500)
                .repeat(0)
                .playOn(ActivationProgressBar);

        // Disabled as well as transparent, so taps on the invisible buttons do nothing before a
        // code is shown.
        ActivateButton.setEnabled(false);
        SignInButton.setEnabled(false);
        ReadPrivacyPolicyButton.setEnabled(false);

        PPLayout.setVisibility(View.INVISIBLE);

        //WEBVIEW***********************************************************************************
        CloseWebViewButton.setOnClickListener(view -> CloseWebViewOperator());
        //WEBVIEW***********************************************************************************

        //AKTYWACJA PRZYCISK***********************************************************************
        ActivateButton.setOnClickListener(view -> {

            // Cancelling the countdown first keeps onFinish from requesting a new code while the
            // current one is being exchanged for tokens.
            if (zegarUserCode != null)
            { //jezeli button aktywacji wacisniety natychmiast zatrzymuj timer i uzyj kodu
                zegarUserCode.cancel();
            }


            // Polling needs the device_code from the last device-code response. Offline, the
            // no-net dialog appears instead, and its OK button runs TestyWstepne again.
            if (isOnline(this)) {
                PobierzTokeny();
            }
            else if (!isOnline(this)) {
                ShowNoNetDialog();
            }

            //sprawdza czy jest zgoda na background location i jezeli tak to uznaje ze user wyraza zgode na lokalizacje
            //zgode na zapis zaznacza w ten sam sposob
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                //CZY JEST ZGODA NA LOKALIZACJE
                CzyJestZgodaNaLokalizacje = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
            }
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //CZY JEST ZGODA NA ZAPIS
                CzyJestZgodaNaZapis = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS", CzyJestZgodaNaZapis);
                editor.apply();
            }

            //sprawdza czy jest zgoda altrnatywna na lokalizacje
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                //CZY JEST ZGODA NA LOKALIZACJE
                CzyJestZgodaNaLokalizacje = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
            }
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                //CZY JEST ZGODA NA LOKALIZACJE
                CzyJestZgodaNaLokalizacje = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
            }
        });
        //AKTYWACJA PRZYCISK***********************************************************************
        SignInButton.setOnClickListener(view -> {
            // Opens the sign-in page only when online; the page URL comes from the last
            // device-code response.
            if (isOnline(this)) {
                LoginToValnoViaSerwerOperator();
            }
            else if (!isOnline(this)) {
                ShowNoNetDialog();
            }
        });
        //***************************************************************************************
        PobierzKodPonownieButton.setOnClickListener(view -> {

            // Fades out the code and its buttons, shows the progress bar, and reruns the
            // activation check after 300 ms, which is the length of the fades.
            if (isOnline(this)) {
                // An open login page is closed first, so it does not stay on screen for a code
                // that is about to be replaced.
                if (LayoutWebView.getVisibility() == View.VISIBLE)
                {
                    CloseWebViewOperator();
                }
                YoYo.with(Techniques.FadeOut) //SCHOWAJ USER CODE BY ZAINICJOWAC ZNOWU ZEGAR
                        .duration(300)
                        .repeat(0)
                        .playOn(UserCode);

                YoYo.with(Techniques.FadeOut) //SCHOWAJ USER CODE BY ZAINICJOWAC ZNOWU ZEGAR
                        .duration(300)
                        .repeat(0)
                        .playOn(UsecCodeTimer);

                YoYo.with(Techniques.FadeOut) //SCHOWAJ BUTTON AKTYWCACJI
                        .duration(300)
                        .repeat(0)
                        .playOn(ActivateButton);

                YoYo.with(Techniques.FadeOut) //SCHOWAJ BUTTON ZALOGUJ
                        .duration(300)
                        .repeat(0)
                        .playOn(SignInButton);

                YoYo.with(Techniques.FadeOut) //SCHOWAJ PP BUITTON
                        .duration(300)
                        .repeat(0)
                        .playOn(ReadPrivacyPolicyButton);

                YoYo.with(Techniques.FadeOut) //SCHOWAJ BUTTON ODSWIEZAJACY USER CODE
                        .duration(300)
                        .repeat(0)
                        .playOn(RefreshUserCodeButton);

                YoYo.with(Techniques.FadeIn) //POKAZ PROGRESBAR
                        .duration(300)
                        .repeat(0)
                        .playOn(ActivationProgressBar);

                // This Handler is created on the main thread, so the delayed CzyZapisanoUserCode
                // call also runs there and can change views.
                Handler handler = new Handler();
                handler.postDelayed(this::CzyZapisanoUserCode, 300);
            }

            else if (!isOnline(this)) {
                ShowNoNetDialog();
            }


        });
        //**********************************************POLITYKA PRYWATNOSCI*********************************************************************
        ReadPrivacyPolicyButton.setOnClickListener(v -> {
            // Shows only text already cached by PobierzPolitykePrywatnosci. If the download has
            // not finished or never succeeded, the key is missing and the button does nothing.
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",Context.MODE_PRIVATE);
            if(sharedPref.contains("POLITYKAPRYWATNOSCI")) {
                String pol = sharedPref.getString("POLITYKAPRYWATNOSCI","");

                runOnUiThread(() -> {
                    PPText.setText(pol);
                    PPLayout.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeIn)
                            .duration(600)
                            .repeat(0)
                            .playOn(PPLayout);

                });
            }



        });

        // Fades the privacy layout out and clears its visibility after 600 ms, the length of the
        // fade, so it stops covering the screen only once it is invisible.
        ClosePrivacyPolicyButton.setOnClickListener(v -> {
            YoYo.with(Techniques.FadeOut)
                    .duration(600)
                    .repeat(0)
                    .playOn(PPLayout);

            Handler handler = new Handler();
            handler.postDelayed(() -> PPLayout.setVisibility(View.INVISIBLE), 600);
        });

        // SAMOUCZEK **************************************************************

        CloseHelpButton.setOnClickListener(view -> {
            // Marks the tutorial as read, so CzyPokazacSamouczekNaStarcie keeps it hidden on later
            // launches.
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("SAMOUCZEKCZYTANY","TAK");
            editor.apply();

            runOnUiThread(() -> {
                YoYo.with(Techniques.FadeOut)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpLayout);

                // The open flag is cleared so that the help menu item can open the overlay again.
                CzySamouczekOtwarty = false;
                CloseHelpButton.setEnabled(false);
            });


            // Visibility is cleared after the 300 ms fade, so the overlay stops catching swipes
            // only after it has disappeared.
            Handler handler = new Handler();
            handler.postDelayed(() -> HelpLayout.setVisibility(View.INVISIBLE), 300);



            //////////////////   CHECKUJE ZGODY OD RAZU PO WYLACZENIU SAMOUCZKA
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                //CZY JEST ZGODA NA LOKALIZACJE
                CzyJestZgodaNaLokalizacje = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
            }
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //CZY JEST ZGODA NA ZAPIS
                CzyJestZgodaNaZapis = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS", CzyJestZgodaNaZapis);
                editor.apply();
            }

            //sprawdza czy jest zgoda altrnatywna na lokalizacje
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                //CZY JEST ZGODA NA LOKALIZACJE
                CzyJestZgodaNaLokalizacje = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
            }
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                //CZY JEST ZGODA NA LOKALIZACJE
                CzyJestZgodaNaLokalizacje = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
            }
            //////////////

        });

        // A left swipe moves to the next card and a right swipe to the previous one. Every other
        // gesture only calls the superclass and does not change the card.
        HelpLayout.setOnTouchListener(new OnSwipeTouchListener(StartActivity.this) {
            public void onSwipeRight() {
                super.onSwipeRight();
                StartActivity.this.SamouczekSwipeRight();
            }
            public void onSwipeLeft() {
                super.onSwipeLeft();
                StartActivity.this.SamouczekSwipeLeft();
            }
            public void onSwipeUp() {
                super.onSwipeUp();
            }
            public void onSwipeDown() {
                super.onSwipeDown();
            }
            public void onClick() {
                super.onClick();
            }
            public void onDoubleClick() {
                super.onDoubleClick();
            }

            @Override
            public void onLongClick() {
                super.onLongClick();
            }
        });


        // SAMOUCZEK **************************************************************

        LayoutWebView.setOnClickListener(view1 -> {
            // A tap on the web-view layout hides the keyboard. When no view has focus,
            // requireNonNull throws and the tap is ignored.
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                Objects.requireNonNull(imm).hideSoftInputFromWindow(Objects.requireNonNull(getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }catch (NullPointerException ignored)
            {}
        });

        //**********************************************************************************************
        RefreshUserCodeButton.setOnClickListener(v -> {
            // Same as the fetch-again button, except that CzyZapisanoUserCode runs immediately
            // instead of after the 300 ms fade.
            if (isOnline(this)) {
                if (LayoutWebView.getVisibility() == View.VISIBLE)
                {
                    CloseWebViewOperator();
                }
                YoYo.with(Techniques.FadeOut) //SCHOWAJ USER CODE BY ZAINICJOWAC ZNOWU ZEGAR
                        .duration(300)
                        .repeat(0)
                        .playOn(UserCode);

                YoYo.with(Techniques.FadeOut) //SCHOWAJ USER CODE BY ZAINICJOWAC ZNOWU ZEGAR
                        .duration(300)
                        .repeat(0)
                        .playOn(UsecCodeTimer);

                YoYo.with(Techniques.FadeOut) //SCHOWAJ BUTTON AKTYWCACJI
                        .duration(300)
                        .repeat(0)
                        .playOn(ActivateButton);

                YoYo.with(Techniques.FadeOut) //SCHOWAJ BUTTON ZALOGUJ
                        .duration(300)
                        .repeat(0)
                        .playOn(SignInButton);

                YoYo.with(Techniques.FadeOut) //SCHOWAJ PP BUITTON
                        .duration(300)
                        .repeat(0)
                        .playOn(ReadPrivacyPolicyButton);

                YoYo.with(Techniques.FadeOut) //SCHOWAJ BUTTON ODSWIEZAJACY USER CODE
                        .duration(300)
                        .repeat(0)
                        .playOn(RefreshUserCodeButton);

                YoYo.with(Techniques.FadeIn) //POKAZ PROGRESBAR
                        .duration(300)
                        .repeat(0)
                        .playOn(ActivationProgressBar);
                CzyZapisanoUserCode();
            }

            else if (!isOnline(this)) {
                ShowNoNetDialog();
            }
        });

        ///////////////////////////////////////////////////////////////////////////////
        if (isOnline(this)) {
            // The privacy text is fetched once per creation and only when online; offline, the
            // button stays silent until a later launch caches the text.
            PobierzPolitykePrywatnosci();
        }
        //////////////////////////////////////////////////////////////////////////////

        //CZY POKAZAC SAMOUCZEK
        CzyPokazacSamouczekNaStarcie();

        // The push service is started only when no running instance of its class is listed.
        if (!isServiceRunning(PushNotificatonsBackgroundService.class)) //nie ma tego serwisu
        {
            Intent intentService = new Intent(getApplicationContext(), PushNotificatonsBackgroundService.class);
            startService(intentService);
        }
        ////////////////////////PUSH NOTIFICATIONS FIREBASE////////
        //FIREBASE TOKEN
        FirebaseApp.initializeApp(getApplicationContext());
        // Fetches the messaging token asynchronously. APIActivation reads FIREBASE_TOKEN later and
        // sends nothing while it is still empty, so activation depends on this task having
        // succeeded.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.d("FIREBASE_TOKEN_ERROR", "Nie dostarczono tokena");
                        return;
                    }

                    // Get new Instance ID token
                    String token = Objects.requireNonNull(task.getResult()).getToken();

                    Log.d("FIREBASE_TOKEN_SUKCES", "Otrzymano token firebase");

                    // Stored for APIActivation, which sends it as pushToken.
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putString("FIREBASE_TOKEN", token);

                    editor.apply();
                });

        // Portrait lock comes from a boolean resource, so resource qualifiers decide which devices
        // can rotate this screen.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        /////////////////////////////////////////////////UCHWYT DO ZEGARKA SAMSUNG/////////////////////////////////////////////////////////////////
        mIsBound = bindService(new Intent(this, SamsungConsumerService.class), mConnection, Context.BIND_AUTO_CREATE);

        ////////////////////////////////////////////////// NOWE SPRAWDZANIE ZGHOD NA LOKALIZACJE///////////////////////////////////////////////////////

        //tworzy instancje geolokalizatora

        locationTrack = new LocationTrack(StartActivity.this);

        // The tracker is created here only to read canGetLocation and is stopped two steps later.
        // The result is stored as GPSWLACZONY, which the tracking methods compare with their own
        // reading to detect a change.
        if (locationTrack.canGetLocation()) {

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("GPSWLACZONY","TAK");

            editor.apply();

        } else {

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("GPSWLACZONY","NIE");

            editor.apply();
        }

        // Stops the tracker started above; onCreate needs nothing more from it.
        if (locationTrack !=null) {locationTrack.stopListener();}

        ////////////////////////////// NOWE SPRAWDZANIE ZGHOD NA LOKALIZACJE///////////////////////////////////////////////////////////////



        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        // APKAWTLECZYNIE is NIE while the activity is in front and TAK after onStop. commit writes
        // it synchronously, so a reader in another component sees it at once.
        editor = sharedPref.edit();

        editor.putString("APKAWTLECZYNIE", "NIE");

        editor.commit();

        // CZYPOKAZYWACMAPE defaults to NIE; WlaczSledzenie sets it to TAK and WylaczSledzenie back
        // to NIE.
        if(!sharedPref.contains("CZYPOKAZYWACMAPE"))
        {


            editor = sharedPref.edit();

            editor.putString("CZYPOKAZYWACMAPE", "NIE");
            editor.apply();

        }


        //newdisclosure
        ZgodzSieDisclosure.setOnClickListener(v -> {
            // Agreeing hides the disclosure and asks for all five permissions in a single request.
            LayoutLokalizacjaDisclosure.setVisibility(View.INVISIBLE);
            ZamknijDisclosure.setEnabled(false);
            ZgodzSieDisclosure.setEnabled(false);


            ActivityCompat.requestPermissions(StartActivity.this, PERMISSIONS_LOCATION, 999 );

        });



        // Declining only hides the disclosure. No flag is stored, so it is shown again on the next
        // creation while the permissions are still missing.
        ZamknijDisclosure.setOnClickListener(v -> {
            LayoutLokalizacjaDisclosure.setVisibility(View.INVISIBLE);
            ZamknijDisclosure.setEnabled(false);
            ZgodzSieDisclosure.setEnabled(false);

        });
        //newdisclosure

        if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION  ) != PackageManager.PERMISSION_GRANTED

                && ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION  ) != PackageManager.PERMISSION_GRANTED

                && ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE)  != PackageManager.PERMISSION_GRANTED

                && ContextCompat.checkSelfPermission( this, Manifest.permission.READ_PHONE_STATE)  != PackageManager.PERMISSION_GRANTED
        ) {

                    //newdisclosure
                    LayoutLokalizacjaDisclosure.setVisibility(View.VISIBLE);
                    // Reached only when all four checked permissions are missing; a grant of any
                    // one of them keeps the disclosure hidden.
                    ZamknijDisclosure.setEnabled(true);
                    ZgodzSieDisclosure.setEnabled(true);
                    //newdisclosure



        }


        // Started with plain startService whatever the Android version, and only when no instance
        // is listed as running.
        if (!isServiceRunning(RefreshLocationBackgroundService.class)) //nie ma tego serwisu
        {
            Intent intentService = new Intent(getApplicationContext(), RefreshLocationBackgroundService.class);
            startService(intentService);
        }


    }


    /**
     * Opens the help overlay at card 1 from the action-bar help item. CzySamouczekOtwarty keeps a
     * second tap from resetting the card while the overlay is already open.
     */
    public void PokazSamouczek()
    {
        runOnUiThread(() -> {

            if(!CzySamouczekOtwarty) {

                CzySamouczekOtwarty = true;
                CloseHelpButton.setEnabled(true);

            ////POKAZUJE PIERWSZA KARTE SAMOUCZKA
            SamuczekKarta =1;
        // Card 1 content: welcome icon and texts, the first bullet grey and the other three blue.
        // The grey bullet always marks the current card.
        HelpImage.setImageDrawable(getDrawable(R.drawable.baseline_account_box_24));
        HelpTitleText.setText(getString(R.string.help_welcome));
        HelpText.setText(getString(R.string.help_welcome_text));
        HelpBulletImage1.setBackground(getDrawable(R.drawable.circle_background_light_grey));
        HelpBulletImage2.setBackground(getDrawable(R.drawable.circle_background_light_blue));
        HelpBulletImage3.setBackground(getDrawable(R.drawable.circle_background_light_blue));
        HelpBulletImage4.setBackground(getDrawable(R.drawable.circle_background_light_blue));
        ////////////////////////////

        HelpLayout.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.FadeIn)
                .duration(300)
                .repeat(0)
                .playOn(HelpLayout);
    }
        });
    }
    /**
     * On first launch, when SAMOUCZEKCZYTANY is not TAK, shows the help overlay at card 1;
     * otherwise it keeps the overlay hidden with its close button disabled. Unlike PokazSamouczek,
     * it shows the layout without a fade.
     */
    public void CzyPokazacSamouczekNaStarcie() {


        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",Context.MODE_PRIVATE);
        // Any value other than TAK, including a missing key, counts as not yet read.
        if (sharedPref.getString("SAMOUCZEKCZYTANY","").equals("TAK")) {
            runOnUiThread(() -> {
                HelpLayout.setVisibility(View.INVISIBLE);
                CzySamouczekOtwarty = false;
                CloseHelpButton.setEnabled(false);

            });


        }
        else {

            runOnUiThread(() -> {

                CzySamouczekOtwarty = true;
                CloseHelpButton.setEnabled(true);
                ////POKAZUJE PIERWSZA KARTE SAMOUCZKA
                SamuczekKarta =1;
                HelpImage.setImageDrawable(getDrawable(R.drawable.baseline_account_box_24));
                HelpTitleText.setText(getString(R.string.help_welcome));
                HelpText.setText(getString(R.string.help_welcome_text));
                HelpBulletImage1.setBackground(getDrawable(R.drawable.circle_background_light_grey));
                HelpBulletImage2.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage3.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage4.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                ////////////////////////////

                HelpLayout.setVisibility(View.VISIBLE);
            });

        }

    }

    /**
     * Advances one card, 1 to 2 to 3 to 4, and does nothing on card 4. The old content animates
     * out for 300 ms, then a delayed task swaps icon, title, text and bullet colours and animates
     * them in, so the swap happens while the content is hidden.
     */
    public void SamouczekSwipeLeft()
    {
        if(SamuczekKarta == 1)
        {
            // The card number changes at once, before the animation ends, so a quick second swipe
            // continues from the new card.
            SamuczekKarta = 2;

            YoYo.with(Techniques.FlipOutY)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpImage);

            YoYo.with(Techniques.FadeOut)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpTitleText);

            YoYo.with(Techniques.SlideOutLeft)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpText);


            // Runs after the 300 ms out-animation, on the main thread where this Handler was
            // created; the new card's bullet turns grey.
            new Handler().postDelayed(() -> {

                HelpImage.setImageDrawable(getDrawable(R.drawable.call_for_help_24));
                HelpTitleText.setText(getString(R.string.help_if_help_needed));
                HelpText.setText(getString(R.string.help_if_help_needed_text));

                YoYo.with(Techniques.FlipInY)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpImage);

                YoYo.with(Techniques.FadeIn)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpTitleText);

                YoYo.with(Techniques.SlideInRight)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpText);

                HelpBulletImage1.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage2.setBackground(getDrawable(R.drawable.circle_background_light_grey));
                HelpBulletImage3.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage4.setBackground(getDrawable(R.drawable.circle_background_light_blue));

            }, 300);

        }
        else if(SamuczekKarta == 2)
        {
            // Card 2 to card 3, the permissions card; the third bullet becomes the grey one.
            SamuczekKarta = 3;

            YoYo.with(Techniques.FlipOutY)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpImage);

            YoYo.with(Techniques.FadeOut)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpTitleText);

            YoYo.with(Techniques.SlideOutLeft)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpText);

            new Handler().postDelayed(() -> {

                HelpImage.setImageDrawable(getDrawable(R.drawable.baseline_gps_fixed_24));
                HelpTitleText.setText(getString(R.string.help_permissions_title));
                HelpText.setText(getString(R.string.help_permissions_text));

                YoYo.with(Techniques.FlipInY)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpImage);

                YoYo.with(Techniques.FadeIn)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpTitleText);

                YoYo.with(Techniques.SlideInRight)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpText);

                HelpBulletImage1.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage2.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage3.setBackground(getDrawable(R.drawable.circle_background_light_grey));
                HelpBulletImage4.setBackground(getDrawable(R.drawable.circle_background_light_blue));

            }, 300);

        }
        else if(SamuczekKarta == 3)
        {

            // Card 3 to card 4, the settings card and the last one; a further left swipe is
            // ignored.
            SamuczekKarta = 4;

            YoYo.with(Techniques.FlipOutY)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpImage);

            YoYo.with(Techniques.FadeOut)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpTitleText);

            YoYo.with(Techniques.SlideOutLeft)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpText);

            new Handler().postDelayed(() -> {

                HelpImage.setImageDrawable(getDrawable(R.drawable.settings_24));
                HelpTitleText.setText(getString(R.string.help_settings_title));
                HelpText.setText(getString(R.string.help_settings_text));

                YoYo.with(Techniques.FlipInY)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpImage);

                YoYo.with(Techniques.FadeIn)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpTitleText);

                YoYo.with(Techniques.SlideInRight)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpText);

                HelpBulletImage1.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage2.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage3.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage4.setBackground(getDrawable(R.drawable.circle_background_light_grey));

            }, 300);

        }
    }

    /**
     * Mirror of SamouczekSwipeLeft that goes back one card and does nothing on card 1. The slides
     * run in the opposite direction, so the text seems to come in from the left.
     */
    public void SamouczekSwipeRight()
    {
        if(SamuczekKarta == 2)
        {
            // Card 2 back to card 1; the bullet colours return to the welcome card's pattern.
            SamuczekKarta = 1;

            YoYo.with(Techniques.FlipOutY)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpImage);

            YoYo.with(Techniques.FadeOut)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpTitleText);

            YoYo.with(Techniques.SlideOutRight)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpText);


            new Handler().postDelayed(() -> {

                HelpImage.setImageDrawable(getDrawable(R.drawable.baseline_account_box_24));
                HelpTitleText.setText(getString(R.string.help_welcome));
                HelpText.setText(getString(R.string.help_welcome_text));

                YoYo.with(Techniques.FlipInY)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpImage);

                YoYo.with(Techniques.FadeIn)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpTitleText);

                YoYo.with(Techniques.SlideInLeft)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpText);

                HelpBulletImage1.setBackground(getDrawable(R.drawable.circle_background_light_grey));
                HelpBulletImage2.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage3.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage4.setBackground(getDrawable(R.drawable.circle_background_light_blue));

            }, 300);

        }
        else if(SamuczekKarta == 3)
        {
            // Card 3 back to card 2, the help-call card.
            SamuczekKarta = 2;

            YoYo.with(Techniques.FlipOutY)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpImage);

            YoYo.with(Techniques.FadeOut)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpTitleText);

            YoYo.with(Techniques.SlideOutRight)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpText);

            new Handler().postDelayed(() -> {

                HelpImage.setImageDrawable(getDrawable(R.drawable.call_for_help_24));
                HelpTitleText.setText(getString(R.string.help_if_help_needed));
                HelpText.setText(getString(R.string.help_if_help_needed_text));

                YoYo.with(Techniques.FlipInY)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpImage);

                YoYo.with(Techniques.FadeIn)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpTitleText);

                YoYo.with(Techniques.SlideInLeft)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpText);

                HelpBulletImage1.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage2.setBackground(getDrawable(R.drawable.circle_background_light_grey));
                HelpBulletImage3.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage4.setBackground(getDrawable(R.drawable.circle_background_light_blue));

            }, 300);

        }
        else if(SamuczekKarta == 4)
        {
            // Card 4 back to card 3, the permissions card.
            SamuczekKarta = 3;

            YoYo.with(Techniques.FlipOutY)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpImage);

            YoYo.with(Techniques.FadeOut)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpTitleText);

            YoYo.with(Techniques.SlideOutRight)
                    .duration(300)
                    .repeat(0)
                    .playOn(HelpText);

            new Handler().postDelayed(() -> {

                HelpImage.setImageDrawable(getDrawable(R.drawable.baseline_gps_fixed_24));
                HelpTitleText.setText(getString(R.string.help_permissions_title));
                HelpText.setText(getString(R.string.help_permissions_text));

                YoYo.with(Techniques.FlipInY)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpImage);

                YoYo.with(Techniques.FadeIn)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpTitleText);

                YoYo.with(Techniques.SlideInLeft)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpText);

                HelpBulletImage1.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage2.setBackground(getDrawable(R.drawable.circle_background_light_blue));
                HelpBulletImage3.setBackground(getDrawable(R.drawable.circle_background_light_grey));
                HelpBulletImage4.setBackground(getDrawable(R.drawable.circle_background_light_blue));

            }, 300);

        }
    }


    /**
     * Downloads the privacy policy page, flattens one section of it into plain text with line
     * breaks, and caches that text under POLITYKAPRYWATNOSCI for the privacy button. When the
     * download or parse fails, any text cached earlier stays in place.
     */
    public void PobierzPolitykePrywatnosci()
    {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        HttpUrl url = HttpUrl.parse("https://provider.example/polityka-prywatnosci/");
        // Both callbacks run on an OkHttp worker thread; they touch only preferences, never views.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            // A network failure is ignored, so the privacy button keeps whatever was cached
            // before, possibly nothing.
            @Override
            public void onFailure(final Call call, IOException e) {
            }
            @Override
            public void onResponse(final Call call, final Response privacy_response) throws IOException {
                // string() reads the whole body at once; a null body makes requireNonNull throw
                // here, before the try.
                String bodyString = Objects.requireNonNull(privacy_response.body()).string();
                try {
                    Document document = Jsoup.parse(bodyString);
                    // selectFirst returns null when the section is absent. The next select then
                    // throws NullPointerException, which the catch below logs, and nothing is
                    // stored.
                    Element title = document.selectFirst("div.elementor-element-e6d6068");

                    // Literal "\n" markers survive text() and are turned into real line breaks below
                    title.select("h2").append("\\n\\n");
                    // The markers are added per element type: a heading gets one before and two
                    // after, an h5 two on each side, and a paragraph one after.
                    title.select("h5").append("\\n\\n");
                    title.select("h2").prepend("\\n");
                    title.select("h5").prepend("\\n\\n");
                    title.select("p").append("\\n");

                    // text() flattens the section into one line that still holds the literal
                    // markers, and replaceAll turns each one into a real newline. For example,
                    // <h2>Title</h2><p>Body</p> gives a newline, Title, two newlines, a space,
                    // Body and a final newline. clean with no allowed tags then drops any markup
                    // that is left.
                    String cleaned = Jsoup.clean(title.text().trim().replaceAll("\\\\n", "\n"), "", Whitelist.none(), new Document.OutputSettings().prettyPrint(false));
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();

                    // Read by the privacy button listener in onCreate; apply is enough because the
                    // button reads the in-memory value.
                    editor.putString("POLITYKAPRYWATNOSCI", cleaned);

                    editor.apply();

                } catch (NullPointerException npex){

                    Log.d("NPEX", "Problem z PP");

                }

                // Closes the body once the string has been read.
                Objects.requireNonNull(privacy_response.body()).close();
            }
        });
    }

    /**
     * Central activation check. It cancels any user-code countdown and branches on
     * APLIKACJAAKTYWOWANA. TAK hides the login layout and, 3000 ms after starting discovery,
     * begins a one-second loop that watches the flags. NIE or a missing key resets the login
     * layout and, 3000 ms after discovery starts, requests a code or shows a retry state. If
     * device_authorization_endpoint is still null when the wait ends, the server is treated as
     * unreachable.
     */
    public void CzyZapisanoUserCode()
    {

        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

        // Cancelled first, so an old countdown cannot call back into this method while a new code
        // is on its way.
        if(zegarUserCode != null)
        {
            zegarUserCode.cancel();
        }

        if(sharedPref.contains("APLIKACJAAKTYWOWANA")) {
            String aplikacjaaktywowana = sharedPref.getString("APLIKACJAAKTYWOWANA", "");
            if(aplikacjaaktywowana.equals("TAK")) {
                CzyAplikacjaAktywowana = true;
                // Activated apps never see the login layout; the bottom-navigation screens behind
                // it become reachable.
                LayoutLogowania.setVisibility(View.INVISIBLE);

                // Discovery runs again on every check. In this branch its result is only tested
                // through device_authorization_endpoint being non-null.
                GetValnoViaServerConfiguration();

                // A Handler created on the main thread, so the check and the loop below run on the
                // UI thread and may change views.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        // A null endpoint after 3000 ms means discovery failed or has not answered
                        // yet; the error dialog's OK button runs this method again.
                        if(device_authorization_endpoint != null)
                        {
                            // On each tick the flags are reread. TAK with CZYTOKENSWIEZY NIE
                            // starts the token service through OdswiezTokeny. NIE stops the token
                            // service and puts the login screen back. A value that is neither
                            // leaves the state unchanged.
                            activation_and_token_runnable = new Runnable() {
                                @Override
                                public void run() {
                                    String aplikacjaaktywowana = sharedPref.getString("APLIKACJAAKTYWOWANA", "");
                                    if (aplikacjaaktywowana.equals("TAK")) {
                                        CzyAplikacjaAktywowana = true;

                                        String czytokenswiezy = sharedPref.getString("CZYTOKENSWIEZY", "");
                                        // A fresh token needs no action. Because the flag is read
                                        // every second, a NIE makes OdswiezTokeny run on each tick
                                        // until something writes TAK again.
                                        if(czytokenswiezy.equals("TAK")) {
                                            CzyTokenSwiezy = true;
                                        }
                                        else if(czytokenswiezy.equals("NIE"))
                                        {
                                            CzyTokenSwiezy = false;
                                            timerTokena = "0";

                                            OdswiezTokeny();
                                        }
                                    }
                                    else if(aplikacjaaktywowana.equals("NIE")) {
                                        // The app was deactivated while this screen was open, for
                                        // example by a refresh answered with HTTP 400 in
                                        // OdswiezTokenyNaStart. The login layout is reset exactly
                                        // as in the outer NIE branch.
                                        CzyAplikacjaAktywowana = false;

                                        if(isServiceRunning(RefreshTokenBackgroundService.class)) {
                                            stopService(new Intent(getApplicationContext(), RefreshTokenBackgroundService.class));
                                            Log.d("ZATRZYMANO_SERVICE", "ZATRZYMANO");
                                        }

                                        LayoutLogowania.setVisibility(View.VISIBLE);

                                        PobieramKodAktywacjiText.setVisibility(View.VISIBLE);
                                        PobieramKodAktywacjiText.setAlpha(1.0f);

                                        CzekamNaAktywacjeImage.setAlpha(0.0f);
                                        ActivationInfoText.setAlpha(0.0f);
                                        ActivationInfoText.setText(getString(R.string.activate_app_opis));
                                        PobierzKodPonownieButton.setAlpha(0.0f);

                                        ActivateButton.setEnabled(true);
                                        SignInButton.setEnabled(true);
                                        ReadPrivacyPolicyButton.setEnabled(true);

                                        PobierzKodPonownieButton.setEnabled(false);
                                        CzyAplikacjaAktywowana = false;

                                        // Online, the same discovery-then-3000-ms sequence runs as
                                        // in the outer branch, ending in a code request or the
                                        // retry state.
                                        if(isOnline(StartActivity.this)) {

                                            GetValnoViaServerConfiguration();

                                            new Handler().postDelayed(() -> {
                                                if (device_authorization_endpoint != null) {

                                                    GetValnoViaDeviceCodeRequest();
                                                } else {

                                                    // No endpoint after the wait: the loading text is
                                                    // hidden, only the fetch-again button and a message
                                                    // stay visible, and the other three buttons are
                                                    // disabled.
                                                    PobieramKodAktywacjiText.setVisibility(View.INVISIBLE);

                                                    YoYo.with(Techniques.FadeIn)
                                                            .duration(600)
                                                            .repeat(0)
                                                            .playOn(PobierzKodPonownieButton);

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

                                                    ActivationInfoText.setText(getString(R.string.this_take_to_long_time));

                                                    YoYo.with(Techniques.FadeIn)
                                                            .duration(300)
                                                            .repeat(0)
                                                            .playOn(ActivationInfoText);

                                                    PobierzKodPonownieButton.setEnabled(true);

                                                    ActivateButton.setEnabled(false);
                                                    SignInButton.setEnabled(false);
                                                    ReadPrivacyPolicyButton.setEnabled(false);
                                                }
                                            }, 3000);

                                        }
                                        else if(!isOnline(StartActivity.this)) {

                                            // The loop is removed first so that it cannot fire
                                            // again before the process ends.
                                            if(activation_and_token_handler != null) {

                                                activation_and_token_handler.removeMessages(0);
                                                activation_and_token_handler.removeCallbacks(activation_and_token_runnable);

                                            }

                                            // Offline: relaunch the start screen in a fresh task and end the process
                                            Intent mStartActivity = new Intent(getApplicationContext(), StartActivity.class);
                                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            getApplicationContext().startActivity(mStartActivity);
                                            // The relaunch intent is sent before exit(0), so the
                                            // system starts the activity again after this process
                                            // has ended.
                                            Runtime.getRuntime().exit(0);

                                        }
                                    }

                                    // The loop reschedules itself only while activation holds;
                                    // once NIE is read it stops after that tick.
                                    if (CzyAplikacjaAktywowana) {
                                        activation_and_token_handler.postDelayed(this, 1000);
                                    }
                                }

                            };

                            if (activation_and_token_handler != null) {
                                // Removing every callback on the earlier handler keeps an older
                                // loop from running alongside the new one when this method is
                                // called again.
                                activation_and_token_handler.removeCallbacksAndMessages(null);
                            }
                            activation_and_token_handler = new Handler();
                            // The first tick runs at once and later ones follow every 1000 ms.
                            activation_and_token_handler.post(activation_and_token_runnable);
                        }
                        else {
                            // The error dialog's OK button runs CzyZapisanoUserCode again, so the
                            // user can keep retrying discovery.
                            StartActivity.this.runOnUiThread(() -> {

                                ShowServerErrorDialog();

                            });
                        }
                    }
                }, 3000);

            }

            else if(aplikacjaaktywowana.equals("NIE")) {

                // Explicit NIE: the token service is stopped first, so no refresh runs for a
                // deactivated app.
                if(isServiceRunning(RefreshTokenBackgroundService.class)) {
                    stopService(new Intent(getApplicationContext(), RefreshTokenBackgroundService.class));
                    Log.d("ZATRZYMANO_SERVICE", "ZATRZYMANO");
                }

                CzyAplikacjaAktywowana = false;

                // The login layout covers the main screens until activation succeeds.
                LayoutLogowania.setVisibility(View.VISIBLE);

                PobieramKodAktywacjiText.setVisibility(View.VISIBLE);
                PobieramKodAktywacjiText.setAlpha(1.0f);

                CzekamNaAktywacjeImage.setAlpha(0.0f);
                ActivationInfoText.setAlpha(0.0f);
                ActivationInfoText.setText(getString(R.string.activate_app_opis));
                PobierzKodPonownieButton.setAlpha(0.0f);

                // The buttons are enabled while still transparent; they only become visible when
                // GetValnoViaDeviceCodeRequest fades them in.
                ActivateButton.setEnabled(true);
                SignInButton.setEnabled(true);
                ReadPrivacyPolicyButton.setEnabled(true);

                PobierzKodPonownieButton.setEnabled(false);
                CzyAplikacjaAktywowana = false;

                // Discovery result is checked after a fixed 3000 ms, not through the callback.
                GetValnoViaServerConfiguration();

                // A non-null endpoint after 3000 ms means discovery succeeded and a code can be
                // requested; otherwise the retry state is shown.
                new Handler().postDelayed(() -> {
                    if (device_authorization_endpoint != null) {

                        GetValnoViaDeviceCodeRequest();
                    } else {

                        PobieramKodAktywacjiText.setVisibility(View.INVISIBLE);

                        YoYo.with(Techniques.FadeIn)
                                .duration(600)
                                .repeat(0)
                                .playOn(PobierzKodPonownieButton);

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

                        ActivationInfoText.setText(getString(R.string.this_take_to_long_time));

                        YoYo.with(Techniques.FadeIn)
                                .duration(300)
                                .repeat(0)
                                .playOn(ActivationInfoText);

                        PobierzKodPonownieButton.setEnabled(true);

                        ActivateButton.setEnabled(false);
                        SignInButton.setEnabled(false);
                        ReadPrivacyPolicyButton.setEnabled(false);
                    }
                }, 3000);
            }

        }
        else {

            // A missing key means first launch or cleared data; it is handled the same way as NIE.
            if(!sharedPref.contains("APLIKACJAAKTYWOWANA")) {

                if(isServiceRunning(RefreshTokenBackgroundService.class)) {
                    stopService(new Intent(getApplicationContext(), RefreshTokenBackgroundService.class));
                    Log.d("ZATRZYMANO_SERVICE", "ZATRZYMANO");
                }

                LayoutLogowania.setVisibility(View.VISIBLE);

                PobieramKodAktywacjiText.setVisibility(View.VISIBLE);
                PobieramKodAktywacjiText.setAlpha(1.0f);

                CzekamNaAktywacjeImage.setAlpha(0.0f);
                ActivationInfoText.setAlpha(0.0f);
                ActivationInfoText.setText(getString(R.string.activate_app_opis));
                PobierzKodPonownieButton.setAlpha(0.0f);

                ActivateButton.setEnabled(true);
                SignInButton.setEnabled(true);
                ReadPrivacyPolicyButton.setEnabled(true);

                PobierzKodPonownieButton.setEnabled(false);
                CzyAplikacjaAktywowana = false;

                GetValnoViaServerConfiguration();

                new Handler().postDelayed(() -> {
                // Same decision as in the NIE branch: request a code, or show the retry state with
                // only the fetch-again button.
                if (device_authorization_endpoint != null) {

                        GetValnoViaDeviceCodeRequest();
                    } else {

                        PobieramKodAktywacjiText.setVisibility(View.INVISIBLE);

                        YoYo.with(Techniques.FadeIn)
                                .duration(600)
                                .repeat(0)
                                .playOn(PobierzKodPonownieButton);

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

                        ActivationInfoText.setText(getString(R.string.this_take_to_long_time));

                        YoYo.with(Techniques.FadeIn)
                                .duration(300)
                                .repeat(0)
                                .playOn(ActivationInfoText);

                        PobierzKodPonownieButton.setEnabled(true);

                        ActivateButton.setEnabled(false);
                        SignInButton.setEnabled(false);
                        ReadPrivacyPolicyButton.setEnabled(false);
                    }
                }, 3000);

            }
        }

    }

    /**
     * Startup check, run from every onResume and from the no-net dialog's OK button. Online and
     * activated, it refreshes tokens and starts the token service if needed. Online in any state,
     * it reruns the activation check unless a code with ten or more seconds left is on screen.
     * Offline, it hides the login layout and may show the no-net dialog. In all cases it collects
     * device data and creates CZYWLACZONESLEDZENIE.
     */
    public void TestyWstepne(){

        String ZmiennaAktywowania;
        //POBIERAMY ZAPAMIĘTANE PARAMETRY
        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

        // An empty string when the key is missing, which every comparison below treats as not
        // activated.
        ZmiennaAktywowania = sharedPref.getString("APLIKACJAAKTYWOWANA", "");

        //TESTUJEMY CZY DZIAŁA INTERNET
        if (isOnline(this)) {
            //JEŚLI APLIKACJA JEST AKTYWOWANA
            if (ZmiennaAktywowania.equals("TAK")) {

                //METODA ODŚWIEŻAJĄCA TOKENY W SESJI
                OdswiezTokenyNaStart();

                //JEŚLI TOKEN JEST ŚWIEŻY I NIE ODPALILIŚMY JESZCZE BACKGROUND SERVICE
                if (sharedPref.getString("CZYTOKENSWIEZY", "").equals("TAK") && !isServiceRunning(RefreshTokenBackgroundService.class)) {

                    //ODŚWIEŻ TOKENY W TLE
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    // Reached only when CZYTOKENSWIEZY already reads TAK. OdswiezTokenyNaStart has
                    // only enqueued its request, so this sees the freshness flag from before that
                    // refresh finishes.
                    editor = sharedPref.edit();
                    // ODPAL_BACKGROUND_SERVICE is set to TAK before each start of the token
                    // service.
                    editor.putString("ODPAL_BACKGROUND_SERVICE", "TAK");
                    editor.apply();

                    // Android 8.0 and higher requires a foreground service
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), RefreshTokenBackgroundService.class));
                    } else {
                        startService(new Intent(getApplicationContext(), RefreshTokenBackgroundService.class));
                    }
                }
            }

            //JEŚLI NIE ZAPISALIŚMY WCZEŚNIEJ USERCODE
            if (timerUserCodeInt < 10) {
                // timerUserCodeInt holds the seconds left on the code on screen. With 45 s left
                // the call is skipped and the code stays; with 3 s left, or 0 before any code
                // exists, the check runs. Activated apps also reach the check through the initial
                // 0.
                CzyZapisanoUserCode();
            }

        } else if (!isOnline(this)) {
            // Offline, the login layout is hidden, because no code can be fetched.
            LayoutLogowania.setVisibility(View.INVISIBLE);
            //TESTUJEMY CZY AKTYWOWANA APLIKACJA
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            if (ZmiennaAktywowania.equals("TAK")) {
                // An activated app that already has CZYWLACZONESLEDZENIE stays quiet offline. The
                // dialog appears when that key is missing or when the app is not activated.
                if (!sharedPref.contains("CZYWLACZONESLEDZENIE")) {
                    ShowNoNetDialog();
                }
            } else {
                ShowNoNetDialog();
            }
        }

        //POBIERANIE DANYCH TECHNICZNYCH
        GetTechData();

        //ZAKŁADANIE ZMIENNEJ ŚLEDZENIA LOKALIZACJI
        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        // Created once as false; after that only the tracking methods change it.
        if (!sharedPref.contains("CZYWLACZONESLEDZENIE")) {
            editor = sharedPref.edit();
            editor.putBoolean("CZYWLACZONESLEDZENIE", false);
            // commit writes synchronously, so the key exists before any later read in this pass.
            editor.commit();
            Log.d("STARTAPKI", "ZAŁOŻONO ZMIENNĄ LOKALIZACJI");
        }

    }

    /**
     * Stops the foreground polling loop, starts background location work when tracking is on,
     * marks the app as in background and brings the stored consent flags up to date.
     */
    @Override
    public void onStop() {
        super.onStop();

        //ZATRZYMANIE HANDLERA ODŚWIEŻEJĄCEGO TOKENY W TELEFONIE GDY APKA DZIAŁA W FOREGROUND
        if (this.activation_and_token_handler != null) {
            // removeMessages(0) drops messages with what 0, and removeCallbacks drops the posted
            // loop runnable.
            this.activation_and_token_handler.removeMessages(0);
            this.activation_and_token_handler.removeCallbacks(this.activation_and_token_runnable);
        }

        //SPRAWDZAMY ZMIENNĄ CZY NIE WYŁĄCZONO ŚLEDZENIA
        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        if (sharedPref.contains("CZYWLACZONESLEDZENIE")) {
            // Only a stored true starts background location work; a missing key skips the whole
            // block.
            CzyJestWlaczoneSledzenie = sharedPref.getBoolean("CZYWLACZONESLEDZENIE", false);
            if (CzyJestWlaczoneSledzenie) {

                // From Android 10 background location is a separate permission. Without it the
                // service is not started and the five-permission request is shown instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        //POBIERANIE LOKALIZACJI W TLE
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE", "TAK");
                        editor.apply();
                        ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), RefreshLocationBackgroundService.class));
                    }else{
                        // Background location is not started on this path; a grant takes effect
                        // only at the next onStop.
                        ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, 999);
                    }
                }else{
                    //POBIERANIE LOKALIZACJI W TLE
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    // On versions before 10 the foreground permissions are enough, so the service
                    // starts without the background check.
                    editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE", "TAK");
                    editor.apply();
                    // Android 8.0 and higher requires a foreground service
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), RefreshLocationBackgroundService.class));
                    } else {
                        startService(new Intent(getApplicationContext(), RefreshLocationBackgroundService.class));
                    }

                }

            }
        }

        // From here isAppInForGround returns false until the next onResume.
        isAppInForeGround = false;
        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putString("APKAWTLECZYNIE", "TAK");
        // commit makes APKAWTLECZYNIE = TAK visible synchronously as the activity leaves the
        // screen.
        editor.commit();

        //AKTUALIZUJEMY ZGODĘ NA POBIERANIE LOKALIZACJI
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED){
            //WŁĄCZAMY USTAWIENIA DLA LOKALIZACJI
            CzyJestZgodaNaLokalizacje = true;

            // Grants are copied to preferences. These blocks only ever write true, so a permission
            // revoked in system settings does not clear a stored flag here.
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
            editor.apply();
        }

        //AKTUALIZUJEMY ZGODĘ NA ZAPIS DO PAMIĘCI
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            //WŁĄCZAMY USTAWIENIA DLA ZAPISU
            CzyJestZgodaNaZapis = true;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("ZGODANAZAPIS", CzyJestZgodaNaZapis);
            editor.apply();
        }

        //AKTUALIZUJEMY ZGODĘ NA POBIERANIE LOKALIZACJI
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            //WŁĄCZAMY USTAWIENIA DLA LOKALIZACJI
            CzyJestZgodaNaLokalizacje = true;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
            editor.apply();

        }

        //AKTUALIZUJEMY ZGODĘ NA POBIERANIE LOKALIZACJI
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            //WŁĄCZAMY USTAWIENIA DLA LOKALIZACJI
            CzyJestZgodaNaLokalizacje = true;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
            editor.apply();

        }

    }

    /**
     * Handles a widget launch, runs TestyWstepne, registers the Wear OS listeners and probes for
     * the watch app. One second later, if the consumer service is bound, it sends it either the
     * full settings JSON or a hello message.
     */
    @Override
    public void onResume() {

        // super.onResume runs first, so the intent extras below are read from the activity's
        // current intent.
        super.onResume();

        //ZDARZENIE URUCHOMIENIA APKI Z WIDGETU
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("STARTZWIDGETU")) {

            String Zwidgetu = getIntent().getExtras().getString("STARTZWIDGETU");

            //USUWAMY COMMAND ZE WSTAWKI BY NIE WYKONYWAĆ GO PONOWNIE PRZY SCREEN OFF
            getIntent().removeExtra("STARTZWIDGETU");

            // Only the value TAK starts the widget path. An activated app sends an SOS event;
            // otherwise a toast asks the user to activate first.
            if (Zwidgetu.equals("TAK")) {
                //POBIERAMY ZAPAMIĘTANE PARAMETRY
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                if (sharedPref.contains("APLIKACJAAKTYWOWANA")) {
                    String ZmiennaAktywowania = sharedPref.getString("APLIKACJAAKTYWOWANA", "");
                    if (ZmiennaAktywowania.equals("TAK")) {
                        //TOAST Z WYNIKIEM POKAZUJE SOSCallFromWidget
                        SOSCallFromWidget();
                    }else if(ZmiennaAktywowania.equals("NIE")){
                        //TOAST
                        ShowCustomToast(getResources().getString(R.string.widget_activation_info));
                    }
                }else{
                    //TOAST
                    ShowCustomToast(getResources().getString(R.string.widget_activation_info));
                }
            }
        }


        //TESTY WSTĘPNE
        TestyWstepne();

        //KONIEC USTAWIEŃ ZWIĄZANYCH Z ZAREJESTROWANIEM APLIKACJI I WŁĄCZONYM INTERNETEM


        //LISTENERY WEAR OS
        isAppInForeGround = true;
        // These listeners are removed in onPause, so capability changes and messages are handled
        // only while the activity is resumed.
        Wearable.getCapabilityClient(this).addListener(this, CAPABILITY_WEAROS_APP);
        Wearable.getMessageClient(this).addListener(this);

        //SPRAWDZAMY CZY APKA JEST NA WEAROS
        SprawdzCzyAplikacjaJestNaWearOS();

        //SAMSUNG GALAXY
        new Handler().postDelayed(() -> {
            // The 1000 ms delay gives the bindService call from onCreate time to connect. If it
            // has not connected by then, the watch is recorded as absent.
            if(mIsBound && (mConsumerService!=null)){
                mConsumerService.findPeers();
                // A second 1000 ms wait follows findPeers before anything is sent.
                new Handler().postDelayed(() -> {

                    //SPRAWDZAMY CZY APKA AKTYWOWANA
                    if(sharedPref.contains("APLIKACJAAKTYWOWANA")){

                        //SPRAWDZAMY CZY APKA AKTYWOWANA GDY NIE KOMUNIKAT POJEDYNCZY
                        if(sharedPref.getString("APLIKACJAAKTYWOWANA", "").equals("TAK")){
                            // Same eleven keys, in the same order, that ZweryfikujAplikacjeNaWear
                            // sends and onMessageReceived reads. A missing key is sent as an empty
                            // string.
                            String SamJSONString = "{" +
                                    "\"APLIKACJAAKTYWOWANA\":" + "\"" + sharedPref.getString("APLIKACJAAKTYWOWANA", "") + "\"" + ", " +
                                    "\"TOKEN_ENDPOINT\":" + "\"" + sharedPref.getString("TOKEN_ENDPOINT", "") + "\"" + ", " +
                                    "\"CZYTOKENSWIEZY\":" + "\"" + sharedPref.getString("CZYTOKENSWIEZY", "") + "\"" + ", " +
                                    "\"ID_TOKEN\":" + "\"" + sharedPref.getString("ID_TOKEN", "") + "\"" + ", " +
                                    "\"ACCESS_TOKEN\":" + "\"" + sharedPref.getString("ACCESS_TOKEN", "") + "\"" + ", " +
                                    "\"REFRESH_TOKEN\":" + "\"" + sharedPref.getString("REFRESH_TOKEN", "") + "\"" + ", " +
                                    "\"TOKEN_TYPE\":" + "\"" + sharedPref.getString("TOKEN_TYPE", "") + "\"" + ", " +
                                    "\"KEEPALIVEINTERVAL\":" + "\"" + sharedPref.getString("KEEPALIVEINTERVAL", "") + "\"" + ", " +
                                    "\"TRACKINGINTERVAL\":" + "\"" + sharedPref.getString("TRACKINGINTERVAL", "") + "\"" + ", " +
                                    "\"SOSPHONENUMBER\":" + "\"" + sharedPref.getString("SOSPHONENUMBER", "") + "\"" + ", " +
                                    "\"IDMOBILE\":" + "\"" + sharedPref.getString("IDMOBILE", "") + "\"" +
                                    "}";

                            //WYŚLIJ KOMUNIKAT
                            mConsumerService.findPeers();
                            mConsumerService.sendData(SamJSONString);
                        }else{
                            //WYŚLIJ KOMUNIKAT
                            mConsumerService.findPeers();
                            // Not activated: the watch only gets a hello message and no tokens.
                            mConsumerService.sendData("{\"HELLOGALAXY\":\"0\"}");
                        }

                    }else{
                        //WYŚLIJ KOMUNIKAT
                        mConsumerService.findPeers();
                        // No activation key at all is treated like NIE, so again only the hello
                        // message is sent.
                        mConsumerService.sendData("{\"HELLOGALAXY\":\"0\"}");
                    }
                }, 1000);
            }else{
                //SAMSUNG NIE OBECNY
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                // Marks the watch as absent; OdswiezTokenyNaStart only stores its payload when
                // this reads TAK.
                editor.putString("SAMSUNGWEAROBECNY", "NIE");
                editor.apply();

            }
        }, 1000);


        // Written on every resume, as the counterpart of the TAK that onStop writes.
        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putString("APKAWTLECZYNIE", "NIE");
        editor.commit();

        //AKTUALIZUJEMY ZGODĘ NA POBIERANIE LOKALIZACJI
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED){
            //WŁĄCZAMY USTAWIENIA DLA LOKALIZACJI
            CzyJestZgodaNaLokalizacje = true;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
            editor.apply();
        }

        //AKTUALIZUJEMY ZGODĘ NA ZAPIS DO PAMIĘCI
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            //WŁĄCZAMY USTAWIENIA DLA ZAPISU
            CzyJestZgodaNaZapis = true;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("ZGODANAZAPIS", CzyJestZgodaNaZapis);
            editor.apply();
        }

        //AKTUALIZUJEMY ZGODĘ NA POBIERANIE LOKALIZACJI
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            //WŁĄCZAMY USTAWIENIA DLA LOKALIZACJI
            CzyJestZgodaNaLokalizacje = true;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
            editor.apply();

        }

        //AKTUALIZUJEMY ZGODĘ NA POBIERANIE LOKALIZACJI
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            //WŁĄCZAMY USTAWIENIA DLA LOKALIZACJI
            CzyJestZgodaNaLokalizacje = true;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
            editor.apply();

        }

    }

    /**
     * Unregisters the two Wear OS listeners added in onResume and brings the stored consent flags
     * up to date.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Removed here so that no capability or message callback reaches a paused activity.
        Wearable.getCapabilityClient(this).removeListener(this, CAPABILITY_WEAROS_APP);
        Wearable.getMessageClient(this).removeListener(this);

        //AKTUALIZUJEMY ZGODĘ NA POBIERANIE LOKALIZACJI
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED){
            //WŁĄCZAMY USTAWIENIA DLA LOKALIZACJI
            CzyJestZgodaNaLokalizacje = true;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
            editor.apply();
        }

        //AKTUALIZUJEMY ZGODĘ NA ZAPIS DO PAMIĘCI
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            //WŁĄCZAMY USTAWIENIA DLA ZAPISU
            CzyJestZgodaNaZapis = true;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("ZGODANAZAPIS", CzyJestZgodaNaZapis);
            editor.apply();
        }

        //AKTUALIZUJEMY ZGODĘ NA POBIERANIE LOKALIZACJI
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            //WŁĄCZAMY USTAWIENIA DLA LOKALIZACJI
            CzyJestZgodaNaLokalizacje = true;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
            editor.apply();

        }

        //AKTUALIZUJEMY ZGODĘ NA POBIERANIE LOKALIZACJI
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            //WŁĄCZAMY USTAWIENIA DLA LOKALIZACJI
            CzyJestZgodaNaLokalizacje = true;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
            editor.apply();

        }

    }

    /**
     * Cancels the countdown so that onFinish cannot run on a destroyed screen, then unbinds the
     * consumer service and records it as absent before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (this.zegarUserCode != null) {
            this.zegarUserCode.cancel();
        }

        //SAMSUNG GALAXY
        if(mIsBound){
            // Unbound only when this activity's own bind succeeded, as mIsBound records.
            unbindService(mConnection);
            mIsBound = false;

            //ZAPISUJEMY W TELEFONIE ŻE SAMSUNG NIE OBECNY
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("SAMSUNGWEAROBECNY", "NIE");
            editor.apply();

        }
        super.onDestroy();
    }



    //WEAR OS OBSŁUGA
    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        // Called while resumed when nodes gain or lose the capability. Node choice and the
        // follow-up send take the same path as the startup probe.
        Log.d(TAG, "onCapabilityChanged(): " + capabilityInfo);
        mWearOSNodeWithApp = pickBestNodeId(capabilityInfo.getNodes());
        ZweryfikujAplikacjeNaWear();
    }

    /**
     * Asks for every node with the watch capability, reachable or not (FILTER_ALL). It then runs
     * ZweryfikujAplikacjeNaWear on success and on failure alike, so the stored watch flag is
     * rewritten each time.
     */
    private void SprawdzCzyAplikacjaJestNaWearOS() {
        Log.d(TAG, "checkIfPhoneHasApp()");


        Task<CapabilityInfo> capabilityInfoTask =
                Wearable.getCapabilityClient(this)
                        .getCapability(CAPABILITY_WEAROS_APP, CapabilityClient.FILTER_ALL);

        capabilityInfoTask.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "Capability request succeeded.");
                // An empty node set gives null, which ZweryfikujAplikacjeNaWear records as no
                // watch app.
                mWearOSNodeWithApp = pickBestNodeId(task.getResult().getNodes());
            } else {
                // On failure the flag is written false here and then written again by
                // ZweryfikujAplikacjeNaWear from the current node field.
                Log.d(TAG, "Capability request failed to return any results.");

                //WYŁĄCZAMY USTAWIENIA DLA WEAROS
                CzyAplikacjaJestNaWear = false;

                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("CZYAPKANAWEAROS", CzyAplikacjaJestNaWear);
                editor.apply();
            }

            ZweryfikujAplikacjeNaWear();
        });
    }

    // Zwraca ostatni węzeł ze zbioru i zapamiętuje jego id
    private Node pickBestNodeId(Set<Node> nodes) {
        Log.d(TAG, "pickBestNodeId(): " + nodes);
        Node result = null;
        // When several nodes advertise the capability, the set's iteration order decides which one
        // ends up chosen.
        for (Node node : nodes) {
            result = node;
            wearosNodeId = node.getId();
        }
        return result;
    }

    /**
     * Records whether a watch app exists. When all eleven settings keys are stored, it sends them
     * as JSON to the Wear OS node and, through the consumer service, to the other watch.
     */
    private void ZweryfikujAplikacjeNaWear(){
        //APKA NA WEAROS
        if (mWearOSNodeWithApp != null) {
            Log.d("APKANAWEAROS", "APKA JEST NA WEAROS");

            //WŁĄCZAMY USTAWIENIA DLA WEAROS ŻE APKA JEST NA WEAROS
            CzyAplikacjaJestNaWear = true;

            // The flag is stored before the send, so it reflects the node check even when the
            // settings keys are still missing.
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("CZYAPKANAWEAROS", CzyAplikacjaJestNaWear);
            editor.apply();

            //*****WYSYŁANIE NA WEAROS Z NOWYMI TOKENAMI**********//
            //WYSYŁAMY ŚWIEŻE TOKENY GDY SĄ WSZYSTKIE USTAWIENIA
            if(sharedPref.contains("APLIKACJAAKTYWOWANA") && sharedPref.contains("TOKEN_ENDPOINT") && sharedPref.contains("CZYTOKENSWIEZY")
                    && sharedPref.contains("ID_TOKEN") && sharedPref.contains("ACCESS_TOKEN") && sharedPref.contains("REFRESH_TOKEN")
                    && sharedPref.contains("TOKEN_TYPE") && sharedPref.contains("KEEPALIVEINTERVAL")
                    && sharedPref.contains("TRACKINGINTERVAL") && sharedPref.contains("SOSPHONENUMBER") && sharedPref.contains("IDMOBILE")){
                // A single missing key blocks the whole send, so nothing goes to the watch from
                // here until getAPIConfig has stored the intervals and the SOS number.
                String JsonString = "{" +
                        "\"APLIKACJAAKTYWOWANA\":" + "\"" + sharedPref.getString("APLIKACJAAKTYWOWANA", "") + "\"" + ", " +
                        "\"TOKEN_ENDPOINT\":" + "\"" + sharedPref.getString("TOKEN_ENDPOINT", "") + "\"" + ", " +
                        "\"CZYTOKENSWIEZY\":" + "\"" + sharedPref.getString("CZYTOKENSWIEZY", "") + "\"" + ", " +
                        "\"ID_TOKEN\":" + "\"" + sharedPref.getString("ID_TOKEN","") + "\"" + ", " +
                        "\"ACCESS_TOKEN\":" + "\"" + sharedPref.getString("ACCESS_TOKEN","") + "\"" + ", " +
                        "\"REFRESH_TOKEN\":" + "\"" + sharedPref.getString("REFRESH_TOKEN","") + "\"" + ", " +
                        "\"TOKEN_TYPE\":" + "\"" + sharedPref.getString("TOKEN_TYPE", "") + "\"" + ", " +
                        "\"KEEPALIVEINTERVAL\":" + "\"" + sharedPref.getString("KEEPALIVEINTERVAL", "") + "\"" + ", " +
                        "\"TRACKINGINTERVAL\":" + "\"" + sharedPref.getString("TRACKINGINTERVAL", "") + "\"" + ", " +
                        "\"SOSPHONENUMBER\":" + "\"" + sharedPref.getString("SOSPHONENUMBER", "") + "\"" + ", " +
                        "\"IDMOBILE\":" + "\"" + sharedPref.getString("IDMOBILE", "") + "\"" +
                        "}";

                // Only the payload length is logged, because the payload holds tokens.
                Log.d("JSON STRING DLA WEAROS", "JSON STRING DLA WEAROS: " + JsonString.length() + " znakow");

                // MessageClient sends bytes; UTF-8 matches how onMessageReceived rebuilds the
                // string.
                byte[] JsonStringBytes = JsonString.getBytes(StandardCharsets.UTF_8);

                //WYSYŁAMY NA WEARA WIADOMOŚĆ WRAZ Ze ŚWIEŻYMI TOKENAMI APLIKACJI MOBILNEJ
                sendDataToWearOS(JsonStringBytes);

                //WYSYŁAMY TEŻ DO SAMSUNGA
                if(mIsBound && (mConsumerService!=null)) {
                    // findPeers is called twice: once now and once just before the delayed send.
                    mConsumerService.findPeers();
                    // Posted to the main looper, so the delayed send runs on the main thread
                    // whichever thread reached this point.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        mConsumerService.findPeers();
                        mConsumerService.sendData(JsonString);
                    }, 1000);
                }else{
                    //SAMSUNG NIE OBECNY
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putString("SAMSUNGWEAROBECNY", "NIE");
                    editor.apply();

                }
            }

        } else {
            Log.d("APKANAWEAR", "APKI NIE MA NA WEAROS");

            //WYŁĄCZAMY USTAWIENIA DLA WEAROS ŻE APKI NIE MA NA WEAROS
            CzyAplikacjaJestNaWear = false;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("CZYAPKANAWEAROS", CzyAplikacjaJestNaWear);
            editor.apply();

        }
    }

    /**
     * Implements CheckAppInForeground by returning the field that onResume and onStop set.
     */
    public boolean isAppInForGround() {
        return isAppInForeGround;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Only messages on CAPABILITY_PHONE_APP are read. The payload must hold all eleven keys; a
        // missing one makes getString throw, and then nothing is stored.
        if(messageEvent.getPath().equals(CAPABILITY_PHONE_APP)) {
            // Decoded with the platform default charset, which is UTF-8 on Android and matches the
            // UTF-8 bytes the send paths produce.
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


                // All eleven values go into one editor and one apply, so the file never holds only
                // part of the set.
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

    /**
     * Sends to the remembered node and forgets about it. Success and failure are only logged, so
     * no caller learns whether the watch got the data.
     */
    private void sendDataToWearOS(byte[] JSON_WEAROS){
        if(wearosNodeId!=null){

            Task<Integer> sendMessageTask =
                    Wearable.getMessageClient(getApplicationContext())
                            .sendMessage(wearosNodeId, WEAROS_MESSAGE_PATH, JSON_WEAROS);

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


    /**
     * Looks for a running service whose class name equals serviceClass's. From Android 8,
     * getRunningServices lists only this app's own services, which is all the callers ask about.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Opens the verification page in the embedded web view. verification_uri_complete already
     * carries the user code, so the user only signs in and approves. The activation buttons stay
     * disabled until CloseWebViewOperator.
     */
    public void LoginToValnoViaSerwerOperator() {

        YoYo.with(Techniques.FadeOut).duration(300).repeat(0).playOn(ActivationInfoText);
        YoYo.with(Techniques.FadeOut).duration(300).repeat(0).playOn(ActivateButton);
        YoYo.with(Techniques.FadeOut).duration(300).repeat(0).playOn(SignInButton);
        YoYo.with(Techniques.FadeOut).duration(300).repeat(0).playOn(ReadPrivacyPolicyButton);
        YoYo.with(Techniques.FadeOut).duration(300).repeat(0).playOn(CzekamNaAktywacjeImage);
        YoYo.with(Techniques.FadeIn).duration(600).repeat(0).playOn(ActivationProgressBar);

        // The refresh button dims to 0.3 and is disabled, so no new code can be requested while
        // the page is open.
        RefreshUserCodeButton.setAlpha(0.3f);
        RefreshUserCodeButton.setEnabled(false);

        ActivateButton.setEnabled(false);
        SignInButton.setEnabled(false);
        ReadPrivacyPolicyButton.setEnabled(false);
        PobierzKodPonownieButton.setEnabled(false);

        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        String URLToLoginValnoViaServeString = sharedPref.getString("USER_CODE", "");

        // A new client replaces the old one on each sign-in, so only one set of callbacks is ever
        // attached.
        LoginWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(LoginWebView, url);

                // Only the language part of the default locale is compared; any language other
                // than the two listed loads the page unstyled.
                String languageCode = Locale.getDefault().getLanguage();
                String runJavaScript = "";
                // Restyle and translate the login page; only English and Polish are supported
                if(languageCode.equals("en")){
                    runJavaScript = "$( document ).ready(function() { $('.body-container').css({'margin':'10px 0px 0px 0px', 'padding':'0'}); $('.nav-page').css('display','none'); $('.lead').css('display','none'); $('label').css('display','none'); $('#rememberLabel').css('display','none'); $('#cancelButton').css('display','none'); $('#loginPanelHeading').css('display','none'); $('body').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginPage').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginPageHeader').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginRow').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0','outline':'none'}); $('#loginPanelContainer').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#Username').attr('placeholder','Enter username');$('#Password').attr('placeholder','Enter password'); $('#login-form').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginPanel').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'});  $('#loginPanelBody').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '10px'}); $('#loginButton').css({'width':'100%', 'border-radius':'8px', 'color': '#fff','background-color': '#1C9FCA','border-color':' #1C9FCA','display': 'block !important','text-transform': 'uppercase'}); $('#loginButton').text('SIGN IN');  $('.alert').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('.alert strong').css('display','none'); $('ul').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0','list-style':'none','text-align':'center'}); $('.alert li:contains(\"The Username field is required.\")').text('The Username field is required');$('.alert li:contains(\"The Password field is required.\")').text('The Password field is required'); $('#uccIdentityScopesPanel').css('display','none'); $('#uccApiScopesPanel').css('display','none'); $('#uccDescriptionPanel').css('display','none'); $('#uccRememberConsentPanel').css('display','none'); $('#uccValidationSummary').css('display','none'); $('#uccValidationSummary').css('display','none'); $('#uccButtonsNo').css('display','none'); $('#uccHeader').css('display','block'); $('#uccHeader p').css('display','none'); $('#uccHeader small').css('display','none'); $('#uccHeader h1').css({'font-size':'18px','margin-bottom':'30px','text-align':'center'}); $('#uccHeader h1').text('Northwind Panic Button app is requesting your permission'); $('#uccButtonsYes').text('YES ALLOW'); $('#uccButtonsYes').css({'width':'100%', 'border-radius':'8px', 'color': '#fff','background-color': '#1C9FCA','border-color':' #1C9FCA','display': 'block !important','text-transform': 'uppercase','outline':'none'}); $('.page-device-success .lead').css('display','block'); $('.page-device-success h1').css('display','none'); $('.page-device-success p').css({'font-size':'18px','text-align':'center','font-weight':'bold'}); $('.page-device-success p').text('Thank you! You have successfully authorized the device. Now you may activate the application.');   });";
                }else if(languageCode.equals("pl")){
                    runJavaScript = "$( document ).ready(function() { $('.body-container').css({'margin':'10px 0px 0px 0px', 'padding':'0'}); $('.nav-page').css('display','none'); $('.lead').css('display','none'); $('label').css('display','none'); $('#rememberLabel').css('display','none'); $('#cancelButton').css('display','none'); $('#loginPanelHeading').css('display','none'); $('body').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginPage').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginPageHeader').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginRow').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0','outline':'none'}); $('#loginPanelContainer').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#Username').attr('placeholder','Wpisz login');$('#Password').attr('placeholder','Wpisz hasło'); $('#login-form').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('#loginPanel').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'});  $('#loginPanelBody').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '10px'}); $('#loginButton').css({'width':'100%', 'border-radius':'8px', 'color': '#fff','background-color': '#1C9FCA','border-color':' #1C9FCA','display': 'block !important','text-transform': 'uppercase'}); $('#loginButton').text('ZALOGUJ SIĘ');  $('.alert').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0'}); $('.alert strong').css('display','none'); $('ul').css({'width':'100%','color':'#fff','background-color':' #194161','border': 'none','box-shadow': 'none','margin': '0','padding': '0','list-style':'none','text-align':'center'}); $('.alert li:contains(\"The Username field is required.\")').text('Nazwa Użytkownika jest wymagana');$('.alert li:contains(\"The Password field is required.\")').text('Hasło jest wymagane'); $('#uccIdentityScopesPanel').css('display','none'); $('#uccApiScopesPanel').css('display','none'); $('#uccDescriptionPanel').css('display','none'); $('#uccRememberConsentPanel').css('display','none'); $('#uccValidationSummary').css('display','none'); $('#uccValidationSummary').css('display','none'); $('#uccButtonsNo').css('display','none'); $('#uccHeader').css('display','block'); $('#uccHeader p').css('display','none'); $('#uccHeader small').css('display','none'); $('#uccHeader h1').css({'font-size':'18px','margin-bottom':'30px','text-align':'center'}); $('#uccHeader h1').text('Northwind Panic Button prosi o twoją autoryzację'); $('#uccButtonsYes').text('TAK POZWÓL'); $('#uccButtonsYes').css({'width':'100%', 'border-radius':'8px', 'color': '#fff','background-color': '#1C9FCA','border-color':' #1C9FCA','display': 'block !important','text-transform': 'uppercase','outline':'none'}); $('.page-device-success .lead').css('display','block'); $('.page-device-success h1').css('display','none'); $('.page-device-success p').css({'font-size':'18px','text-align':'center','font-weight':'bold'}); $('.page-device-success p').text('Dziękujemy! Urządzenie zostało autoryzowane w systemie Northwind. Można teraz aktywować aplikację.');   });";
                }

                // onPageFinished fires for every page the flow navigates to, so the same script
                // runs on each of them.
                if (!runJavaScript.isEmpty()) {
                    LoginWebView.evaluateJavascript(runJavaScript, s -> {

                    });
                }

                // The spinner fades out only when the page has loaded.
                YoYo.with(Techniques.FadeOut).duration(500).repeat(0).playOn(ActivationProgressBar);


                // The web view is shown only after the first page has finished, so the layout
                // appears with content already in it.
                LayoutWebView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideInLeft).duration(500).repeat(0).playOn(LoginWebView);
                YoYo.with(Techniques.SlideInRight).duration(500).repeat(0).playOn(CloseWebViewButton);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Only main-frame errors show the dialog; a failed image or script inside the page
                // is ignored.
                if (req.isForMainFrame()) runOnUiThread(() -> {ShowServerErrorDialog(); });
            }

        });


        final Runnable runnable = () -> {
            // JavaScript is enabled just before loading and disabled again in
            // CloseWebViewOperator.
            LoginWebView.getSettings().setJavaScriptEnabled(true);
            // verification_uri_complete is null until a device-code response has arrived.
            LoginWebView.loadUrl(verification_uri_complete);
        };

        // Posted with runOnUiThread because WebView calls have to be made on the UI thread.
        runOnUiThread(runnable);
    }


    /**
     * Slides the web view out, then after the 300 ms animation hides it, clears its cache,
     * disables JavaScript, stops loading and restores the activation buttons.
     */
    public void CloseWebViewOperator(){
        YoYo.with(Techniques.SlideOutRight).duration(300).repeat(0).playOn(LoginWebView);
        YoYo.with(Techniques.SlideOutLeft).duration(300).repeat(0).playOn(CloseWebViewButton);

        new Handler().postDelayed(() -> {
            LayoutWebView.setVisibility(View.INVISIBLE);

            // clearCache(true) also removes cached disk files, so the next sign-in loads the page
            // afresh.
            LoginWebView.clearCache(true);
            LoginWebView.getSettings().setJavaScriptEnabled(false);
            LoginWebView.stopLoading();

            YoYo.with(Techniques.FadeIn).duration(600).repeat(0).playOn(ActivationInfoText);

            YoYo.with(Techniques.SlideInRight).duration(300).repeat(0).playOn(ActivateButton);
            YoYo.with(Techniques.SlideInLeft).duration(300).repeat(0).playOn(SignInButton);
            YoYo.with(Techniques.SlideInLeft).duration(300).repeat(0).playOn(ReadPrivacyPolicyButton);

            RefreshUserCodeButton.setAlpha(1f);
            // The refresh button returns to full opacity and accepts taps again.
            RefreshUserCodeButton.setEnabled(true);

            YoYo.with(Techniques.FadeIn).duration(600).repeat(0).playOn(CzekamNaAktywacjeImage);

            ActivateButton.setEnabled(true);
            SignInButton.setEnabled(true);
            ReadPrivacyPolicyButton.setEnabled(true);

        }, 300);
    }


    /**
     * Reads battery level and charging state from the sticky battery broadcast, plus build values
     * and ANDROID_ID, and stores them for the event builders. It then starts BatteryService if no
     * instance is listed as running.
     */
    public void GetTechData(){

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // registerReceiver with a null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent batteryStatus = getApplicationContext().registerReceiver(null, intentFilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 45 on scale 50 gives round(0.9 × 100) = 90. The float cast is needed
        // because integer division would give 0.
        batteryLevel = Math.round((level / (float) scale) * 100);
        Log.d("Procent baterii: ", String.valueOf(batteryLevel));

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // FULL also counts as charging, so a full device on the charger reports true.
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        Log.d("Ładowanie baterii: ", String.valueOf(isCharging));


        model = Build.MODEL;
        brand = Build.MANUFACTURER;
        osInfo = Build.VERSION.RELEASE;
        // ANDROID_ID is stored as IDMOBILE and becomes the id sent at activation and in every
        // event.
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
        // apply is enough here: the event builders read these values later, through the same
        // in-memory preferences.
        editor.apply();

        // BatteryService is started as a foreground service from Android 8, and with plain
        // startService before that.
        boolean serwisOdczytujacyBaterieTrwa = isServiceRunning(BatteryService.class);
        if(!serwisOdczytujacyBaterieTrwa){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), BatteryService.class));
            else
                startService(new Intent(getApplicationContext(), BatteryService.class));
        }


    }



    /**
     * Fetches the OpenID discovery document asynchronously and copies each endpoint into a field;
     * the token and revocation endpoints are also stored. Callers do not wait for the callback:
     * they check device_authorization_endpoint after a fixed delay.
     */
    public void GetValnoViaServerConfiguration(){

        Log.d("SERVER CONFIG", "Rozpoczynam pobierania konfiguracji servera");

        AuthorizationServiceConfiguration.RetrieveConfigurationCallback retrieveCallback =
                (serviceConfiguration, ex) -> {


                    Log.d("SERVER CONFIG", "Pobieram konfiguracje servera");

                    // A fetch error shows the server dialog, whose OK button runs
                    // CzyZapisanoUserCode again.
                    if (ex != null) {
                        runOnUiThread(this::ShowServerErrorDialog);
                        return;
                    }

                    Log.d("SERVER CONFIG", String.valueOf(serviceConfiguration));

                    try {
                        // AppAuth's toJson keeps the raw document under discoveryDoc. On failure,
                        // discoveryDocument keeps its earlier value and the reads below use that.
                        discoveryDocument = Objects.requireNonNull(serviceConfiguration).toJson().getJSONObject("discoveryDoc");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    serviceConfigurationReuse = serviceConfiguration;

                    // The authorization endpoint comes from the configuration object itself, not
                    // from the raw document.
                    authorization_endpoint = Objects.requireNonNull(serviceConfiguration).authorizationEndpoint;

                    try {
                        // Each endpoint is read in its own try block, so one missing key does not
                        // stop the others from being read.
                        token_endpoint = HttpUrl.parse(discoveryDocument.getString("token_endpoint"));
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        // TOKEN_ENDPOINT is stored so that OdswiezTokenyNaStart can refresh
                        // without running discovery again.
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
                        // commit makes the stored revocation endpoint available synchronously.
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
                        // The device-flow endpoint. If it is absent, the field keeps its old
                        // value, null on first run, and callers fall back to the retry state.
                        device_authorization_endpoint = HttpUrl.parse(discoveryDocument.getString("device_authorization_endpoint"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                };



        Uri discoveryUri = Uri.parse("https://auth.northwind.example/.well-known/openid-configuration");
        // Discovery URL of the identity server; AppAuth fetches it in the background and then
        // calls retrieveCallback.
        AuthorizationServiceConfiguration.fetchFromUrl(discoveryUri, retrieveCallback);
    }

   /**
    * Posts the form-encoded device authorization request. On success it stores and shows the user
    * code, reveals the activation buttons and starts the expiry countdown. Any failure, whether
    * network, error reply or missing field, shows the server dialog.
    */
   public void GetValnoViaDeviceCodeRequest() {

        OkHttpClient client = new OkHttpClient
                .Builder()
                .connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        final HttpUrl endpoint = device_authorization_endpoint;
        // The form content type is set by header on the request.
        Request.Builder b = new Request.Builder().header("content-type", "application/x-www-form-urlencoded").url(endpoint);
        // The scope list is joined with spaces and sent as written, without URL encoding.
        RequestBody body = RequestBody.create(MediaType.parse("input"), "response_type=code&client_id=" + clientID + "&scope=openid offline_access dgd_api profile");
        b.post(body);
        Request r = b.build();

        client.newCall(r).enqueue(new Callback() {
            // Network failures land here on an OkHttp thread, so the dialog is posted to the UI
            // thread.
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

                    // Only invalid_client is checked by name. Any other error reply has no
                    // device_code, so getString throws and the catch shows the same dialog.
                    if (device_authorization_json.has("error") && device_authorization_json.getString("error").equals("invalid_client")) {
                        runOnUiThread(() -> {
                            ShowServerErrorDialog();
                        });

                        device_authorization_response.body().close();
                    }
                    else {

                        Log.i("SUKCES ", "device_authorization_json received");

                        // Required keys: device_code, user_code, verification_uri,
                        // verification_uri_complete, interval and expires_in; a missing one jumps
                        // to the catch.
                        device_code = device_authorization_json.getString("device_code");
                        user_code = device_authorization_json.getString("user_code");
                        verification_uri = HttpUrl.parse(device_authorization_json.getString("verification_uri"));
                        verification_uri_complete = device_authorization_json.getString("verification_uri_complete");
                        token_interval = device_authorization_json.getString("interval");
                        // Lifetime in seconds; it sets the countdown length in
                        // OdliczanieSwiezosciUserCode.
                        user_code_expires_in = device_authorization_json.getInt("expires_in");

                        //Zapis do SharedPreferences CODE'ów
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();

                        // The codes are stored so that later steps can read them from preferences.
                        editor.putString("DEVICE_CODE", device_code);
                        editor.putString("USER_CODE", user_code);
                        editor.apply();

                        //Zamknij Response na wyjściu z REST API
                        device_authorization_response.body().close();

                        // Views change only inside runOnUiThread, because this callback runs on an
                        // OkHttp thread.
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

                            // repeat(-1) keeps the bounce running without end while the activation
                            // screen waits.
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

                            // Enabled only now, together with the fade-in, so the buttons are
                            // never active while invisible on this path.
                            ActivateButton.setEnabled(true);
                            SignInButton.setEnabled(true);
                            ReadPrivacyPolicyButton.setEnabled(true);

                            // Any earlier countdown is stopped, so only the new code's timer
                            // drives onFinish.
                            if (zegarUserCode != null) zegarUserCode.cancel();

                            //Uruchom odliczanie ważności user_code
                            OdliczanieSwiezosciUserCode();
                        });
                    }
                } catch (JSONException exception) {
                    // A malformed reply shows the server dialog; its OK button starts the check
                    // over.
                    runOnUiThread(() -> {
                        ShowServerErrorDialog();
                    });
                    device_authorization_response.body().close();
                }
            }
        });
    }

    /**
     * Starts a countdown over the code's lifetime. It updates the mm : ss label every second and,
     * at zero, hides the code and buttons and runs CzyZapisanoUserCode to fetch a new code.
     */
    public void OdliczanieSwiezosciUserCode() {

        // Example: expires_in 300 gives a 300000 ms timer ticking every 1000 ms. The int product
        // overflows only above 2147483 seconds.
        zegarUserCode = new CountDownTimer(user_code_expires_in*1000, 1000) {


            @Override
            public void onTick(long millisUntilFinished) {

                runOnUiThread(()->{

                    // Whole seconds left, rounded down: 299500 ms shows as 299.
                    timerUserCode = Long.toString(millisUntilFinished/1000);

                    timerUserCodeInt = Integer.parseInt(timerUserCode);

                    // Example: 299 s gives 299 % 60 = 59 seconds and (299 % 3600) / 60 = 4
                    // minutes, shown as 04 : 59. Hours are dropped, so 3700 s shows as 01 : 40.
                    timerTokenaInformacjaSeconds = timerUserCodeInt % 60;
                    timerTokenaInformacjaMinutes = (timerUserCodeInt % 3600) / 60;


                    String mins = String.valueOf(timerTokenaInformacjaMinutes);
                    // Single digits get a leading zero, so the label keeps a fixed width.
                    if (mins.length() == 1) mins = "0" + mins;

                    String secs = String.valueOf(timerTokenaInformacjaSeconds);
                    if (secs.length() == 1) secs = "0" + secs;

                    String daneTimera = mins + " : "+ secs;

                    UsecCodeTimer.setText(daneTimera);

                });

            }

            // Runs on the main thread that started the timer, so views are changed directly.
            public void onFinish() {

                if (zegarUserCode != null) zegarUserCode.cancel();

                // An open login page is closed, since the code it was opened for has expired.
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

                // The spinner returns while the new code is fetched.
                YoYo.with(Techniques.FadeIn)
                        .duration(300)
                        .repeat(0)
                        .playOn(ActivationProgressBar);

                // Starts the check over; for a code that is still not activated, that requests a
                // fresh one.
                CzyZapisanoUserCode();
            }

        }.start();

    }

    /**
     * Public hook that cancels the countdown if one exists.
     */
    public void StopUserCodeTimer() {
        if (zegarUserCode != null) zegarUserCode.cancel();
    }

   /**
    * Polls the token endpoint once with the device_code grant. authorization_pending means the
    * user has not approved yet. Success stores the tokens with commit and calls APIActivation. Any
    * other reply, or a network failure, sets NIE and shows the login layout.
    */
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

                // A network failure deactivates the app and shows the error dialog on the UI
                // thread.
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

                    // Not a final answer: the toast asks the user to finish signing in and press
                    // activate again, and no retry is scheduled automatically.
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

                        // An error reply other than authorization_pending, such as expired_token
                        // or access_denied, has no id_token and falls into the catch.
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
                        // commit writes synchronously on this worker thread before APIActivation
                        // reads the same keys.
                        editor.commit();

                        // Called on the OkHttp thread; APIActivation only reads preferences and
                        // enqueues its own request.
                        APIActivation();

                    }
                } catch (JSONException exception) {

                    // Malformed or error replies deactivate the app and show the login layout
                    // again.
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

    /**
     * Posts the in-memory access_token to the revocation endpoint. Whether the request succeeds or
     * fails, it stops the polling loop and the token refresh service.
     */
    public void RevokujTokeny() {

        OkHttpClient client = new OkHttpClient
                .Builder()
                .connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        // revocation_endpoint comes from the last discovery that finished. WylogujUzytkownika
        // starts a new discovery just before calling this, so it may still hold the earlier value.
        final HttpUrl endpoint = revocation_endpoint;
        Request.Builder b = new Request.Builder().header("content-type", "application/x-www-form-urlencoded").url(endpoint);
        RequestBody body = RequestBody.create(MediaType.parse("input"),
                "token=" + access_token +
                        "&client_id=" + clientID);
        b.post(body);
        final Request r = b.build();

        client.newCall(r).enqueue(new Callback() {
            // Failure and success end the same way: the loop and the token service are stopped.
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

                // The body is read once for the log line; it is still closed below.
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

    /**
     * Hands refreshing to RefreshTokenBackgroundService: sets ODPAL_BACKGROUND_SERVICE to TAK,
     * starts the service if it is not running and shows a toast. Offline, it shows the no-net
     * dialog instead.
     */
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
                    // From Android 8, startForegroundService is used to start the token service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(this,
                                new Intent(getApplicationContext(), RefreshTokenBackgroundService.class));
                    } else {
                        startService(new Intent(getApplicationContext(), RefreshTokenBackgroundService.class));
                    }
                }

                // The toast appears on every call, including each tick of the polling loop that
                // sees stale tokens.
                ShowCustomToast(getResources().getString(R.string.tokens_refreshed));

            });

        } else {
            runOnUiThread(this::ShowNoNetDialog);
        }
    }

    /**
     * Public entry point for a manual refresh. It acts only while activated, and it also sets
     * ODSWIEZ_TOKENY_NA_ZADANIE to TAK.
     */
    public void OdswiezTokenyNaZadanie() {
        if (CzyAplikacjaAktywowana) {
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("ODSWIEZ_TOKENY_NA_ZADANIE", "TAK");
            editor.apply();
            OdswiezTokeny();
        }
    }

    /**
     * Inflates the action-bar menu that holds the about and help items.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        return true;
    }

    /**
     * The about and help items are handled here; every item still goes to the superclass.
     */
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

    /**
     * Non-cancelable dialog whose OK reruns TestyWstepne, so each dismissal checks the network
     * again and may show the dialog once more.
     */
    public void ShowNoNetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.no_net_connection_title).
                setMessage(R.string.no_net_connection)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_understand, (dialog, which) -> TestyWstepne());
        builder.show();
    }

    /**
     * Non-cancelable dialog whose OK reruns CzyZapisanoUserCode, which repeats discovery and the
     * code request.
     */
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

    /**
     * Two strings joined by a blank line; the negative button opens the website.
     */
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

    /**
     * Opens the site through a chooser. resolveActivity is checked on the plain intent, so nothing
     * starts when no app can open the link.
     */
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

    /**
     * Pins fontScale to 1 and sets scaledDensity to density × 1, so sp sizes render like dp. The
     * configuration is applied to the base context's resources.
     */
    public void adjustFontScale( Configuration configuration) {
        configuration.fontScale = 1f;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);

    }

    /**
     * Counts the device as online only when the active network uses Wi-Fi or cellular transport.
     * It does not check that the network reaches the internet, and an Ethernet-only network counts
     * as offline.
     */
    private boolean isOnline(Activity activity) {

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing service, no active network or no capabilities each count as offline.
        if (connectivityManager == null) return false;

        Network networkInfo = connectivityManager.getActiveNetwork();

        if (networkInfo == null) return false;

        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(networkInfo);

        if (networkCapabilities == null) return false;

        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * When neither coarse nor fine location is granted, it shows an explanation if the system asks
     * for a rationale for both, or else requests coarse, fine and background location with code 1;
     * the flag is stored as false until the result comes in. With either one granted, it stores
     * true and shows a toast.
     */
    public void PytajOPozwolenieNaLokalizacje() {

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            // The explanation needs a rationale for both permissions; when only one has a
            // rationale, the request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    &&  ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                CzyJestZgodaNaLokalizacje = false;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA",CzyJestZgodaNaLokalizacje);
                editor.apply();
                runOnUiThread(new Runnable() {
                    public void run() {
                        ShowPermissionsLocationExplanationDialog();
                    }
                });

            } else {

                // The request is asynchronous: false is written now, and
                // onRequestPermissionsResult overwrites it with the outcome.
                ActivityCompat.requestPermissions(this,new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_BACKGROUND_LOCATION }, MY_PERMISSIONS_REQUEST_LOCALIZATION);
                CzyJestZgodaNaLokalizacje = false;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA",CzyJestZgodaNaLokalizacje);
                editor.commit();

            }
        }

        else {

            // Already granted: the flag is stored as true and a confirmation toast is shown.
            runOnUiThread(new Runnable() {
                public void run() {
                    CzyJestZgodaNaLokalizacje = true;
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("LOKALIZACJAZGODA",CzyJestZgodaNaLokalizacje);
                    editor.commit();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            ShowCustomToast(getResources().getString(R.string.localization_services_was_enabled));
                        }
                    });

                }
            });

        }
    }

    // Request codes: 1 = location, 2 = storage, 3 = all permissions at once
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code updates its own flags. After that, four final checks set flags to true
        // for any permission granted now, whatever the request.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_PERMISSIONS_REQUEST_LOCALIZATION)
        {

            // Only the first result is checked; in both code-1 requests that is coarse location.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                CzyJestZgodaNaLokalizacje = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA",CzyJestZgodaNaLokalizacje);
                editor.apply();
                runOnUiThread(new Runnable() {
                    public void run() {
                        ShowCustomToast(getResources().getString(R.string.localization_services_was_enabled));
                    }
                });
            }

            else

            {
                CzyJestZgodaNaLokalizacje = false;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA",CzyJestZgodaNaLokalizacje);
                editor.commit();
            }

        }



        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
        {

            // Storage requests hold a single permission, so the first result is the whole answer.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                CzyJestZgodaNaZapis = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS",CzyJestZgodaNaZapis);
                editor.commit();
                runOnUiThread(new Runnable() {
                    public void run() {
                        ShowCustomToast(getResources().getString(R.string.save_service_enabled));
                    }
                });


            }

            else
            {
                CzyJestZgodaNaZapis = false;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS",CzyJestZgodaNaZapis);
                editor.commit();
            }

        }

        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION_PACKAGE)
        {

            // Seeded as denied, so a permission missing from the results still reads as denied
            // rather than null.
            Map<String, Integer> perms = new HashMap<String, Integer>();

            perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_DENIED);
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
            perms.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, PackageManager.PERMISSION_DENIED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);

            if(grantResults.length > 0) {
                // The grant checks run inside the loop after each entry and once more after it.
                // Example: with coarse and fine both granted, the location flag is set at the
                // second iteration, and the block after the loop shows the toast once.
                for(int i = 0; i<permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);


                    // perms.get never returns null for these keys, since all five were seeded
                    // above.
                    if ((perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                        CzyJestZgodaNaLokalizacje = true;
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putBoolean("LOKALIZACJAZGODA",CzyJestZgodaNaLokalizacje);
                        editor.commit();
                    }

                    if ((perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                        CzyJestZgodaNaZapis = true;
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putBoolean("ZGODANAZAPIS",CzyJestZgodaNaZapis);
                        editor.commit();

                    }
                }

                // Toasts are posted once per permission type, after the loop.
                if ((perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            CzyJestZgodaNaLokalizacje = true;
                            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putBoolean("LOKALIZACJAZGODA",CzyJestZgodaNaLokalizacje);
                            editor.commit();
                            ShowCustomToast(getResources().getString(R.string.localization_services_was_enabled));
                        }
                    });

                }

                if ((perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            CzyJestZgodaNaZapis = true;
                            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putBoolean("ZGODANAZAPIS",CzyJestZgodaNaZapis);
                            editor.commit();
                            ShowCustomToast(getResources().getString(R.string.save_service_enabled));
                        }
                    });


                }

            }

            else

            {
                // An empty result array, which arrives when the request is interrupted, clears
                // both flags.
                CzyJestZgodaNaLokalizacje = false;
                CzyJestZgodaNaZapis = false;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS",CzyJestZgodaNaZapis);
                editor.putBoolean("LOKALIZACJAZGODA",CzyJestZgodaNaLokalizacje);
                editor.commit();
            }

        }

        // These checks run for every request code, including 999.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            CzyJestZgodaNaLokalizacje = true;
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("LOKALIZACJAZGODA",CzyJestZgodaNaLokalizacje);
            editor.apply();
        }

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            CzyJestZgodaNaZapis = true;
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("ZGODANAZAPIS",CzyJestZgodaNaZapis);
            editor.apply();
        }

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            CzyJestZgodaNaLokalizacje = true;
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("LOKALIZACJAZGODA",CzyJestZgodaNaLokalizacje);
            editor.apply();
        }

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            CzyJestZgodaNaLokalizacje = true;
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("LOKALIZACJAZGODA",CzyJestZgodaNaLokalizacje);
            editor.apply();
        }


    }



    /**
     * The negative button is the one that requests the permissions; the positive button only
     * closes the dialog.
     */
    public void ShowPermissionsLocationExplanationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_location_title).setMessage(R.string.permission_location)
                .setCancelable(false).setPositiveButton(R.string.dialog_close,  new DialogInterface.OnClickListener()
                {public void onClick(DialogInterface dialog, int id){}})
        .setNegativeButton(R.string.i_understand_enable_location, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,	int id) {
                        // Asks again with code 1, so the result is handled by the location branch
                        // of onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(StartActivity.this,new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_BACKGROUND_LOCATION }, MY_PERMISSIONS_REQUEST_LOCALIZATION);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same pattern as PytajOPozwolenieNaLokalizacje for storage: explain when a rationale is
     * wanted, otherwise request with code 2, and store true with a toast when already granted.
     */
    public void PytajOPozwolenieNaZapisNaDysku() {

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                CzyJestZgodaNaZapis = false;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS",CzyJestZgodaNaZapis);
                editor.apply();
                runOnUiThread(new Runnable() {
                    public void run() {
                        ShowZapisPermissionsExplanationDialog();
                    }
                });


            } else {

                // Asynchronous like the location request; the false stored here is replaced when
                // the result arrives.
                ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                CzyJestZgodaNaZapis = false;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS",CzyJestZgodaNaZapis);
                editor.commit();

            }

        }

        else {


            runOnUiThread(new Runnable() {
                public void run() {
                    CzyJestZgodaNaZapis = true;
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("ZGODANAZAPIS",CzyJestZgodaNaZapis);
                    editor.apply();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            ShowCustomToast(getResources().getString(R.string.save_service_enabled));
                        }
                    });

                }
            });


        }
    }



    /**
     * As with the location dialog, the negative button requests storage permission with code 2 and
     * the positive one only closes.
     */
    public void ShowZapisPermissionsExplanationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_save_title).setMessage(R.string.permission_save)
                .setCancelable(false).setPositiveButton(R.string.dialog_close,  new DialogInterface.OnClickListener()
                { public void onClick(DialogInterface dialog, int id){}}
                )
                .setNegativeButton(R.string.i_understand_enable_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,	int id) {
                        ActivityCompat.requestPermissions(StartActivity.this,new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Turns tracking on. With no consent ever stored, it asks for the five permissions. With
     * neither location permission granted now, it asks again. With stored location consent, it
     * records GPS state, sends a GNSS event on a change, marks tracking on, starts or flags
     * RefreshLocationBackgroundService and enables the map. Without stored location consent, it
     * asks for location and, if needed, storage.
     */
    public void WlaczSledzenie()
    {

        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        CzyJestZgodaNaLokalizacje = sharedPref.getBoolean("LOKALIZACJAZGODA",false);
        // The flags are loaded from preferences, so the branches below trust stored consent once a
        // location permission is actually granted.
        CzyJestZgodaNaZapis = sharedPref.getBoolean("ZGODANAZAPIS",false);

        // Both keys missing means consent has never been recorded on this device.
        if (!sharedPref.contains("LOKALIZACJAZGODA") && !sharedPref.contains("ZGODANAZAPIS"))
        {
                ActivityCompat.requestPermissions(this,PERMISSIONS_LOCATION,MY_PERMISSIONS_REQUEST_LOCATION_PACKAGE);
        }



        else {



            // Live permissions are checked before the stored flags are trusted.
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        PERMISSIONS_LOCATION,
                        MY_PERMISSIONS_REQUEST_LOCATION_PACKAGE);
            }


else {



            // Stored storage consent alone lets the code enter this block, but only the location
            // branch starts tracking.
            if (CzyJestZgodaNaLokalizacje || CzyJestZgodaNaZapis) {

                if (CzyJestZgodaNaLokalizacje) {
                    locationTrack = new LocationTrack(this);
                    // GPSWLACZONY holds the last state seen. A change from NIE to usable sends the
                    // GNSSoN event, and the reverse sends GNSSoFF.
                    if (locationTrack.canGetLocation()) {


                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                            GNSSoN();
                        }


                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("GPSWLACZONY", "TAK");
                        editor.apply();
                    }


                    else {
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                            GNSSoFF();
                        }

                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("GPSWLACZONY", "NIE");
                        editor.apply();

                        // GPS is off: after recording NIE, the user is offered the system location
                        // settings.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ShowGPSDisabledSettingsAlert();
                            }
                        });


                    }
                    // The tracker is stopped right after its canGetLocation check.
                    locationTrack.stopListener();

                    CzyJestWlaczoneSledzenie = true;
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("CZYWLACZONESLEDZENIE", CzyJestWlaczoneSledzenie);
                    editor.apply();


                    runOnUiThread(new Runnable() {
                        public void run() {
                            ShowCustomToast(getResources().getString(R.string.tracking_enabled));
                        }
                    });


                    // If the service already runs, only the push flag is set. Otherwise both start
                    // flags are set and the service is started with startService.
                    if (RefreshLocationBackgroundService.RefreshLocationServiceRunning) {

                        CzyJestWlaczoneSledzenie = true;
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH", "TAK");
                        editor.putBoolean("CZYWLACZONESLEDZENIE", CzyJestWlaczoneSledzenie);
                        editor.apply();

                    }
                    else
                    {

                        CzyJestWlaczoneSledzenie = true;
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE", "TAK");
                        editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE_Z_PUSH", "TAK");
                        editor.putBoolean("CZYWLACZONESLEDZENIE", CzyJestWlaczoneSledzenie);
                        editor.apply();

                        Intent LocationServiceIntent = new Intent(getApplicationContext(), RefreshLocationBackgroundService.class);
                        startService(LocationServiceIntent);

                    }

                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    // The map is enabled whenever tracking is switched on through this path.
                    editor.putString("CZYPOKAZYWACMAPE","TAK");
                    editor.apply();



                } else {

                    // Stored location consent is false: ask for location, and for storage too when
                    // that is also missing.
                    PytajOPozwolenieNaLokalizacje();

                    if (!CzyJestZgodaNaZapis) {
                        PytajOPozwolenieNaZapisNaDysku();

                    }

                }


            }

            else
            {
                // Neither stored flag is true: request all five permissions together.
                ActivityCompat.requestPermissions(this,PERMISSIONS_LOCATION,MY_PERMISSIONS_REQUEST_LOCATION_PACKAGE);
            }

        }

    }


    }



    /**
     * Turns tracking off. It updates GPS state as WlaczSledzenie does, stores CZYWLACZONESLEDZENIE
     * as false, posts a tracking-stopped event, clears the start and map flags and stops
     * RefreshLocationBackgroundService.
     */
    public void WylaczSledzenie()
    {

        locationTrack = new LocationTrack(this);
        if (locationTrack.canGetLocation()) {
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                GNSSoN();
            }

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("GPSWLACZONY", "TAK");
            editor.apply();
        }

        else {

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            if (sharedPref.contains("GPSWLACZONY") && sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                GNSSoFF();
            }

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("GPSWLACZONY", "NIE");
            editor.apply();
        }


        // Stored before the event is built, so the flag is already false when the event goes out.
        CzyJestWlaczoneSledzenie = false;
        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putBoolean("CZYWLACZONESLEDZENIE", CzyJestWlaczoneSledzenie);
        editor.apply();


        runOnUiThread(new Runnable() {
            public void run() {
                ShowCustomToast(getResources().getString(R.string.tracking_disabled));
            }
        });


        // TRACKINGSTOPPEDBYAPI present selects TrackingStopped, otherwise TrackingStoppedByUser.
        // The key is removed below, so the next stop defaults to the user path.
        if(sharedPref.contains("TRACKINGSTOPPEDBYAPI"))
        { TrackingStopped();}
        else
        {TrackingStoppedByUser(); }

        // Reuses the editor from the write above; an editor may take more puts and be applied
        // again.
        editor.putBoolean("CZYWLACZONESLEDZENIE", false);
        editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE", "NIE");
        editor.remove("TRACKINGSTOPPEDBYAPI");
        // TRACKINGSTOPPEDBYUSERFORBACKGROUND is set to TAK on every stop, whichever event was
        // sent.
        editor.putString("TRACKINGSTOPPEDBYUSERFORBACKGROUND", "TAK");
        editor.putString("CZYPOKAZYWACMAPE", "NIE");
        editor.apply();

        // The service is stopped only if it is listed as running.
        if (isServiceRunning(RefreshLocationBackgroundService.class)) {
            Intent LocationServiceIntent = new Intent(getApplicationContext(), RefreshLocationBackgroundService.class);
            stopService(LocationServiceIntent);
            Log.d("ZATRZYMANO_SERVICE LOKALIZACYJNY", "ZATRZYMANO LOKALIZACJĘ");
        }


        if (locationTrack!=null) {
            locationTrack.stopListener();
        }

    }



    /**
     * The negative button opens the system location settings; the positive button only closes.
     */
    public void ShowGPSDisabledSettingsAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.gps_not_enabled).setMessage(R.string.do_you_want_enable_gps).setCancelable(false).setPositiveButton(R.string.dialog_close,  new DialogInterface.OnClickListener()
        { public void onClick(DialogInterface dialog, int id){}}
        )
        .setNegativeButton(R.string.understand_enable_gps, new DialogInterface.OnClickListener() {	//Po wciśnięciu przycisku wyłącza menu i wyświetla ekran lokalizacyjny
            public void onClick(DialogInterface dialog,	int id) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        AlertDialog alert = builder.create();
        alert.show(); }

    /**
     * Logs the user out. It stops the countdown, the loop and the token service, sets
     * APLIKACJAAKTYWOWANA to NIE, pushes that state to both watch channels, resets the activation
     * screen, posts a logout event, requests a new code after fresh discovery, and revokes the
     * access token.
     */
    public void WylogujUzytkownika()
    {
        // The countdown is stopped first, so onFinish cannot start its own check in the middle of
        // logout.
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
        // Every assignment of sharedPref in this class opens the same file, so whichever one came
        // last serves here.
        editor = sharedPref.edit();
        editor.putString("APLIKACJAAKTYWOWANA", "NIE");
        editor.putString("TIMERTOKENA", timerTokena);
        editor.apply();

        // Tokens stay in the payload; the only value that differs from the last send is
        // APLIKACJAAKTYWOWANA, now NIE.
        String wiadomosc_datawear_backgroud = "{\"APLIKACJAAKTYWOWANA\":\"" + sharedPref.getString("APLIKACJAAKTYWOWANA", "") + "\", \"TOKEN_ENDPOINT\":\"" + sharedPref.getString("TOKEN_ENDPOINT", "") + "\", \"CZYTOKENSWIEZY\":\"" + sharedPref.getString("CZYTOKENSWIEZY", "") + "\", \"ID_TOKEN\":\"" + sharedPref.getString("ID_TOKEN", "") + "\", \"ACCESS_TOKEN\":\"" + sharedPref.getString("ACCESS_TOKEN", "") + "\", \"REFRESH_TOKEN\":\"" + sharedPref.getString("REFRESH_TOKEN", "") + "\", \"TOKEN_TYPE\":\"" + sharedPref.getString("TOKEN_TYPE", "") + "\", \"KEEPALIVEINTERVAL\":\"" + sharedPref.getString("KEEPALIVEINTERVAL", "") + "\", \"TRACKINGINTERVAL\":\"" + sharedPref.getString("TRACKINGINTERVAL", "") + "\", \"SOSPHONENUMBER\":\"" + sharedPref.getString("SOSPHONENUMBER", "") + "\", \"IDMOBILE\":\"" + sharedPref.getString("IDMOBILE", "") + "\"}";
        // The payload holds tokens, so only its size is logged
        Log.d("JSON STRING DLA WEAROS Z BACKGROUNDU", "JSON STRING DLA WEAROS Z BACKGROUNDU: " + wiadomosc_datawear_backgroud.length() + " B");


        sendDataToWearOS(wiadomosc_datawear_backgroud.getBytes(StandardCharsets.UTF_8));

        // Same two-step findPeers and delayed send as the other watch paths.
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

        // Resets the activation screen on the UI thread. CzyZapisanoUserCode now takes the NIE
        // branch.
        runOnUiThread(() -> {

            ShowCustomToast(getResources().getString(R.string.application_deactivated));

            UserCode.setText("");
            ActivateButton.setAlpha(0);
            SignInButton.setAlpha(0);
            ReadPrivacyPolicyButton.setAlpha(0);
            ActivationProgressBar.setAlpha(1);
            PobieramKodAktywacjiText.setAlpha(1);
            // Clears the view's animation as part of resetting the waiting image.
            CzekamNaAktywacjeImage.clearAnimation();
            CzyZapisanoUserCode();

        });

        // Posted while the tokens are still stored, before the revocation below.
        LoggedOutByTheUser();


        GetValnoViaServerConfiguration();
        // 3000 ms after the new discovery started, a fresh code is requested if the endpoint is
        // known by then.
        Handler handler_lub_wylogowaniu = new Handler();
        handler_lub_wylogowaniu.postDelayed
                (
                        () -> {
                            if (device_authorization_endpoint != null) {
                                GetValnoViaDeviceCodeRequest();
                            }
                        }, 3000L
                );


        // Revocation sends the in-memory access_token.
        RevokujTokeny();

    }

    /**
     * Shows a custom toast view with long duration at the bottom, raised 300 px. It inflates a
     * view, so callers on worker threads wrap it in runOnUiThread.
     */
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

    /**
     * Lets fragments read the in-memory activation flag; it reflects the last check, not a fresh
     * read of preferences.
     */
    public boolean CzyUserZalogowanyFragment()
    {
        return CzyAplikacjaAktywowana;
    }

    /**
     * Same for token freshness, as last set by the loop, PobierzTokeny or OdswiezTokenyNaStart.
     */
    public boolean CzyTokenAktualnyFragment()
    {
        return CzyTokenSwiezy;
    }

    /**
     * Registers this device with the gateway by posting id, push token, hardwareType and osType
     * with the stored bearer token. 201 shows success, starts token refresh and fetches
     * configuration. 409 shows an unauthorised toast. Any other status or a network failure sets
     * NIE and shows the error dialog.
     */
    public void APIActivation()
    {
        if (isOnline(this))
        {
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            String idmobile_activation = sharedPref.getString("IDMOBILE", "");
            String accesstoken_activation = sharedPref.getString("ACCESS_TOKEN", "");
            String tokentype_activation = sharedPref.getString("TOKEN_TYPE", "");
            String pushtoken_activation = sharedPref.getString("FIREBASE_TOKEN", "");



            // If any of the four stored values is empty, nothing is sent and no message is shown,
            // while APLIKACJAAKTYWOWANA stays TAK from PobierzTokeny.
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

                // JSON body; the put calls above throw only for invalid numbers, which these
                // values are not.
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
                        // Network failures are logged, and the app goes back to NIE on the UI
                        // thread.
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
                        // Status 409 leads here.
                        if (activate_api_response.code() != 201 && activate_api_response.code() == 409) {
                            // The work moves to a new thread: preferences are written there, and
                            // UI changes are posted with runOnUiThread.
                            new Thread(() -> {
                                runOnUiThread(() -> {
                                    String toastString = getResources().getString(R.string.urzadzenie_nieautoryzowane);
                                    ShowCustomToast(toastString);
                                });

                                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                                editor = sharedPref.edit();
                                editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                                editor.apply();
                                CzyAplikacjaAktywowana = false;

                                activate_api_response.body().close();

                                // The check starts over with NIE, which requests a new code.
                                runOnUiThread(() -> CzyZapisanoUserCode());

                            }).start();
                        }
                        else if (activate_api_response.code() == 201)
                        {
                            Log.d("AKTYWACJA API POWODZENIE", "AKTYWACJA API POWODZENIE: " + activate_api_response);

                            // The body is closed before the work moves to the new thread, since
                            // nothing more is read from it.
                            activate_api_response.body().close();

                            new Thread(() -> {
                                //Dodajemy informacje o sukcesie
                                runOnUiThread(() -> {
                                    String toastString = getResources().getString(R.string.urzadzenie_autoryzowane_poprawnie);
                                    ShowCustomToast(toastString);
                                    // The login layout is hidden as soon as activation is
                                    // confirmed.
                                    LayoutLogowania.setVisibility(View.INVISIBLE);
                                });

                                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                                editor = sharedPref.edit();
                                // ODPAL_BACKGROUND_SERVICE is set before the token service is
                                // started, as elsewhere in this class.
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
                                        // From Android 8 the token service is started as a
                                        // foreground service.
                                        ContextCompat.startForegroundService(StartActivity.this, backgroundserviceIntent);
                                    }
                                    else
                                        {
                                            startService(backgroundserviceIntent);
                                        }
                                }

                                // The countdown is stopped so that onFinish does not request a new
                                // code after activation.
                                if (zegarUserCode != null) {
                                    zegarUserCode.cancel();
                                }

                                // CzyZapisanoUserCode now takes the TAK branch and starts the
                                // polling loop.
                                runOnUiThread(() -> CzyZapisanoUserCode());

                                // getAPIConfig only reads preferences and enqueues a request, so
                                // calling it from this worker thread is enough.
                                getAPIConfig();


                            }).start();
                        }
                        else
                        {
                            // Any status other than 201 or 409 is a failure.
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
                // Offline: the app goes back to NIE and the no-net dialog appears.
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

    /**
     * Fetches this device's configuration with the stored bearer token. On 200 with all five
     * fields, it stores the intervals, the SOS and alarm numbers, the security code and idMobile,
     * sets ODPAL_KEEPALIVE_BACKGROUND_SERVICE, and sends the full state to both watch channels.
     * Any failure sets NIE and shows the error dialog.
     */
    public void getAPIConfig() {

        //check if mobile device connected to the inernet
        if (isOnline(this)) {
            sharedPref = getApplicationContext().getSharedPreferences
                    ("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

            String access_token = sharedPref.getString("ACCESS_TOKEN", "");
            String token_type = sharedPref.getString("TOKEN_TYPE", "");
            String idMobile = sharedPref.getString("IDMOBILE", "");

            // Without id, token or token type, no request is sent and no message is shown.
            if (idMobile.equals("") == false && access_token.equals("") == false && token_type.equals("") == false) {

                OkHttpClient api_config_request_client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                // idMobile is appended to the query as it is, without encoding.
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
                        // Any status other than 200 counts as a failure, including other 2xx
                        // codes.
                        if (activate_api_response.code() != 200) {
                            Log.d("POBRANIE KONFIGURACJI API NIEPOWODZENIE", "POBRANIE KONFIGURACJI API NIEPOWODZENIE: " + activate_api_response);

                            StartActivity.this.runOnUiThread(() -> {
                                sharedPref = getApplicationContext().getSharedPreferences
                                        ("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

                                editor = sharedPref.edit();
                                editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                                editor.apply();
                                CzyAplikacjaAktywowana = false;

                                // The body is closed on the UI thread together with the dialog.
                                activate_api_response.body().close();
                                ShowServerErrorDialog();
                            });

                        } else {
                            Log.d("POBRANIE KONFIGURACJI API POWODZENIE", "POBRANIE KONFIGURACJI API POWODZENIE: " + activate_api_response);

                            // The body is read once here and then parsed.
                            String api_config_string_response = activate_api_response.body().string();

                            JSONObject api_config_json_response = null;

                            try {
                                api_config_json_response = new JSONObject(api_config_string_response);

                                // If any of the five fields is missing, nothing is stored and no
                                // error is shown. idMobile is read without a has check, so its
                                // absence throws and reaches the catch.
                                if (api_config_json_response.has("keepAliveInterval") && api_config_json_response.has("trackingInterval") && api_config_json_response.has("sosPhoneNumber")
                                        && api_config_json_response.has("securityCode") && api_config_json_response.has("alarmPhones")) {
                                    // getInt also accepts numeric strings; a non-numeric value
                                    // throws into the catch.
                                    keepAliveInterval = api_config_json_response.getInt("keepAliveInterval");
                                    trackingInterval = api_config_json_response.getInt("trackingInterval");
                                    sosPhoneNumber = api_config_json_response.getString("sosPhoneNumber");
                                    securityCode = api_config_json_response.getString("securityCode");
                                    alarmPhones = api_config_json_response.getString("alarmPhones");
                                    StartActivity.this.idMobile = api_config_json_response.getString("idMobile");

                                    Log.d("API_CONFIG", "KEEPALIVEINTERVAL: " + keepAliveInterval);
                                    Log.d("API_CONFIG", "TRACKINGINTERVAL: " + trackingInterval);
                                    Log.d("API_CONFIG", "SOSPHONENUMBER: " + sosPhoneNumber);
                                    // The security code is masked in the log; the other values are
                                    // logged in full.
                                    Log.d("API_CONFIG", "SECURITYCODE: ***");
                                    Log.d("API_CONFIG", "ALARMPHONES: " + alarmPhones);
                                    Log.d("API_CONFIG", "IDMOBILE: " + StartActivity.this.idMobile);


                                    sharedPref = getApplicationContext().getSharedPreferences
                                            ("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

                                    editor = sharedPref.edit();
                                    // Intervals are stored as strings because the watch payload
                                    // reads every key with getString.
                                    editor.putString("KEEPALIVEINTERVAL", String.valueOf(keepAliveInterval));
                                    editor.putString("TRACKINGINTERVAL", String.valueOf(trackingInterval));
                                    editor.putString("SOSPHONENUMBER", String.valueOf(sosPhoneNumber));
                                    editor.putString("SECURITYCODE", String.valueOf(securityCode));
                                    editor.putString("ALARMPHONES", String.valueOf(alarmPhones));
                                    editor.putString("IDMOBILE", String.valueOf(StartActivity.this.idMobile));
                                    editor.putString("ODPAL_KEEPALIVE_BACKGROUND_SERVICE", "TAK");

                                    // commit stores the configuration synchronously before it is
                                    // read back for the watch payload below.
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

                                    // The Wear OS node gets the payload first; the consumer
                                    // service gets it after the one-second delay.
                                    sendDataToWearOS(stringDlaWearOs.getBytes(StandardCharsets.UTF_8));

                                    if (mIsBound && mConsumerService != null) {
                                        mConsumerService.findPeers();
                                        // Zaplanuj wysłanie wiadomości po opóźnieniu 1 sekundy (1000 ms)
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                            mConsumerService.findPeers();
                                            mConsumerService.sendData(stringDlaWearOs);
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
                                // A malformed configuration reply deactivates the app, just as a
                                // failed request does.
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
            // Offline: the app goes back to NIE, the login layout is shown and the no-net dialog
            // appears.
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
        // Posts one event of type 9 with location, cell and device data. The request is sent and
        // forgotten: a failure is ignored, and offline nothing is sent.
        if (isOnline(this)) {
            sharedPref = getSharedPreferences
                    ("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

            String idMobile = sharedPref.getString("IDMOBILE", "");
            String access_token = sharedPref.getString("ACCESS_TOKEN", "");
            String token_type = sharedPref.getString("TOKEN_TYPE", "");
            long longTime = System.currentTimeMillis();
            // Empty when no configuration has been fetched yet; it is sent as
            // assistancePhoneNumber.
            String sosPhoneNumber = "";

            if (sharedPref.contains("SOSPHONENUMBER")) {
                sosPhoneNumber = sharedPref.getString("SOSPHONENUMBER", "");
            }

            // The cell values stay 0 unless all seven keys exist; a partial set is ignored.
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


            // Location fields are filled only with stored consent and a usable tracker; without
            // consent they are zeroed and quality is set to 4.
            if (sharedPref.contains("LOKALIZACJAZGODA")) {
                if (sharedPref.getBoolean("LOKALIZACJAZGODA", false)) {
                    LocationTrack track = new LocationTrack(StartActivity.this);

                    if (track.canGetLocation()) {
                        lon = track.getLongitude();
                        lat = track.getLatitude();
                        speed = track.getSpeed();

                        // The tracker's speed is in m/s; × 3.6 gives km/h, so 10 m/s becomes 36
                        // km/h. Zero and negative values are kept as they are.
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

            // Device data stays empty unless all five keys from GetTechData exist.
            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") &&
                    sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                batteryLevel = sharedPref.getInt("PROCENTBATERII", 0);
                isCharging = sharedPref.getBoolean("LADOWANIEBATERII", false);
                model = sharedPref.getString("MODEL", "");
                brand = sharedPref.getString("MARKA", "");
                osInfo = sharedPref.getString("OSINFO", "");
            }

            // Stops the activity's shared tracker before this method makes its own.
            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            // Without id, token or token type, no event is sent.
            if (idMobile.equals("") == false && access_token.equals("") == false && token_type.equals("") == false) {
                //wysłanie danych lokacji GPS, danychGSM oraz zdarzeniem programowym do API zdarzeń
                OkHttpClient events_api_request_client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                HttpUrl events_api_request_url = HttpUrl.parse("https://api.devicegateway.example/DeviceGatewayDirect/api/events");


                // A second tracker, made only to recheck canGetLocation while the JSON is built;
                // it shadows the field of the same name.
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
                    // Each location value is JSON null unless the tracker can get a location and
                    // consent is stored; quality then falls back to 4.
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
                        // A zero quality is sent as 1.
                        if (quality != 0) {
                            locationJSONObject.put("quality", quality);
                        } else {
                            locationJSONObject.put("quality", 1);
                        }
                    } else {
                        locationJSONObject.put("quality", 4);
                    }

                    if (locationTrack.canGetLocation() && LOKALIZACJAZGODA) {
                        // A zero satellite count is sent as 1.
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

                    // Stops the local tracker once the JSON is built.
                    locationTrack.stopListener();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The events endpoint takes an array; here it holds one event.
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

                        // Success is 201; every outcome is only logged.
                        if (events_api_response.code() != 201) {

                            Log.d("EVENTS LoggedOutByTheUser API NIEPOWODZENIE", "EVENTS LoggedOutByTheUser API NIEPOWODZENIE: " + events_api_response);
                        } else {
                            Log.d("EVENTS LoggedOutByTheUser API POWODZENIE", "EVENTS LoggedOutByTheUser API POWODZENIE: " + events_api_response);
                        }
                        // The body is closed whether or not the status was 201.
                        events_api_response.body().close();
                    }

                    // Network failures are ignored.
                    public void onFailure(final Call call, IOException e) {

                    }
                });

            }

        }
    }

    private void TrackingStopped() {
        // Same event build as LoggedOutByTheUser but with eventType 4. WylaczSledzenie calls it
        // when TRACKINGSTOPPEDBYAPI is set. Offline, it returns at once.
        if (!isOnline(this)) {
            return;
        }
        sharedPref = getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);


        String currentMobileIDString = sharedPref.getString("IDMOBILE", "");
        String android_api_token = sharedPref.getString("ACCESS_TOKEN", "");
        String token_type = sharedPref.getString("TOKEN_TYPE", "");
        String sosPhoneNumber = "";

        long timestampLong = System.currentTimeMillis();


        // Empty when no configuration has been stored yet.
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

        // All seven cell keys must exist, or else every cell value is sent as 0.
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
            // A stored false zeroes the shared fields; a stored true with no usable tracker keeps
            // their earlier values.
            if (sharedPref.getBoolean("LOKALIZACJAZGODA", false)) {
                LocationTrack track = new LocationTrack(this);
                if (track.canGetLocation()) {

                    lon = track.getLongitude();
                    lat = track.getLatitude();
                    speed = track.getSpeed();

                    // Converts m/s to km/h; 5 m/s becomes 18.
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

        // Device data comes from GetTechData's keys; all five must exist.
        if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") &&
                sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
            batteryPercentage = sharedPref.getInt("PROCENTBATERII", 0);
            batteryChargingStatus = sharedPref.getBoolean("LADOWANIEBATERII", false);
            model = sharedPref.getString("MODEL", "");
            brand = sharedPref.getString("MARKA", "");
            osInfo = sharedPref.getString("OSINFO", "");
        }


        // Stops the shared tracker; the event uses its own below.
        if (locationTrack != null) {
            locationTrack.stopListener();
        }

        // Id, token and token type must all be non-empty, or else no event is sent.
        if (!currentMobileIDString.equals("") && !android_api_token.equals("") && !token_type.equals("")) {

            //EVENT 4
            OkHttpClient.Builder builder_events_api_init = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)// connect timeout
                    .readTimeout(30, TimeUnit.SECONDS);// socket timeout

            OkHttpClient client_post = builder_events_api_init.build();

            HttpUrl eventsUrl = HttpUrl.parse("https://apis.gateway.example/DeviceGatewayDirect/api/events");

            // A fresh tracker used only for the canGetLocation checks; it is stopped at the end of
            // the try.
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
                // Consent is read again here, so the JSON uses the stored value at build time.
                if (sharedPref.contains("LOKALIZACJAZGODA")) {
                    LOKALIZACJAZGODA = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                }

                JSONObject location_dict = new JSONObject();
                location_dict.put("timestamp", timestampLong);

                // Without a usable tracker or consent, the location values are sent as JSON null.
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
                    // A zero quality is sent as 1, and quality 4 is sent without location.
                    if (quality != 0)
                        location_dict.put("quality", quality);
                    else
                        location_dict.put("quality", 1);

                } else
                    location_dict.put("quality", 4);

                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    // A zero satellite count is sent as 1; without location the count is null.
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

            // Wrapped in an array, as the events endpoint expects.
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

            // Failures are ignored and responses are only logged, so the caller does not learn the
            // outcome.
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
        // Same as TrackingStopped except for eventType 12. WylaczSledzenie calls it when
        // TRACKINGSTOPPEDBYAPI is absent. Offline, it returns at once.
        if (!isOnline(this)) {
            return;
        }
        sharedPref = getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);


        String currentMobileIDString = sharedPref.getString("IDMOBILE", "");
        String android_api_token = sharedPref.getString("ACCESS_TOKEN", "");
        String token_type = sharedPref.getString("TOKEN_TYPE", "");
        String sosPhoneNumber = "";

        long timestampLong = System.currentTimeMillis();


        // The SOS number is optional; an empty string is sent when it is missing.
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

        // All seven cell keys must exist, or else the zeros are kept.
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
            // Readings are taken only with stored consent; otherwise the shared fields are zeroed.
            if (sharedPref.getBoolean("LOKALIZACJAZGODA", false)) {
                LocationTrack track = new LocationTrack(this);
                if (track.canGetLocation()) {

                    lon = track.getLongitude();
                    lat = track.getLatitude();
                    speed = track.getSpeed();

                    // Converts m/s to km/h when positive.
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

        // Device data needs all five keys from GetTechData.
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

        // No event without id, token and token type.
        if (!currentMobileIDString.equals("") && !android_api_token.equals("") && !token_type.equals("")) {

            //EVENT 12
            OkHttpClient.Builder builder_events_api_init = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)// connect timeout
                    .readTimeout(30, TimeUnit.SECONDS);// socket timeout

            OkHttpClient client_post = builder_events_api_init.build();

            HttpUrl eventsUrl = HttpUrl.parse("https://apis.gateway.example/DeviceGatewayDirect/api/events");

            // A local tracker for the canGetLocation checks, stopped after the JSON is built.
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

                // Location values are null without a usable tracker or consent.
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
                    // Zero quality is sent as 1; without location, 4.
                    if (quality != 0)
                        location_dict.put("quality", quality);
                    else
                        location_dict.put("quality", 1);

                } else
                    location_dict.put("quality", 4);

                if (location.canGetLocation() && LOKALIZACJAZGODA == true) {
                    // Zero satellites are sent as 1; without location, null.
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

            // One event wrapped in an array.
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

            // The response is only logged; failures are ignored.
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

    //called when user click on Widget Button
    private void SOSCallFromWidget()
    {
        // Builds and posts an eventType 1 event the same way as the other event methods, and
        // reports the result with a toast: sent on 201; not sent on any other status, on failure,
        // without credentials or without a network.
        if (isOnline(StartActivity.this)) {
            sharedPref = getSharedPreferences("ValnoViaPanicButtonPrefs",MODE_PRIVATE);
            String id = sharedPref.getString("IDMOBILE", "");
            String token = sharedPref.getString("ACCESS_TOKEN", "");
            String tokenType = sharedPref.getString("TOKEN_TYPE", "");
            long timestamp = System.currentTimeMillis();
            String sosPhoneNumber = "";
            // The SOS number is optional and sent as empty when missing.
            if (sharedPref.contains("SOSPHONENUMBER"))
                sosPhoneNumber = sharedPref.getString("SOSPHONENUMBER", "");
            int mcc, mnc, lac, cid, bsic, ch, rssi;
            mcc = mnc = lac = cid = bsic = ch = rssi = 0;
            int procentBaterii;
            boolean czyBateriaJestLadowana;
            String model, marka, systemOperacyjny;
            model = marka = systemOperacyjny = "";
            procentBaterii = 0;
            czyBateriaJestLadowana = false;
            // Cell values need all seven keys, or else they stay 0.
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
                    // This reading tracker is stopped right after use, on both outcomes of its
                    // check.
                    LocationTrack track = new LocationTrack(this);
                    if (track.canGetLocation()) {
                        lon = track.getLongitude();
                        lat = track.getLatitude();
                        speed = track.getSpeed();//m/s
                        // Converts m/s to km/h when positive.
                        if (speed > 0)
                            speed = speed * 3.6;//converting to km/h
                        altitiude = track.getAltitude();
                        accuracy = track.getAccuracy();
                        heading = track.getHeading();
                        quality = track.getQuality();
                        nSat = track.getSatelites();
                    }
                    track.stopListener();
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
            // Device data needs all five keys from GetTechData.
            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") &&
                    sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                procentBaterii = sharedPref.getInt("PROCENTBATERII", 0);
                czyBateriaJestLadowana = sharedPref.getBoolean("LADOWANIEBATERII", false);
                model = sharedPref.getString("MODEL", "");
                marka = sharedPref.getString("MARKA", "");
                systemOperacyjny = sharedPref.getString("OSINFO", "");
            }
            if (locationTrack!=null)
                locationTrack.stopListener();

            // Without id, token or token type, the not-sent toast is shown instead.
            if (!id.equals("") && !token.equals("") && !tokenType.equals("")) {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS).build();
                HttpUrl url = HttpUrl.parse("https://api.events-gateway.example/DeviceGatewayDirect/api/events");

                // A separate tracker for the canGetLocation checks while the JSON is built.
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
                    // Same null rules as the other events: no usable tracker or no consent means
                    // JSON null.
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
                    // The same fallbacks as elsewhere, written as else-if chains: quality 0
                    // becomes 1, and no location gives 4.
                    if (track.canGetLocation() && lokalizacja && quality != 0)
                        locationJSONObject.put("quality", quality);
                    else if (track.canGetLocation() && lokalizacja && quality == 0)
                        locationJSONObject.put("quality", 1);
                    else
                        locationJSONObject.put("quality", 4);
                    // A zero satellite count becomes 1; without location it is null.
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
                    techDataJSONObject.put("isCharging", czyBateriaJestLadowana);//boolean
                    techDataJSONObject.put("brand", marka);
                    techDataJSONObject.put("model", model);
                    techDataJSONObject.put("osInfo", systemOperacyjny);
                    eventJSONObject.put("techData", techDataJSONObject);
                    // Stops the JSON-build tracker.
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
                        Log.d("EVENTS SOSCallFromWidget API NIEPOWODZENIE", "EVENTS SOSCallFromWidget API NIEPOWODZENIE: " + e);
                        // Network failure shows the not-sent toast on the UI thread.
                        runOnUiThread(() -> ShowCustomToast(getResources().getString(R.string.no_sos_alert_send)));
                    }

                    @Override
                    public void onResponse(Call call, final Response events_api_response) {
                        // Only 201 counts as sent.
                        if (events_api_response.code() != 201) {
                            Log.d("EVENTS SOSCallFromWidget API NIEPOWODZENIE", "EVENTS SOSCallFromWidget API NIEPOWODZENIE: " + events_api_response);
                            runOnUiThread(() -> ShowCustomToast(getResources().getString(R.string.no_sos_alert_send)));
                        } else {
                            Log.d("EVENTS SOSCallFromWidget API POWODZENIE", "EVENTS SOSCallFromWidget API POWODZENIE: " + events_api_response);
                            runOnUiThread(() -> ShowCustomToast(getResources().getString(R.string.sos_alert_was_send)));
                        }

                        events_api_response.body().close();
                    }
                });

            } else {
                // Called from onResume on the UI thread, so the toast is shown directly.
                ShowCustomToast(getResources().getString(R.string.no_sos_alert_send));
            }
        } else {
            ShowCustomToast(getResources().getString(R.string.no_net_connection));
        }
    }
    /**
     * Posts an eventType 7 event when the app is activated and online. WlaczSledzenie and
     * WylaczSledzenie call it when GPS becomes usable after GPSWLACZONY was NIE. Failures are
     * ignored.
     */
    private void GNSSoN()
    {
        // Uses the sharedPref field as the caller left it; every assignment of that field opens
        // the same file.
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
                // The SOS number is optional.
                if (sharedPref.contains("SOSPHONENUMBER"))
                    sosPhoneNumber = sharedPref.getString("SOSPHONENUMBER","");
                int mcc,mnc,lac,cid,bsic,ch,rssi;
                mcc = mnc = lac = cid = bsic = ch = rssi = 0;
                int procentBaterii;
                boolean czyBateriaJestLadowana;
                String model,marka,systemOperacyjny;
                model = marka = systemOperacyjny = "";
                procentBaterii = 0;
                czyBateriaJestLadowana = false;
                // Cell values need all seven keys.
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
                // Readings need stored consent; otherwise the shared fields are zeroed.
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
                        // Converts m/s to km/h when positive.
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
                    // Device data needs all five keys.
                    if (sharedPref.contains("PROCENTBATERII")  && sharedPref.contains("LADOWANIEBATERII") &&
                    sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO"))
                    {
                    procentBaterii = sharedPref.getInt("PROCENTBATERII", 0);
                    czyBateriaJestLadowana = sharedPref.getBoolean("LADOWANIEBATERII", false);
                    model = sharedPref.getString("MODEL", "");
                    marka =  sharedPref.getString("MARKA", "");
                    systemOperacyjny =  sharedPref.getString("OSINFO", "");
                }
                    if (locationTrack!=null)
                    locationTrack.stopListener();

                    // No event without id, token and token type.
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
                        // The tracker is created inside the try so the JSON follows its
                        // canGetLocation; it is stopped at the end of the try.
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
                        // Location values are null without a usable tracker or consent.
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
                        // Zero quality is sent as 1; without location, 4.
                        if (track.canGetLocation() && lokalizacja && quality != 0)
                            locationJSONObject.put("quality", quality);
                        else if (track.canGetLocation() && lokalizacja && quality == 0)
                            locationJSONObject.put("quality", 1);
                        else
                            locationJSONObject.put("quality", 4);
                        // Zero satellites are sent as 1; without location, null.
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
                        techDataJSONObject.put("isCharging", czyBateriaJestLadowana);//boolean
                        techDataJSONObject.put("brand", marka);
                        techDataJSONObject.put("model", model);
                        techDataJSONObject.put("osInfo", systemOperacyjny);
                        eventJSONObject.put("techData", techDataJSONObject);
                        track.stopListener();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // One event wrapped in an array.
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
                    // Failures are ignored; responses are only logged.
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

    /**
     * Counterpart of GNSSoN with eventType 8. It is sent when GPS becomes unusable after
     * GPSWLACZONY was TAK, and only while the app is activated and online.
     */
    private void GNSSoFF()
    {
        boolean APLIKACJAAKTYWOWANA = false;

        // Uses the sharedPref field as the caller left it.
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
            // The SOS number is optional.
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

            // Cell values need all seven keys.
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
                // Readings need stored consent; otherwise the shared fields are zeroed.
                if (sharedPref.getBoolean("LOKALIZACJAZGODA", false) == true)
                {
                    LocationTrack track = new LocationTrack(getApplicationContext());
                    if (track.canGetLocation())
                    {
                        double longitude = track.getLongitude();
                        double latitude = track.getLatitude();
                        // l_speed keeps the raw m/s value; speed gets the km/h value only when it
                        // is positive.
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

            // Device data needs all five keys.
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


            // No event without id, token and token type.
            if(!id_mobile.equals("") && !access_token.equals("") && !token_type.equals(""))
            {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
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
                    LocationTrack track = new LocationTrack(getApplicationContext());
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

                    boolean LokalizacjaZgoda = false;
                    if (sharedPref.contains("LOKALIZACJAZGODA"))
                    {
                        LokalizacjaZgoda   = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                    }

                    JSONObject Location = new JSONObject();
                    Location.put("timestamp", timestamp);
                    if(track.canGetLocation() && LokalizacjaZgoda)
                        Location.put("speed", speed);
                    else
                        Location.put("speed", JSONObject.NULL);


                    if(track.canGetLocation() && LokalizacjaZgoda)
                        Location.put("heading", heading);
                    else
                        Location.put("heading", JSONObject.NULL);

                    if(track.canGetLocation() && LokalizacjaZgoda)
                        Location.put("altitiude", altitiude);
                    else
                        Location.put("altitiude", JSONObject.NULL);

                    // lat and lon are checked in two separate steps here, with the same condition.
                    if(track.canGetLocation() && LokalizacjaZgoda)
                        Location.put("lat", lat);
                    else
                        Location.put("lat", JSONObject.NULL);

                    if(track.canGetLocation() && LokalizacjaZgoda)
                        Location.put("lon", lon);
                    else
                        Location.put("lon", JSONObject.NULL);

                    // Zero quality is sent as 1; without location, 4.
                    if(track.canGetLocation() && LokalizacjaZgoda)
                    {
                        if(quality != 0)
                            Location.put("quality", quality);
                        else
                            Location.put("quality", 1);
                    }
                    else
                        Location.put("quality", 4);

                    // Zero satellites are sent as 1; without location, null.
                    if(track.canGetLocation() && LokalizacjaZgoda)
                    {
                        if(nSat != 0)
                            Location.put("nSat", nSat);
                        else
                            Location.put("nSat", 1);
                    }
                    else
                        Location.put("nSat", JSONObject.NULL);

                    if(track.canGetLocation() && LokalizacjaZgoda)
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
                    track.stopListener();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // One event wrapped in an array.
                JSONArray jsonArr = new JSONArray();
                jsonArr.put(EventObj);
                Log.d("GNSSoFF", "GNSSoFF JSON ARRAY: " + jsonArr.toString());
                RequestBody events_body = RequestBody.create(jsonType, jsonArr.toString());
                Request post_event_request = new Request.Builder().header("content-type", "application/json").header("authorization", token_type + " " + access_token).url(url).post(events_body).build();

                // Failures are ignored; responses are only logged.
                client.newCall(post_event_request).enqueue(new Callback() {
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

    /**
     * Refreshes the tokens once at startup with the stored refresh token. Success stores the new
     * tokens, marks them fresh and sets ODPAL_KEEPALIVE_BACKGROUND_SERVICE. A reply without a
     * token set changes the state only for HTTP 400. In every outcome the stored state goes to the
     * Wear OS node and, when SAMSUNGWEAROBECNY is TAK, is also saved under WYSLIJWIADOMOSCDOTIZEN.
     */
    private void OdswiezTokenyNaStart()
    {
        if(isOnline(this)) {
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            // The endpoint comes from preferences, so this needs no discovery first.
            token_endpoint = HttpUrl.parse(sharedPref.getString("TOKEN_ENDPOINT", ""));
            id_token = sharedPref.getString("ID_TOKEN", "");
            access_token = sharedPref.getString("ACCESS_TOKEN", "");
            refresh_token = sharedPref.getString("REFRESH_TOKEN", "");
            expires_in = sharedPref.getString("EXPIRES_IN", "");
            // All token fields are reloaded from preferences, so the refresh uses the stored
            // refresh token.
            token_type = sharedPref.getString("TOKEN_TYPE", "");


            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
            HttpUrl url = this.token_endpoint;
            // Form body with the refresh_token grant; the values are sent without URL encoding.
            RequestBody refresh_tocken_body = RequestBody.create(MediaType.parse("input"), "grant_type=refresh_token&client_id=" + this.clientID + "&refresh_token=" + this.refresh_token + "&scope=openid offline_access dgd_api profile");
            Request refresh_token_request = new Request.Builder().header("content-type", "application/x-www-form-urlencoded").url(url).post(refresh_tocken_body).build();


            client.newCall(refresh_token_request).enqueue(new Callback() {
                public void onFailure(final Call call, final IOException e) {
                    // On a network failure the unchanged stored state is still forwarded, so the
                    // watch gets the same tokens as the phone.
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
                    // The consumer service is not called here; the payload is only left under
                    // WYSLIJWIADOMOSCDOTIZEN.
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
                        // All five keys must be present; an error reply lacks them and falls into
                        // the catch.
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
                        // The freshness flag is written in a second, synchronous commit after the
                        // token apply.
                        StartActivity.this.CzyTokenSwiezy = true;
                        StartActivity.this.editor = StartActivity.this.sharedPref.edit();
                        StartActivity.this.editor.putString("CZYTOKENSWIEZY", "TAK");
                        StartActivity.this.editor.commit();
                        Log.d("SERVICE_REFRESH", "Odświeżono tokeny na start");
                        refresh_token_authorization_body.body().close();

                        // Built after the commits, so the forwarded payload carries the new tokens
                        // and CZYTOKENSWIEZY TAK.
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
                        //BRAMKA ODRZUCILA REFRESH TOKEN (NP. WYGASL) - TOKENY NIEAKTUALNE, TRZEBA ZALOGOWAC SIE PONOWNIE
                        if (refresh_token_authorization_body.code() == 400) {
                            StartActivity.this.editor = StartActivity.this.sharedPref.edit();
                            StartActivity.this.editor.putString("APLIKACJAAKTYWOWANA", "NIE");
                            StartActivity.this.editor.putString("CZYTOKENSWIEZY", "NIE");
                            StartActivity.this.editor.commit();
                        }
                        // Other statuses, including a non-JSON 5xx body, keep the old state, which
                        // is forwarded unchanged.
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

                        // Only the exception is logged, not the body, which may hold tokens.
                        Log.d("SERVICE_REFRESH", "Błąd odświeżania tokenów na start: " + err);
                    }
                }
            });
        }
    }
}
