package pl.com.valnovia.emegrencycare;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.Objects;

public class StartActivity extends AppCompatActivity implements CheckAppInForeground, CapabilityClient.OnCapabilityChangedListener, MessageClient.OnMessageReceivedListener {


    CountDownTimer zegarUserCode;
    LocationTrack locationTrack;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;


    Button SignInButton;
    WebView LoginWebView;
    ConstraintLayout LayoutLogowania;
    Button ActivateButton;
    Button PobierzKodPonownieButton;
    ConstraintLayout LayoutWebView;
    Button CloseWebViewButton;
    ProgressBar ActivationProgressBar;
    TextView ActivationInfoText;
    TextView PobieramKodAktywacjiText;
    ImageView CzekamNaAktywacjeImage;
    Button ReadPrivacyPolicyButton;
    Button ClosePrivacyPolicyButton;
    ConstraintLayout PPLayout;
    TextView PPText;
    TextView UsecCodeTimer;
    ImageButton RefreshUserCodeButton;


    ConstraintLayout HelpLayout;

    ImageView HelpImage;
    TextView HelpTitleText;
    TextView HelpText;
    Button CloseHelpButton;
    ImageView HelpBulletImage1;
    ImageView HelpBulletImage2;
    ImageView HelpBulletImage3;
    ImageView HelpBulletImage4;
    int SamuczekKarta =1;


    //newdisclosure
    ConstraintLayout LayoutLokalizacjaDisclosure;
    Button ZgodzSieDisclosure;
    Button ZamknijDisclosure;

    boolean CzyJestZgodaNaLokalizacje = false;
    boolean CzyJestZgodaNaZapis = false;
    boolean CzySamouczekOtwarty = false;
    private boolean mIsBound = false;


