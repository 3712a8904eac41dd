/*
 * Runs startup checks of the host app's setup and reports problems as log messages, plus toast
 * messages when the license fails validation. initialize merges the bundled properties asset with
 * the caller's overrides into one Properties set. It validates the license in every build, but
 * runs the SDK version, manifest service, native library, server URL and push checks only when the
 * app is debuggable. The version, service, URL and permission checks catch their own lookup
 * failures and log them as warnings rather than stopping initialization.
 */
package ch.soltelin.sense;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.widget.Toast;

import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.SenseSessionService;
import ch.soltelin.sense.android.core.utils.SenseGoogleApiAvailabilityUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Checks environment when debugging and raise any associated warnings if needed
 *
 * @exclude
 * 
 */
public class EnvironmentChecker {

    private static final Logger log = Sense.getLogger();

    /**
     * Passing true for skipConfigChecks leaves out only the server URL and push checks; the
     * license check and, in debuggable builds, the version, service and library checks still run.
     */
    public static void initialize(Context appContext, Properties overrideConfig, boolean skipConfigChecks) {


        // Load the configuration file first so that the override properties applied afterwards take precedence
        Properties config = new Properties();
        // A missing or unreadable asset leaves config empty, so only the override properties
        // count.
        try (InputStream in = appContext.getAssets().open("sense-config.properties")) {
            config.load(in);
        } catch (IOException e) {
            // Ignoring this exception because the file might not exist
        }

        // Start from the properties of the configuration file
        Properties allProps = new Properties();
        allProps.putAll(config);

        // Override the properties of the configuration file with the given ones
        if (overrideConfig != null) {
            allProps.putAll(overrideConfig);
        }


        // The license is checked before the debuggable test, so release builds also get the
        // warning and toasts for a rejected sense-license.
        checkLicense(appContext, allProps);

        // Only check for debuggable apps
        if (AppDebugUtils.isDebuggable(appContext)) {
            // These three checks run in every debuggable build, whatever skipConfigChecks is.
            checkSdkVersion(appContext);
            checkServices(appContext);
            checkNativeLibraries(appContext);

            if (!skipConfigChecks) {
                checkServerUrls(appContext, allProps);
                checkPushConfig(appContext, allProps);
            }
        }
    }

    /**
     * Looks up the SDK session service in the app's own package together with its meta-data, and
     * reads the version string from that meta-data. Any failure, such as the service not being
     * declared or having no meta-data bundle, is caught and logged as a warning in place of the
     * version.
     */
    private static void checkSdkVersion(Context appContext) {
        try {
            ComponentName holderComponent = new ComponentName(appContext.getPackageName(), SenseSessionService.class.getCanonicalName());
            ServiceInfo holderServiceInfo = appContext.getPackageManager().getServiceInfo(holderComponent, PackageManager.GET_META_DATA);
            // If no exception thrown, the service exists
            log.info("Sense SDK version: {}", holderServiceInfo.metaData.getString("ch.soltelin.sense.android.sdk.version"));
        } catch (Exception e) {
            log.warn("Could not get Sense SDK version", e);
        }
    }

    /**
     * Validates sec-server-url only by parsing it with URL; the object is discarded and no
     * connection is made. A missing key is logged at info level, while a malformed value, for
     * example one without a scheme, logs a warning.
     */
    private static void checkServerUrls(Context appContext, Properties allProps) {
        try {
            if (allProps.containsKey("sec-server-url")) {
                new URL(allProps.getProperty("sec-server-url"));
            } else {
                log.info("Key \"{}\" missing in either \"{}\" file or configuration override", "sec-server-url", "sense-config.properties");
            }
        } catch (MalformedURLException e) {
            log.warn("sec-server-url URL malformed", e);
        }
        
        // app-server-url is not read here at all; its mere presence triggers a warning asking to
        // remove it.
        if (allProps.containsKey("app-server-url")) {
            log.warn("app-server-url URL is now retrieved from the server. Please remove it from your configuration");
        }
    }

