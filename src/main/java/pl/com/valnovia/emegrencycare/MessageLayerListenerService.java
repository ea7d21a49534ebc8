/*
 * Saves settings and tokens that a paired Wear OS peer sends through the Wearable message layer
 * into the app's private preference file. Only messages on the one verification path are handled.
 * The payload is parsed as JSON, and each of eleven string fields is copied under the same key
 * name into the same preference file that SamsungConsumerService writes.
 */
package pl.com.valnovia.emegrencycare;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageLayerListenerService extends WearableListenerService {

    /**
     * Reassigned on every handled message, so these hold only the file and editor of the latest
     * write.
     */
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;

    private static final String CAPABILITY_PHONE_APP_PATH = "/verify_remote_valnovia_phone_app";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        // Messages on any other path are dropped without a reply.
        if( messageEvent.getPath().equals(CAPABILITY_PHONE_APP_PATH))
        {

            // The bytes are decoded with the platform default charset.
            String new_msg = new String(messageEvent.getData());
            try
            {
                JSONObject new_msg_json = new JSONObject(new_msg);

                // getString throws JSONException when a key is missing, so all eleven fields must
                // be present. All reads happen before any put, so a missing field leaves every
                // stored value unchanged.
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
                // apply writes asynchronously, and the eleven values go out together as one edit.
                editor.apply();
            }
            catch (JSONException ignored)
            {
            }

        }
    }
}
