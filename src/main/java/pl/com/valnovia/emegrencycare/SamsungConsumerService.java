/*
 * Runs the phone side of a Samsung Accessory link to a Tizen watch. It receives settings from the
 * watch, records whether a watch peer can be reached, and relays queued outgoing messages.
 * onCreate posts a foreground notification on Android O and later, initializes the accessory SDK,
 * and builds an SAMessage whose onReceive copies a JSON payload into the private preference file.
 * It then starts a 5-second polling loop. findPeers starts discovery, and the response stores the
 * peer in mSAPeerAgent and writes SAMSUNGWEAROBECNY as TAK or NIE. The loop sends any text stored
 * under WYSLIJWIADOMOSCDOTIZEN through sendData and deletes it only after a send succeeds.
 */
package pl.com.valnovia.emegrencycare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAMessage;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungConsumerService extends SAAgent {
    private static final String TAG = "VPBAndroidConsumer";

    /**
     * Returns this service instance, so clients bound in the same process can call findPeers and
     * sendData directly.
     */
    public class LocalBinder extends Binder {
        public SamsungConsumerService getService() {
            return SamsungConsumerService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Kept as a field together with the runnable, so that both NasluchujWysylkizSerwisow and
     * onDestroy can cancel the pending run.
     */
    private Handler tizen_background_handler;
    /**
     * Created with the no-argument Handler at construction, so it is bound to the constructing
     * thread's looper. onPeerAgentsUpdated uses it to move its logging onto that thread.
     */
    Handler mHandler = new Handler();
    /**
     * Stays null if onCreate returns early after an SDK initialization failure; sendData checks it
     * before sending.
     */
    private SAMessage mMessage = null;
    /**
     * Holds the peer chosen by the last successful discovery. It is null before discovery and
     * after onDestroy, and then sendData returns false.
     */
    private SAPeerAgent mSAPeerAgent = null;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    private Runnable tizen_background_runnable;

    public SamsungConsumerService() {
        super(TAG);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // On O and later, creates a low-importance channel and runs as a foreground service with
        // notification id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("VPB01", "Valnovia Panic Button", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(getBaseContext(), "VPB01")
                    .setContentTitle(getApplicationContext().getString(R.string.service_powiadomienie_title))
                    .setContentText(getApplicationContext().getString(R.string.service_powiadomienie_content))
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setChannelId("VPB01")
                    .build();
            startForeground(1, notification);
        }

        SA mAccessory = new SA();
        try {
            // Any exception other than SsdkUnsupportedException stops the service and leaves
            // mMessage null with no polling loop.
            mAccessory.initialize(this);
        } catch (SsdkUnsupportedException e) {
            // A true result ends onCreate before the message object and the polling loop are
            // created.
            if (processUnsupportedException(e)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
            return;
        }

        mMessage = new SAMessage(this) {
            @Override
            protected void onSent(SAPeerAgent peerAgent, int id) {
                Log.d(TAG, "onSent(), id: " + id + ", ToAgent: " + peerAgent.getPeerId());

                String ackMsg;

                // Acknowledgements are only logged and change no state.
                ackMsg = id + " SUCCESS ";
                Log.d("SAM SERVICE", "ACK Received: " + ackMsg);
            }

            @Override
            protected void onError(SAPeerAgent peerAgent, int id, int errorCode) {
                Log.d(TAG, "onError(), id: " + id + ", ToAgent: " + peerAgent.getPeerId()+ ", errorCode: " + errorCode);

                String nackMsg;

                // Known codes get a readable label. Any other code gets no label.
                switch (errorCode) {
                    case ERROR_PEER_AGENT_UNREACHABLE:
                        nackMsg = " FAILURE[ " + errorCode + " ] : PEER_AGENT_UNREACHABLE ";
                        break;

                    case 1794:
                        nackMsg = " FAILURE[ " + errorCode + " ] : PEER_AGENT_NO_RESPONSE ";
                        break;

                    case 1795:
                        nackMsg = " FAILURE[ " + errorCode + " ] : ERROR_PEER_AGENT_NOT_SUPPORTED ";
                        break;

                    case 1796:
                        nackMsg = " FAILURE[ " + errorCode + " ] : ERROR_PEER_SERVICE_NOT_SUPPORTED ";
                        break;

                    case 1797:
                        nackMsg = " FAILURE[ " + errorCode + " ] : ERROR_SERVICE_NOT_SUPPORTED ";
                        break;

                    case 1798:
                        nackMsg = " FAILURE[ " + errorCode + " ] : UNKNOWN ";
                        break;

                    default:
                        nackMsg = null;
                        break;
                }

                Log.d("SAM SERVICE", "NAK Received: " + id + nackMsg);
            }

            @Override
            protected void onReceive(SAPeerAgent peerAgent, byte[] message) {
                String new_msg = new String(message);
                Log.d("SAM SERVICE", "Received: " + new_msg);

                try
                {
                    JSONObject new_msg_json = new JSONObject(new_msg);

                    // An empty APLIKACJAAKTYWOWANA rejects the whole payload: it is logged and
                    // nothing is stored. A missing key throws instead and is logged in the catch
                    // block.
                    if (new_msg_json.getString("APLIKACJAAKTYWOWANA").equals(""))
                    {
                        Log.d("SAM SERVICE", "Dane od zegarka błędne");
                    }
                    else
                    {
                        // All eleven fields are read before any put, so a missing field leaves the
                        // stored values unchanged.
                        String APLIKACJAAKTYWOWANA = new_msg_json.getString("APLIKACJAAKTYWOWANA");
                        String TOKEN_ENDPOINT = new_msg_json.getString("TOKEN_ENDPOINT");
                        String CZYTOKENSWIEZY = new_msg_json.getString("CZYTOKENSWIEZY");
                        String ID_TOKEN_STR = new_msg_json.getString("ID_TOKEN");
                        String ACCESS_TOKEN_STR = new_msg_json.getString("ACCESS_TOKEN");
                        String REFRESH_TOKEN_STR = new_msg_json.getString("REFRESH_TOKEN");
                        String TOKEN_TYPE_STR = new_msg_json.getString("TOKEN_TYPE");
                        String KEEPALIVEINTERVAL = new_msg_json.getString("KEEPALIVEINTERVAL");
                        String TRACKINGINTERVAL = new_msg_json.getString("TRACKINGINTERVAL");
                        String SOSPHONENUMBER = new_msg_json.getString("SOSPHONENUMBER");
                        String IDMOBILE = new_msg_json.getString("IDMOBILE");

                        Context context = getApplicationContext();
                        sharedPref = context.getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                        editor = sharedPref.edit();

                        editor.putString("APLIKACJAAKTYWOWANA", APLIKACJAAKTYWOWANA);
                        editor.putString("TOKEN_ENDPOINT", TOKEN_ENDPOINT);
                        editor.putString("CZYTOKENSWIEZY", CZYTOKENSWIEZY);
                        editor.putString("ID_TOKEN", ID_TOKEN_STR);
                        editor.putString("ACCESS_TOKEN", ACCESS_TOKEN_STR);
                        editor.putString("REFRESH_TOKEN", REFRESH_TOKEN_STR);
                        editor.putString("TOKEN_TYPE", TOKEN_TYPE_STR);
                        editor.putString("KEEPALIVEINTERVAL", KEEPALIVEINTERVAL);
                        editor.putString("TRACKINGINTERVAL", TRACKINGINTERVAL);
                        editor.putString("SOSPHONENUMBER", SOSPHONENUMBER);
                        editor.putString("IDMOBILE", IDMOBILE);
                        // The eleven values are applied together in one asynchronous edit.
                        editor.apply();

                    }
                }
                catch (JSONException e)
                {
                    Log.d("SAM SERVICE", "Dane od zegarka błędne: " + e);
                }
            }
        };
        // Polling starts only after mMessage exists, so the first run can already send.
        NasluchujWysylkizSerwisow();
    }

    /**
     * Restarts the outbound polling loop. It cancels any pending run of the previous runnable,
     * then creates a new Handler and posts a new runnable at once, so calling it twice still
     * leaves one loop. The no-argument Handler binds to the caller's looper, so the caller must be
     * on a thread that has one, such as the main thread in onCreate.
     */
    public void NasluchujWysylkizSerwisow()
    {
        if(tizen_background_handler != null)
        {
            tizen_background_handler.removeCallbacks(tizen_background_runnable);
        }

        tizen_background_handler = new Handler();

        // Every 5 seconds forwards a queued message from preferences to the watch
        tizen_background_runnable = new Runnable() {

            @Override
            public void run() {
                Context context = getApplicationContext();
                sharedPref = context.getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
                editor = sharedPref.edit();

                // Example: if the key holds a JSON string but no peer is known, sendData returns
                // false, the key stays, and the same text is tried again 5000 ms later.
                if (sharedPref.contains("WYSLIJWIADOMOSCDOTIZEN")) {
                    String JSONMSG = sharedPref.getString("WYSLIJWIADOMOSCDOTIZEN", "");
                    if (sendData(JSONMSG)) {
                        editor.remove("WYSLIJWIADOMOSCDOTIZEN");
                        editor.apply();
                    }
                }

                // Reschedules itself whatever the outcome; only removeCallbacks ends the loop.
                tizen_background_handler.postDelayed(this, 5000);
            }
        };

        // The first check runs immediately rather than after 5 seconds.
        tizen_background_handler.post(tizen_background_runnable);
    }

    @Override
    public void onDestroy() {
        mSAPeerAgent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }

        // Without this, the runnable would keep rescheduling itself after the service is
        // destroyed.
        if(tizen_background_handler != null)
        {
            tizen_background_handler.removeCallbacks(tizen_background_runnable);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Receives the asynchronous answer to findPeers and records reachability in SAMSUNGWEAROBECNY,
     * which is TAK only when peers are found and NIE in every other case.
     */
    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        // The found branch returns early, which skips the NIE write at the end of the method.
        if ((result == PEER_AGENT_FOUND) && (peerAgents != null)) {
            Log.d("SAM SERVICE", "PEERAGENT_FOUND");

            Context context = getApplicationContext();
            sharedPref = context.getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("SAMSUNGWEAROBECNY", "TAK");
            editor.apply();

            // Leaves mSAPeerAgent set to the last element. An empty array leaves the previous peer
            // in place while TAK is still written.
            for (SAPeerAgent peerAgent:peerAgents) {
                mSAPeerAgent = peerAgent;
            }
            return;
        } else if (result == FINDPEER_DEVICE_NOT_CONNECTED) {

            Context context = getApplicationContext();
            sharedPref = context.getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("SAMSUNGWEAROBECNY", "NIE");
            editor.apply();
        } else if (result == 1794) {

            Context context = getApplicationContext();
            sharedPref = context.getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("SAMSUNGWEAROBECNY", "NIE");
            editor.apply();
        } else {

            Context context = getApplicationContext();
            sharedPref = context.getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("SAMSUNGWEAROBECNY", "NIE");
            editor.apply();
        }

        // Every branch other than found reaches this write, so each of them ends with NIE.
        Context context = getApplicationContext();
        sharedPref = context.getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putString("SAMSUNGWEAROBECNY", "NIE");
        editor.apply();
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        super.onError(peerAgent, errorMessage, errorCode);
    }

    @Override
    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
        // Only a result equal to 1 is logged as available. Nothing else changes here, and
        // mSAPeerAgent is left as it was.
        mHandler.post(() -> {
            if (peerAgents != null) {
                if (result == 1) {
                    Log.d("SAM SERVICE", "PEER_AGENT_AVAILABLE");
                } else {
                    Log.d("SAM SERVICE", "PEER_AGENT_UNAVAILABLE");
                }
            }
        });
    }

    /**
     * The result arrives later in onFindPeerAgentsResponse, not as a return value.
     */
    public void findPeers() {
        findPeerAgents();
    }

    /**
     * Returns true as soon as send accepts the bytes without throwing. The delivery outcome only
     * reaches the onSent and onError logs, so the polling loop treats an accepted send as done. It
     * returns false when there is no peer, no message object, or a send exception.
     */
    public boolean sendData(String message) {
        if (mSAPeerAgent == null) {
            return false;
        }

        if (mMessage != null) {
            try {
                // The string is encoded with the platform default charset.
                mMessage.send(mSAPeerAgent, message.getBytes());
                return true;
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Tells onCreate whether to stop setup. Type 0 and DEVICE_NOT_SUPPORTED also stop the service.
     * Types 2 and 3 return true without stopping it. Type 4 returns false, so setup continues. Any
     * other type returns true.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        e.printStackTrace();
        int errType = e.getType();
        if (errType == 0
                || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
            stopSelf();
        } else if (errType == 2) {
        } else if (errType == 3) {
        } else if (errType == 4) {
            return false;
        }
        return true;
    }
}
