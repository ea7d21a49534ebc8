/*
 * Subscribes this object to network and GPS location updates on the main looper, but only when a
 * location permission is granted and at least one provider is enabled. It keeps the latest fix in
 * one field, which the position getters read. The constructor seeds that field from the last known
 * network fix and then replaces it with the last known GPS fix if there is one. After that,
 * onLocationChanged overwrites it with whatever either provider reports. Until a fix exists, the
 * getters return 0 and quality 4. Updates continue until stopListener removes this listener.
 */
package pl.com.valnovia.emegrencycare;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

// Geolokalizator: nasłuchuje GPS i sieci, trzyma ostatnią pozycję
public class LocationTrack implements LocationListener {

    /**
     * 1000 * 60 = 60 000 ms, so each provider reports at most once a minute, and only after the
     * device has moved 10 metres.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final LocationManager locationManager;
    private boolean canGetLocation = false;
    private Location location;

    public LocationTrack(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean zgoda = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Either the fine or the coarse permission is enough. If both are missing, or both
        // providers are off, canGetLocation stays false, nothing is registered and every getter
        // keeps returning its default.
        if (!zgoda || (!isGPSEnabled && !isNetworkEnabled)) {
            Log.d("LOKALIZACJA", "Brak zgody lub dostawcy lokalizacji");
            return;
        }
        canGetLocation = true;
        try {
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                // getLastKnownLocation may return null, which leaves location null until the first
                // callback arrives.
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // The GPS fix wins only when it is non-null, so a missing GPS value never erases
                // the network seed.
                if (gps != null) location = gps;
            }
        } catch (SecurityException e) {
            // A network registration that succeeded before the GPS call threw stays active, even
            // though canGetLocation is now false.
            canGetLocation = false;
            Log.d("LOKALIZACJA", "Brak uprawnień: " + e.getMessage());
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    public double getSpeed() {
        return location != null ? location.getSpeed() : 0;
    }

    public int getAltitude() {
        // The cast truncates toward zero, so an altitude of 123.9 m becomes 123.
        return location != null ? (int) location.getAltitude() : 0;
    }

    public double getAccuracy() {
        return location != null ? location.getAccuracy() : 0;
    }

    public int getHeading() {
        // The bearing is truncated the same way, so 359.7 degrees becomes 359.
        return location != null ? (int) location.getBearing() : 0;
    }

    // 1 - jest pozycja, 4 - brak pozycji (jak w zdarzeniach wysyłanych do bramki)
    public int getQuality() {
        return location != null ? 1 : 4;
    }

    public int getSatelites() {
        // The satellite count is read from the fix's extras. It is 0 when there are no extras or
        // no "satellites" key.
        return location != null && location.getExtras() != null ? location.getExtras().getInt("satellites", 0) : 0;
    }

    public void stopListener() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Callbacks run on the main looper because of the looper passed at registration. Whichever
        // provider reports last wins, so a network fix can replace a more precise GPS fix.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
