package pl.com.valnovia.emegrencycare;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.MessageClient;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;

public class StartActivity extends AppCompatActivity implements CheckAppInForeground, CapabilityClient.OnCapabilityChangedListener, MessageClient.OnMessageReceivedListener {

    ConstraintLayout LayoutLogowania;
    HttpUrl device_authorization_endpoint;
    TextView PobieramKodAktywacjiText, ActivationInfoText, HelpTitleText, HelpText;
    Button PobierzKodPonownieButton, ActivateButton, SignInButton, ReadPrivacyPolicyButton;
    ImageView CzekamNaAktywacjeImage, HelpImage, HelpBulletImage1, HelpBulletImage2, HelpBulletImage3, HelpBulletImage4;
    int SamuczekKarta = 1;

    String timerTokena = "0";
    private Handler activation_and_token_handler;

    private Runnable activation_and_token_runnable;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;

    boolean CzyAplikacjaAktywowana = false;
    boolean CzyTokenSwiezy = false;

    CountDownTimer zegarUserCode;


    public void SamouczekSwipeLeft()
    {
        if(SamuczekKarta == 1)
        {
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

    public void SamouczekSwipeRight()
    {
        if(SamuczekKarta == 2)
        {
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


    public void PobierzPolitykePrywatnosci()
    {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        HttpUrl url = HttpUrl.parse("https://provider.example/polityka-prywatnosci/");
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
            }
            @Override
            public void onResponse(final Call call, final Response privacy_response) throws IOException {
                String bodyString = Objects.requireNonNull(privacy_response.body()).string();
                try {
                    Document document = Jsoup.parse(bodyString);
                    Element title = document.selectFirst("div.elementor-element-e6d6068");

                    // Literal "\n" markers survive text() and are turned into real line breaks below
                    title.select("h2").append("\\n\\n");
                    title.select("h5").append("\\n\\n");
                    title.select("h2").prepend("\\n");
                    title.select("h5").prepend("\\n\\n");
                    title.select("p").append("\\n");

                    String cleaned = Jsoup.clean(title.text().trim().replaceAll("\\\\n", "\n"), "", Whitelist.none(), new Document.OutputSettings().prettyPrint(false));
                    sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    editor = sharedPref.edit();

                    editor.putString("POLITYKAPRYWATNOSCI", cleaned);

                    editor.apply();

                } catch (NullPointerException npex){

                    Log.d("NPEX", "Problem z PP");

                }

                Objects.requireNonNull(privacy_response.body()).close();
            }
        });
    }

    public void CzyZapisanoUserCode()
    {

        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);

        if(zegarUserCode != null)
        {
            zegarUserCode.cancel();
        }

        if(sharedPref.contains("APLIKACJAAKTYWOWANA")) {
            String aplikacjaaktywowana = sharedPref.getString("APLIKACJAAKTYWOWANA", "");
            if(aplikacjaaktywowana.equals("TAK")) {
                CzyAplikacjaAktywowana = true;
                LayoutLogowania.setVisibility(View.INVISIBLE);

                GetValnoViaServerConfiguration();

                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        if(device_authorization_endpoint != null)
                        {
                            activation_and_token_runnable = new Runnable() {
                                @Override
                                public void run() {
                                    String aplikacjaaktywowana = sharedPref.getString("APLIKACJAAKTYWOWANA", "");
                                    if (aplikacjaaktywowana.equals("TAK")) {
                                        CzyAplikacjaAktywowana = true;

                                        String czytokenswiezy = sharedPref.getString("CZYTOKENSWIEZY", "");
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

                                        if(isOnline(StartActivity.this)) {

                                            GetValnoViaServerConfiguration();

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
                                        else if(!isOnline(StartActivity.this)) {

                                            if(activation_and_token_handler != null) {

                                                activation_and_token_handler.removeMessages(0);
                                                activation_and_token_handler.removeCallbacks(activation_and_token_runnable);

                                            }

                                            // Offline: relaunch the start screen in a fresh task and end the process
                                            Intent mStartActivity = new Intent(getApplicationContext(), StartActivity.class);
                                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            getApplicationContext().startActivity(mStartActivity);
                                            Runtime.getRuntime().exit(0);

                                        }
                                    }

                                    activation_and_token_handler.postDelayed(this, 1000);
                                }

                            };

                            activation_and_token_handler = new Handler();
                            activation_and_token_handler.post(activation_and_token_runnable);
                        }
                        else {
                            StartActivity.this.runOnUiThread(() -> {

                                ShowServerErrorDialog();

                            });
                        }
                    }
                }, 3000);

            }

            else if(aplikacjaaktywowana.equals("NIE")) {

                if(isServiceRunning(RefreshTokenBackgroundService.class)) {
                    stopService(new Intent(getApplicationContext(), RefreshTokenBackgroundService.class));
                    Log.d("ZATRZYMANO_SERVICE", "ZATRZYMANO");
                }

                CzyAplikacjaAktywowana = false;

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

}
