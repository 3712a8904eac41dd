package ch.soltelin.sense.android.core.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import ch.soltelin.sense.SslPinningProxy;
import ch.soltelin.sense.SslPinningProxyImpl;
import ch.soltelin.sense.SslFactoryHolder;
import ch.soltelin.sense.android.core.service.context.SenseContext;
import ch.soltelin.sense.android.core.utils.exception.LocationException;
import ch.soltelin.sense.android.core.utils.exception.LocationExceptionReason;
import ch.soltelin.sense.Pbkdf2;
import ch.soltelin.sense.client.api.SessionStatusListener;
import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.model.DeviceInformation;
import ch.soltelin.sense.common.model.OperatingSystem;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.SessionException;
import ch.soltelin.sense.HexEncoder;
import ch.soltelin.sense.FileUtils;
import ch.soltelin.sense.PinningUtils;
import ch.soltelin.sense.StringUtils;
import ch.soltelin.sense.ActivityLifecycleTracker;
import ch.soltelin.sense.Logger;
import ch.soltelin.sense.LoggerFactory;
import ch.soltelin.sense.KeyUtils;
import ch.soltelin.sense.AppDebugUtils;
import ch.soltelin.sense.ClipboardGuard;
import ch.soltelin.sense.RootDetector;
import ch.soltelin.sense.SenseException;
import ch.soltelin.sense.LicenseValidator;
import ch.soltelin.sense.sdk.SenseConnectionFactory;
import ch.soltelin.sense.TaskCallback;
import ch.soltelin.sense.CallbackAsyncTask;
import ch.soltelin.sense.SenseClientSession;
import ch.soltelin.sense.SenseSession;
import ch.soltelin.sense.SenseSessionImpl;
import ch.soltelin.sense.KeychainStorage;
import ch.soltelin.sense.KeychainFileStore;
import ch.soltelin.sense.LocationTracker;
import ch.soltelin.sense.MultiAppDetector;
import ch.soltelin.sense.DeviceKeyProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Service responsible for getting the current Sense session.
 */
