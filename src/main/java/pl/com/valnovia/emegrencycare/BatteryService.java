/*
 * Keeps the battery level and charging state in the ValnoViaPanicButtonPrefs shared preferences
 * for as long as the service runs. onCreate registers one receiver for ACTION_BATTERY_CHANGED.
 * That broadcast is sticky, so the receiver gets the current state at once and then every later
 * change, and each call overwrites both keys. onDestroy unregisters the same receiver, so the two
 * calls must stay paired.
 */
package pl.com.valnovia.emegrencycare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

// Serwis odczytujący baterię: trzyma PROCENTBATERII i LADOWANIEBATERII na bieżąco
public class BatteryService extends Service {

    private final BroadcastReceiver odbiornikBaterii = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent batteryStatus) {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Float division keeps the fraction before rounding: level 7 of scale 10 gives 0.7,
            // which times 100 is 70, while integer division would give 0.
            int batteryLevel = Math.round((level / (float) scale) * 100);
            // A full battery also counts as charging, so a phone left on the charger at 100%
            // stores true.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            Log.d("BATTERY_SERVICE", "Procent baterii: " + batteryLevel + " ładowanie: " + isCharging);

            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ValnoViaPanicButtonPrefs", Context.MODE_PRIVATE).edit();
            editor.putInt("PROCENTBATERII", batteryLevel);
            editor.putBoolean("LADOWANIEBATERII", isCharging);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the receiver does not block the main thread.
            editor.apply();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Only on Android O and later is a channel created and the service moved to the foreground
        // with a low-importance notification; on older versions it runs as a plain started
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("VPB01", "Panic Button", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(getBaseContext(), "VPB01")
                    .setContentTitle(getApplicationContext().getString(R.string.service_powiadomienie_title))
                    .setContentText(getApplicationContext().getString(R.string.service_powiadomienie_content))
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .build();
            startForeground(1, notification);
        }
        registerReceiver(odbiornikBaterii, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(odbiornikBaterii);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only when started.
        return null;
    }
}
