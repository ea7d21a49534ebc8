package pl.com.valnovia.emegrencycare;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.navigation.NavController;
import androidx.navigation.ui.AppBarConfiguration;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import net.openid.appauth.AuthorizationServiceConfiguration;
import okhttp3.HttpUrl;
import org.json.JSONObject;

/*
 * Start activity. Holds the activity's views, the OAuth/device-authorization
 * endpoints and tokens, the device and location state, the Wear OS and Samsung
 * service connection, and the state of the activation and help screens.
 */
public class StartActivity extends AppCompatActivity implements CheckAppInForeground,
        CapabilityClient.OnCapabilityChangedListener,
        MessageClient.OnMessageReceivedListener {

    private static final String TAG = "PanicButtonWearActivity";
    AppBarConfiguration appBarConfiguration;
    String end_session_endpoint;
    String access_token;
    NavController navController;
    SharedPreferences.Editor editor;
    private JSONObject discoveryDocument;
    HttpUrl token_endpoint, verification_uri, device_authorization_endpoint, revocation_endpoint;
    String user_code, device_code, expires_in, token_interval, refresh_token, id_token, verification_uri_complete;
    Uri userinfo_endpoint, introspection_endpoint, check_session_iframe, authorization_endpoint;
    String token_type;

    private static final int MY_PERMISSIONS_REQUEST_LOCALIZATION = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION_PACKAGE = 3;

    Boolean isAppInForeGround;
    LocationTrack locationTrack;

    String[] PERMISSIONS_LOCATION = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE
    };

    int SamuczekKarta = 1;
    String clientID = "YOUR_CLIENT_ID";
    int user_code_expires_in = 0, timerUserCodeInt = 0, timerTokenaInformacjaSeconds = 0, timerTokenaInformacjaMinutes = 0;
    String timerTokena = "0";
    String timerUserCode = "0";

    boolean CzyAplikacjaAktywowana = false,
            CzyTokenSwiezy = false,
            CzyJestZgodaNaLokalizacje = false;
    private Boolean CzyJestWlaczoneSledzenie = false;
    boolean CzyJestZgodaNaZapis = false;
    boolean CzySamouczekOtwarty = false;
    int hardwareType = 2, osType = 1, keepAliveInterval = 0, trackingInterval = 0, batteryLevel = 0;
    String sosPhoneNumber = "", securityCode = "", alarmPhones = "", idMobile = "", brand = "", model = "", osInfo = "", UUIDunique = "";
    boolean isCharging = false;

    CountDownTimer zegarUserCode;
    SharedPreferences sharedPref;
    AuthorizationServiceConfiguration serviceConfigurationReuse;
    boolean CzyAplikacjaJestNaWear = false;
    private String wearosNodeId = null;
    public static final String WEAROS_MESSAGE_PATH = "/verify_remote_valnovia_wear_app";
    private static final String CAPABILITY_WEAROS_APP = "verify_remote_valnovia_wear_app";
    private static final String CAPABILITY_PHONE_APP = "/verify_remote_valnovia_phone_app";
    private Node mAndroidPhoneNodeWithApp;
    private double speed = 0.0, accuracy = 0;
    private int heading = 0, altitiude = 0, quality = 1, nSat = 0;
    private double lat = 0.0, lon = 0.0;

    private Handler activation_and_token_handler;
    private Runnable activation_and_token_runnable;

    private boolean mIsBound = false;
    private SamsungConsumerService mConsumerService = null;
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mConsumerService = ((SamsungConsumerService.LocalBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Mark the Samsung wearable as no longer present
            mConsumerService = null;
            mIsBound = false;

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("SAMSUNGWEAROBECNY", "NIE");
            editor.apply();
        }
    };

    WebView LoginWebView;
    TextView UserCode, UsecCodeTimer, ActivationInfoText, PobieramKodAktywacjiText, HelpTitleText, HelpText;
    Button ActivateButton, PobierzKodPonownieButton, CloseWebViewButton;
    ProgressBar ActivationProgressBar;
    ImageView CzekamNaAktywacjeImage, HelpImage, HelpBulletImage1, HelpBulletImage2, HelpBulletImage3, HelpBulletImage4;
    ImageButton RefreshUserCodeButton;
    ConstraintLayout PPLayout, HelpLayout, LayoutLogowania, LayoutWebView, LayoutLokalizacjaDisclosure;
    Button ReadPrivacyPolicyButton, ClosePrivacyPolicyButton, CloseHelpButton, SignInButton, ZamknijDisclosure, ZgodzSieDisclosure;
    TextView PPText;
}
