/*
 * Drives a tracking screen: a button that starts or stops tracking through the hosting
 * StartActivity, an osmdroid map showing the current fix, and a PIN panel that must be passed
 * before stopping tracking when the "TRACKINGSTARTEDBYAPI" preference key is present. Location and
 * storage consent is requested through dialogs and runtime permission requests, and the outcomes
 * are kept both in boolean fields and in the "ValnoViaPanicButtonPrefs" preference file, which
 * every method reads again instead of trusting the fields. onCreateView binds the views,
 * onViewCreated configures the map, and onResume starts two one-second loops on the main looper:
 * one syncs button text and visibility with the preferences, the other recenters the map and
 * redraws its marker. Every later lifecycle callback removes both loops. Starting tracking from
 * the button also posts one JSON event with location, cell and device data to a gateway using
 * OkHttp.
 */
package pl.com.valnovia.emegrencycare.ui.tracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.DefaultConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import pl.com.valnovia.emegrencycare.LocationTrack;
import pl.com.valnovia.emegrencycare.R;
import pl.com.valnovia.emegrencycare.StartActivity;

/**
 * Holds permission flags that mirror preference keys, the two looping Runnables with their
 * Handlers, and the last sampled location values used to build the outgoing event.
 */
public class TrackFragment extends Fragment {

    /**
     * Requested all at once by PytajOPozwolenieNaLokalizacjeIZapis under request code 3; besides
     * the three location permissions it includes WRITE_EXTERNAL_STORAGE, and the code-3 branch of
     * onRequestPermissionsResult reads a result for each of the four.
     */
    private String[] PERMISSIONS_LOCATION = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Request codes must differ from each other so onRequestPermissionsResult can tell which
     * request a result belongs to: 1 is location only, 2 is storage only, 3 is the combined set.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCALIZATION = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION_PACKAGE = 3;

    private Button EnableTrackingButton;

    /**
     * The PIN panel starts hidden with alpha 0 in onResume, fades in from the left when
     * API-started tracking is being stopped, and fades out on close or after a correct PIN.
     */
    private ConstraintLayout PINCodeLayout2;
    private EditText EnterPINCodeTextEdit2;
    private Button ClosePINButton2;
    private Button EnterPINButton2;

    /**
     * Configured in onViewCreated; the one-second status loop sets its visibility and the map loop
     * recenters it and replaces its overlays.
     */
    private MapView Map = null;
    /**
     * In-memory copy of the "LOKALIZACJAZGODA" key; both loops reload it every second and the
     * permission code writes it together with the key.
     */
    private boolean CzyJestZgodaNaLokalizacje = false;
    /**
     * Copy of "CZYWLACZONESLEDZENIE" refreshed by the loops; the button handler uses it to choose
     * between the start path and the stop path.
     */
    private boolean CzyJestWlaczoneSledzenie = false;
    /**
     * Copy of "ZGODANAZAPIS", loaded in onCreateView and reloaded in the button handler and the
     * status loop; the map loop draws only while it is true.
     */
    private Boolean CzyJestZgodaNaZapis = false;

    /**
     * Status loop that reschedules itself every 1000 ms; it is created in onResume and removed in
     * every lifecycle callback from onPause onward.
     */
    private Runnable login_and_token_runnable;
    private Handler login_and_token_handler;
    /**
     * Replaced in onResume and in the button handler; each time, any earlier instance gets
     * stopListener() before the field is overwritten.
     */
    private LocationTrack locationTrack;
    private TextView YourActualpositionText;
    /**
     * Obtained in onViewCreated and used by the map loop to recenter on each new fix.
     */
    private IMapController mapController;
    private Handler map_handler;
    private Runnable map_runnable;
    private GeoPoint startPoint;
    /**
     * Delay in milliseconds between map refreshes; set to 1000 in onResume before the map loop is
     * first posted.
     */
    private int maptrackingInterval;
    private double latitude;
    private double longitude;
    /**
     * Read from "CZYPOKAZYWACMAPE" with default "NIE"; the status loop treats tracking as visible
     * only when the value equals "TAK".
     */
    private String CzyPokazywacMape;
    private SharedPreferences.Editor editor;
    /**
     * Reassigned throughout from the same preference file, so any method can read it without
     * depending on onCreateView having run on this view.
     */
    private SharedPreferences sharedPref;

    /**
     * Location sample fields filled by TrackingStartedAPICall and copied into the event's location
     * object; quality is 1 by default and becomes 4 when location consent is missing.
     */
    private double speed = 0;
    private int heading = 0;
    private int altitiude = 0;
    private double lat = 0;
    private double lon = 0;
    private int quality = 1;
    private int nSat = 0;
    private double accuracy = 0;

