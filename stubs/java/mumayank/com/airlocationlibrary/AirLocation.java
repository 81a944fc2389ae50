/*
 * Stand-in for AirLocation (mumayank.com.airlocationlibrary), which no registry serves: asks for
 * the location permission when it is missing and the caller allows it, then gives the device's
 * location from the LocationManager (the last known one, else one update) to onSuccess, or calls
 * onFailed with the reason. The device's position is the host's part.
 */
package mumayank.com.airlocationlibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class AirLocation {
    public interface Callbacks {
        void onSuccess(Location location);

        void onFailed(LocationFailedEnum locationFailedEnum);
    }

    public enum LocationFailedEnum { LOCATION_PERMISSION_NOT_GRANTED, LOCATION_UNAVAILABLE }

    private static final int REQUEST_CODE = 1235;
    private static final String PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
    private final Activity activity;
    private final Callbacks callbacks;

    /**
     * The optimization flag is ignored here, whereas the library uses it to ask the user to turn
     * on location settings; the library also takes positions from Google Play services' fused
     * provider, not LocationManager.
     */
    public AirLocation(Activity activity, boolean shouldWeRequestPermissions, boolean shouldWeRequestOptimization, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        if (activity.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            getLocation();
        } else if (shouldWeRequestPermissions) {
            activity.requestPermissions(new String[]{PERMISSION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
        } else {
            callbacks.onFailed(LocationFailedEnum.LOCATION_PERMISSION_NOT_GRANTED);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) getLocation();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) getLocation();
        else callbacks.onFailed(LocationFailedEnum.LOCATION_PERMISSION_NOT_GRANTED);
    }

    @SuppressWarnings("MissingPermission")
    private void getLocation() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                callbacks.onSuccess(last);
                return;
            }
        }
        for (String provider : providers) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestSingleUpdate(provider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        callbacks.onSuccess(location);
                    }

                    @Override
                    public void onStatusChanged(String p, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String p) {
                    }

                    @Override
                    public void onProviderDisabled(String p) {
                    }
                }, Looper.getMainLooper());
                return;
            }
        }
        callbacks.onFailed(LocationFailedEnum.LOCATION_UNAVAILABLE);
    }
}
