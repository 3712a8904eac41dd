/*
 * Keeps the best known device location. startLocationUpdates checks the fine-location permission,
 * takes a quick fix and registers this listener with each enabled GPS or network provider.
 * onLocationChanged then replaces the stored fix only when isBetterLocation prefers the new one.
 * All methods synchronize on the tracker, since updates arrive on the main looper while callers
 * may read from other threads. stopLocationUpdates unregisters the listener but keeps the last
 * fix.
 */
package ch.soltelin.sense;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import ch.soltelin.sense.android.core.location.LocationUtils;
import ch.soltelin.sense.android.core.utils.exception.LocationException;
import ch.soltelin.sense.android.core.utils.exception.LocationExceptionReason;

/**
 * Follows the device location for the sessions whose context requires it, keeping the best fix
 * of the GPS and network providers.
 */
public class LocationTracker implements LocationListener {

    /**
     * Providers are asked to report no more often than every 30 000 ms, and only after 10 m of
     * movement.
     */
    private static final long MIN_TIME_MILLIS = 30 * 1000;
    private static final float MIN_DISTANCE_METERS = 10;

    private final Context context;
    private final LocationManager locationManager;
    private Location lastLocation;
    /**
     * Becomes true once at least one provider is registered, which stops a second start from
     * registering the listener again.
     */
    private boolean updating;

    public LocationTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts the location updates.
     *
     * @throws LocationException without the location permission, or when no provider is enabled
     *                           and no fix is known
     */
    public synchronized void startLocationUpdates() throws LocationException {
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(),
                Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            throw new LocationException("Location permission not granted. Cannot open a session.",
                    LocationExceptionReason.LOCATION_PERMISSION_NOT_GRANTED);
        }
        Location fastFix = LocationUtils.getFastFixLocation(context);
        if (fastFix != null && LocationUtils.isBetterLocation(fastFix, lastLocation)) {
            lastLocation = fastFix;
        }
        if (!updating) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METERS, this,
                            Looper.getMainLooper());
                    updating = true;
                }
            }
        }
        // Starting fails only when no provider is enabled and no fix is known. With all providers
        // off but a fast fix available, the call succeeds and the tracker serves that fix.
        if (!updating && lastLocation == null) {
            throw new LocationException("No location provider is enabled", LocationExceptionReason.NO_LOCATION);
        }
    }

    public synchronized void stopLocationUpdates() {
        locationManager.removeUpdates(this);
        updating = false;
    }

    /**
     * @return the best known fix, or null
     */
    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        if (LocationUtils.isBetterLocation(location, lastLocation)) {
            lastLocation = location;
        }
    }
}