    //newdisclosure
    String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE

    };


    TextView UserCode;

    AppBarConfiguration appBarConfiguration;
    NavController navController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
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

        LayoutLokalizacjaDisclosure.setVisibility(View.INVISIBLE);
        ZamknijDisclosure.setEnabled(false);
        ZgodzSieDisclosure.setEnabled(false);



        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_panicbutton, R.id.navigation_call_help, R.id.navigation_tracking, R.id.navigation_settings)
                .build();

        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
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

        LayoutWebView.setVisibility(View.INVISIBLE);
        ActivateButton.setAlpha(0);
        SignInButton.setAlpha(0);
        ReadPrivacyPolicyButton.setAlpha(0);
        UserCode.setAlpha(0);
        RefreshUserCodeButton.setAlpha(0);
        UsecCodeTimer.setAlpha(0);
        ActivationInfoText.setAlpha(0);
        ActivationProgressBar.setAlpha(0); //dla pewnosci

        YoYo.with(Techniques.FadeIn)
                .duration(500)
                .repeat(0)
                .playOn(ActivationProgressBar);

        ActivateButton.setEnabled(false);
        SignInButton.setEnabled(false);
        ReadPrivacyPolicyButton.setEnabled(false);

        PPLayout.setVisibility(View.INVISIBLE);

        //WEBVIEW***********************************************************************************
        CloseWebViewButton.setOnClickListener(view -> CloseWebViewOperator());
        //WEBVIEW***********************************************************************************

        //AKTYWACJA PRZYCISK***********************************************************************
        ActivateButton.setOnClickListener(view -> {

            if (zegarUserCode != null)
            { //jezeli button aktywacji wacisniety natychmiast zatrzymuj timer i uzyj kodu
                zegarUserCode.cancel();
            }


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
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",0);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
            }
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //CZY JEST ZGODA NA ZAPIS
                CzyJestZgodaNaZapis = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",0);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS", CzyJestZgodaNaZapis);
                editor.apply();
            }

            //sprawdza czy jest zgoda altrnatywna na lokalizacje
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                //CZY JEST ZGODA NA LOKALIZACJE
                CzyJestZgodaNaLokalizacje = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",0);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
            }
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                //CZY JEST ZGODA NA LOKALIZACJE
                CzyJestZgodaNaLokalizacje = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",0);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
            }
        });
        //AKTYWACJA PRZYCISK***********************************************************************
        SignInButton.setOnClickListener(view -> {
            if (isOnline(this)) {
                LoginToValnoViaSerwerOperator();
            }
            else if (!isOnline(this)) {
                ShowNoNetDialog();
            }
        });
        //***************************************************************************************
        PobierzKodPonownieButton.setOnClickListener(view -> {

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

                Handler handler = new Handler();
                handler.postDelayed(this::CzyZapisanoUserCode, 300);
            }

            else if (!isOnline(this)) {
                ShowNoNetDialog();
            }


        });
        //**********************************************POLITYKA PRYWATNOSCI*********************************************************************
        ReadPrivacyPolicyButton.setOnClickListener(v -> {
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",0);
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
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",0);
            editor = sharedPref.edit();
            editor.putString("SAMOUCZEKCZYTANY","TAK");
            editor.apply();

            runOnUiThread(() -> {
                YoYo.with(Techniques.FadeOut)
                        .duration(300)
                        .repeat(0)
                        .playOn(HelpLayout);

                CzySamouczekOtwarty = false;
                CloseHelpButton.setEnabled(false);
            });


            Handler handler = new Handler();
            handler.postDelayed(() -> HelpLayout.setVisibility(View.INVISIBLE), 300);



            //////////////////   CHECKUJE ZGODY OD RAZU PO WYLACZENIU SAMOUCZKA
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                //CZY JEST ZGODA NA LOKALIZACJE
                CzyJestZgodaNaLokalizacje = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",0);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
            }
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //CZY JEST ZGODA NA ZAPIS
                CzyJestZgodaNaZapis = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",0);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS", CzyJestZgodaNaZapis);
                editor.apply();
            }

            //sprawdza czy jest zgoda altrnatywna na lokalizacje
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                //CZY JEST ZGODA NA LOKALIZACJE
                CzyJestZgodaNaLokalizacje = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",0);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
            }
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                //CZY JEST ZGODA NA LOKALIZACJE
                CzyJestZgodaNaLokalizacje = true;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",0);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
            }
            //////////////

        });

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
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                Objects.requireNonNull(imm).hideSoftInputFromWindow(Objects.requireNonNull(getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }catch (NullPointerException ignored)
            {}
        });

        //**********************************************************************************************
        RefreshUserCodeButton.setOnClickListener(v -> {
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
            PobierzPolitykePrywatnosci();
        }
        //////////////////////////////////////////////////////////////////////////////

        //CZY POKAZAC SAMOUCZEK
        CzyPokazacSamouczekNaStarcie();

        if (!isServiceRunning(PushNotificatonsBackgroundService.class)) //nie ma tego serwisu
        {
            Intent intentService = new Intent(getApplicationContext(), PushNotificatonsBackgroundService.class);
            startService(intentService);
        }
        ////////////////////////PUSH NOTIFICATIONS FIREBASE////////
        //FIREBASE TOKEN
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.d("FIREBASE_TOKEN_ERROR", "Nie dostarczono tokena");
                        return;
                    }

                    // Get new Instance ID token
                    String token = Objects.requireNonNull(task.getResult()).getToken();

                    Log.d("FIREBASE_TOKEN_SUKCES", "Otrzymano token firebase");

                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", 0);
                    editor = sharedPref.edit();
                    editor.putString("FIREBASE_TOKEN", token);

                    editor.apply();
                });

        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        /////////////////////////////////////////////////UCHWYT DO ZEGARKA SAMSUNG/////////////////////////////////////////////////////////////////
        mIsBound = bindService(new Intent(this, SamsungConsumerService.class), mConnection, Context.BIND_AUTO_CREATE);

        ////////////////////////////////////////////////// NOWE SPRAWDZANIE ZGHOD NA LOKALIZACJE///////////////////////////////////////////////////////

        //tworzy instancje geolokalizatora

        locationTrack = new LocationTrack(StartActivity.this);

        if (locationTrack.canGetLocation()) {

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", 0);
            editor = sharedPref.edit();
            editor.putString("GPSWLACZONY","TAK");

            editor.apply();

        } else {

            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", 0);
            editor = sharedPref.edit();
            editor.putString("GPSWLACZONY","NIE");

            editor.apply();
        }

        if (locationTrack !=null) {locationTrack.stopListener();}

        ////////////////////////////// NOWE SPRAWDZANIE ZGHOD NA LOKALIZACJE///////////////////////////////////////////////////////////////



        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", 0);
        editor = sharedPref.edit();

        editor.putString("APKAWTLECZYNIE", "NIE");

        editor.commit();

        if(!sharedPref.contains("CZYPOKAZYWACMAPE"))
        {


            editor = sharedPref.edit();

            editor.putString("CZYPOKAZYWACMAPE", "NIE");
            editor.apply();

        }


        //newdisclosure
        ZgodzSieDisclosure.setOnClickListener(v -> {
            LayoutLokalizacjaDisclosure.setVisibility(View.INVISIBLE);
            ZamknijDisclosure.setEnabled(false);
            ZgodzSieDisclosure.setEnabled(false);


            ActivityCompat.requestPermissions(StartActivity.this, PERMISSIONS_LOCATION, 999 );

        });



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
                    ZamknijDisclosure.setEnabled(true);
                    ZgodzSieDisclosure.setEnabled(true);
                    //newdisclosure



        }


        if (!isServiceRunning(RefreshLocationBackgroundService.class)) //nie ma tego serwisu
        {
            Intent intentService = new Intent(getApplicationContext(), RefreshLocationBackgroundService.class);
            startService(intentService);
        }


    }


    public void PokazSamouczek()
    {
        runOnUiThread(() -> {

            if(!CzySamouczekOtwarty) {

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
        YoYo.with(Techniques.FadeIn)
                .duration(300)
                .repeat(0)
                .playOn(HelpLayout);
    }
        });
    }
    public void CzyPokazacSamouczekNaStarcie() {


        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs",0);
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




}