    /**
     * Inflates the layout, binds views, loads the stored storage flag and wires the tracking
     * button and the PIN panel buttons; the map itself is configured later in onViewCreated.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tracking, container, false);
        EnableTrackingButton = view.findViewById(R.id.buttonTrackingInSignOut2);
        YourActualpositionText = view.findViewById(R.id.trackingMapTitleText);
        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        // A missing key yields false, so a fresh install starts without storage consent.
        CzyJestZgodaNaZapis = sharedPref.getBoolean("ZGODANAZAPIS", false);
        Map = view.findViewById(R.id.mapView);

        PINCodeLayout2 = view.findViewById(R.id.pinCodeConstraintLayout2);
        EnterPINCodeTextEdit2 = view.findViewById(R.id.EnterPinEditText2);
        EnterPINButton2 = view.findViewById(R.id.button_zatwierdz_pin2);
        ClosePINButton2 = view.findViewById(R.id.button_zamknij_pin2);

        // Decision tree: when neither coarse nor fine location is granted, show the combined
        // dialog; otherwise both in-memory flags must be true to start or stop, and a missing flag
        // leads to the matching consent request.
        EnableTrackingButton.setOnClickListener(v ->
                {
                    //NIE MA POZWOLENIA NA LOKALIZACJE
                    if (ContextCompat.checkSelfPermission(requireActivity(),
                            android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(requireActivity(),
                            android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        PytajOPozwolenieNaLokalizacjeIZapis();
                    }
                    //MAM POZWOLENIE NA LOKALIZACJE
                    else
                    {
                        // Both flags start false in memory, so before the status loop's first
                        // tick, or while the keys are missing, a tap here falls through to the
                        // combined dialog at the bottom.
                        if (CzyJestZgodaNaLokalizacje || CzyJestZgodaNaZapis)
                        {
                            if (CzyJestZgodaNaLokalizacje)
                            {
                                // Preferences are read again because permission results write
                                // "ZGODANAZAPIS" directly; the field may lag behind until the
                                // status loop's next tick.
                                sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                                CzyJestZgodaNaZapis = sharedPref.getBoolean("ZGODANAZAPIS", false);
                                if (CzyJestZgodaNaZapis)
                                {
                                    // The old tracker is stopped before a new one replaces it, so
                                    // the replaced instance is not left without a stopListener()
                                    // call.
                                    if (locationTrack != null) {
                                        locationTrack.stopListener();
                                    }
                                    locationTrack = new LocationTrack(getContext());
                                    // Not tracking: start only when the new tracker reports that
                                    // it can get a location; otherwise offer the system location
                                    // settings.
                                    if (!CzyJestWlaczoneSledzenie)
                                    {
                                        if (locationTrack.canGetLocation()) {
                                            // Removing the key marks this run as started from the
                                            // button, so a later stop from the button skips the
                                            // PIN panel.
                                            editor = sharedPref.edit();
                                            editor.remove("TRACKINGSTARTEDBYAPI");
                                            editor.apply();
                                            ((StartActivity) requireActivity()).WlaczSledzenie();
                                            // The event is sent after WlaczSledzenie is called;
                                            // this call only builds the request here and the
                                            // network part runs asynchronously.
                                            TrackingStartedAPICall();
                                        }
                                        else
                                        {
                                            // Click listeners already run on the UI thread, so
                                            // runOnUiThread runs the dialog at once rather than
                                            // queuing it.
                                            requireActivity().runOnUiThread(() -> ShowGPSDisabledSettingsAlert());
                                        }
                                    }
                                    else
                                    {
                                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                                        //Z API
                                        if (sharedPref.contains("TRACKINGSTARTEDBYAPI")) {
                                            PINCodeLayout2.setVisibility(View.VISIBLE);
                                            YoYo.with(Techniques.FadeInLeft)
                                                    .duration(300)
                                                    .repeat(0)
                                                    .playOn(PINCodeLayout2);
                                            // The buttons are disabled while the panel is hidden
                                            // (see onResume and the close handlers), so they are
                                            // enabled only together with the fade-in.
                                            EnterPINButton2.setEnabled(true);
                                            ClosePINButton2.setEnabled(true);
                                        }
                                        //Z PRZYCISKU
                                        else
                                        {
                                            ((StartActivity) requireActivity()).WylaczSledzenie();
                                        }
                                    }
                                }
                                else
                                {
                                    // The location flag is true but the stored storage consent is
                                    // false, so only storage is requested.
                                    PytajOPozwolenieNaZapisNaDysku();
                                }
                            }
                            else
                            {
                                // Reached when storage is true in memory but location is not, so
                                // only location is requested.
                                PytajOPozwolenieNaLokalizacje();
                            }
                        }
                        else
                        {
                            // Reached when neither flag is true, for example before the status
                            // loop has loaded them.
                            PytajOPozwolenieNaLokalizacjeIZapis();
                        }
                    }
                }
        );

        // Submitting checks the entered PIN; see WylaczSledenieZPIN.
        EnterPINButton2.setOnClickListener(v -> { WylaczSledenieZPIN(); });

        // Buttons are disabled at once so they can't be pressed during the 300 ms fade-out; the
        // delayed task, using the same 300 ms, then clears the field and hides the panel.
        ClosePINButton2.setOnClickListener(v ->
        {
            YoYo.with(Techniques.FadeOutRight)
                    .duration(300)
                    .repeat(0)
                    .playOn(PINCodeLayout2);
            EnterPINButton2.setEnabled(false);
            ClosePINButton2.setEnabled(false);
            // A no-argument Handler binds to the current thread's looper, which is the main thread
            // inside a click listener.
            new Handler().postDelayed(() ->
            {
                EnterPINCodeTextEdit2.setText("");
                PINCodeLayout2.setVisibility(View.INVISIBLE);
            }, 300);
        });

        // The field initializer is false and nothing in this method sets it, so this branch runs
        // only when the same fragment instance kept the flag from an earlier view, for example
        // after its view was recreated.
        if (CzyJestZgodaNaLokalizacje)
        {
            if (!CzyJestZgodaNaZapis) {
                PytajOPozwolenieNaZapisNaDysku();
            }
        }

        return view;
    }

    /**
     * Does nothing at all when "SECURITYCODE" is missing. Otherwise it handles three cases: an
     * empty entry shows a toast, a mismatch clears the field and shows a toast, and a match clears
     * "TRACKINGSTARTEDBYAPI", calls WylaczSledzenie and fades the panel out. The keyboard is
     * hidden in all three cases.
     */
    private void WylaczSledenieZPIN()
    {
        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        if (sharedPref.contains("SECURITYCODE"))
        {
            String savedSecurityCode = sharedPref.getString("SECURITYCODE", "");
            String codeFromField = EnterPINCodeTextEdit2.getText().toString();
            // The empty check comes first, so an empty entry is never compared with the stored
            // code; comparison is exact String equality.
            if (codeFromField.equals(""))
            {
                ShowCustomToast(getResources().getString(R.string.empty_security_code));
            }
            else if (!codeFromField.equals(savedSecurityCode))
            {
                EnterPINCodeTextEdit2.setText("");
                ShowCustomToast(getResources().getString(R.string.invalid_pin_code));
            }
            else
            {
                // The key is cleared before stopping, so the next stop from the button goes
                // straight to WylaczSledzenie without the PIN.
                editor = sharedPref.edit();
                editor.remove("TRACKINGSTARTEDBYAPI");
                editor.apply();
                ((StartActivity) requireActivity()).WylaczSledzenie();
                YoYo.with(Techniques.FadeOutRight)
                        .duration(300)
                        .repeat(0)
                        .playOn(PINCodeLayout2);
                EnterPINButton2.setEnabled(false);
                ClosePINButton2.setEnabled(false);
                // Same delayed hide as the close button: the 300 ms delay matches the fade
                // duration, so the text is cleared only once the panel is out of view.
                new Handler().postDelayed(() ->
                {
                    EnterPINCodeTextEdit2.setText("");
                    PINCodeLayout2.setVisibility(View.INVISIBLE);
                }, 300);
            }
            hideSoftKeyboard(requireActivity());
        }
    }

