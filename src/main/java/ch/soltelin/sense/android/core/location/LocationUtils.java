package ch.soltelin.sense.android.core.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import ch.soltelin.sense.StringUtils;

/**
 * Static helpers for picking a last known location and for ranking two location fixes against each
 * other.
 */
public final class LocationUtils {

	private LocationUtils() {
		// DO NOT IMPLEMENT HERE !!
	}

	/**
	 * Returns the last known location, trying the GPS and passive providers
	 * when the fine location permission is granted, then the network provider
	 * when the coarse location permission is granted.
	 * 
	 * @param context
	 * @return the last known location, or <b>null</b> if none is available
	 */
	public static Location getFastFixLocation(Context context) {
		Location lastlocation = null;
		LocationManager mLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		PackageManager packageManager = context.getPackageManager();

		// Providers are tried from the most precise down, and each one is used only when its
		// permission is granted. With neither permission granted, the method returns null.
		if (packageManager.checkPermission(
				Manifest.permission.ACCESS_FINE_LOCATION, context
						.getApplicationContext().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			lastlocation = mLocationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastlocation == null) {
				lastlocation = mLocationManager
						.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
		}
		if (packageManager
				.checkPermission(
						Manifest.permission.ACCESS_COARSE_LOCATION, context
								.getApplicationContext().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			// The network provider is only a fallback, so it never replaces a fix already found
			// through GPS or the passive provider.
			if (lastlocation == null) {
				lastlocation = mLocationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		}
		return lastlocation;
	}

	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	public static boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// The threshold is two minutes in milliseconds: 1000*60*2 = 120000. A fix exactly 120000
		// ms newer does not count as significantly newer.
		boolean isSignificantlyNewer = timeDelta > 1000*60*2;
		boolean isSignificantlyOlder = timeDelta < -(1000*60*2);
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use
		// the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			// A fix more than two minutes newer wins even if its accuracy is much worse.
			return true;
			// If the new location is more than two minutes older, it must be
			// worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
				.getAccuracy());
		// Accuracy is a radius in meters, so a larger value means a worse fix. The float
		// difference is truncated toward zero, so 0.7 becomes 0 and counts as equally accurate.
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// A fix up to 200 m worse can still win below, but only when it is newer and from the same
		// provider.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = StringUtils.equals(
				location.getProvider(), currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			// A more accurate fix wins even when it is older, as long as it is not more than two
			// minutes older.
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		// This is also reached when both fixes have the same time and the same truncated accuracy,
		// so an identical reading never replaces the current one.
		return false;
	}
	
}
