/*
 * Drives an emergency alert screen. A repeating check enables the single button only while the
 * hosting activity reports a logged-in user with a current token. A tap collects the phone number,
 * operator codes and GSM cell readings into shared preferences, compares location availability
 * with the GPSWLACZONY value stored by the previous tap, and posts a GPS on or GPS off event when
 * that changed. It then schedules the alert itself. All three senders follow one pattern: read
 * credentials and stored readings from the same preferences file, fill a JSON event, post it
 * asynchronously with OkHttp, and toast the outcome on the main thread. Collection must store its
 * readings before a sender runs, because senders reload cell values from preferences rather than
 * from the fields.
 */
package pl.com.valnovia.emegrencycare.ui.panicbutton;

import static android.content.Context.MODE_PRIVATE;
import static android.content.Context.TELEPHONY_SERVICE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellInfoGsm;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.valnovia.emegrencycare.LocationTrack;
import pl.com.valnovia.emegrencycare.R;
import pl.com.valnovia.emegrencycare.StartActivity;

/**
 * Readings live in instance fields so that collection and sending, which run in separate
 * callbacks, see the same values. Fields and views are touched only on the main thread. The OkHttp
 * callbacks run elsewhere, so they hop back through a main-looper Handler before showing anything.
 */
public class PanicButtonFragment extends Fragment {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; a result arriving
     * with any other code is ignored there.
     */
    private static final int PERMISSIONS_REQUEST_CALL_PHONE = 100;
    /**
     * Re-fetched before most reads and writes, always under the same file name, so every method
     * works on one store.
     */
    private SharedPreferences sharedPref;
    /**
     * Editor shared across branches. Several GPSWLACZONY puts are left pending on it and written
     * by a later editor.apply() in the same method. Assigning a new editor between such a put and
     * that apply would drop the put.
     */
    private SharedPreferences.Editor editor;

    /**
     * Latest answers from StartActivity, refreshed every two seconds by the polling runnable; both
     * must be true for the button to become clickable.
     */
    private Boolean CzyTokenAktualnyFragment;
    private Boolean CzyUserZalogowanyFragment;
    /**
     * Hidden by the first poll that finds a logged-in user with a current token; the poll only
     * ever hides it and never shows it again.
     */
    private ProgressBar PanicButtonProgressBar;
    private Button ButtonPanicButton;
    private TextView PanicButtonTitleLabel;

    /**
     * Last telephony readings, kept only between the calls that produce them; the values that
     * leave the device come from the copies stored in preferences.
     */
    private GsmCellLocation cellLocation;
    private CellInfoGsm cellinfogsm;
    private CellSignalStrengthGsm cellSignalStrengthGsm;

    /**
     * The three send methods stop it when it is set; each of them creates and stops its own
     * LocationTrack for the readings it sends.
     */
    LocationTrack locationTrack;

    /**
     * Operator string from TelephonyManager, split on each tap into mcc (first three digits) and
     * mnc (the rest).
     */
    private String NetworkOperator;
    /**
     * Set to true once READ_PHONE_STATE and ACCESS_COARSE_LOCATION are both granted, then stored
     * as LOKALIZACJAZGODA. Senders read only the stored flag, so nothing here ever writes false
     * back to preferences.
     */
    boolean CzyJestZgodaNaLokalizacje = false;

    /**
     * Payload values shared by collectors and senders. Defaults mean no data: zero everywhere
     * except quality, which starts at 1. When no consent is stored, the senders reset the location
     * values to zero and quality to 4.
     */
    private String userPhoneNumber = "";
    private double speed = 0d;
    private int heading = 0;
    private int altitiude = 0;
    private double lat = 0d;
    private double lon = 0d;
    /**
     * Overwritten from the tracker when location is read. A value of 0 is replaced by 1 in the
     * payload, and 4 is used when location is unavailable or not consented.
     */
    private int quality = 1;
    private int nSat = 0;
    private double accuracy = 0d;
    /**
     * Cell identity and signal values. Zero stands for unknown whenever a reading fails, is not
     * taken on the running API level, or no line number is available.
     */
    private int mcc = 0;
    private int mnc = 0;
    private int lac = 0;
    private int cid = 0;
    private int bsic = 0;
    private int ch = 0;
    private int rssi = 0;

    //Obsluga timera sprawdzania czy użytkownik jest zalogowany
    private Handler login_and_token_handler;
    /**
     * Re-posts itself every 2000 ms until it is removed in onDestroyView, onDestroy or onDetach.
     */
    private Runnable login_and_token_runnable;