    /**
     * Hiding needs the focused view's window token; with no focused view there is nothing to hide,
     * so the method returns early.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if(activity.getCurrentFocus() ==null){
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Configures the osmdroid map after onCreateView has bound Map; the map loop started in
     * onResume depends on mapController being set here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        // osmdroid sends this user agent with tile requests, so it is set before the tile source
        // triggers any download.
        Configuration.getInstance().setUserAgentValue("org.osmdroid.library");
        // Pinch zoom is off and the zoom buttons always show, so zooming happens only through the
        // buttons, between the limits set below.
        Map.setMultiTouchControls(false);
        Map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
        mapController = Map.getController();
        mapController.setZoom(15.0);
        DefaultConfigurationProvider conf = new DefaultConfigurationProvider ();
        conf.setTileDownloadThreads((short) 8);
        // Zoom is held between 15 and 18, and the initial zoom of 15 is the lowest level allowed.
        Map.setMinZoomLevel(15.0);
        Map.setMaxZoomLevel(18.0);
        Map.setTilesScaledToDpi(true);
        Map.setTileSource(TileSourceFactory.MAPNIK);
    }

    /**
     * Three outcomes. If storage is not granted and the system advises a rationale, it stores
     * false and shows the explanation dialog. If not granted and no rationale is advised, it
     * issues request code 2 and stores false until the result arrives. If already granted, it
     * stores true, calls WlaczSledzenie when location consent is also set, and shows a toast.
     */
    private void PytajOPozwolenieNaZapisNaDysku()
    {

        if (ContextCompat.checkSelfPermission(requireActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to save to storage
                CzyJestZgodaNaZapis = false;
                sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS", CzyJestZgodaNaZapis);
                editor.apply();
                requireActivity().runOnUiThread(() -> {
                    //Uruchom tutaj wyjaśnienie
                    ShowZapisPermissionsExplanationDialog();
                });
            }
            else
            {
                // The false value written next is provisional; the code-2 branch of
                // onRequestPermissionsResult overwrites it with the real outcome.
                ActivityCompat.requestPermissions(requireActivity(),
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                CzyJestZgodaNaZapis = false;
                sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS", CzyJestZgodaNaZapis);
                // commit() writes synchronously, unlike apply() used in the rationale branch, so
                // the false value is on disk before this method returns.
                editor.commit();
            }
        }
        else
        {
            // Permission has already been granted
            requireActivity().runOnUiThread(() -> {
                // Permission is already held, so the stored consent becomes true at once without a
                // system prompt.
                CzyJestZgodaNaZapis = true;
                sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS", CzyJestZgodaNaZapis);
                editor.apply();
                if (!CzyJestZgodaNaZapis) {
                    //WĄTEK UI
                    PytajOPozwolenieNaZapisNaDysku();
                }
                else
                {
                    // Tracking is started only when location consent is also set; otherwise only
                    // the toast is shown.
                    if (CzyJestZgodaNaLokalizacje)
                    {
                        ((StartActivity) requireActivity()).WlaczSledzenie();
                    }
                }
                // This runs inside an outer runOnUiThread, so it is already on the UI thread and
                // the toast shows immediately.
                requireActivity().runOnUiThread(() -> {
                    String save_service_enabled = getResources().getString(R.string.save_service_enabled);
                    ShowCustomToast(save_service_enabled);
                });
            });
        }
    }

    /**
     * Non-cancelable dialog: the dialog_close button in the positive slot does nothing, and the
     * i_understand_enable_save button in the negative slot issues storage request code 2.
     */
    private void ShowZapisPermissionsExplanationDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.permission_save_title)
                .setMessage(R.string.permission_save)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_close, (dialog, id) -> {

                })
                .setNegativeButton(R.string.i_understand_enable_save, (dialog, id) -> {
                    //Potem próbuj pytać o usługę zapisu
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Public entry point for location only: the turnon button runs the permission logic in
     * PytajOPozwolenieNaLokalizacjeInner, and turnoff only dismisses the dialog.
     */
    public void PytajOPozwolenieNaLokalizacje()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.uzywamy_lokalizacji)
                .setMessage(R.string.location_explanation_dialog)
                .setCancelable(false)
                .setPositiveButton(R.string.turnon, (dialog, id) -> {
                    PytajOPozwolenieNaLokalizacjeInner();
                })
                .setNegativeButton(R.string.turnoff, (dialog, id) -> {

                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The turnon button requests all of PERMISSIONS_LOCATION in one system prompt under code 3,
     * and the code-3 result branch processes every entry it gets back.
     */
    public void PytajOPozwolenieNaLokalizacjeIZapis()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.uzywamy_lokalizacji)
                .setMessage(R.string.location_explanation_dialog)
                .setCancelable(false)
                .setPositiveButton(R.string.turnon, (dialog, id) -> {
                    {
                        //Potem próbuj pytać o usługę lokalizacji i zapisu razem
                        ActivityCompat.requestPermissions(requireActivity(),
                                PERMISSIONS_LOCATION,
                                MY_PERMISSIONS_REQUEST_LOCATION_PACKAGE);
                    }
                })
                .setNegativeButton(R.string.turnoff, (dialog, id) -> {

                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Mirrors PytajOPozwolenieNaZapisNaDysku for location. The rationale path is taken only when
     * the system advises one for both coarse and fine location. When already granted, it stores
     * true and then chains to the storage request if storage consent is missing, or calls
     * WlaczSledzenie if it is present.
     */
    private void PytajOPozwolenieNaLokalizacjeInner()
    {

        if (ContextCompat.checkSelfPermission(requireActivity(),
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(requireActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Explain to the user why we need the location
                CzyJestZgodaNaLokalizacje = false;
                sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
                requireActivity().runOnUiThread(() -> {
                    //Uruchom tutaj wyjaśnienie
                    ShowPermissionsLocationExplanationDialog();
                });
            }
            else
            {
                // ACCESS_BACKGROUND_LOCATION exists as a runtime permission only from API 29 (Q),
                // so it is added to the request only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, MY_PERMISSIONS_REQUEST_LOCALIZATION);
                }
                else
                {
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCALIZATION);
                }
                // Stored false until the code-1 result arrives; commit() makes the write
                // synchronous.
                CzyJestZgodaNaLokalizacje = false;
                sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.commit();
            }
        }
        else
        {
            // Permission has already been granted
            requireActivity().runOnUiThread(() -> {
                CzyJestZgodaNaLokalizacje = true;
                sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
                // Consent is chained: once location is granted, storage is requested next, and
                // tracking starts only when both are true.
                if (!CzyJestZgodaNaZapis) {
                    //WĄTEK UI
                    PytajOPozwolenieNaZapisNaDysku();
                }
                else
                {
                    if (CzyJestZgodaNaLokalizacje)
                    {
                        ((StartActivity) requireActivity()).WlaczSledzenie();
                    }
                }
                requireActivity().runOnUiThread(() -> {
                    String localization_services_was_enabled = getResources().getString(R.string.localization_services_was_enabled);
                    ShowCustomToast(localization_services_was_enabled);
                });
            });
        }
    }

    /**
     * Three independent checks by request code, each turning the result into the matching flags
     * and preference keys. Cancelled requests arrive with empty arrays and follow the denied
     * paths.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For the requestCode, check if permission was granted or not.
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCALIZATION) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)) {

                //LOKALIZACJA TAK
                CzyJestZgodaNaLokalizacje = true;
                sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.apply();
                requireActivity().runOnUiThread(() -> {
                    String localization_services_was_enabled = getResources().getString(R.string.localization_services_was_enabled);
                    ShowCustomToast(localization_services_was_enabled);
                });
            } else {

                //LOKALIZACJA NIE
                CzyJestZgodaNaLokalizacje = false;
                // A denial is stored with commit() so the false value is on disk at once.
                sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.commit();
            }
        }
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0]
                    == PackageManager.PERMISSION_GRANTED)) {

                //ZAPIS TAK
                CzyJestZgodaNaZapis = true;
                // The granted storage flag is written synchronously before the toast is queued.
                sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS", CzyJestZgodaNaZapis);
                editor.commit();
                requireActivity().runOnUiThread(() -> {
                    String save_service_enabled = getResources().getString(R.string.save_service_enabled);
                    ShowCustomToast(save_service_enabled);
                });
            } else {
                //ZAPIS NIE
                CzyJestZgodaNaZapis = false;
                sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS", CzyJestZgodaNaZapis);
                editor.commit();
            }
        }
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION_PACKAGE) {

            // Per-permission results keyed by name; each entry returned by the system overwrites
            // its initial value below.
            Map<String, Integer> perms = new HashMap<>();
// Initial
            perms.put(android.Manifest.permission.ACCESS_COARSE_LOCATION, 0);
            perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, 0);
            // The background entry is added only on Q and later, matching when that permission can
            // be part of the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                perms.put(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, 0);
            }
            perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);

// Fill with user results
            if (grantResults.length > 0) {
                // Results are paired with permissions by index. The checks inside the loop can
                // only set a flag to true and persist it, never set it back to false, so an
                // earlier stored true survives a later denial here.
                for (int i = 0; i < permissions.length; i++)
                {
                    perms.put(permissions[i], grantResults[i]);
                    // Check for ACCESS_FINE_LOCATION
                    if (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && perms.get(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Location permissions granted
                        CzyJestZgodaNaLokalizacje = true;
                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                        editor.commit();
                    }
                    if (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        CzyJestZgodaNaZapis = true;
                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putBoolean("ZGODANAZAPIS", CzyJestZgodaNaZapis);
                        editor.commit();
                    }
                }
                // Toasts are decided once, from the final map, so each one shows at most once even
                // though the flags may have been written on several loop passes.
                if (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        &&
                        perms.get(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Location permissions granted - UI feedback only
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String localization_services_was_enabled = getResources().getString(R.string.localization_services_was_enabled);
                            ShowCustomToast(localization_services_was_enabled);
                        }
                    });
                }
                if (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String save_service_enabled = getResources().getString(R.string.save_service_enabled);
                            ShowCustomToast(save_service_enabled);
                        }
                    });
                }
            } else {
                // An empty result array means the request was cancelled, so both flags become
                // false and both keys are written in one commit().
                CzyJestZgodaNaLokalizacje = false;
                CzyJestZgodaNaZapis = false;
                sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ZGODANAZAPIS", CzyJestZgodaNaZapis);
                editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                editor.commit();
            }
        }
    }

    /**
     * Non-cancelable: the dialog_close button does nothing, and the negative button repeats the
     * code-1 location request, including background location on Q and later.
     */
    private void ShowPermissionsLocationExplanationDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.permission_location_title)
                .setMessage(R.string.permission_location)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_close, (dialog, id) -> { })
                .setNegativeButton(R.string.i_understand_enable_location, (dialog, id) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ActivityCompat.requestPermissions(requireActivity(), new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, MY_PERMISSIONS_REQUEST_LOCALIZATION);
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(requireActivity(), new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCALIZATION);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The negative button opens the system location source settings; on return, onResume rebuilds
     * the tracker so the new setting is picked up.
     */
    private void ShowGPSDisabledSettingsAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.gps_not_enabled)
                .setMessage(R.string.do_you_want_enable_gps)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_close, (dialog, id) -> { })
                .setNegativeButton(R.string.understand_enable_gps, (dialog, id) -> {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Inflates the custom_toast layout, sets its text and shows it as a long toast at the bottom,
     * raised 300 pixels from the edge.
     */
    private void ShowCustomToast(String toastString)
    {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) requireActivity().findViewById(R.id.custom_toast_container));
        TextView text = layout.findViewById(R.id.text);
        text.setText(toastString);
        Toast toast = new Toast(requireActivity());
        toast.setGravity(Gravity.BOTTOM, 0, 300);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Only defers to the superclass; loops are started in onResume rather than here.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Resets the PIN panel to hidden with its buttons disabled and a placeholder title, then
     * starts the status loop and the map loop. Map.onResume is called only when the tracker can
     * get a location.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        PINCodeLayout2.setVisibility(View.INVISIBLE);
        // Alpha 0 keeps the panel invisible even if its visibility is changed without the fade-in
        // animation.
        PINCodeLayout2.setAlpha(0.0f);
        EnterPINButton2.setEnabled(false);
        ClosePINButton2.setEnabled(false);
        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        YourActualpositionText.setText(requireActivity().getString(R.string.location_available_shortly));
        // Created on the main thread, so both loops run on the main looper and may touch views
        // directly.
        login_and_token_handler = new Handler();

        // Each tick maps preferences to the UI. With no "LOKALIZACJAZGODA" key, or a false value,
        // the button shows enable text and the map and title are hidden. With consent but no
        // "CZYWLACZONESLEDZENIE" key, nothing changes. With tracking true and "CZYPOKAZYWACMAPE"
        // equal to "TAK", it shows disable text and the title, and shows the map only with storage
        // consent and a tracker that can get a location.
        login_and_token_runnable = new Runnable() {
            public void run()
            {
                // requireActivity() throws once the fragment is detached, so the UI work is
                // skipped without an activity; the reschedule below still runs.
                if (getActivity() != null)
                {
                    if (sharedPref.contains("LOKALIZACJAZGODA"))
                    {
                        CzyJestZgodaNaLokalizacje = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                        if (CzyJestZgodaNaLokalizacje)
                        {
                            if (sharedPref.contains("CZYWLACZONESLEDZENIE"))
                            {
                                CzyJestWlaczoneSledzenie = sharedPref.getBoolean("CZYWLACZONESLEDZENIE", false);
                                CzyJestZgodaNaZapis = sharedPref.getBoolean("ZGODANAZAPIS", false);
                                CzyPokazywacMape = sharedPref.getString("CZYPOKAZYWACMAPE", "NIE");
                                if (CzyJestWlaczoneSledzenie && CzyPokazywacMape.equals("TAK"))
                                {
                                    //Tekst start
                                    EnableTrackingButton.setText(requireActivity().getString(R.string.disable_tracking));
                                    CzyJestWlaczoneSledzenie = true;

                                    YourActualpositionText.setVisibility(View.VISIBLE);
                                    if (CzyJestZgodaNaZapis)
                                    {
                                        // A short-lived tracker is built each second only to check
                                        // availability, and is stopped right after.
                                        LocationTrack mlocationTrack = new LocationTrack(requireActivity());
                                        if (mlocationTrack.canGetLocation())
                                        {
                                            Map.setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                            Map.setVisibility(View.INVISIBLE);
                                        }
                                        mlocationTrack.stopListener();
                                    }
                                    else
                                    {
                                        Map.setVisibility(View.INVISIBLE);
                                    }
                                }
                                else
                                {
                                    //Tekst nie
                                    EnableTrackingButton.setText(requireActivity().getString(R.string.enable_tracking));
                                    CzyJestWlaczoneSledzenie = false;
                                    YourActualpositionText.setVisibility(View.INVISIBLE);
                                    Map.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                        else
                        {
                            //Tekst nie
                            EnableTrackingButton.setText(requireActivity().getString(R.string.enable_tracking));
                            CzyJestWlaczoneSledzenie = false;
                            YourActualpositionText.setVisibility(View.INVISIBLE);
                            Map.setVisibility(View.INVISIBLE);
                        }
                    }
                    else if (!sharedPref.contains("LOKALIZACJAZGODA"))
                    {
                        EnableTrackingButton.setText(requireActivity().getString(R.string.enable_tracking));
                        CzyJestWlaczoneSledzenie = false;
                        YourActualpositionText.setVisibility(View.INVISIBLE);
                        Map.setVisibility(View.INVISIBLE);
                    }
                }
                // Reschedules itself every 1000 ms until removeCallbacks in a pause, stop or
                // destroy callback.
                login_and_token_handler.postDelayed(this, 1000);
            }
        };
        // Start the initial runnable task by posting through the handler
        login_and_token_handler.post(login_and_token_runnable);
        maptrackingInterval = 1000;
        if (locationTrack != null) {
            locationTrack.stopListener();
        }
        locationTrack = new LocationTrack(getContext());
        map_handler = new Handler();
        // Although created as a Thread, it is never started; the handler only calls its run() on
        // the main looper, which lets it modify the MapView directly.
        map_runnable = new Thread() {
            public void run()
            {
                // Draws only when stored location consent and stored tracking are both true and
                // the in-memory storage flag is true; that flag comes from the status loop's last
                // reload.
                if (sharedPref.contains("LOKALIZACJAZGODA"))
                {
                    CzyJestZgodaNaLokalizacje = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                    if (CzyJestZgodaNaLokalizacje)
                    {
                        if (sharedPref.contains("CZYWLACZONESLEDZENIE"))
                        {
                            CzyJestWlaczoneSledzenie = sharedPref.getBoolean("CZYWLACZONESLEDZENIE", false);
                            if (CzyJestWlaczoneSledzenie && CzyJestZgodaNaZapis)
                            {
                                try {
                                    if (locationTrack.canGetLocation()) {
                                        latitude = locationTrack.getLatitude();
                                        longitude = locationTrack.getLongitude();
                                        startPoint = new GeoPoint(latitude, longitude);
                                        mapController.setCenter(startPoint);
                                        // Clearing all overlays before adding keeps exactly one
                                        // marker on the map after each refresh.
                                        Map.getOverlays().clear();
                                        Marker startMarker = new Marker(Map);
                                        startMarker.setIcon(requireActivity().getDrawable(R.drawable.baseline_person_pin_circle_black_48));
                                        startMarker.setTitle(requireActivity().getString(R.string.you_are_here));
                                        startMarker.setPosition(startPoint);
                                        // The anchor at horizontal center and bottom edge puts the
                                        // pin's tip on the reported coordinates.
                                        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                                        Map.getOverlays().add(startMarker);
                                        // Replaces the placeholder title set in onResume once the
                                        // first fix is drawn.
                                        YourActualpositionText.setText(requireActivity().getString(R.string.tracking_map));
                                    }
                                }
                                catch(Exception ex)
                                {
                                    // Any exception is logged and swallowed so the reschedule
                                    // below still runs and the loop keeps going.
                                    Log.d("BLAD MAP", "Błąd map: " + ex);
                                }
                            }
                        }
                    }
                }
                map_handler.postDelayed(this, maptrackingInterval);
            }
        };
        map_handler.post(map_runnable);
        // The MapView lifecycle call pairs with Map.onPause in onPause.
        if (locationTrack.canGetLocation())
        {
            Map.onResume();
        }
    }

    /**
     * Both loops are removed so they stop posting once the fragment is no longer in the
     * foreground; onResume creates fresh ones.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // The handlers are null until the first onResume, hence the checks; removing callbacks
        // that are not queued does nothing, which makes the repeats in later callbacks harmless.
        if (login_and_token_handler != null) {
            login_and_token_handler.removeCallbacks(login_and_token_runnable);
        }
        if (map_handler != null) {
            map_handler.removeCallbacks(map_runnable);
        }
        Map.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (login_and_token_handler != null) {
            login_and_token_handler.removeCallbacks(login_and_token_runnable);
        }
        if (map_handler != null) {
            map_handler.removeCallbacks(map_runnable);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (login_and_token_handler != null) {
            login_and_token_handler.removeCallbacks(login_and_token_runnable);
        }
        if (map_handler != null) {
            map_handler.removeCallbacks(map_runnable);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (login_and_token_handler != null) {
            login_and_token_handler.removeCallbacks(login_and_token_runnable);
        }
        if (map_handler != null) {
            map_handler.removeCallbacks(map_runnable);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (login_and_token_handler != null) {
            login_and_token_handler.removeCallbacks(login_and_token_runnable);
        }
        if (map_handler != null) {
            map_handler.removeCallbacks(map_runnable);
        }
    }

    /**
     * Returns true only when the active network has a Wi-Fi or cellular transport; a missing
     * ConnectivityManager, no active network capabilities, or any other transport gives false.
     */
    private boolean isOnline(Activity act) {
        ConnectivityManager connMgr = (ConnectivityManager) act.getSystemService(Activity.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return false;
        } else {
            final Network network = connMgr.getActiveNetwork();
            final NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
            if (capabilities == null)
            {
                return false;
            }
            else
            {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true;
                }
                else return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
        }
    }

    /**
     * Sends one event with type 11 only when the device is online and "IDMOBILE", "ACCESS_TOKEN"
     * and "TOKEN_TYPE" are all non-empty. It gathers cell data, device data and a fresh location
     * sample from preferences and a tracker, wraps the event in a one-element JSON array and POSTs
     * it asynchronously with the stored token as the authorization header.
     */
    private void TrackingStartedAPICall()
    {
        if (isOnline(requireActivity())) {
            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            String idMobile = sharedPref.getString("IDMOBILE", "");
            String accessToken = sharedPref.getString("ACCESS_TOKEN", "");
            String tokenType = sharedPref.getString("TOKEN_TYPE", "");
            long unix_timestamp = System.currentTimeMillis();

            // The SOS number stays empty when the key is missing, and it is sent as the assistance
            // number.
            String sosPhoneNumber = "";
            if (sharedPref.contains("SOSPHONENUMBER"))
            {
                sosPhoneNumber = sharedPref.getString("SOSPHONENUMBER", "");
            }

            int mcc = 0;

            int mnc = 0;

            int lac = 0;

            int cid = 0;

            int bsic = 0;

            int ch = 0;

            int rssi = 0;

            // Cell fields are all-or-nothing: unless all seven keys exist, every value stays 0.
            if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC") && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") && sharedPref.contains("RSSI"))
            {

                mcc = sharedPref.getInt("MCC", 0);

                mnc = sharedPref.getInt("MNC", 0);

                lac = sharedPref.getInt("LAC", 0);

                cid = sharedPref.getInt("CID", 0);

                bsic = sharedPref.getInt("BSIC", 0);

                ch = sharedPref.getInt("CH", 0);

                rssi = sharedPref.getInt("RSSI", 0);
            }

            int batteryLevel = 0;
            boolean isCharging = false;
            String model = "";
            String brand = "";
            String osInfo = "";

            // Device fields are also all-or-nothing: one missing key leaves level 0, not charging
            // and empty strings for all five.
            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO"))
            {
                batteryLevel = sharedPref.getInt("PROCENTBATERII", 0);

                isCharging = sharedPref.getBoolean("LADOWANIEBATERII", false);

                model = sharedPref.getString("MODEL", "");

                brand = sharedPref.getString("MARKA", "");

                osInfo = sharedPref.getString("OSINFO", "");
            }

            // The sample is taken only with stored location consent; if the tracker cannot get a
            // location, the fields keep values from an earlier call or their defaults.
            if (sharedPref.contains("LOKALIZACJAZGODA") && sharedPref.getBoolean("LOKALIZACJAZGODA", false))
            {
                LocationTrack currentLocationTrack = new LocationTrack(requireActivity());
                if (currentLocationTrack.canGetLocation()) {
                    lon = currentLocationTrack.getLongitude();
                    lat = currentLocationTrack.getLatitude();
                    speed = currentLocationTrack.getSpeed();
                    // The tracker speed is taken as m/s and multiplied by 3.6, so 10 m/s becomes
                    // 36.0; zero or negative values are left as they are.
                    if (speed > 0)
                    {
                        // m/s to km/h
                        speed = 3.6 * speed;
                    }
                    altitiude = currentLocationTrack.getAltitude();
                    accuracy = currentLocationTrack.getAccuracy();
                    heading = currentLocationTrack.getHeading();
                    quality = currentLocationTrack.getQuality();
                    nSat = currentLocationTrack.getSatelites();
                }
                currentLocationTrack.stopListener();
            }
            else
            {
                // Without consent the sample is zeroed and quality is set to 4, the same value the
                // JSON uses when location is unavailable.
                speed = 0;
                heading = 0;
                altitiude = 0;
                lat = 0;
                lon = 0;
                quality = 4;
                nSat = 0;
                accuracy = 0;
            }

            if (!idMobile.equals("") && !accessToken.equals("") && !tokenType.equals(""))
            {
                // Each call builds its own client with 30-second connect and read timeouts.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30,TimeUnit.SECONDS)
                        .build();

                HttpUrl.Builder httpBuilder = HttpUrl.parse("https://api.panic-gateway.example/DeviceGatewayDirect/api/events").newBuilder();

                JSONObject postData = new JSONObject();

                try {
                    postData.put("timestamp", unix_timestamp);
                    postData.put("idMobile", idMobile);
                    postData.put("eventType", 11);
                    postData.put("evetSource", 2);
                    postData.put("assistancePhoneNumber", sosPhoneNumber);

                    // This second tracker, together with a local flag that hides the field of the
                    // same name, decides for each field whether to send the earlier sample or JSON
                    // null. The sample itself came from the other tracker above.
                    LocationTrack locationTrack = new LocationTrack(requireActivity());
                    boolean CzyJestZgodaNaLokalizacje = false;
                    sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                    if (sharedPref.contains("LOKALIZACJAZGODA"))
                    {
                        CzyJestZgodaNaLokalizacje = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                    }
                    //LOCATION
                    JSONObject location = new JSONObject();
                    location.put("timestamp", unix_timestamp);
                    // canGetLocation is called again for every field, so in principle fields could
                    // disagree if availability changed between calls.
                    if (locationTrack.canGetLocation() && CzyJestZgodaNaLokalizacje)
                    {
                        location.put("speed", speed);
                    }
                    else
                    {
                        location.put("speed", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && CzyJestZgodaNaLokalizacje)
                    {
                        location.put("heading", heading);
                    }
                    else
                    {
                        location.put("heading", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && CzyJestZgodaNaLokalizacje)
                    {
                        location.put("altitiude", altitiude);
                    }
                    else
                    {
                        location.put("altitiude", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && CzyJestZgodaNaLokalizacje)
                    {
                        location.put("lat", lat);
                        location.put("lon", lon);
                    }
                    else
                    {
                        location.put("lat", JSONObject.NULL);
                        location.put("lon", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && CzyJestZgodaNaLokalizacje)
                    {
                        // A quality of 0 is sent as 1, and a missing location is sent as 4.
                        if (quality != 0) {
                            location.put("quality", quality);
                        }
                        else
                        {
                            location.put("quality", 1);
                        }
                    }
                    else
                    {
                        location.put("quality", 4);
                    }
                    if (locationTrack.canGetLocation() && CzyJestZgodaNaLokalizacje)
                    {
                        // A satellite count of 0 is sent as 1; without location it is sent as
                        // null.
                        if (nSat != 0) {
                            location.put("nSat", nSat);
                        }
                        else
                        {
                            location.put("nSat", 1);
                        }
                    }
                    else
                    {
                        location.put("nSat", JSONObject.NULL);
                    }
                    if (locationTrack.canGetLocation() && CzyJestZgodaNaLokalizacje)
                    {
                        location.put("accuracy", accuracy);
                    }
                    else
                    {
                        location.put("accuracy", JSONObject.NULL);
                    }
                    postData.put("location", location);
                    //GSM
                    JSONArray GSMJSONArray = new JSONArray();
                    JSONObject GSMJSONObject = new JSONObject();
                    GSMJSONObject.put("timestamp", unix_timestamp);
                    GSMJSONObject.put("mcc", mcc);
                    GSMJSONObject.put("mnc", mnc);
                    GSMJSONObject.put("lac", lac);
                    GSMJSONObject.put("cid", cid);
                    GSMJSONObject.put("bsic", bsic);
                    GSMJSONObject.put("ch", ch);
                    GSMJSONObject.put("rssi", rssi);
                    GSMJSONArray.put(GSMJSONObject);
                    postData.put("gsm", GSMJSONArray);
                    //TECHDATA
                    JSONObject techData = new JSONObject();
                    techData.put("batteryLevel", batteryLevel);
                    techData.put("isCharging", isCharging);
                    techData.put("brand", brand);
                    techData.put("model", model);
                    techData.put("osInfo", osInfo);
                    postData.put("techData", techData);
                    // Stopped here after its last use in the location checks; if a put throws, the
                    // catch below skips this call.
                    locationTrack.stopListener();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The endpoint receives an array, so the single event is wrapped rather than sent
                // as a bare object.
                final JSONArray jsonArray = new JSONArray();
                jsonArray.put(postData);
                Log.d("TrackingStartedByUser", "TrackingStartedByUser JSON ARRAY: " + jsonArray.toString());

                //Now we take JSONArray from a separate variable to build the body
                final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonArray.toString());

                // The authorization header is the token type, one space, then the access token,
                // for example "Bearer abc".
                Request request = new Request.Builder()
                        .header("content-type", "application/json")
                        .header("authorization", tokenType + " " + accessToken)
                        .url(httpBuilder.build())
                        .post(body)
                        .build();
                Call call = client.newCall(request);
                // enqueue runs the call on OkHttp's worker threads; both callbacks only log, with
                // status 201 treated as success, and there is no retry.
                call.enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, final Response events_api_response) {
                        if (events_api_response.code() != 201)
                        {
                            Log.d("EVENTS TrackingStartedByUser API NIEPOWODZENIE", "EVENTS TrackingStartedByUser API NIEPOWODZENIE: " + events_api_response);
                        }
                        else
                        {
                            Log.d("EVENTS TrackingStartedByUser API POWODZENIE", "EVENTS TrackingStartedByUser API POWODZENIE: " + events_api_response);
                        }
                        // The body is closed so the connection can be released even though its
                        // content is never read.
                        events_api_response.body().close();
                    }

                    @Override
                    public void onFailure(final Call call, IOException e) {
                        Log.d("EVENTS TrackingStartedByUser API NIEPOWODZENIE", "EVENTS TrackingStartedByUser API NIEPOWODZENIE: " + e);
                    }
                });
            }
        }
    }
}
