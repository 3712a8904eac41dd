/*
 * Runs startup checks for the SDK. initialize merges the bundled sense-config.properties asset
 * with optional override properties and always runs the license check. On debuggable builds it
 * also logs the SDK version and warns about a missing session service or SQLCipher native library.
 * Unless forceClone is set, it also validates the server URL and the push setup. The problems
 * found here are reported through log messages or toasts.
 */
package ch.soltelin.sense;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.SenseSessionService;
import ch.soltelin.sense.android.core.utils.SenseGoogleApiAvailabilityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

public class SenseInitializer {
    private static final Logger log = Sense.getLogger();

    public static void initialize(final Context context, Properties overrideProperties, boolean forceClone) {
        Properties assetProperties = new Properties();
        // A missing or unreadable asset is ignored, leaving assetProperties empty so that only the
        // overrides apply.
        try (InputStream in = context.getAssets().open("sense-config.properties")) {
            assetProperties.load(in);
        } catch (IOException ignored) {}

        Properties properties = new Properties();
        // The asset entries are copied first and the overrides second, so an override replaces any
        // asset value with the same key.
        properties.putAll(assetProperties);
        if (overrideProperties != null) {
            properties.putAll(overrideProperties);
        }

        checkLicense(context, properties);
        if (DebuggableCheck.isDebuggable(context)) {
            logSdkVersion(context);
            checkServices(context);
            checkNativeLibrary(context);

            if(!forceClone) {
                checkUrls(context, properties);
                checkPushSupport(context, properties);
            }
        }
    }

    private static void logSdkVersion(Context context) {
        // The version is read from meta-data on the SenseSessionService declaration in this app's
        // manifest. Any failure, including a missing service, is logged instead of thrown.
        ComponentName service = new ComponentName(context.getPackageName(),
                SenseSessionService.class.getCanonicalName());
        try {
            ServiceInfo senseService = context.getPackageManager().getServiceInfo(service, PackageManager.GET_META_DATA);
            log.info("Sense SDK version: {}", senseService.metaData.getString("ch.soltelin.sense.android.sdk.version"));
        } catch (Exception e) {
            log.error("Could not get Sense SDK version", e);
        }
    }

    private static void checkUrls(final Context context, Properties properties) {
        try {
            if (properties.containsKey("sec-server-url")) {
                // Constructing the URL only checks its syntax; the object is discarded, and a
                // malformed value is logged as an error.
                new URL(properties.getProperty("sec-server-url"));
            } else {
                log.warn("Key \"{}\" missing in either \"{}\" file or configuration override", "sec-server-url", "sense-config.properties");
            }
        } catch (MalformedURLException e) {
            log.error("sec-server-url URL malformed", e);
        }

        // app-server-url is not used here; its presence only triggers a warning.
        if (properties.containsKey("app-server-url")) {
            log.warn("app-server-url URL is now retrieved from the server. Please remove it from your configuration");
        }
    }

    private static void checkServices(final Context context) {
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);

            ServiceInfo[] services = pkgInfo.services;
            if (ArrayUtils.isEmpty(services)) {
                log.warn("Missing service in manifest: ch.soltelin.sense.android.core.service.SenseSessionService");
                return;
            }

            String[] servicesArray = new String[services.length];
            for (ServiceInfo service : services) {
                servicesArray = (String[]) ArrayUtils.add(servicesArray, service.name);
            }
            if (!ArrayUtils.contains(servicesArray, "ch.soltelin.sense.android.core.service.SenseSessionService")) {
                log.warn("Missing service in manifest: ch.soltelin.sense.android.core.service.SenseSessionService");
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.error("Could not get current package information while checking for services", e);
        }
    }

    private static void checkNativeLibrary(final Context context) {
        File lib_path = new File(context.getApplicationInfo().dataDir + "/lib");
        // A missing lib directory makes list() return null, which ArrayUtils.contains treats as
        // not containing the name, so that case warns too.
        if (!ArrayUtils.contains(lib_path.list(), "libsqlcipher.so")) {
            log.warn("Missing Sqlcipher native library: libsqlcipher.so");
        }
    }

    private static void checkLicense(final Context context, Properties properties) {
        // Stays null when the key is missing, and the null is still passed to the license check.
        String license = null;
        if (properties.containsKey("sense-license")) {
            license = properties.getProperty("sense-license");
        } else {
            log.warn("Key \"{}\" missing in either \"{}\" file or configuration override", "sense-license", "sense-config.properties");
        }
        if (!LicenseVerifier.isLicenseValid(context, license)) {
            log.warn("The license for Sense SDK is not valid for your application. Please contact the support");

            // new Handler() binds to the current thread's Looper and throws without one, so a
            // Looper is prepared first on threads that lack it.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Missing or invalid SENSE SDK license. Please check the configuration of \"sense-license\" key.", Toast.LENGTH_LONG).show();
                    Toast.makeText(context, "SENSE SDK is running for a 30 mins trial period.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private static void checkPushSupport(final Context context, Properties properties) {
        // Push checks run only when a sender id is configured: first the Play services
        // availability check, then the manifest permissions.
        if (properties.containsKey("push-sender-id")) {
            if (!SenseGoogleApiAvailabilityUtils.isGoogleCloudMessagingAvailable()) {
                log.warn("Google Play services API is missing. If you want to enable push notification features, you need to include google play-services dependency");
            }
            checkPermissions(context);
        }
    }

    private static void checkPermissions(final Context context) {
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests no permissions;
            // ArrayUtils.contains then returns false, so both warnings are logged.
            if (!ArrayUtils.contains(pkgInfo.requestedPermissions, Manifest.permission.WAKE_LOCK)) {
                log.warn("Missing permission: " + Manifest.permission.WAKE_LOCK + " in manifest");
            }
            if (!ArrayUtils.contains(pkgInfo.requestedPermissions, Manifest.permission.VIBRATE)) {
                log.warn("Missing permission: " + Manifest.permission.VIBRATE + " in manifest");
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.error("Could not get current package information while checking for permissions", e);
        }
    }

}
