package pl.com.valnovia.emegrencycare;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.MessageClient;
import java.util.HashMap;
import java.util.Map;

public class StartActivity extends AppCompatActivity implements CheckAppInForeground,
        CapabilityClient.OnCapabilityChangedListener,
        MessageClient.OnMessageReceivedListener {

    SharedPreferences.Editor editor;
    SharedPreferences sharedPref;
    LocationTrack locationTrack;

    String[] PERMISSIONS_LOCATION = { android.Manifest.permission.ACCESS_COARSE_LOCATION,android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_PHONE_STATE };

    boolean CzyJestZgodaNaLokalizacje = false;
    private Boolean CzyJestWlaczoneSledzenie = false;
    boolean CzyJestZgodaNaZapis = false;
    
    
    public void PytajOPozwolenieNaLokalizacje() {

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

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

                ActivityCompat.requestPermissions(this,new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 1);
                CzyJestZgodaNaLokalizacje = false;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA",CzyJestZgodaNaLokalizacje);
                editor.commit();

            }
        }

        else {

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
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1)
        {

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



        if (requestCode == 2)
        {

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




        if (requestCode == 3)
        {

            Map<String, Integer> perms = new HashMap<String, Integer>();

            perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, 0);
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, 0);
            perms.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 0);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
            perms.put(Manifest.permission.READ_PHONE_STATE, 0);

            if(grantResults.length > 0) {
                for(int i = 0; i<permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);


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
                CzyJestZgodaNaLokalizacje = false;
                CzyJestZgodaNaZapis = false;
                sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS",CzyJestZgodaNaZapis);
                editor.putBoolean("LOKALIZACJAZGODA",CzyJestZgodaNaLokalizacje);
                editor.commit();
            }

        }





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



    public void ShowPermissionsLocationExplanationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_location_title).setMessage(R.string.permission_location)
                .setCancelable(false).setPositiveButton(R.string.dialog_close,  new DialogInterface.OnClickListener()
                {public void onClick(DialogInterface dialog, int id){}})
        .setNegativeButton(R.string.i_understand_enable_location, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,	int id) {
                        ActivityCompat.requestPermissions(StartActivity.this,new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 1);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }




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

                ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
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



    public void ShowZapisPermissionsExplanationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_save_title).setMessage(R.string.permission_save)
                .setCancelable(false).setPositiveButton(R.string.dialog_close,  new DialogInterface.OnClickListener()
                { public void onClick(DialogInterface dialog, int id){}}
                )
                .setNegativeButton(R.string.i_understand_enable_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,	int id) {
                        ActivityCompat.requestPermissions(StartActivity.this,new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }




    public void WlaczSledzenie()
    {

        sharedPref = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        CzyJestZgodaNaLokalizacje = sharedPref.getBoolean("LOKALIZACJAZGODA",false);
        CzyJestZgodaNaZapis = sharedPref.getBoolean("ZGODANAZAPIS",false);

        if (!sharedPref.contains("LOKALIZACJAZGODA") && !sharedPref.contains("ZGODANAZAPIS"))
        {
                ActivityCompat.requestPermissions(this,PERMISSIONS_LOCATION,3);
        }



        else {



            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        PERMISSIONS_LOCATION,
                        3);
            }


else {



            if (CzyJestZgodaNaLokalizacje || CzyJestZgodaNaZapis) {

                if (CzyJestZgodaNaLokalizacje) {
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

                        runOnUiThread(new Runnable() {
                            public void run() {
                                ShowGPSDisabledSettingsAlert();
                            }
                        });


                    }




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
                    editor.putString("CZYPOKAZYWACMAPE","TAK");
                    editor.apply();



                } else {

                    PytajOPozwolenieNaLokalizacje();

                    if (!CzyJestZgodaNaZapis) {
                        PytajOPozwolenieNaZapisNaDysku();

                    }

                }


            }

            else
            {
                ActivityCompat.requestPermissions(this,PERMISSIONS_LOCATION,3);
            }

        }

    }


    }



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


        if(sharedPref.contains("TRACKINGSTOPPEDBYAPI"))
        { TrackingStopped();}
        else
        {TrackingStoppedByUser(); }





        editor.putBoolean("CZYWLACZONESLEDZENIE", false);
        editor.putString("ODPAL_LOCATION_BACKGROUND_SERVICE", "NIE");
        editor.remove("TRACKINGSTOPPEDBYAPI");
        editor.putString("TRACKINGSTOPPEDBYUSERFORBACKGROUND", "TAK");
        editor.putString("CZYPOKAZYWACMAPE", "NIE");
        editor.apply();

        if (isServiceRunning(RefreshLocationBackgroundService.class)) {
            Intent LocationServiceIntent = new Intent(getApplicationContext(), RefreshLocationBackgroundService.class);
            stopService(LocationServiceIntent);
            Log.d("ZATRZYMANO_SERVICE LOKALIZACYJNY", "ZATRZYMANO LOKALIZACJĘ");
        }


        if (locationTrack!=null) {
            locationTrack.stopListener();
        }

    }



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

}
