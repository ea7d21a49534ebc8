package pl.com.valnovia.emegrencycare;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class StartActivity extends AppCompatActivity implements CheckAppInForeground, CapabilityClient.OnCapabilityChangedListener, MessageClient.OnMessageReceivedListener {
    Boolean isAppInForeGround;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    ConstraintLayout LayoutLogowania;
    CountDownTimer zegarUserCode;
    private String wearosNodeId = null;
    private Node mAndroidPhoneNodeWithApp;
    private Handler activation_and_token_handler; //Handler Mobile Apka
    private Runnable activation_and_token_runnable; //Runnable Mobile Apka
    boolean CzyAplikacjaJestNaWear = false;
    String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
    };
    int timerUserCodeInt;
    boolean CzyJestZgodaNaLokalizacje;
    private Boolean CzyJestWlaczoneSledzenie = false;
    boolean CzyJestZgodaNaZapis;
    private boolean mIsBound = false;
    private SamsungConsumerService mConsumerService = null;

    public void TestyWstepne(){

        String ZmiennaAktywowania;
        //POBIERAMY ZAPAMIĘTANE PARAMETRY
        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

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
                    editor = sharedPref.edit();
                    editor.putString("ODPAL_BACKGROUND_SERVICE", "TAK");
                    editor.apply();

                    // Android 8.0 and higher requires a foreground service
                    if (Build.VERSION.SDK_INT >= 26) {
                        ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), RefreshTokenBackgroundService.class));
                    } else {
                        startService(new Intent(getApplicationContext(), RefreshTokenBackgroundService.class));
                    }
                }
            }

            //JEŚLI NIE ZAPISALIŚMY WCZEŚNIEJ USERCODE
            if (timerUserCodeInt < 10) {
                CzyZapisanoUserCode();
            }

        } else if (!isOnline(this)) {
            LayoutLogowania.setVisibility(View.INVISIBLE);
            //TESTUJEMY CZY AKTYWOWANA APLIKACJA
            sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            if (ZmiennaAktywowania.equals("TAK")) {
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
        if (!sharedPref.contains("CZYWLACZONESLEDZENIE")) {
            editor = sharedPref.edit();
            editor.putBoolean("CZYWLACZONESLEDZENIE", false);
            editor.commit();
            Log.d("STARTAPKI", "ZAŁOŻONO ZMIENNĄ LOKALIZACJI");
        }

    }





    @Override
    public void onStop() {
        super.onStop();

        //ZATRZYMANIE HANDLERA ODŚWIEŻEJĄCEGO TOKENY W TELEFONIE GDY APKA DZIAŁA W FOREGROUND
        if (this.activation_and_token_handler != null) {
            this.activation_and_token_handler.removeMessages(0);
            this.activation_and_token_handler.removeCallbacks(this.activation_and_token_runnable);
        }

        //SPRAWDZAMY ZMIENNĄ CZY NIE WYŁĄCZONO ŚLEDZENIA
        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        if (sharedPref.contains("CZYWLACZONESLEDZENIE")) {
            CzyJestWlaczoneSledzenie = sharedPref.getBoolean("CZYWLACZONESLEDZENIE", false);
            if (CzyJestWlaczoneSledzenie) {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        //POBIERANIE LOKALIZACJI W TLE
                        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE", "TAK");
                        editor.apply();
                        ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), RefreshLocationBackgroundService.class));
                    }else{
                        ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, 999);
                    }
                }else{
                    //POBIERANIE LOKALIZACJI W TLE
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE", "TAK");
                    editor.apply();
                    // Android 8.0 and higher requires a foreground service
                    if (Build.VERSION.SDK_INT >= 26) {
                        ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), RefreshLocationBackgroundService.class));
                    } else {
                        startService(new Intent(getApplicationContext(), RefreshLocationBackgroundService.class));
                    }

                }

            }
        }

        isAppInForeGround = false;
        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putString("APKAWTLECZYNIE", "TAK");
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

    @Override
    public void onResume() {

        super.onResume();

        //ZDARZENIE URUCHOMIENIA APKI Z WIDGETU
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("STARTZWIDGETU")) {

            String Zwidgetu = getIntent().getExtras().getString("STARTZWIDGETU");

            //USUWAMY COMMAND ZE WSTAWKI BY NIE WYKONYWAĆ GO PONOWNIE PRZY SCREEN OFF
            getIntent().removeExtra("STARTZWIDGETU");

            if (Zwidgetu.equals("TAK")) {
                //POBIERAMY ZAPAMIĘTANE PARAMETRY
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                if (sharedPref.contains("APLIKACJAAKTYWOWANA")) {
                    String ZmiennaAktywowania = sharedPref.getString("APLIKACJAAKTYWOWANA", "");
                    if (ZmiennaAktywowania.equals("TAK")) {
                        SOSCallFromWidget();
                        //TOAST
                        ShowCustomToast(getResources().getString(R.string.sos_alert_was_send));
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
        Wearable.getCapabilityClient(this).addListener(this, "verify_remote_valnovia_wear_app");
        Wearable.getMessageClient(this).addListener(this);

        //SPRAWDZAMY CZY APKA JEST NA WEAROS
        SprawdzCzyAplikacjaJestNaWearOS();

        //SAMSUNG GALAXY
        new Handler().postDelayed(() -> {
            if(mIsBound && (mConsumerService!=null)){
                mConsumerService.findPeers();
                new Handler().postDelayed(() -> {

                    //SPRAWDZAMY CZY APKA AKTYWOWANA
                    if(sharedPref.contains("APLIKACJAAKTYWOWANA")){

                        //SPRAWDZAMY CZY APKA AKTYWOWANA GDY NIE KOMUNIKAT POJEDYNCZY
                        if(sharedPref.getString("APLIKACJAAKTYWOWANA", "").equals("TAK")){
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
                            mConsumerService.sendData("{\"HELLOGALAXY\":\"0\"}");
                        }

                    }else{
                        //WYŚLIJ KOMUNIKAT
                        mConsumerService.findPeers();
                        mConsumerService.sendData("{\"HELLOGALAXY\":\"0\"}");
                    }
                }, 1000);
            }else{
                //SAMSUNG NIE OBECNY
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putString("SAMSUNGWEAROBECNY", "NIE");
                editor.apply();

            }
        }, 1000);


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

    @Override
    public void onPause() {
        super.onPause();

        Wearable.getCapabilityClient(this).removeListener(this, "verify_remote_valnovia_wear_app");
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

    @Override
    public void onDestroy() {
        if (this.zegarUserCode != null) {
            this.zegarUserCode.cancel();
        }

        //SAMSUNG GALAXY
        if(mIsBound){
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
        Log.d("PanicButtonWearActivity", "onCapabilityChanged(): " + capabilityInfo);
        mAndroidPhoneNodeWithApp = pickBestNodeId(capabilityInfo.getNodes());
        ZweryfikujAplikacjeNaWear();
    }

    private void SprawdzCzyAplikacjaJestNaWearOS() {
        Log.d("PanicButtonWearActivity", "checkIfPhoneHasApp()");


        Task<CapabilityInfo> capabilityInfoTask =
                Wearable.getCapabilityClient(this)
                        .getCapability("verify_remote_valnovia_wear_app", CapabilityClient.FILTER_ALL);

        capabilityInfoTask.addOnCompleteListener(task1 -> {
            if (task1.isSuccessful()) {
                Log.d("PanicButtonWearActivity", "Capability request succeeded.");
                mAndroidPhoneNodeWithApp = pickBestNodeId(task1.getResult().getNodes());
            } else {
                Log.d("PanicButtonWearActivity", "Capability request failed to return any results.");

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
        Log.d("PanicButtonWearActivity", "pickBestNodeId(): " + nodes);
        Node result = null;
        for (Node node : nodes) {
            result = node;
            wearosNodeId = node.getId();
        }
        return result;
    }

    private void ZweryfikujAplikacjeNaWear(){
        //APKA NA WEAROS
        if (mAndroidPhoneNodeWithApp != null) {
            Log.d("APKANAWEAROS", "APKA JEST NA WEAROS");

            //WŁĄCZAMY USTAWIENIA DLA WEAROS ŻE APKA JEST NA WEAROS
            CzyAplikacjaJestNaWear = true;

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

                Log.d("JSON STRING DLA WEAROS", "JSON STRING DLA WEAROS: " + JsonString.length() + " znakow");

                byte[] JsonStringBytes = JsonString.getBytes(StandardCharsets.UTF_8);

                //WYSYŁAMY NA WEARA WIADOMOŚĆ WRAZ Ze ŚWIEŻYMI TOKENAMI APLIKACJI MOBILNEJ
                sendDataToWearOS(JsonStringBytes);

                //WYSYŁAMY TEŻ DO SAMSUNGA
                if(mIsBound && (mConsumerService!=null)) {
                    mConsumerService.findPeers();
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


}