public class SenseSessionService extends Service implements Sense.SessionService,
        SessionStatusListener {

    /**
     * Type of the session
     */
    enum SessionType {
        /**
         * Session is used for user enrollment
         */
        ENROLL_USER,
        /**
         * Session is used for application enrollment
         */
        ENROLL_APPLICATION,
        /**
         * Session is used for opening a session
         */
        OPEN_SESSION,
        /**
         * Session is used for opening a session in identification only mode
         */
        OPEN_SESSION_IDENTIFICATION_ONLY;
    }

    private final Logger logger = LoggerFactory.getLogger(SenseSessionService.class);

    private SenseSessionImpl session;
    private URL serverUrl;

    private Map<String, String> headers;
    private boolean bypassSslVerification;
    private String pushSenderId;
    private boolean transmitSensitiveInfo;

    // used to check if Sense SDK is licensed ( no trial mode )
    private boolean licensed;

    private SslPinningProxy sslPinning;

    private SenseClientSession sessionClient;
    private List<SensePackageInfo> packageInfos = new ArrayList<SensePackageInfo>();
    private String username;
    private String updateUrl;
    private ClipboardGuard lifecycleHelper;
    private final IBinder binder = new LocalBinder();

    private String applicationRef;
    private Properties config;
    private boolean multiApp = false;
    private boolean offline;

    private Collection<DeviceInformation> buildDeviceInformation() {
        List<DeviceInformation> list = new ArrayList<DeviceInformation>();
        list.add(new DeviceInformation(DeviceInformation.Name.Model, Build.MANUFACTURER + " " + Build.MODEL));
        list.add(new DeviceInformation(DeviceInformation.Name.SystemName, OperatingSystem.ANDROID.toString()));
        list.add(new DeviceInformation(DeviceInformation.Name.SystemVersion, Build.VERSION.RELEASE));
        if (transmitSensitiveInfo) {
            list.add(new DeviceInformation(DeviceInformation.Name.Name, getDeviceName()));
        }
        return list;
    }

    /**
     * @return the Bluetooth adapter name, or manufacturer and model when no adapter is available
     */
    private String getDeviceName() {
        if (Build.VERSION.SDK_INT < 14) {
            Looper.prepare();
        }
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            return Build.MANUFACTURER + " " + Build.MODEL;
        }
        return defaultAdapter.getName();
    }

    public static Intent createIntent(Context context) {
        ComponentName name = new ComponentName(context.getPackageName(), SenseSessionService.class.getCanonicalName());
        Intent intent = new Intent();
        intent.setComponent(name);
        return intent;
    }

    /**
     * Subclass of Binder
     * 
     * This system works by returning an IBinder object.
     * 
     * This will contain the current service implementation.
     */
    public class LocalBinder extends Binder {
        public SenseSessionService getService() {
            return SenseSessionService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            config = new Properties();
            InputStream in = getAssets().open("sense-config.properties");
            config.load(in);
            configure();

        } catch (IOException e) {
            // OK, no config file
        }

        if (android.os.Build.VERSION.SDK_INT >= 14) {
            lifecycleHelper = new ClipboardGuard(this);
        }
    }

    void configure() {
        applyProperties(null);
    }

    /**
     * Sense configuration can be supplied by a property file called
     * sense-config.properties placed into the assets folder or as a property map from code.
     * 
     * @param properties
     *            map containing Sense configuration, usually loaded from file assets/sense-config.properties
     */
    public void applyProperties(Properties properties) {
        if (properties != null) {
            for (String key : properties.stringPropertyNames()) {
                config.put(key, properties.getProperty(key));
            }
        }
        applySettings();
        createSessionClient();
        multiApp = MultiAppDetector.isMultiAppMode(this, getPackageName());
    }

    private void applySettings() {

        // Without a valid license the Sense SDK runs in trial mode
        if (config.containsKey("sense-license")) {
            licensed = LicenseValidator.isLicenseValid(this, config.getProperty("sense-license"));
        }
        if (!licensed) {

            if (trialReceiver == null) {
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                trialReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Sense.getLogger().error("The trial period is over, Sense SDK exiting");
                        System.exit(0);
                    }
                };
                final String action = UUID.randomUUID().toString();
                final int requestCode = new SecureRandom().nextInt();
                registerReceiver(trialReceiver, new IntentFilter(action));
                trialAlarmIntent = PendingIntent.getBroadcast(this, requestCode, new Intent(action),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                /*
                 * trial version last half hour.
                 */
                int trialTimeOutInMinutes = 30;
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                            + (60000 * trialTimeOutInMinutes), trialAlarmIntent);
                } else {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                            + (60000 * trialTimeOutInMinutes), trialAlarmIntent);
                }
            }
        } else {
            if (trialReceiver != null) {
                unregisterReceiver(trialReceiver);
                trialReceiver = null;
            }
            if (trialAlarmIntent != null) {
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.cancel(trialAlarmIntent);
            }
        }

        if (config.containsKey("application-ref")) {
            applicationRef = config.getProperty("application-ref");
        }

        headers = new HashMap<String, String>();
        if (config.containsKey("user-agent")) {
            if (StringUtils.isNotBlank(config.getProperty("user-agent")))
                headers.put("User-Agent", config.getProperty("user-agent"));
        }

        bypassSslVerification = Boolean.valueOf(config.getProperty("bypass-ssl-verification", "false"));

        if (config.containsKey("ssl-pinning")) {
            // Dispose the old local proxy first if any:
            if (sslPinning != null)
                sslPinning.stop();

            // Start the SSL tool:
            Map pins = PinningUtils.parsePins(config.getProperty("ssl-pinning"));
            SslFactoryHolder.setDelegate((SSLSocketFactory) SSLSocketFactory.getDefault());
            SslFactoryHolder.setPins(pins);
            HttpsURLConnection.setDefaultSSLSocketFactory(SslFactoryHolder.getSocketFactory());
            Security.setProperty("ssl.SocketFactory.provider", "ch.soltelin.sense.client.proxy.PinningSSLSocketFactory");

            if (!multiApp) {
                sslPinning = new SslPinningProxyImpl(pins);
                sslPinning.start();
                PinningUtils.applyProxy(this, sslPinning.getProxyConfig().getProxy());
            }

        }

        try {
            if (config.containsKey("sec-server-url")) {
                serverUrl = new URL(config.getProperty("sec-server-url"));
            }

        } catch (MalformedURLException e) {
            // the session client is not created without a valid URL
        }

        if (config.containsKey("push-sender-id")) {
            pushSenderId = config.getProperty("push-sender-id");
        }

        if (config.containsKey("transmit-device-sensitive-information")) {
            transmitSensitiveInfo = Boolean.valueOf(config.getProperty(
                    "transmit-device-sensitive-information", "false"));
        }
    }

    private void createSessionClient() {
        if (serverUrl != null) {
            sessionClient = new SenseClientSession(getPackageName(), serverUrl, new KeychainFileStore(this), this,
                    headers, bypassSslVerification, pushSenderId, this);
        } else {
            logger.error("Cannot initialize session service. Invalid or Missing URLs");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /*
     * This makes the service START_NOT_STICKY, i.e. if Your application is killed and the service is closed, don't
     * restart this service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sslPinning != null) {
            sslPinning.stop();
        }
        if (trialReceiver != null) {
            unregisterReceiver(trialReceiver);
        }

        if (android.os.Build.VERSION.SDK_INT >= 14) {
            logger.debug("unregistering lifecycle callback");
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        closeSession();

        if (lifecycleHelper != null) {
            lifecycleHelper.deactivate();
        }
    }

    @Override
    public void closeSession() {
        logger.debug("Closing session...");

        if (backgroundWatchdog != null) {
            backgroundWatchdog.cancel();
        }

        if (locationTracker != null) {
            locationTracker.stopLocationUpdates();
        }

        if (session == null) {
            logger.debug("Session already closed.");
            return;
        }

        // Delete temp data
        FileUtils.deleteRecursively(getCacheDir());

        Thread sendSessionClose = new Thread() {
            @Override
            public void run() {
                logger.debug("Closing server session...");

                if (sessionClient != null && session != null) {
                    sessionClient.closeSession(session);
                    logger.debug("Server session closed.");
                } else {
                    logger.debug("Server session already closed.");
                }
            }
        };
        sendSessionClose.start();

        try {
            sendSessionClose.join(3000);
        } catch (InterruptedException e) {
            logger.warn("Error while waiting server session to be closed...");
        }

        // Either properly closed or timeout. Clean up memory
        session = null;
    }

    @Override
    public void openSession(final String username, final char[] password,
            final Sense.SenseSessionEstablishmentListener listener) {
        establishSession(username, password, null, listener, 0, SessionType.OPEN_SESSION);
    }

    /**
     * @param username username of the session
     * @param password password for the session
     * @param listener listener notified
     * @param flags flags to configure the session
     */
    @Override
    public void openSession(final String username, final char[] password,
            final Sense.SenseSessionEstablishmentListener listener, int flags) {
        establishSession(username, password, null, listener, flags, SessionType.OPEN_SESSION);
    }

    @Override
    public void enrollUser(String username, char[] password, char[] token,
            Sense.SenseSessionEstablishmentListener listener) {
        establishSession(username, password, token, listener, 0, SessionType.ENROLL_USER);
    }

    @Override
    public void openSession(final String username, final Sense.SenseSessionEstablishmentListener listener) {
        establishSession(username, null, null, listener, 0, SessionType.OPEN_SESSION_IDENTIFICATION_ONLY);
    }

    @Override
    public void enrollApplication(String username, char[] token, Sense.SenseSessionEstablishmentListener listener) {
        establishSession(username, null, token, listener, 0, SessionType.ENROLL_APPLICATION);
    }

    private void establishSession(final String username, final char[] password, final char[] enrollmentSecret,
            final Sense.SenseSessionEstablishmentListener listener, final int flags, final SessionType type) {
        offline = (flags & 4) == 4;

        if (sessionClient == null) {
            logger.warn("Illegal access. Session service not initialized.");
            listener.onLoginFailed(new IllegalAccessError("Session service not initialized"));
            return;
        }

        if (session != null) {
            session.invalidate();
        }

        // checking for safety/security, device is trusted
        try {
            checkAccess();
        } catch (AccessDeniedException e) {
            listener.onLoginFailed(e);
            return;
        }

        new CallbackAsyncTask(new TaskCallback() {

            @Override
            public Object execute(Object... params) {
                char[] newPassword = null;
                // Keep a copy of the password, completeSession wipes the one it gets
                if (password != null) {
                    newPassword = password.clone();
                }
                try {
                    if (offline) {
                        session = (SenseSessionImpl) sessionClient.openOfflineSession(username, password);
                    } else {
                        if (type == SessionType.ENROLL_USER) {
                            session = (SenseSessionImpl) sessionClient.enrollUser(username, password,
                                    enrollmentSecret, buildDeviceInformation());
                        } else if (type == SessionType.OPEN_SESSION) {
                            session = (SenseSessionImpl) sessionClient.openSession(username, password,
                                    buildDeviceInformation());
                        } else if (type == SessionType.ENROLL_APPLICATION) {
                            session = (SenseSessionImpl) sessionClient.enrollApplication(username,
                                    enrollmentSecret, buildDeviceInformation());
                        } else if (type == SessionType.OPEN_SESSION_IDENTIFICATION_ONLY) {
                            session = (SenseSessionImpl) sessionClient.openSession(username,
                                    buildDeviceInformation());
                        }

                    }
                    SenseSessionService.this.username = username;
                    if (!offline) {
                        completeSession(flags, newPassword);
                    }
                    return session;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            public void onResult(Object result) {
                if (result instanceof SenseException) {
                    // In case an update is required, there's no need to
                    // indicate failure
                    listener.onUpdateAvailable(updateUrl);
                    listener.onLoginSuccessful(getServices());
                } else if (result instanceof Throwable) {
                    Sense.getLogger().error("Error while opening a new session", (Throwable) result);
                    listener.onLoginFailed((Throwable) result);
                } else {
                    listener.onLoginSuccessful(getServices());
                }
            }
        }).execute();
    }

    @Override
    public void changeEnterprisePassword(final String username, final char[] oldPassword, final char[] newPassword,
            final Sense.SenseSessionEstablishmentListener listener) {
        if (sessionClient == null) {
            logger.warn("Illegal access. Session service not initialized.");
            listener.onLoginFailed(new IllegalAccessError("Session service not initialized"));
            return;
        }

        new CallbackAsyncTask(new TaskCallback() {

            @Override
            public Object execute(Object... params) {
                char[] newPasswordValue = newPassword.clone();
                try {
                    session = (SenseSessionImpl) sessionClient.changeEnterprisePassword(username, oldPassword,
                            newPassword, buildDeviceInformation());
                    SenseSessionService.this.username = username;
                    completeSession(0, newPasswordValue);
                    return session;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            public void onResult(Object result) {
                if (result instanceof SenseException) {
                    // In case an update is required, there's no need to
                    // indicate failure
                    listener.onUpdateAvailable(updateUrl);
                    listener.onLoginSuccessful(getServices());
                } else if (result instanceof Throwable) {
                    Sense.getLogger().error("Error while renewing enterprise password", (Throwable) result);
                    listener.onLoginFailed((Throwable) result);
                } else {
                    listener.onLoginSuccessful(getServices());
                }
            }
        }).execute();
    }

    /**
     * A new session was created on the server. Check for update and storage encryption.
     * 
     * @param flags flags to configure the session
     * @param password password, wiped on return
     * @throws AccessDeniedException
     * @throws SenseException
     * @throws SessionException
     * @throws IOException
     * @throws LocationException
     */
    private void completeSession(int flags, char[] password) throws LocationException, SenseException,
            AccessDeniedException, IOException, SessionException {
        try {
            if (session.getContext().isLocationRequired()) {
                startLocationTracking();
            }
            sessionClient.confirmSession(session);
            session.addSessionStatusListener(this);
            cancelNotification();
            if ((flags & 2) != 2) {
                prepareStorage(password);
            }
            if ((flags & 1) != 1) {
                checkUpdate();
            }

        } catch (AccessDeniedException | LocationException e) {
            session.close();
            session = null;
            throw e;
        } finally {
            // Wipe the password
            if (password != null) {
                Arrays.fill(password, (char) 0);
            }
        }
    }

    private void checkLocationPermission() throws LocationException {
        if (checkPermission("android.permission.ACCESS_FINE_LOCATION", android.os.Process.myPid(),
                android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            throw new LocationException("Location permission not granted. Cannot open a session.",
                    LocationExceptionReason.LOCATION_PERMISSION_NOT_GRANTED);
        }
    }

    private LocationTracker locationTracker;

    private void startLocationTracking() throws LocationException {
        checkLocationPermission();
        if (locationTracker == null) {
            locationTracker = new LocationTracker(this);
        }
        locationTracker.startLocationUpdates();
    }

    private void resetPackageInfos() {
        packageInfos = new ArrayList<SensePackageInfo>();

        if (multiApp) {
            packageInfos.addAll(queryPackageInfos());
        }
    }

    private List<SensePackageInfo> queryPackageInfos() {
        Intent intent = new Intent("ch.soltelin.sense.android.ACTION_START_APPLICATION");
        String packageName = getPackageName();
        intent.setPackage(packageName);

        List<ResolveInfo> availableActivities = getPackageManager().queryIntentActivities(intent,
                PackageManager.GET_META_DATA);
        List<SensePackageInfo> packages = new ArrayList<SensePackageInfo>();
        for (ResolveInfo ri : availableActivities) {
            SensePackageInfo sensePackage = new SensePackageInfo();
            sensePackage.setClassName(ri.activityInfo.name);
            sensePackage.setPackageName(ri.activityInfo.packageName);
            sensePackage.setIcon(ri.activityInfo.loadIcon(getPackageManager()));
            if (ri.activityInfo.metaData != null) {
                sensePackage.setAppRef(ri.activityInfo.metaData.getString("application-ref"));
            }
            packages.add(sensePackage);
        }
        return packages;
    }

    private Sense.SenseServices services;
    private AlarmManager alarmManager;
    private PendingIntent trialAlarmIntent;
    private BroadcastReceiver trialReceiver;

    protected Sense.SenseServices getServices() {
        if (services == null) {
            services = new ServicesImpl();
        }
        return services;
    }

    /*
     * Service to access the Sense resources after the user login
     */
    class ServicesImpl implements Sense.SenseServices {

        private ServicesImpl() {
        }

        @Override
        public SenseContext getSenseContext() {

            if (getSession() == null) {
                throw new IllegalStateException(
                        "No valid session found. You must open a session before using this service");
            }
            // Retrieve storage key from the active session
            return new SenseContext(SenseSessionService.this, username, getSession().getStorageKey(),
                    getSession().getSessionKey());
        }

        @Override
        @Deprecated
        public SenseConnectionFactory getSenseConnectionFactory() {
            return getSenseConnectionFactory(applicationRef);
        }

        @Override
        public SenseConnectionFactory getSenseConnectionFactory(String appRef) {
            if (getSession() == null && !offline) {
                throw new IllegalStateException(
                        "No valid session found. You must open an online session before using this service");
            }

            if (appRef == null) {
                throw new IllegalStateException(
                        "No application-ref found. You must define one in order to use this service");
            }
            return sessionClient.getSenseConnectionFactory(appRef,
                    SenseSessionService.this.getSession());
        }

        @Override
        public SessionContext getSessionContext() {
            if (getSession() == null && !offline) {
                throw new IllegalStateException(
                        "No valid session found. You must open an online session before using this service");
            }
            return session.getContext();
        }

        @Override
        public void addSessionStatusListener(SessionStatusListener listener) {
            if (getSession() == null) {
                throw new IllegalStateException(
                        "No valid session found. You must open a session before using this service");
            }
            session.addSessionStatusListener(listener);
        }

        @Override
        public ProxyConfig getProxyConfig() {
            if (getSession() == null && !offline) {
                throw new IllegalStateException(
                        "No valid session found. You must open an online session before using this service");
            }
            return session.getProxyConfig();
        }

        @Override
        public boolean isOffline() {
            if (getSession() == null) {
                throw new IllegalStateException(
                        "No valid session found. You must open a session before using this service");
            }
            return session.isOffline();
        }

        @Override
        public void updateUserInactivityTimer() {
            updateInactivityTimer();
        }
    }

    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1);
    }

    /**
     * Verify if it is possible to run the session: check debuggable flag and root presence
     * 
     * @throws AccessDeniedException
     */
    private void checkAccess() throws AccessDeniedException {
        /*
         * We do not need to check for root requirement on debuggable Apps
         */
        if (!AppDebugUtils.isDebuggable(this) && RootDetector.isRooted()) {
            throw new AccessDeniedException("Access denied.", AccessDeniedReason.UNTRUSTED_DEVICE);
        }

    }

    /***
     * Check for update, an exception is thrown if there's an update
     * 
     * @throws SenseException
     * @throws IOException
     * @throws SessionException
     */
    private void checkUpdate() throws SenseException, IOException, SessionException, AccessDeniedException {

        int buildNum;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            buildNum = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }

        updateUrl = sessionClient.updateApplication(String.valueOf(buildNum), session);
        if (updateUrl != null) {
            throw new SenseException();
        }

    }

    /**
     * Prepare the device storage: generate a new storage key and clear the storage if cleaning is required
     */
    private void prepareStorage(char[] password) {
        resetPackageInfos();

        if (session.getContext().isLocalStorageEnabled() && hasStorageKey()) {
            renewStorageKey(password);
        } else if (!session.getContext().isLocalStorageEnabled()) {
            clearStorage();
        }
    }

    /**
     * Check if a storage key was sent by Sense
     * 
     * @return true if Sense generated a storage key - false otherwise.
     */
    private boolean hasStorageKey() {
        return session.getNewStorageKey() != null;
    }

    /**
     * Clear all the data stored on the device
     */
    private void clearStorage() {
        File file = new File(getApplicationInfo().dataDir, "app_" + getUsername());
        if (file.exists()) {
            FileUtils.deleteRecursively(file);
        }
    }

    /**
     * Renew the device storage key
     */
    private void renewStorageKey(char[] password) {
        SenseContext context = new SenseContext(this, getUsername(), session.getStorageKey(),
                session.getSessionKey());
        // migrate the databases for multi-app run modes
        if (multiApp) {
            for (SensePackageInfo info : packageInfos) {
                SenseContext senseContext = new SenseContext(context, info.getAppRef());
                rekeyDatabases(senseContext);
            }
        }
        // migrate the default context
        rekeyDatabases(context);

        // Replace the storage key in the session
        session.setStorageKey(session.getNewStorageKey().clone());
        session.setNewStorageKey(null);

        // finally update the keychain
        KeychainStorage keychain = session.getKeychain();
        if (keychain.hasEntry(username)) {
            byte[] storageKey = keychain.getStorageKey(username, password);
            try {
                keychain.updateEntry(username, storageKey, session.getStorageKey());
            } catch (AuthenticationException e) {
                keychain.removeEntry(username);
            }
        }

        try {
            sessionClient.acknowledgeStorageKeyRenewal(session);
        } catch (Exception e) {
            // No need to abort the session if call failed
            logger.error("Error while sending storage key renewal acknkowledge. Storage cleared, cause: ", e);
            clearStorage();
        }
    }

    private void rekeyDatabases(SenseContext context) {
        // rekey the database for each context
        for (String databaseName : context.getDir("databases", MODE_PRIVATE).list()) {
            SQLiteDatabase database;

            try {
                database = context.openOrCreateEncryptedDatabase(databaseName, MODE_PRIVATE, null);
            } catch (SQLiteException e1) {
                logger.error("can't open database, database deleted, cause: ", e1);
                context.deleteDatabase(databaseName);
                return;
            }

            String keyValue = "x'" + new String(HexEncoder.encode(session.getNewStorageKey())) + "'";
            String rekeyQuery = "PRAGMA rekey = " + DatabaseUtils.sqlEscapeString(keyValue);
            try {
                database.beginTransaction();
                database.execSQL(rekeyQuery);
                database.setTransactionSuccessful();
                database.endTransaction();
                database.close();
            } catch (Exception e) {
                logger.error("SQLcipher rekey failed, database deleted, cause: ", e);
                context.deleteDatabase(databaseName);
            }
        }
    }

    @Override
    public void hasExpired() {
        closeSession();
    }

    @Override
    public void hasLocked() {
    }

    /**
     * Test if current session is valid
     * 
     * @return true if session is active, not locked and not expired - false otherwise
     */
    @Override
    public boolean isSessionValid() {
        return session != null && session.isValid();
    }

    /**
     * Test is current session is locked
     * 
     * @return true if the session is locked - false otherwise
     */
    @Override
    public boolean isSessionLocked() {
        return session != null && session.isLocked();
    }

    /**
     * Test if current session is offline
     * 
     * @return true if session is only a shallow copy and is offline - false otherwise
     */
    @Override
    public boolean isSessionOffline() {
        return session != null && session.isOffline();
    }

    protected String getUsername() {
        return username;
    }

    public void updateInactivityTimer() {
        if (getSession() != null && !getSession().isLocked()) {
            getSession().updateUserInactivityTimer();
        }
    }

    public SenseSession getSession() {
        return session;
    }

    @Override
    public List<String> getEnrolledUsers() {
        KeychainFileStore mKeychainStore = new KeychainFileStore(this);
        return mKeychainStore.getEnrolledUsers();
    }

    private BackgroundWatchdog backgroundWatchdog;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private Application application;
    private int activityCount = 1;

    public void updateActivityCount(final boolean increment) {
        synchronized (this) {
            if (increment) {
                activityCount++;
            } else {
                activityCount--;
            }
        }
        onBackgroundChanged(hasNoActivity());
    }

    private boolean hasNoActivity() {
        boolean noActivity;
        synchronized (this) {
            noActivity = activityCount == 0;
        }
        return noActivity;
    }

    private void onBackgroundChanged(boolean background) {

        if (backgroundWatchdog != null) {
            backgroundWatchdog.cancel();
        }

        if (background) {
            lifecycleHelper.deactivate();
        } else {
            lifecycleHelper.activate();

            // Location updates resumed
            if (locationTracker != null && isSessionValid()) {
                try {
                    locationTracker.startLocationUpdates();
                } catch (LocationException e) {
                    // location information not available
                }
            }
        }

        if (background && session != null && session.getContext() != null) {
            if (!session.getContext().isBackgroundExecutionEnabled() || session.getContext().isLocationRequired()) {
                backgroundWatchdog = new BackgroundWatchdog();
                backgroundWatchdog.start();
            }
        }

    }

    // Stops location updates and, unless background execution is enabled, closes the session
    // once the application has stayed in background for 30 seconds
    class BackgroundWatchdog extends Thread {

        private boolean cancelled = false;

        private BackgroundWatchdog() {
        }

        @Override
        public void run() {
            cancelled = false;

            waitAndClose();
        }

        private final void waitAndClose() {

            for (long i = 30000; i > 0; i -= 500) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Ignore
                }
                if (cancelled) {
                    return;
                }
            }

            synchronized (this) {
                if (activityCount <= 0 && session != null) {

                    if (locationTracker != null) {
                        locationTracker.stopLocationUpdates();
                    }

                    if (session.getContext() != null
                            && !session.getContext().isBackgroundExecutionEnabled()) {
                        logger.debug("Background execution detected. Closing Sense");
                        session.close();
                    }

                }
            }

        }

        public final void cancel() {
            cancelled = true;
        }
    }

    public void registerLifecycleCallbacks(final Application application) {
        synchronized (this) {
            this.application = application;
            if (lifecycleCallbacks == null) {
                lifecycleCallbacks = new ActivityLifecycleTracker(this);
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }

    }

    /**************************************** Serverless operations ***********************************************/

    private ServerlessServicesImpl serverlessServices;

    public Sense.SenseServerlessServices getServerlessServices(char[] password) throws AuthenticationException {
        if (serverlessServices == null) {
            serverlessServices = new ServerlessServicesImpl(password);
        }
        return serverlessServices;
    }

    class ServerlessServicesImpl implements Sense.SenseServerlessServices {

        private byte[] storageKey;
        private byte[] sessionKey;
        private SenseContext serverlessContext;

        public ServerlessServicesImpl(char[] password) throws AuthenticationException {

            try {
                if (password == null) {
                    storageKey = DeviceKeyProvider.getDeviceKey(SenseSessionService.this);
                } else {
                    storageKey = Pbkdf2.pbkdf2(password, new byte[] { 0 } /* salt placeholder */, 20000);
                    verifyPassword(storageKey);
                }
                sessionKey = new byte[32];
                new SecureRandom().nextBytes(sessionKey);

            } catch (IOException e) {
                throw new IllegalStateException("Error while retrieving storage key", e);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Error while retrieving storage key", e);
            } finally {
                // Wipe the password
                if (password != null) {
                    Arrays.fill(password, (char) 0);
                }
            }
        }

        /**
         * Checks the storage key derived from the password against the "sense" storage context.
         * 
         * @param storageKey key derived from the password
         * @throws AuthenticationException if the password is invalid
         */
        private void verifyPassword(byte[] storageKey) throws AuthenticationException {

            SenseContext pwDbContext = new SenseContext(SenseSessionService.this, "sense", storageKey, null);
            if (!KeyUtils.verifyStorageKey(pwDbContext, storageKey)) {
                throw new AuthenticationException("The password provided is invalid");
            }
        }

        @Override
        public SenseContext getSenseContext() {
            if (serverlessContext == null) {
                serverlessContext = new SenseContext(SenseSessionService.this, "sense", storageKey, sessionKey);
            }
            return serverlessContext;
        }

    }

    public Location getLastLocation() {
        if (checkPermission("android.permission.ACCESS_FINE_LOCATION", android.os.Process.myPid(),
                android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED
                && locationTracker != null) {
            return locationTracker.getLastLocation();
        } else {
            return null;
        }
    }

}