    /**
     * Reads the services declared in the manifest and warns if the SDK session service is not
     * among them, whether the list is empty or just lacks that name. A failed package lookup is
     * logged instead.
     */
    private static void checkServices(Context appContext) {
        try {
            ServiceInfo[] serviceInfoList = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SERVICES).services;
            if (ArrayUtils.isEmpty(serviceInfoList)) {
                log.warn("Missing service in manifest: ch.soltelin.sense.android.core.service.SenseSessionService");
            } else {
                String[] foundServices = new String[serviceInfoList.length];
                // Collects each declared service's class name so the membership test runs on plain
                // strings.
                for (ServiceInfo info : serviceInfoList) {
                    foundServices = (String[]) ArrayUtils.add(foundServices, info.name);
                }
                if (!ArrayUtils.contains(foundServices, "ch.soltelin.sense.android.core.service.SenseSessionService")) {
                    log.warn("Missing service in manifest: ch.soltelin.sense.android.core.service.SenseSessionService");
                }                
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.warn("Could not get current package information while checking for services", e);
        }
    }

    /**
     * Lists the files in the lib folder of the app data directory. If that folder is absent,
     * list() returns null and ArrayUtils.contains treats a null array as not containing the name,
     * so the warning is logged in that case too.
     */
    private static void checkNativeLibraries(Context appContext) {
        File appLib = new File(appContext.getApplicationInfo().dataDir + "/lib");
        String[] libList = appLib.list();
        if (!ArrayUtils.contains(libList, "libsqlcipher.so")) {
            log.warn("Missing Sqlcipher native library: libsqlcipher.so");
        }       
    }

    /**
     * Reads sense-license from the merged properties and, if LicenseValidator rejects it, logs a
     * warning and posts two long toasts. The toasts are queued on the calling thread's Looper
     * rather than shown inline, so they appear only after the current work on that thread returns.
     */
    private static void checkLicense(final Context context, final Properties allProps) {

        String licenseString = null;        
        if (allProps.containsKey("sense-license")) {
            licenseString = allProps.getProperty("sense-license");
        } else {
            log.info("Key \"{}\" missing in either \"{}\" file or configuration override", "sense-license", "sense-config.properties");
        }

        if (!LicenseValidator.isLicenseValid(context, licenseString)) {
            log.warn("The license for Sense SDK is not valid for your application. Please contact the support");
            // Handler() binds to the current thread's Looper; without one the constructor throws,
            // so with a rejected license initialize must run on a Looper thread such as the main
            // thread.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, "Missing or invalid SENSE SDK license. Please check the configuration of \"sense-license\" key.", Toast.LENGTH_LONG).show();
                    Toast.makeText(context, "SENSE SDK is running for a 30 mins trial period.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Push checks apply only once push-sender-id is set; without that key nothing here is logged.
     * With it, a missing Google Cloud Messaging library and missing manifest permissions are each
     * reported.
     */
    private static void checkPushConfig(Context appContext, Properties allProps) {

        // Check push configuration
        if (allProps.containsKey("push-sender-id")) {
            if (!SenseGoogleApiAvailabilityUtils.isGoogleCloudMessagingAvailable()) {
                log.warn("Google Play services API is missing. If you want to enable push notification features, you need to include google play-services dependency");
            }

            checkPermissions(appContext);
        }
    }

    /**
     * Reads the permissions requested in the manifest and warns separately for each of WAKE_LOCK
     * and VIBRATE that is absent; a null requestedPermissions array counts as both absent.
     */
    private static void checkPermissions(Context appContext) {
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS);

            if (!ArrayUtils.contains(packageInfo.requestedPermissions, "android.permission.WAKE_LOCK")) {
                log.warn("Missing permission: android.permission.WAKE_LOCK in manifest");
            }
            if (!ArrayUtils.contains(packageInfo.requestedPermissions, "android.permission.VIBRATE")) {
                log.warn("Missing permission: android.permission.VIBRATE in manifest");
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.warn("Could not get current package information while checking for permissions", e);
        }        
    }
}