    /**
     * Inflates the layout and wires the button. Everything a tap does starts in
     * PytanieOPoznanieNrTelefonuPB; this method only finds the three views the poll and the tap
     * path use later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_panicbutton, container, false);

        ButtonPanicButton = view.findViewById(R.id.imageButton_panic_alert);
        PanicButtonProgressBar = view.findViewById(R.id.progressBar_panic_alert);
        PanicButtonTitleLabel = view.findViewById(R.id.text_panic_alert);

        // Clicks arrive only while the poll has left the button clickable; a tick that finds the
        // user logged out or the token stale blocks taps until a later tick re-enables them.
        ButtonPanicButton.setOnClickListener(view1 -> { PytanieOPoznanieNrTelefonuPB(); });

        return view;
    }

    /**
     * Starts the login poll once the view exists, so the runnable can reach the views found in
     * onCreateView.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The no-argument Handler binds to the calling thread's Looper. That is the main thread
        // here, so the runnable may touch views directly.
        login_and_token_handler = new Handler();
        login_and_token_runnable = new Runnable() {
            @Override
            public void run() {
                // Pulses the button for two seconds on every tick. Together with the 2000 ms
                // re-post this keeps it animating continuously, whatever the login state.
                YoYo.with(Techniques.Pulse).duration(2000).repeat(0).playOn(ButtonPanicButton);

                // requireActivity() throws once the fragment is detached, which is why the
                // teardown methods remove this runnable. The cast requires the host to be
                // StartActivity.
                CzyUserZalogowanyFragment = ((StartActivity) requireActivity()).CzyUserZalogowanyFragment();
                CzyTokenAktualnyFragment = ((StartActivity) requireActivity()).CzyTokenAktualnyFragment();

                // Both flags must be true. If either is false, only clickability changes; the
                // title and progress bar keep whatever the last successful tick set.
                if(CzyUserZalogowanyFragment && CzyTokenAktualnyFragment){
                    PanicButtonProgressBar.setVisibility(View.INVISIBLE);
                    ButtonPanicButton.setAlpha(1f);
                    PanicButtonTitleLabel.setText(getResources().getString(R.string.send_panic_alert));
                    ButtonPanicButton.setClickable(true);
                }else{
                    // Opacity stays at 1 in both branches, so an enabled and a disabled button
                    // look alike and only clickability differs.
                    ButtonPanicButton.setAlpha(1f);
                    ButtonPanicButton.setClickable(false);
                }

                // If you need to continue repeating this task, post again
                login_and_token_handler.postDelayed(this, 2000);
            }
        };
        // Start it the first time
        login_and_token_handler.post(login_and_token_runnable);

    }

    /**
     * Handles a tap. It picks a branch by API level and by whether READ_PHONE_STATE and
     * ACCESS_COARSE_LOCATION are both granted, stores phone and cell readings, reconciles the
     * stored GPS state (possibly posting a GPS event), and schedules the alert one second later.
     * With permissions missing it shows the explanation dialog but still reconciles GPS and
     * schedules the send, which then uses cell values an earlier tap left. Granting later triggers
     * a second send from onRequestPermissionsResult.
     */
    @SuppressLint("MissingPermission")
    private void PytanieOPoznanieNrTelefonuPB() {

        // One catch covers everything up to scheduling the send, including operator parsing, the
        // cell location cast and the tracker calls. Any throw means no alert is scheduled for this
        // tap.
        try {

            // VERSION_CODES.O is API 26, so this branch covers 26 and below. Newer levels take the
            // else branch, which also skips the legacy cell lookup above API 28.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                // Only these two permissions decide the branch; CALL_PHONE and fine location,
                // which the request also asks for, play no part here.
                if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    TelephonyManager telephonyManager = (TelephonyManager) requireActivity().getSystemService(TELEPHONY_SERVICE);

                    // Consent is stored before any telephony read, so a sender sees it even if a
                    // later step throws into the catch below.
                    CzyJestZgodaNaLokalizacje = true;
                    sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                    editor.apply();

                    // A null line number sends control to the else branch. That branch stores
                    // zeros for every cell key and the phone number this fragment already holds,
                    // which is empty until a tap has read one.
                    if (telephonyManager.getLine1Number() != null) {
                        userPhoneNumber = telephonyManager.getLine1Number();

                        NetworkOperator = telephonyManager.getNetworkOperator();
                        // The first three digits are the MCC and the rest the MNC: "12345" gives
                        // mcc 123 and mnc 45. An empty string stores zeros. Text shorter than
                        // three characters or not numeric throws into the outer catch.
                        if (!NetworkOperator.isEmpty()) {
                            mcc = Integer.parseInt(NetworkOperator.substring(0, 3));
                            mnc = Integer.parseInt(NetworkOperator.substring(3));
                        } else {
                            mcc = 0;
                            mnc = 0;
                        }

                        // This cast sits outside the inner try. A cell location that is not a
                        // GsmCellLocation throws ClassCastException into the outer catch and
                        // cancels the whole tap.
                        cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                        if (cellLocation != null) {
                            // Null means no current cell location, and all three identity values
                            // fall back to zero.
                            lac = cellLocation.getLac();
                            cid = cellLocation.getCid();
                            // The value from getPsc() is stored under the name bsic and later
                            // saved as BSIC.
                            bsic = cellLocation.getPsc();
                        } else {
                            lac = 0;
                            cid = 0;
                            bsic = 0;
                        }

                        try {
                            // Only the first entry of getAllCellInfo is used. An empty list, or a
                            // first entry of another cell type, is caught just below instead of
                            // cancelling the tap.
                            cellinfogsm = (CellInfoGsm) telephonyManager.getAllCellInfo().get(0);
                            cellSignalStrengthGsm = cellinfogsm.getCellSignalStrength();
                            // The ASU level is stored as ch.
                            ch = cellSignalStrengthGsm.getAsuLevel();
                            // Received power in dBm is negative, so its absolute value is stored:
                            // -85 dBm becomes 85.
                            rssi = Math.abs(cellSignalStrengthGsm.getDbm());
                        } catch (IndexOutOfBoundsException | ClassCastException except) {
                            lac = 0;
                            cid = 0;
                            bsic = 0;
                            ch = 0;
                            rssi = 0;
                        }

                        Log.d("PHONE_NUMBER", "User phone number" + userPhoneNumber);
                        // Stores this tap's readings because SOSButtonAPICall, GNSSon and GNSSoff
                        // take cell values only from these keys. All seven are written together,
                        // which the senders' all-keys-present check relies on.
                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("NUMERTELEFONUUZYTKOWNIKA", userPhoneNumber);
                        editor.putInt("MCC", mcc);
                        editor.putInt("MNC", mnc);
                        editor.putInt("LAC", lac);
                        editor.putInt("CID", cid);
                        editor.putInt("BSIC", bsic);
                        editor.putInt("CH", ch);
                        editor.putInt("RSSI", rssi);
                        // apply() updates the in-memory store at once, so the GPS event sent a few
                        // lines below already reads these values.
                        editor.apply();

                        // A fresh tracker decides whether location is available right now; the
                        // answer is compared with the GPS state stored by the previous tap.
                        LocationTrack track = new LocationTrack(requireActivity());

                        // lat and lon read here are overwritten by the sender's own tracker
                        // whenever consent is stored.
                        if (track.canGetLocation()) {

                            lon = track.getLongitude();
                            lat = track.getLatitude();

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            // An event fires only on a change: stored NIE and location now
                            // available calls GNSSon. A missing key, as on the very first tap,
                            // sends nothing and just records the current state.
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                                    //Włączyłeś ustawienia GPS
                                    //Event Type = 07 GPS ON

                                    //tu wysyanie GPS ON
                                    GNSSon();

                                }
                            }

                            // Only put on the shared editor. The apply at the end of the try
                            // writes it, after GNSSon has already read the old value from
                            // preferences.
                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "TAK");
                        } else {

                            // Mirror case: stored TAK while location is now unavailable calls
                            // GNSSoff.
                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                                    //Wyłączyłeś ustawienia GPS
                                    //Event Type = 08 GPS OFF

                                    //tu wysyanie GPS OFF
                                    GNSSoff();


                                }
                            }

                            // Records NIE for the next tap's comparison; written by the same
                            // deferred apply as the TAK case.
                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "NIE");
                        }

                    } else {
                        // Without a line number every cell key is written as zero, so the alert
                        // sends zeros rather than an earlier tap's readings. Operator and cell are
                        // not read at all on this path.
                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("NUMERTELEFONUUZYTKOWNIKA", userPhoneNumber);
                        editor.putInt("MCC", 0);
                        editor.putInt("MNC", 0);
                        editor.putInt("LAC", 0);
                        editor.putInt("CID", 0);
                        editor.putInt("BSIC", 0);
                        editor.putInt("CH", 0);
                        editor.putInt("RSSI", 0);
                        editor.apply();

                        // The GPS reconciliation is repeated in every branch, so GPSWLACZONY stays
                        // current no matter which permission or telephony path ran.
                        LocationTrack track = new LocationTrack(requireActivity());

                        if (track.canGetLocation()) {

                            lon = track.getLongitude();
                            lat = track.getLatitude();

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                                    //Włączyłeś ustawienia GPS
                                    //Event Type = 07 GPS ON

                                    //tu wysyanie GPS ON
                                    GNSSon();

                                }
                            }

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "TAK");
                        } else {

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                                    //Wyłączyłeś ustawienia GPS
                                    //Event Type = 08 GPS OFF

                                    //tu wysyanie GPS OFF
                                    GNSSoff();


                                }
                            }

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "NIE");
                        }
                    }
                } else {
                    // Shows the explanation dialog and returns at once. The code below does not
                    // wait for the answer, so GPS reconciliation and the delayed send still happen
                    // on this tap.
                    requestPermission();

                    // GPS on or off events can be posted here before consent exists. Their senders
                    // then mark location as null unless an earlier tap stored consent.
                    LocationTrack track = new LocationTrack(requireActivity());

                    if (track.canGetLocation()) {

                        lon = track.getLongitude();
                        lat = track.getLatitude();

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        if (sharedPref.contains("GPSWLACZONY")) {
                            if (sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                                //Włączyłeś ustawienia GPS
                                //Event Type = 07 GPS ON

                                //tu wysyanie GPS ON
                                GNSSon();

                            }
                        }

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("GPSWLACZONY", "TAK");
                    } else {

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        if (sharedPref.contains("GPSWLACZONY")) {
                            if (sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                                //Wyłączyłeś ustawienia GPS
                                //Event Type = 08 GPS OFF

                                //tu wysyanie GPS OFF
                                GNSSoff();


                            }
                        }

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("GPSWLACZONY", "NIE");
                    }
                }
            } else {
                //>= 27 API
                if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    // Same collection as the lower-API branch, except that the cell lookup below
                    // is limited by API level.
                    TelephonyManager telephonyManager = (TelephonyManager) requireActivity().getSystemService(TELEPHONY_SERVICE);

                    // commit() writes synchronously where the other branch uses apply(). Either
                    // way the value is visible at once to later reads in this process.
                    CzyJestZgodaNaLokalizacje = true;
                    sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                    editor.commit();

                    if (telephonyManager.getLine1Number() != null) {
                        userPhoneNumber = telephonyManager.getLine1Number();

                        NetworkOperator = telephonyManager.getNetworkOperator();
                        // Same MCC/MNC split as above: the first three digits go to mcc, the
                        // remainder to mnc, and an empty operator string gives zeros.
                        if (!NetworkOperator.isEmpty()) {
                            mcc = Integer.parseInt(NetworkOperator.substring(0, 3));
                            mnc = Integer.parseInt(NetworkOperator.substring(3));
                        } else {
                            mcc = 0;
                            mnc = 0;
                        }

                        // Now check the API level at runtime
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {

                            // As in the lower branch, a location of another cell type makes this
                            // cast throw into the outer catch and cancels the tap.
                            cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                            if (cellLocation != null) {
                                lac = cellLocation.getLac();
                                cid = cellLocation.getCid();
                                bsic = cellLocation.getPsc();
                            } else {
                                lac = 0;
                                cid = 0;
                                bsic = 0;
                            }
                            // Unlike the lower-API path, a failure here clears only ch and rssi
                            // and keeps lac, cid and bsic from getCellLocation.
                            try {
                                cellinfogsm = (CellInfoGsm) telephonyManager.getAllCellInfo().get(0);
                                cellSignalStrengthGsm = cellinfogsm.getCellSignalStrength();
                                ch = cellSignalStrengthGsm.getAsuLevel();
                                rssi = Math.abs(cellSignalStrengthGsm.getDbm());
                            } catch (IndexOutOfBoundsException | ClassCastException except) {
                                ch = 0;
                                rssi = 0;
                            }
                        }else{
                            // API 29 and above: no cell identity or signal is read, so the alert's
                            // GSM entry is all zeros apart from mcc and mnc.
                            lac = 0;
                            cid = 0;
                            bsic = 0;
                            ch = 0;
                            rssi = 0;
                        }

                        Log.d("PHONE_NUMBER", "User phone number" + userPhoneNumber);
                        // Same seven keys as the other branch, written together so the senders'
                        // all-present check passes.
                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("NUMERTELEFONUUZYTKOWNIKA", userPhoneNumber);
                        editor.putInt("MCC", mcc);
                        editor.putInt("MNC", mnc);
                        editor.putInt("LAC", lac);
                        editor.putInt("CID", cid);
                        editor.putInt("BSIC", bsic);
                        editor.putInt("CH", ch);
                        editor.putInt("RSSI", rssi);
                        editor.apply();

                        // Tracker result decides between the GNSSon and GNSSoff checks, exactly as
                        // in the lower-API branch.
                        LocationTrack track = new LocationTrack(requireActivity());

                        if (track.canGetLocation()) {

                            lon = track.getLongitude();
                            lat = track.getLatitude();

                            // Stored NIE and location now available: GNSSon posts the GPS on event
                            // before the new state is recorded.
                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                                    //Włączyłeś ustawienia GPS
                                    //Event Type = 07 GPS ON

                                    //tu wysyanie GPS ON
                                    GNSSon();

                                }
                            }

                            // Pending until the apply at the end of the try, like every
                            // GPSWLACZONY put in this method.
                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "TAK");
                        } else {

                            // Stored TAK and location now unavailable: GNSSoff posts the GPS off
                            // event.
                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                                    //Wyłączyłeś ustawienia GPS
                                    //Event Type = 08 GPS OFF

                                    //tu wysyanie GPS OFF
                                    GNSSoff();


                                }
                            }

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "NIE");
                        }
                    } else {
                        // No line number on newer API levels either: every cell key becomes zero
                        // and the held phone number is stored unchanged.
                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("NUMERTELEFONUUZYTKOWNIKA", userPhoneNumber);
                        editor.putInt("MCC", 0);
                        editor.putInt("MNC", 0);
                        editor.putInt("LAC", 0);
                        editor.putInt("CID", 0);
                        editor.putInt("BSIC", 0);
                        editor.putInt("CH", 0);
                        editor.putInt("RSSI", 0);
                        editor.apply();

                        // GPS reconciliation runs even without a line number, so GPS events do not
                        // depend on telephony data.
                        LocationTrack track = new LocationTrack(requireActivity());

                        if (track.canGetLocation()) {

                            lon = track.getLongitude();
                            lat = track.getLatitude();

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                                    //Włączyłeś ustawienia GPS
                                    //Event Type = 07 GPS ON

                                    //tu wysyanie GPS ON
                                    GNSSon();

                                }
                            }

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "TAK");
                        } else {

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                                    //Wyłączyłeś ustawienia GPS
                                    //Event Type = 08 GPS OFF

                                    //tu wysyanie GPS OFF
                                    GNSSoff();


                                }
                            }

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "NIE");
                        }
                    }
                } else {
                    // Same behaviour as the lower-API case without permissions: the dialog
                    // appears, and this tap still records GPS state and schedules the alert with
                    // previously stored cell values.
                    requestPermission();

                    // With permissions missing, a stored consent from an earlier tap still lets
                    // the sender include location.
                    LocationTrack track = new LocationTrack(requireActivity());

                    if (track.canGetLocation()) {

                        lon = track.getLongitude();
                        lat = track.getLatitude();

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        if (sharedPref.contains("GPSWLACZONY")) {
                            if (sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                                //Włączyłeś ustawienia GPS
                                //Event Type = 07 GPS ON

                                //tu wysyanie GPS ON
                                GNSSon();

                            }
                        }

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("GPSWLACZONY", "TAK");
                    } else {

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        if (sharedPref.contains("GPSWLACZONY")) {
                            if (sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                                //Wyłączyłeś ustawienia GPS
                                //Event Type = 08 GPS OFF

                                //tu wysyanie GPS OFF
                                GNSSoff();


                            }
                        }

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("GPSWLACZONY", "NIE");
                    }
                }
            }

            // Writes the GPSWLACZONY value left pending by whichever branch ran; every branch
            // reaches this point with that put still open on the shared editor.
            editor.apply();

            // The send runs one second later on the main looper and outside this try, so
            // exceptions during the send are not turned into the toast below.
            new Handler(Looper.getMainLooper()).postDelayed(() -> SOSButtonAPICall(), 1000);

        } catch (Exception e) {
            // Any failure before scheduling lands here: nothing is sent for this tap and the user
            // sees the not-sent message.
            Log.d("EXCEPTION", "Sos Button Exception: " + e);
            ShowCustomToast(getResources().getString(R.string.no_sos_alert_send));
        }

    }


    /**
     * Asks for phone, phone-state and both location permissions under request code 100; API 29 and
     * above also asks for background location. The first and last branches request the same four,
     * so API 27 and 28 behave like 26 and below here.
     */
    private void requestPermissionInner() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_CALL_PHONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Dostosuj do API levelu 29 (Android 10) i wyższych
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSIONS_REQUEST_CALL_PHONE);
        } else {
            // Dla API levelu 27 i 28 (wersje poniżej 29)
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_CALL_PHONE);
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by back or outside taps. Only the positive button
     * leads to the system request and later to onRequestPermissionsResult. The negative button
     * just closes it, leaving permissions as they were.
     */
    public void requestPermission() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.uzywamy_lokalizacji).setMessage(R.string.location_explanation_dialog).setCancelable(false).setPositiveButton(R.string.turnon, (dialogInterface, i) -> {
            // Wywołaj widok z żądaniem pozwolenia na dostęp do numeru telefonu
            requestPermissionInner();
        }).setNegativeButton(R.string.turnoff, (dialogInterface, i) -> {

        });

        builder.show();
    }

    /**
     * Runs after the system prompt. grantResults is never read; the state is re-checked with
     * checkSelfPermission instead. Either way it reconciles the stored GPS state and sends an
     * alert at once, without the one-second delay of the tap path. With both permissions granted
     * it first repeats the phone and cell collection and stores consent. Unlike the tap path, no
     * try surrounds this work.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Splits with a strict less-than at API 26, so API 26 itself takes the second branch here
        // while the tap path sends it through its first branch. Only the second branch applies the
        // API 28 cut-off for cell reads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (requestCode == PERMISSIONS_REQUEST_CALL_PHONE) {
                // Either permission still missing: no telephony data is collected, and the alert
                // goes out with whatever cell values preferences already hold.
                if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // The GPS check still runs, so a change in location availability posts its
                    // event before the alert.
                    LocationTrack track = new LocationTrack(requireActivity());

                    if (track.canGetLocation()) {

                        lon = track.getLongitude();
                        lat = track.getLatitude();

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        if (sharedPref.contains("GPSWLACZONY")) {
                            if (sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                                //Włączyłeś ustawienia GPS
                                //Event Type = 07 GPS ON

                                //tu wysyanie GPS ON
                                GNSSon();

                            }
                        }

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("GPSWLACZONY", "TAK");
                    } else {

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        if (sharedPref.contains("GPSWLACZONY")) {
                            if (sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                                //Wyłączyłeś ustawienia GPS
                                //Event Type = 08 GPS OFF

                                //tu wysyanie GPS OFF
                                GNSSoff();


                            }
                        }

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("GPSWLACZONY", "NIE");
                    }

                    // Writes the pending GPSWLACZONY put, then sends immediately; the alert reads
                    // consent and cell keys, not the GPS state.
                    editor.apply();
                    SOSButtonAPICall();
                } else if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    // Both permissions now granted. Consent is stored with commit() before
                    // collection, so the alert sent at the end includes location if the tracker
                    // can provide it.
                    CzyJestZgodaNaLokalizacje = true;
                    sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                    editor.commit();

                    TelephonyManager telephonyManager = (TelephonyManager) requireActivity().getSystemService(TELEPHONY_SERVICE);

                    // Same collection as the tap path: a null line number stores zeros for every
                    // cell key.
                    if (telephonyManager.getLine1Number() != null) {
                        userPhoneNumber = telephonyManager.getLine1Number();

                        NetworkOperator = telephonyManager.getNetworkOperator();
                        // "12345" gives mcc 123 and mnc 45. Here no catch surrounds the parse, so
                        // a malformed operator string propagates out of this callback.
                        if (!NetworkOperator.isEmpty()) {
                            mcc = Integer.parseInt(NetworkOperator.substring(0, 3));
                            mnc = Integer.parseInt(NetworkOperator.substring(3));
                        } else {
                            mcc = 0;
                            mnc = 0;
                        }

                        // This path reads the legacy cell location without an API-level cut-off,
                        // as in the tap path's lower branch.
                        cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                        if (cellLocation != null) {
                            lac = cellLocation.getLac();
                            cid = cellLocation.getCid();
                            bsic = cellLocation.getPsc();
                        } else {
                            lac = 0;
                            cid = 0;
                            bsic = 0;
                        }
                        try {
                            cellinfogsm = (CellInfoGsm) telephonyManager.getAllCellInfo().get(0);
                            cellSignalStrengthGsm = cellinfogsm.getCellSignalStrength();
                            ch = cellSignalStrengthGsm.getAsuLevel();
                            rssi = Math.abs(cellSignalStrengthGsm.getDbm());
                        } catch (IndexOutOfBoundsException | ClassCastException except) {
                            lac = 0;
                            cid = 0;
                            bsic = 0;
                            ch = 0;
                            rssi = 0;
                        }

                        Log.d("PHONE_NUMBER", "User phone number" + userPhoneNumber);
                        // Stored before the GPS check so that GNSSon or GNSSoff, if fired, sends
                        // these fresh readings.
                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("NUMERTELEFONUUZYTKOWNIKA", userPhoneNumber);
                        editor.putInt("MCC", mcc);
                        editor.putInt("MNC", mnc);
                        editor.putInt("LAC", lac);
                        editor.putInt("CID", cid);
                        editor.putInt("BSIC", bsic);
                        editor.putInt("CH", ch);
                        editor.putInt("RSSI", rssi);
                        editor.apply();

                        LocationTrack track = new LocationTrack(requireActivity());

                        // Location available: lat and lon are taken now, then replaced by the
                        // sender's own readings.
                        if (track.canGetLocation()) {

                            lon = track.getLongitude();
                            lat = track.getLatitude();

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                                    //Włączyłeś ustawienia GPS
                                    //Event Type = 07 GPS ON

                                    //tu wysyanie GPS ON
                                    GNSSon();

                                }
                            }

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "TAK");
                        } else {

                            // When location is unavailable, the same seven cell keys are written
                            // again before the GPS check. They carry identical values, so the
                            // stored result is unchanged.
                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("NUMERTELEFONUUZYTKOWNIKA", userPhoneNumber);
                            editor.putInt("MCC", mcc);
                            editor.putInt("MNC", mnc);
                            editor.putInt("LAC", lac);
                            editor.putInt("CID", cid);
                            editor.putInt("BSIC", bsic);
                            editor.putInt("CH", ch);
                            editor.putInt("RSSI", rssi);
                            editor.apply();

                            // Stored TAK while location is now unavailable posts GPS off.
                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                                    //Wyłączyłeś ustawienia GPS
                                    //Event Type = 08 GPS OFF

                                    //tu wysyanie GPS OFF
                                    GNSSoff();


                                }
                            }

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "NIE");
                        }
                    } else {
                        // No line number after granting: zeros for all cell keys, and the alert
                        // goes out without GSM identity.
                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("NUMERTELEFONUUZYTKOWNIKA", userPhoneNumber);
                        editor.putInt("MCC", 0);
                        editor.putInt("MNC", 0);
                        editor.putInt("LAC", 0);
                        editor.putInt("CID", 0);
                        editor.putInt("BSIC", 0);
                        editor.putInt("CH", 0);
                        editor.putInt("RSSI", 0);
                        editor.apply();

                        LocationTrack track = new LocationTrack(requireActivity());

                        if (track.canGetLocation()) {

                            lon = track.getLongitude();
                            lat = track.getLatitude();

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                                    //Włączyłeś ustawienia GPS
                                    //Event Type = 07 GPS ON

                                    //tu wysyanie GPS ON
                                    GNSSon();

                                }
                            }

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "TAK");
                        } else {

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                                    //Wyłączyłeś ustawienia GPS
                                    //Event Type = 08 GPS OFF

                                    //tu wysyanie GPS OFF
                                    GNSSoff();


                                }
                            }

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "NIE");
                        }
                    }

                    // Writes the pending GPS state, then sends the alert directly on the main
                    // thread.
                    editor.apply();
                    SOSButtonAPICall();
                }
            }
        } else {
            if (requestCode == PERMISSIONS_REQUEST_CALL_PHONE) {
                // Newer API levels: same two outcomes as above, still missing permissions or both
                // granted, both ending in an immediate send.
                if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    LocationTrack track = new LocationTrack(requireActivity());

                    if (track.canGetLocation()) {

                        lon = track.getLongitude();
                        lat = track.getLatitude();

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        if (sharedPref.contains("GPSWLACZONY")) {
                            if (sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                                //Włączyłeś ustawienia GPS
                                //Event Type = 07 GPS ON

                                //tu wysyanie GPS ON
                                GNSSon();

                            }
                        }

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("GPSWLACZONY", "TAK");
                    } else {

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        if (sharedPref.contains("GPSWLACZONY")) {
                            if (sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                                //Wyłączyłeś ustawienia GPS
                                //Event Type = 08 GPS OFF

                                //tu wysyanie GPS OFF
                                GNSSoff();


                            }
                        }

                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("GPSWLACZONY", "NIE");
                    }

                    editor.apply();
                    SOSButtonAPICall();
                } else if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    // Consent stored first with commit(), exactly as in the branch for older API
                    // levels.
                    CzyJestZgodaNaLokalizacje = true;
                    sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                    editor = sharedPref.edit();
                    editor.putBoolean("LOKALIZACJAZGODA", CzyJestZgodaNaLokalizacje);
                    editor.commit();

                    TelephonyManager telephonyManager = (TelephonyManager) requireActivity().getSystemService(TELEPHONY_SERVICE);

                    if (telephonyManager.getLine1Number() != null) {
                        userPhoneNumber = telephonyManager.getLine1Number();

                        NetworkOperator = telephonyManager.getNetworkOperator();
                        // MCC and MNC split as everywhere else: the first three digits, then the
                        // rest.
                        if (!NetworkOperator.isEmpty()) {
                            mcc = Integer.parseInt(NetworkOperator.substring(0, 3));
                            mnc = Integer.parseInt(NetworkOperator.substring(3));
                        } else {
                            mcc = 0;
                            mnc = 0;
                        }

                        // Now check the API level at runtime
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {

                            cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                            if (cellLocation != null) {
                                lac = cellLocation.getLac();
                                cid = cellLocation.getCid();
                                bsic = cellLocation.getPsc();
                            } else {
                                lac = 0;
                                cid = 0;
                                bsic = 0;
                            }
                            // Failure clears only ch and rssi here, keeping lac, cid and bsic from
                            // getCellLocation.
                            try {
                                cellinfogsm = (CellInfoGsm) telephonyManager.getAllCellInfo().get(0);
                                cellSignalStrengthGsm = cellinfogsm.getCellSignalStrength();
                                ch = cellSignalStrengthGsm.getAsuLevel();
                                rssi = Math.abs(cellSignalStrengthGsm.getDbm());
                            } catch (IndexOutOfBoundsException | ClassCastException except) {
                                ch = 0;
                                rssi = 0;
                            }
                        } else {
                            // API 29 and above: the alert's GSM entry keeps mcc and mnc but zeros
                            // for everything else.
                            lac = 0;
                            cid = 0;
                            bsic = 0;
                            ch = 0;
                            rssi = 0;
                        }

                        Log.d("PHONE_NUMBER", "User phone number" + userPhoneNumber);
                        // Written before the GPS check so a GPS event fired below carries these
                        // readings.
                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("NUMERTELEFONUUZYTKOWNIKA", userPhoneNumber);
                        editor.putInt("MCC", mcc);
                        editor.putInt("MNC", mnc);
                        editor.putInt("LAC", lac);
                        editor.putInt("CID", cid);
                        editor.putInt("BSIC", bsic);
                        editor.putInt("CH", ch);
                        editor.putInt("RSSI", rssi);
                        editor.apply();

                        LocationTrack track = new LocationTrack(requireActivity());

                        // The outcome picks between the GNSSon and GNSSoff checks, as on every
                        // other path.
                        if (track.canGetLocation()) {

                            lon = track.getLongitude();
                            lat = track.getLatitude();

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                                    //Włączyłeś ustawienia GPS
                                    //Event Type = 07 GPS ON

                                    //tu wysyanie GPS ON
                                    GNSSon();

                                }
                            }

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "TAK");
                        } else {

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                                    //Wyłączyłeś ustawienia GPS
                                    //Event Type = 08 GPS OFF

                                    //tu wysyanie GPS OFF
                                    GNSSoff();


                                }
                            }

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "NIE");
                        }
                    } else {
                        // No line number: every cell key is zero, and the held phone number is
                        // stored unchanged.
                        sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                        editor = sharedPref.edit();
                        editor.putString("NUMERTELEFONUUZYTKOWNIKA", userPhoneNumber);
                        editor.putInt("MCC", 0);
                        editor.putInt("MNC", 0);
                        editor.putInt("LAC", 0);
                        editor.putInt("CID", 0);
                        editor.putInt("BSIC", 0);
                        editor.putInt("CH", 0);
                        editor.putInt("RSSI", 0);
                        editor.apply();

                        LocationTrack track = new LocationTrack(requireActivity());

                        // GPS reconciliation runs even without telephony data.
                        if (track.canGetLocation()) {

                            lon = track.getLongitude();
                            lat = track.getLatitude();

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("NIE")) {
                                    //Włączyłeś ustawienia GPS
                                    //Event Type = 07 GPS ON

                                    //tu wysyanie GPS ON
                                    GNSSon();

                                }
                            }

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "TAK");
                        } else {

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            if (sharedPref.contains("GPSWLACZONY")) {
                                if (sharedPref.getString("GPSWLACZONY", "").equals("TAK")) {
                                    //Wyłączyłeś ustawienia GPS
                                    //Event Type = 08 GPS OFF

                                    //tu wysyanie GPS OFF
                                    GNSSoff();


                                }
                            }

                            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                            editor = sharedPref.edit();
                            editor.putString("GPSWLACZONY", "NIE");
                        }
                    }

                    // Writes the pending GPS state, then sends at once.
                    editor.apply();
                    SOSButtonAPICall();
                }
            }
        }

    }

    /**
     * Shows the given text through the custom_toast layout, for the long duration, at the bottom
     * with a 300-pixel upward offset. It needs an attached fragment, because getLayoutInflater and
     * requireActivity throw otherwise; the network callbacks therefore check isAdded before
     * calling it.
     */
    private void ShowCustomToast(String toastString) {
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.custom_toast, requireActivity().findViewById(R.id.custom_toast_container));

        TextView text = view.findViewById(R.id.text);
        text.setText(toastString);

        // A Toast with a custom view set by setView, so the text appears in the custom layout
        // rather than the default toast style.
        Toast toast = new Toast(requireActivity());
        toast.setGravity(Gravity.BOTTOM, 0, 300);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stops the poll once the views are gone, since the runnable touches the button, label and
     * progress bar.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //Stop the login and token repeating runnable para odpytywania api logowania
        login_and_token_handler.removeCallbacks(login_and_token_runnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing again is harmless: removeCallbacks only clears anything still queued for this
        // runnable on the handler.
        login_and_token_handler.removeCallbacks(login_and_token_runnable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Last removal point before the fragment loses its activity, after which the runnable's
        // requireActivity() calls would throw.
        login_and_token_handler.removeCallbacks(login_and_token_runnable);
    }

    /**
     * Online means the active network reports Wi-Fi or cellular transport. No active network, no
     * capabilities, or only another transport such as Ethernet gives false. It does not check
     * whether the network actually reaches the internet.
     */
    private boolean isOnline(Activity activity) {

        boolean result = false;

        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service or null capabilities return false early, so callers treat any missing
        // data as offline.
        if (connManager == null) {
            return false;
        }
        NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(connManager.getActiveNetwork());
        if (networkCapabilities == null) {
            return false;
        }
        // Either transport is enough: Wi-Fi alone or cellular alone gives true.
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            result = true;
        }

        return result;
    }

    /**
     * Posts the SOS alert with eventType 1. It reads credentials and stored cell values, takes
     * fresh location only when stored consent is true, adds device data stored under other keys,
     * and sends a one-element JSON array asynchronously. A missing mobile id, access token or
     * token type ends the method silently, with no request and no toast. When offline it shows the
     * no-connection toast and queues nothing.
     */
    private void SOSButtonAPICall() {

        if (isOnline(requireActivity())) {
            String sos_phone_number;

            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
            // An empty string stands for a missing value; the credential check below relies on
            // that.
            String idMobile = sharedPref.getString("IDMOBILE", "");
            String access_token = sharedPref.getString("ACCESS_TOKEN", "");
            String token_type = sharedPref.getString("TOKEN_TYPE", "");
            long timestamp = System.currentTimeMillis();

            // A missing SOSPHONENUMBER is sent as an empty string, not as JSON null.
            if (sharedPref.contains("SOSPHONENUMBER")) {
                sos_phone_number = sharedPref.getString("SOSPHONENUMBER", "");
            } else {
                sos_phone_number = "";
            }

            // All seven keys must exist, otherwise every cell value becomes zero, so a partial set
            // is never mixed with defaults. The fields are overwritten from preferences here,
            // which is why the collectors store their readings before any send.
            if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC") && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") && sharedPref.contains("RSSI")) {
                mcc = sharedPref.getInt("MCC", 0);
                mnc = sharedPref.getInt("MNC", 0);
                lac = sharedPref.getInt("LAC", 0);
                cid = sharedPref.getInt("CID", 0);
                bsic = sharedPref.getInt("BSIC", 0);
                ch = sharedPref.getInt("CH", 0);
                rssi = sharedPref.getInt("RSSI", 0);
            } else {
                mcc = 0;
                mnc = 0;
                lac = 0;
                cid = 0;
                bsic = 0;
                ch = 0;
                rssi = 0;
            }

            // Fresh location is read only when the stored flag exists and is true. If the tracker
            // then has no location, the fields keep older values, but the payload below replaces
            // them with nulls.
            if (sharedPref.contains("LOKALIZACJAZGODA")) {
                if (sharedPref.getBoolean("LOKALIZACJAZGODA", false)) {
                    LocationTrack track = new LocationTrack(requireActivity());

                    if (track.canGetLocation()) {

                        lon = track.getLongitude();
                        lat = track.getLatitude();

                        speed = track.getSpeed();
                        // Only positive speeds are scaled by 3.6, e.g. 10 becomes 36; zero and
                        // negative values are kept as read.
                        if (speed > 0d) {
                            speed = speed * 3.6;
                        }

                        altitiude = track.getAltitude();
                        accuracy = track.getAccuracy();
                        heading = track.getHeading();

                        quality = track.getQuality();
                        nSat = track.getSatelites();
                    }
                } else {
                    // Consent stored as false resets every location value, with quality set to the
                    // no-fix value.
                    speed = 0d;
                    heading = 0;
                    altitiude = 0;
                    lat = 0d;
                    lon = 0d;
                    quality = 4; // 4 – No fix
                    nSat = 0;
                    accuracy = 0d;
                }
            } else {
                // No consent key at all is treated the same as consent stored as false.
                speed = 0d;
                heading = 0;
                altitiude = 0;
                lat = 0d;
                lon = 0d;
                quality = 4; // 4 – No fix
                nSat = 0;
                accuracy = 0d;
            }

            // Device data comes from keys written elsewhere in the app. If any of the five keys is
            // missing, battery is 0, charging false and brand, model and OS text empty.
            int BATERIA;
            boolean LADOWANIE;
            String MODEL = "";
            String MARKA = "";
            String OS_INFO = "";

            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                BATERIA = sharedPref.getInt("PROCENTBATERII", 0);
                LADOWANIE = sharedPref.getBoolean("LADOWANIEBATERII", false);
                MODEL = sharedPref.getString("MODEL", "");
                MARKA = sharedPref.getString("MARKA", "");
                OS_INFO = sharedPref.getString("OSINFO", "");
            } else {
                BATERIA = 0;
                LADOWANIE = false;
            }

            // Stopped here when set; this sender creates and stops its own tracker further down.
            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            // Without all three credentials nothing is sent and the user is not told.
            if (idMobile.equals("") || access_token.equals("") || token_type.equals("")) {
                //Nie wysylam zapytan bo jezeli nie ma ID Mobile, Nie ma Tokena dostepowego Access ani Tokena Typu Type to nie cos poszlo nie tak
            } else {
                //jest IDMobile Acces Token i Token Type wiec postaramy sie wysylac PANIC ALERT

                //1 Inicjalizujemy instancję klienta http
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

                //3 Budujemy żądanie
                HttpUrl requestUrl = HttpUrl.parse("https://api.alarm-gateway.example/DeviceGatewayDirect/api/events");

                // One event object. The keys are sent exactly as spelled, including evetSource and
                // altitiude, so renaming one changes what the server receives.
                JSONObject obj = new JSONObject();

                try {
                    obj.put("timestamp", timestamp);
                    obj.put("idMobile", idMobile);
                    // eventType separates the three senders: 1 here, 7 in GNSSon and 8 in GNSSoff.
                    // The constant 2 under evetSource is the same in all three.
                    obj.put("eventType", 1);
                    obj.put("evetSource", 2);
                    obj.put("assistancePhoneNumber", sos_phone_number);

                    // A second tracker, combined with the stored consent, decides whether each
                    // location field is a value or JSON null. It is stopped at the end of the try.
                    LocationTrack track = new LocationTrack(requireActivity());
                    boolean czyJestZgodaNaLokalizacje;

                    sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                    // The flag is re-read from preferences rather than taken from the field, so
                    // consent stored by an earlier tap still counts.
                    if (sharedPref.contains("LOKALIZACJAZGODA")) {
                        czyJestZgodaNaLokalizacje = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                    } else {
                        czyJestZgodaNaLokalizacje = false;
                    }

                    JSONObject objLocation = new JSONObject();
                    objLocation.put("timestamp", timestamp);


                    // Every location field uses this same condition, so they are normally all
                    // values or all null together.
                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("speed", speed);
                    } else {
                        objLocation.put("speed", JSONObject.NULL);
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("heading", heading);
                    } else {
                        objLocation.put("heading", JSONObject.NULL);
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("altitiude", altitiude);
                    } else {
                        objLocation.put("altitiude", JSONObject.NULL);
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("lat", lat);
                        objLocation.put("lon", lon);
                    } else {
                        objLocation.put("lat", JSONObject.NULL);
                        objLocation.put("lon", JSONObject.NULL);
                    }

                    // Zero quality is sent as 1, and zero nSat likewise as 1. Without location,
                    // quality is 4 and nSat null. Example: with a fix reporting quality 0 and nSat
                    // 0, the payload gets quality 1 and nSat 1.
                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        if (quality != 0) {
                            objLocation.put("quality", quality);
                        } else {
                            objLocation.put("quality", 1);
                        }
                    } else {
                        objLocation.put("quality", 4); // 4 – No fix
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        if (nSat != 0) {
                            objLocation.put("nSat", nSat);
                        } else {
                            objLocation.put("nSat", 1);
                        }
                    } else {
                        objLocation.put("nSat", JSONObject.NULL);
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("accuracy", accuracy);
                    } else {
                        objLocation.put("accuracy", JSONObject.NULL);
                    }

                    obj.put("location", objLocation);

                    // Cell data is always sent, even without location consent, as a one-element
                    // array; zeros mark readings that were unavailable.
                    JSONObject objGSM = new JSONObject();

                    objGSM.put("timestamp", timestamp);
                    objGSM.put("mcc", mcc);
                    objGSM.put("mnc", mnc);
                    objGSM.put("lac", lac);
                    objGSM.put("cid", cid);
                    objGSM.put("bsic", bsic);
                    objGSM.put("ch", ch);
                    objGSM.put("rssi", rssi);
                    JSONArray arrayGSM = new JSONArray();
                    arrayGSM.put(objGSM);

                    obj.put("gsm", arrayGSM);

                    // Battery, charging state and device strings come from the values read earlier
                    // in this method.
                    JSONObject objTechData = new JSONObject();

                    objTechData.put("batteryLevel", BATERIA);
                    objTechData.put("isCharging", LADOWANIE);
                    objTechData.put("brand", MARKA);
                    objTechData.put("model", MODEL);
                    objTechData.put("osInfo", OS_INFO);
                    obj.put("techData", objTechData);

                    track.stopListener();

                } catch (JSONException e) {
                    // A JSON error is only printed; the request below is still built from whatever
                    // obj holds at that point.
                    e.printStackTrace();
                }

                // The server receives an array even for a single event.
                JSONArray array = new JSONArray();
                array.put(obj);

                Log.d("SOS_JSON_ARRAY_INFO", "SOS JSON ARRAY: " + array.toString());

                // With a charset in the media type, OkHttp encodes the string as UTF-8.
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), array.toString());

                Request request;
                // The authorization value is token type and token joined by one space: type Bearer
                // with token abc gives "Bearer abc".
                request = new Request.Builder().header("content-type", "application/json").header("authorization", token_type + " " + access_token).url(requestUrl).post(body).build();

                //4 Wysłanie żądania
                client.newCall(request).enqueue(new Callback() {
                    //Handle request failure ze względu na problemy z połączeniem serwera
                    @Override
                    public void onFailure(@NonNull final Call call, IOException e) {
                        //na watku UI, tylko gdy fragment jest jeszcze w activity
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // Callbacks run on an OkHttp background thread, so the toast is posted
                            // to the main looper and skipped if the fragment has left its activity
                            // meanwhile.
                            if (!isAdded()) return;
                            String toastString = getResources().getString(R.string.no_sos_alert_send);
                            ShowCustomToast(toastString);
                        });
                    }

                    //Obsługa odebrania odpowiedzi
                    @Override
                    public void onResponse(Call call, final Response events_api_response) {

                        // Only status 201 (Created) counts as success; any other status, including
                        // 200, shows the not-sent toast.
                        if (events_api_response.code() != 201) {
                            Log.d("EVENTS API NIEPOWODZENIE", "EVENTS API NIEPOWODZENIE: " + events_api_response);
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (!isAdded()) return;
                                String toastString = getResources().getString(R.string.no_sos_alert_send);
                                ShowCustomToast(toastString);
                            });

                        } else {
                            Log.d("EVENTS API POWODZENIE", "EVENTS API POWODZENIE: " + events_api_response);
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (!isAdded()) return;
                                String toastString = getResources().getString(R.string.sos_alert_was_send);
                                ShowCustomToast(toastString);
                            });

                        }

                        // Closes the body on both paths so the connection is released.
                        events_api_response.body().close();
                    }
                });
            }
        } else {
            // isOnline is asked again. It is false on this path unless connectivity changed
            // between the two calls, in which case no toast appears.
            if (!isOnline(requireActivity())) {
                // Callers invoke this sender on the main thread, so runOnUiThread runs the toast
                // right away.
                requireActivity().runOnUiThread(() -> {
                    String toastString = getResources().getString(R.string.no_net_connection);
                    ShowCustomToast(toastString);
                });
            }
        }
    }

    /**
     * Posts a GPS on event with eventType 7, built like the SOS alert: same credential check,
     * stored cell values, consent-gated location, device data and endpoint. It runs synchronously
     * within the tap or permission flow, before that flow writes the new GPSWLACZONY value. Its
     * toasts reuse the SOS alert strings.
     */
    private void GNSSon() {
        // Offline, the GPS on event is dropped and the no-connection toast is shown; the stored
        // state is still updated by the caller, so this change is not retried.
        if (isOnline(requireActivity())) {
            String sos_phone_number;

            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
            String idMobile = sharedPref.getString("IDMOBILE", "");
            String access_token = sharedPref.getString("ACCESS_TOKEN", "");
            String token_type = sharedPref.getString("TOKEN_TYPE", "");
            long timestamp = System.currentTimeMillis();

            if (sharedPref.contains("SOSPHONENUMBER")) {
                sos_phone_number = sharedPref.getString("SOSPHONENUMBER", "");
            } else {
                sos_phone_number = "";
            }

            // These are the values the current tap or permission callback just stored, since
            // collection applies them before the GPS check. When no collection ran, they are older
            // values.
            if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC") && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") && sharedPref.contains("RSSI")) {
                mcc = sharedPref.getInt("MCC", 0);
                mnc = sharedPref.getInt("MNC", 0);
                lac = sharedPref.getInt("LAC", 0);
                cid = sharedPref.getInt("CID", 0);
                bsic = sharedPref.getInt("BSIC", 0);
                ch = sharedPref.getInt("CH", 0);
                rssi = sharedPref.getInt("RSSI", 0);
            } else {
                mcc = 0;
                mnc = 0;
                lac = 0;
                cid = 0;
                bsic = 0;
                ch = 0;
                rssi = 0;
            }

            // Location is included only with stored consent; it is usually available here, since
            // this sender runs when the caller's tracker found a location.
            if (sharedPref.contains("LOKALIZACJAZGODA")) {
                if (sharedPref.getBoolean("LOKALIZACJAZGODA", false)) {
                    LocationTrack track = new LocationTrack(requireActivity());

                    if (track.canGetLocation()) {

                        lon = track.getLongitude();
                        lat = track.getLatitude();

                        speed = track.getSpeed();
                        // Positive speeds are multiplied by 3.6: 5 becomes 18.
                        if (speed > 0d) {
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
                    quality = 4; // 4 – No fix
                    nSat = 0;
                    accuracy = 0d;
                }
            } else {
                speed = 0d;
                heading = 0;
                altitiude = 0;
                lat = 0d;
                lon = 0d;
                quality = 4; // 4 – No fix
                nSat = 0;
                accuracy = 0d;
            }

            // Device data falls back to zero battery, not charging and empty strings unless all
            // five keys exist.
            int BATERIA;
            boolean LADOWANIE;
            String MODEL = "";
            String MARKA = "";
            String OS_INFO = "";

            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                BATERIA = sharedPref.getInt("PROCENTBATERII", 0);
                LADOWANIE = sharedPref.getBoolean("LADOWANIEBATERII", false);
                MODEL = sharedPref.getString("MODEL", "");
                MARKA = sharedPref.getString("MARKA", "");
                OS_INFO = sharedPref.getString("OSINFO", "");
            } else {
                BATERIA = 0;
                LADOWANIE = false;
            }

            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            // Missing credentials skip the request silently, as in the SOS sender.
            if (idMobile.equals("") || access_token.equals("") || token_type.equals("")) {
                //Nie wysylam zapytan bo jezeli nie ma ID Mobile, Nie ma Tokena dostepowego Access ani Tokena Typu Type to nie cos poszlo nie tak
            } else {
                //1 Inicjalizujemy instancję klienta http
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

                //3 Budujemy żądanie
                HttpUrl requestUrl = HttpUrl.parse("https://api.alarm-gateway.example/DeviceGatewayDirect/api/events");

                JSONObject obj = new JSONObject();

                try {
                    obj.put("timestamp", timestamp);
                    obj.put("idMobile", idMobile);
                    // Event code 7, the GPS on event, as the callers' own comments name it.
                    obj.put("eventType", 7);
                    obj.put("evetSource", 2);
                    obj.put("assistancePhoneNumber", sos_phone_number);

                    // Its own tracker again decides value versus null for each location field,
                    // together with the stored consent.
                    LocationTrack track = new LocationTrack(requireActivity());
                    boolean czyJestZgodaNaLokalizacje;

                    sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                    if (sharedPref.contains("LOKALIZACJAZGODA")) {
                        czyJestZgodaNaLokalizacje = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                    } else {
                        czyJestZgodaNaLokalizacje = false;
                    }

                    JSONObject objLocation = new JSONObject();
                    objLocation.put("timestamp", timestamp);


                    // Same guard on every location field as in the SOS alert.
                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("speed", speed);
                    } else {
                        objLocation.put("speed", JSONObject.NULL);
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("heading", heading);
                    } else {
                        objLocation.put("heading", JSONObject.NULL);
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("altitiude", altitiude);
                    } else {
                        objLocation.put("altitiude", JSONObject.NULL);
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("lat", lat);
                        objLocation.put("lon", lon);
                    } else {
                        objLocation.put("lat", JSONObject.NULL);
                        objLocation.put("lon", JSONObject.NULL);
                    }

                    // Same substitutions as the SOS alert: quality 0 and nSat 0 are sent as 1, and
                    // no location gives quality 4 with nSat null.
                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        if (quality != 0) {
                            objLocation.put("quality", quality);
                        } else {
                            objLocation.put("quality", 1);
                        }
                    } else {
                        objLocation.put("quality", 4); // 4 – No fix
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        if (nSat != 0) {
                            objLocation.put("nSat", nSat);
                        } else {
                            objLocation.put("nSat", 1);
                        }
                    } else {
                        objLocation.put("nSat", JSONObject.NULL);
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("accuracy", accuracy);
                    } else {
                        objLocation.put("accuracy", JSONObject.NULL);
                    }

                    obj.put("location", objLocation);

                    // Cell data goes out regardless of location consent.
                    JSONObject objGSM = new JSONObject();

                    objGSM.put("timestamp", timestamp);
                    objGSM.put("mcc", mcc);
                    objGSM.put("mnc", mnc);
                    objGSM.put("lac", lac);
                    objGSM.put("cid", cid);
                    objGSM.put("bsic", bsic);
                    objGSM.put("ch", ch);
                    objGSM.put("rssi", rssi);
                    JSONArray arrayGSM = new JSONArray();
                    arrayGSM.put(objGSM);

                    obj.put("gsm", arrayGSM);

                    JSONObject objTechData = new JSONObject();

                    objTechData.put("batteryLevel", BATERIA);
                    objTechData.put("isCharging", LADOWANIE);
                    objTechData.put("brand", MARKA);
                    objTechData.put("model", MODEL);
                    objTechData.put("osInfo", OS_INFO);
                    obj.put("techData", objTechData);

                    track.stopListener();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Wrapped in a one-element array like the SOS alert.
                JSONArray array = new JSONArray();
                array.put(obj);

                Log.d("GNSSon_JSON_ARRAY_INFO", "GNSSon JSON ARRAY: " + array.toString());

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), array.toString());

                Request request;
                // Same authorization header format: token type, one space, token.
                request = new Request.Builder().header("content-type", "application/json").header("authorization", token_type + " " + access_token).url(requestUrl).post(body).build();

                //4 Wysłanie żądania
                client.newCall(request).enqueue(new Callback() {
                    //Handle request failure ze względu na problemy z połączeniem serwera
                    @Override
                    public void onFailure(@NonNull final Call call, IOException e) {

                        //na watku UI, tylko gdy fragment jest jeszcze w activity
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // Posted to the main thread and dropped if the fragment is no longer
                            // added.
                            if (!isAdded()) return;
                            String toastString = getResources().getString(R.string.no_sos_alert_send);
                            ShowCustomToast(toastString);
                        });
                    }

                    //Obsługa odebrania odpowiedzi
                    @Override
                    public void onResponse(Call call, final Response events_api_response) {

                        // Only 201 is success; the user sees the same wording as for the SOS
                        // alert.
                        if (events_api_response.code() != 201) {
                            Log.d("EVENTS GNSSon API NIEPOWODZENIE", "EVENTS GNSSon API NIEPOWODZENIE: " + events_api_response);

                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (!isAdded()) return;
                                String toastString = getResources().getString(R.string.no_sos_alert_send);
                                ShowCustomToast(toastString);
                            });

                        } else {
                            Log.d("EVENTS GNSSon API POWODZENIE", "EVENTS GNSSon API POWODZENIE: " + events_api_response);

                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (!isAdded()) return;
                                String toastString = getResources().getString(R.string.sos_alert_was_send);
                                ShowCustomToast(toastString);
                            });

                        }

                        // Closing the body releases the connection on both outcomes.
                        events_api_response.body().close();
                    }
                });
            }
        } else {
            // Rechecks connectivity; a network that appears between the calls suppresses the
            // toast.
            if (!isOnline(requireActivity())) {
                requireActivity().runOnUiThread(() -> {
                    String toastString = getResources().getString(R.string.no_net_connection);
                    ShowCustomToast(toastString);
                });
            }
        }
    }

    /**
     * Posts a GPS off event with eventType 8, built like the other two senders. It is called when
     * the caller's tracker found no location, so unless that changes in between, canGetLocation()
     * is false here too. Every location field is then sent as null while cell and device data
     * still go out.
     */
    private void GNSSoff() {

        // Offline, the GPS off event is lost; the caller records NIE anyway.
        if (isOnline(requireActivity())) {
            String sos_phone_number;

            sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
            String idMobile = sharedPref.getString("IDMOBILE", "");
            String access_token = sharedPref.getString("ACCESS_TOKEN", "");
            String token_type = sharedPref.getString("TOKEN_TYPE", "");
            long timestamp = System.currentTimeMillis();

            if (sharedPref.contains("SOSPHONENUMBER")) {
                sos_phone_number = sharedPref.getString("SOSPHONENUMBER", "");
            } else {
                sos_phone_number = "";
            }

            // Same all-or-nothing rule for the seven cell keys as in the other senders.
            if (sharedPref.contains("MCC") && sharedPref.contains("MNC") && sharedPref.contains("LAC") && sharedPref.contains("CID") && sharedPref.contains("BSIC") && sharedPref.contains("CH") && sharedPref.contains("RSSI")) {
                mcc = sharedPref.getInt("MCC", 0);
                mnc = sharedPref.getInt("MNC", 0);
                lac = sharedPref.getInt("LAC", 0);
                cid = sharedPref.getInt("CID", 0);
                bsic = sharedPref.getInt("BSIC", 0);
                ch = sharedPref.getInt("CH", 0);
                rssi = sharedPref.getInt("RSSI", 0);
            } else {
                mcc = 0;
                mnc = 0;
                lac = 0;
                cid = 0;
                bsic = 0;
                ch = 0;
                rssi = 0;
            }

            // With consent stored but no location available, the fields keep older values; the
            // payload uses nulls for them anyway.
            if (sharedPref.contains("LOKALIZACJAZGODA")) {
                if (sharedPref.getBoolean("LOKALIZACJAZGODA", false)) {
                    LocationTrack track = new LocationTrack(requireActivity());

                    if (track.canGetLocation()) {

                        lon = track.getLongitude();
                        lat = track.getLatitude();

                        speed = track.getSpeed();
                        // Positive speeds only: 2 becomes 7.2.
                        if (speed > 0d) {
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
                    quality = 4; // 4 – No fix
                    nSat = 0;
                    accuracy = 0d;
                }
            } else {
                speed = 0d;
                heading = 0;
                altitiude = 0;
                lat = 0d;
                lon = 0d;
                quality = 4; // 4 – No fix
                nSat = 0;
                accuracy = 0d;
            }

            int BATERIA;
            boolean LADOWANIE;
            String MODEL = "";
            String MARKA = "";
            String OS_INFO = "";

            // Missing device keys give zero battery, false charging and empty text.
            if (sharedPref.contains("PROCENTBATERII") && sharedPref.contains("LADOWANIEBATERII") && sharedPref.contains("MODEL") && sharedPref.contains("MARKA") && sharedPref.contains("OSINFO")) {
                BATERIA = sharedPref.getInt("PROCENTBATERII", 0);
                LADOWANIE = sharedPref.getBoolean("LADOWANIEBATERII", false);
                MODEL = sharedPref.getString("MODEL", "");
                MARKA = sharedPref.getString("MARKA", "");
                OS_INFO = sharedPref.getString("OSINFO", "");
            } else {
                BATERIA = 0;
                LADOWANIE = false;
            }

            if (locationTrack != null) {
                locationTrack.stopListener();
            }

            // No credentials, no request and no message.
            if (idMobile.equals("") || access_token.equals("") || token_type.equals("")) {
                //Nie wysylam zapytan bo jezeli nie ma ID Mobile, Nie ma Tokena dostepowego Access ani Tokena Typu Type to nie cos poszlo nie tak
            } else {
                //1 Inicjalizujemy instancję klienta http
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

                //3 Budujemy żądanie
                HttpUrl requestUrl = HttpUrl.parse("https://api.alarm-gateway.example/DeviceGatewayDirect/api/events");

                JSONObject obj = new JSONObject();

                try {
                    obj.put("timestamp", timestamp);
                    obj.put("idMobile", idMobile);
                    // Event code 8, the GPS off event, as the callers' comments name it.
                    obj.put("eventType", 8);
                    obj.put("evetSource", 2);
                    obj.put("assistancePhoneNumber", sos_phone_number);

                    // Decides value versus null for the location fields, with the stored consent.
                    LocationTrack track = new LocationTrack(requireActivity());
                    boolean czyJestZgodaNaLokalizacje;

                    sharedPref = requireActivity().getSharedPreferences("ValnoViaPanicButtonPrefs", MODE_PRIVATE);
                    if (sharedPref.contains("LOKALIZACJAZGODA")) {
                        czyJestZgodaNaLokalizacje = sharedPref.getBoolean("LOKALIZACJAZGODA", false);
                    } else {
                        czyJestZgodaNaLokalizacje = false;
                    }

                    JSONObject objLocation = new JSONObject();
                    objLocation.put("timestamp", timestamp);


                    // All location fields share this guard, so they are normally all values or all
                    // null together.
                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("speed", speed);
                    } else {
                        objLocation.put("speed", JSONObject.NULL);
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("heading", heading);
                    } else {
                        objLocation.put("heading", JSONObject.NULL);
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("altitiude", altitiude);
                    } else {
                        objLocation.put("altitiude", JSONObject.NULL);
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("lat", lat);
                        objLocation.put("lon", lon);
                    } else {
                        objLocation.put("lat", JSONObject.NULL);
                        objLocation.put("lon", JSONObject.NULL);
                    }

                    // Zero quality is sent as 1; without location, quality 4.
                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        if (quality != 0) {
                            objLocation.put("quality", quality);
                        } else {
                            objLocation.put("quality", 1);
                        }
                    } else {
                        objLocation.put("quality", 4); // 4 – No fix
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        if (nSat != 0) {
                            objLocation.put("nSat", nSat);
                        } else {
                            objLocation.put("nSat", 1);
                        }
                    } else {
                        objLocation.put("nSat", JSONObject.NULL);
                    }

                    if (track.canGetLocation() && czyJestZgodaNaLokalizacje) {
                        objLocation.put("accuracy", accuracy);
                    } else {
                        objLocation.put("accuracy", JSONObject.NULL);
                    }

                    obj.put("location", objLocation);

                    // GSM entry with this event's timestamp; zeros where readings were
                    // unavailable.
                    JSONObject objGSM = new JSONObject();

                    objGSM.put("timestamp", timestamp);
                    objGSM.put("mcc", mcc);
                    objGSM.put("mnc", mnc);
                    objGSM.put("lac", lac);
                    objGSM.put("cid", cid);
                    objGSM.put("bsic", bsic);
                    objGSM.put("ch", ch);
                    objGSM.put("rssi", rssi);
                    JSONArray arrayGSM = new JSONArray();
                    arrayGSM.put(objGSM);

                    obj.put("gsm", arrayGSM);

                    JSONObject objTechData = new JSONObject();

                    objTechData.put("batteryLevel", BATERIA);
                    objTechData.put("isCharging", LADOWANIE);
                    objTechData.put("brand", MARKA);
                    objTechData.put("model", MODEL);
                    objTechData.put("osInfo", OS_INFO);
                    obj.put("techData", objTechData);

                    track.stopListener();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // One event in an array, as the endpoint receives from every sender here.
                JSONArray array = new JSONArray();
                array.put(obj);

                Log.d("GNSSoff_JSON_ARRAY_INFO", "GNSSoff JSON ARRAY: " + array.toString());

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), array.toString());

                Request request;
                // Token type and token joined by one space, as in the other senders.
                request = new Request.Builder().header("content-type", "application/json").header("authorization", token_type + " " + access_token).url(requestUrl).post(body).build();

                //4 Wysłanie żądania
                client.newCall(request).enqueue(new Callback() {
                    //Handle request failure ze względu na problemy z połączeniem serwera
                    @Override
                    public void onFailure(@NonNull final Call call, IOException e) {
                        //na watku UI, tylko gdy fragment jest jeszcze w activity
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // The toast is skipped if the fragment is no longer added when the
                            // main thread runs it.
                            if (!isAdded()) return;
                            String toastString = getResources().getString(R.string.no_sos_alert_send);
                            ShowCustomToast(toastString);
                        });
                    }

                    //Obsługa odebrania odpowiedzi
                    @Override
                    public void onResponse(Call call, final Response events_api_response) {

                        // Any status but 201 is treated as failure.
                        if (events_api_response.code() != 201) {
                            Log.d("EVENTS GNSSoff API NIEPOWODZENIE", "EVENTS GNSSoff API NIEPOWODZENIE: " + events_api_response);

                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (!isAdded()) return;
                                String toastString = getResources().getString(R.string.no_sos_alert_send);
                                ShowCustomToast(toastString);
                            });

                        } else {
                            Log.d("EVENTS GNSSoff API POWODZENIE", "EVENTS GNSSoff API POWODZENIE: " + events_api_response);

                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (!isAdded()) return;
                                String toastString = getResources().getString(R.string.sos_alert_was_send);
                                ShowCustomToast(toastString);
                            });

                        }

                        // Closes the body to release the connection.
                        events_api_response.body().close();
                    }
                });
            }
        } else {
            // The second isOnline call decides whether the no-connection toast is shown.
            if (!isOnline(requireActivity())) {
                requireActivity().runOnUiThread(() -> {
                    String toastString = getResources().getString(R.string.no_net_connection);
                    ShowCustomToast(toastString);
                });
            }
        }
    }

}
