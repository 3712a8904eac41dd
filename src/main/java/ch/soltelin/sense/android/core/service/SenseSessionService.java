/*
 * Runs as a bound Android service that opens, tracks and closes a user's Sense session and exposes
 * session-backed services to the app. onCreate loads defaults from the asset properties file, and
 * loadConfiguration merges overrides and rebuilds the licence timer, HTTP headers, pinning proxy
 * and SenseClient. The enroll, open and change-password entry points all funnel into
 * establishSession. That method runs the server call on a BackgroundTaskRunner, stores the result
 * in the shared session field, and finishSession then syncs logging, crash reports, storage keys
 * and the version check. Foreground and background changes adjust a counter, and a timer thread
 * can close the session after 30 seconds in the background.
 */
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import ch.soltelin.sense.SenseMessageException;
import ch.soltelin.sense.LicenseVerifier;
import ch.soltelin.sense.BackgroundTask;
import ch.soltelin.sense.BackgroundTaskRunner;
import ch.soltelin.sense.SsoOtpStorage;
import ch.soltelin.sense.AndroidSession;
import ch.soltelin.sense.SenseClient;
import ch.soltelin.sense.SessionManager;
import ch.soltelin.sense.ProxyServer;
import ch.soltelin.sense.PinnedProxyServer;
import ch.soltelin.sense.android.core.service.context.SenseContext;
import ch.soltelin.sense.android.core.utils.exception.LocationException;
import ch.soltelin.sense.PinningSocketFactory;
import ch.soltelin.sense.PasswordKdf;
import ch.soltelin.sense.client.api.SessionStatusListener;
import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.enums.LoggingLevel;
import ch.soltelin.sense.common.model.DeviceInformation;
import ch.soltelin.sense.common.model.OperatingSystem;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.SessionException;
import ch.soltelin.sense.HexUtils;
import ch.soltelin.sense.FileUtils;
import ch.soltelin.sense.StringUtils;
import ch.soltelin.sense.CrashReportFilter;
import ch.soltelin.sense.LogLevelMapper;
import ch.soltelin.sense.SenseLoggerFactory;
import ch.soltelin.sense.CrashHandler;
import ch.soltelin.sense.CertificatePinParser;
import ch.soltelin.sense.ActivityLifecycleTracker;
import ch.soltelin.sense.HostingDetector;
import ch.soltelin.sense.StorageDatabaseHelper;
import ch.soltelin.sense.DebuggableCheck;
import ch.soltelin.sense.ClipboardGuard;
import ch.soltelin.sense.DeviceInfo;
import ch.soltelin.sense.KeychainFileStorage;
import ch.soltelin.sense.SslSetup;
import ch.soltelin.sense.DeviceSeedProvider;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.StaticLoggerBinder;

/**
 * Service class for Sense services
 */
public class SenseSessionService extends Service implements Sense.SessionService, SessionStatusListener {

	/**
	 * Selects which SenseClient call establishSession makes. checkOperationAllowed splits the
	 * values between identification-only mode and normal mode, and the two WITH_NEW_PASSWORD
	 * values are allowed in both.
	 */
	enum SessionOperation {
		ENROLL_USER, ENROLL_USER_WITH_NEW_PASSWORD, ENROLL_APPLICATION, OPEN_SESSION, OPEN_SESSION_WITH_NEW_PASSWORD, OPEN_APPLICATION_SESSION, CHANGE_APPLICATION_PASSWORD, CHANGE_PASSWORD, OPEN_SSO_SESSION
	}

	private final Logger log = LoggerFactory.getLogger(SenseSessionService.class);
	/**
	 * A single thread, so queued server close calls from closeSession run one after another in
	 * submission order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * The current session, or null. establishSession replaces it on a background task, and
	 * closeSession clears it later on the executor thread, so it can stay non-null briefly after
	 * closeSession returns.
	 */
	private AndroidSession session;
	private URL serverUrl;
	private Map<String, String> headers;
	private String pushSenderId;
	private boolean transmitDeviceInfo;
	private boolean licensed;
	private ProxyServer sslProxy;
	/**
	 * Despite its name, this keeps per-user keychain data: it is passed to SenseClient, and it is
	 * used for offline keys, storage key updates and user removal.
	 */
	private final KeychainFileStorage sessionListener = new KeychainFileStorage(this);
	private SenseClient serverApi;
	/**
	 * Filled by setupStorage through loadPackageInfos. It is non-empty only when this package
	 * hosts other applications, and renewStorageKey rekeys each entry's databases.
	 */
	private List<SensePackageInfo> packageInfos = new ArrayList<SensePackageInfo>();
	private String username;
	private ClipboardGuard backgroundController;
	private final IBinder binder = new LocalBinder();
	private String applicationRef;
	private Properties config;
	private boolean hostsApplications = false;
	/**
	 * Starts at 1 to count the app as in the foreground. onBackgroundChanged subtracts 1 for each
	 * move to the background and adds 1 for each return, and 0 means the app is in the background.
	 */
	private int backgroundCount = 1;
	private BackgroundTimer backgroundTimer;
	private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
	private Application application;
	private AlarmManager alarmManager;
	private PendingIntent trialAlarmIntent;
	private BroadcastReceiver trialReceiver;
	private ServicesImpl servicesInstance;
	private ServerlessServicesImpl serverlessServices;
	/**
	 * The login attempt in flight. A new establishSession call or onDestroy cancels it.
	 */
	private BackgroundTaskRunner openSessionTask;
	private SenseLoggerFactory senseLoggerFactory;

	/**
	 * Returned from onBind so in-process clients can reach this service instance directly.
	 */
	public class LocalBinder extends Binder {
		public SenseSessionService getService() {
			return SenseSessionService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The crash handler wraps the previous default handler and is installed only if it is not
		// already the default, so creating the service again does not wrap it twice.
		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (!(defaultHandler instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), defaultHandler));
		}

		// Log level control and log upload work only when SLF4J is bound to SenseLoggerFactory.
		// Otherwise senseLoggerFactory stays null, and every later use checks for that.
		if (StaticLoggerBinder.getSingleton().getLoggerFactory() instanceof SenseLoggerFactory) {
			senseLoggerFactory = (SenseLoggerFactory) StaticLoggerBinder.getSingleton().getLoggerFactory();
			senseLoggerFactory.init(getApplicationContext());
		}

		try {
			log.debug("Trying to load configuration file");
			// config contains default values, not to be reloaded at config time
			config = new Properties();
			InputStream in = getAssets().open("sense-config.properties");
			config.load(in);
			reloadConfiguration();
		} catch (IOException e) {
			log.trace("sense-config.properties not found", e);
			log.debug("sense-config.properties not found");
		}

		backgroundController = new ClipboardGuard(this);
	}

	/**
	 * Reapplies the current config without merging anything new.
	 */
	void reloadConfiguration() {
		loadConfiguration((Properties) null);
	}

	/**
	 * Given properties overwrite matching keys in config, and other keys keep their values.
	 * Hosting detection, applyConfiguration and initServerApi then run again in that order,
	 * because initServerApi reads the serverUrl and headers that applyConfiguration sets.
	 */
	public void loadConfiguration(Properties properties) {
		if (properties != null) {
			for (String key : properties.stringPropertyNames()) {
				config.put(key, properties.getProperty(key));
			}
		}
		hostsApplications = HostingDetector.detectHosting(this, getPackageName());
		applyConfiguration();
		initServerApi();
	}

	private void applyConfiguration() {
		// If the key is absent, licensed keeps its earlier value, which starts as false.
		if (config.containsKey("sense-license"))
			licensed = LicenseVerifier.isLicenseValid(this, config.getProperty("sense-license"));
		if (!licensed) {
			// Trial length in seconds. The alarm fires at elapsedRealtime + 1,800,000 ms, which is
			// 30 minutes after it is set, and the receiver then ends the process.
			int trialPeriod = 1800;
			// The null check means the trial alarm is armed only once per service instance, even
			// when the configuration is applied again.
			if (trialReceiver == null) {
				alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

				trialReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						log.debug("Trial time is up");
						Sense.getLogger().warn("The trial period is over, Sense SDK exiting");
						System.exit(0);
					}
				};
				// A random action name and a random request code give this alarm its own intent
				// filter and PendingIntent.
				String intentName = UUID.randomUUID().toString();
				int pendingIntentCode = new SecureRandom().nextInt();
				registerReceiver(trialReceiver, new IntentFilter(intentName));
				trialAlarmIntent = PendingIntent.getBroadcast(this, pendingIntentCode, new Intent(intentName), PendingIntent.FLAG_UPDATE_CURRENT);
				// setExact only exists from API 19 (KitKat). Older devices use set, which the
				// system may deliver late.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(trialPeriod), trialAlarmIntent);
				} else {
					alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(trialPeriod), trialAlarmIntent);
				}
				log.debug("Trial timer set for {} seconds", trialPeriod);
			}
		} else {
			// A licence that becomes valid later removes the receiver and cancels a pending trial
			// alarm.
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
			log.debug("Application ref {} loaded.", applicationRef);
		}
		// The headers are rebuilt on each apply, so removing user-agent from config drops the
		// header at the next reload.
		headers = new HashMap<String, String>();
		if (config.containsKey("user-agent") && StringUtils.isNotEmpty(config.getProperty("user-agent"))) {
			headers.put("User-Agent", config.getProperty("user-agent"));
			log.debug("User-agent {} loaded.", headers.get("User-Agent"));
		}

		SslSetup.configureSsl(this, config);

		// The pinning proxy is only needed when SslSetup installed a PinningSocketFactory as the
		// default. Any running proxy is stopped first. When this package hosts applications, no
		// new proxy is started, and sslProxy keeps pointing at the stopped one.
		SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		if (sslSocketFactory instanceof PinningSocketFactory) {
			if (sslProxy != null)
				sslProxy.stop();

			if (!hostsApplications) {
				sslProxy = new PinnedProxyServer((PinningSocketFactory) sslSocketFactory);
				sslProxy.start();
				CertificatePinParser.applyPins(this, sslProxy.getProxyConfig().getProxy());
				log.debug("SSL Pinning proxy has been started");
			}
		}

		try {
			// A malformed URL is only logged, and serverUrl keeps its previous value, which is
			// null on the first load.
			if (config.containsKey("sec-server-url")) {
				serverUrl = new URL(config.getProperty("sec-server-url"));
				log.debug("secServerUrl {} loaded.", serverUrl.toExternalForm());
			}
		} catch (MalformedURLException e) {
			log.debug("Invalid URL for the security server", e);
		}
		if (config.containsKey("push-sender-id")) {
			pushSenderId = config.getProperty("push-sender-id");
			log.debug("Push senderId {} loaded.", pushSenderId);
		}

		// Changes only when the key is present, and an unparsable value reads as false.
		if (config.containsKey("transmit-device-sensitive-information")) {
			transmitDeviceInfo = Boolean.valueOf(config.getProperty("transmit-device-sensitive-information", "false"));
			log.debug("Transmit sensitive device information : {} ", transmitDeviceInfo);
		}

		log.debug("Server session service initialized");
	}

	/**
	 * With no serverUrl, serverApi keeps its previous value. The service passes itself as the
	 * SessionStatusListener argument.
	 */
	private void initServerApi() {
		if (serverUrl != null) {
			serverApi = new SenseClient(getPackageName(), serverUrl, sessionListener, this, headers, pushSenderId, new SsoOtpStorage(this));
		} else {
			log.warn("Cannot initialize session service. Invalid or Missing URLs");
		}
	}

	/**
	 * Always sends model, system name and OS version. The device name is added as a fourth entry
	 * only when transmitDeviceInfo is set.
	 */
	private Collection<DeviceInformation> createDeviceInformation() {
		List<DeviceInformation> deviceInformations = new ArrayList<DeviceInformation>();
		deviceInformations.add(new DeviceInformation(DeviceInformation.Name.Model, Build.MANUFACTURER + " " + Build.MODEL));
		deviceInformations.add(new DeviceInformation(DeviceInformation.Name.SystemName, OperatingSystem.ANDROID.toString()));
		deviceInformations.add(new DeviceInformation(DeviceInformation.Name.SystemVersion, Build.VERSION.RELEASE));

		if (transmitDeviceInfo) {
			deviceInformations.add(new DeviceInformation(DeviceInformation.Name.Name, getDeviceName()));
		}

		return deviceInformations;
	}

	/**
	 * Uses the Bluetooth adapter name when an adapter exists, otherwise manufacturer plus model,
	 * for example "Acme X1".
	 */
	private String getDeviceName() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return bluetoothAdapter == null ? Build.MANUFACTURER + " " + Build.MODEL : bluetoothAdapter.getName();

	}

	@Override
	public IBinder onBind(Intent intent) {
		log.trace("bound");
		return binder;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The system will not recreate this service on its own after killing it. It lives through
		// binding.
		return START_NOT_STICKY;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		log.trace("rebound");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		log.trace("unbound");
		// Returning true makes Android call onRebind instead of onBind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy() {
		// Teardown order: stop the proxy, drop the trial receiver and lifecycle callbacks, cancel
		// any login in flight, then close the session and release the clipboard block.
		super.onDestroy();

		if (sslProxy != null)
			sslProxy.stop();
		if (trialReceiver != null) {
			unregisterReceiver(trialReceiver);
		}
		log.info("unregistering lifecycle callback");
		application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		if (openSessionTask != null) {
			openSessionTask.cancel(true);
		}
		closeSession();
		if (backgroundController != null)
			backgroundController.unblockClipboard();
		log.debug("{} destroyed", SenseSessionService.class.getName());
	}

	/**
	 * Builds an explicit intent naming this class inside the caller's own package, for binding to
	 * the service.
	 */
	public static Intent createServiceIntent(Context context) {
		ComponentName component = new ComponentName(context.getPackageName(), SenseSessionService.class.getCanonicalName());
		Intent intent = new Intent();
		intent.setComponent(component);
		return intent;
	}

	/**
	 * Close the current session.
	 */
	@Override
	public void closeSession() {
		log.info("Closing session...");
		// Any pending background timer is stopped first, so it cannot close the session a second
		// time.
		if (backgroundTimer != null)
			backgroundTimer.requestStop();

		if (senseLoggerFactory != null) {
			// Sets a fixed logger level, replacing the level that finishSession took from the
			// session context.
			senseLoggerFactory.setLevel(4);
		}

		if (this.session == null) {
			log.debug("Session already closed.");
			return;
		}

		if (serverApi.getLocationTracker() != null) {
			serverApi.getLocationTracker().stopLocationUpdates();
		}

		// Runs on the caller's thread while session still names the closing user, so the temporary
		// databases directory cleared belongs to that user.
		clearCaches();

		// The task closes this session, not one opened after it was queued.
		final AndroidSession closing = this.session;
		executor.submit(new Runnable() {
			@Override
			public void run() {
				if (serverApi != null && closing != null && closing.isValid()) {
					log.info("Closing server session...");
					serverApi.closeSession(closing);
					log.info("Server session closed.");
				} else {
					log.debug("Server session already closed.");
				}
				// The field is cleared only if no newer session replaced it while the close was
				// queued.
				if (session == closing)
					session = null;
			}
		});

	}

	@Override
	public void enrollUser(String username, char[] password, char[] newPassword, Sense.SenseSessionEstablishmentListener listener) {
		establishSession(username, null, password, newPassword, listener, 0, SessionOperation.ENROLL_USER);
	}

	@Override
	public void enrollUserWithNewPassword(String username, char[] currentPassword, char[] password, char[] newPassword,
			Sense.SenseSessionEstablishmentListener listener) {
		establishSession(username, currentPassword, password, newPassword, listener, 0, SessionOperation.ENROLL_USER_WITH_NEW_PASSWORD);
	}

	@Override
	public void openSession(String username, char[] password, Sense.SenseSessionEstablishmentListener listener) {
		establishSession(username, null, password, null, listener, 0, SessionOperation.OPEN_SESSION);
	}

	@Override
	public void openSession(String username, char[] password, Sense.SenseSessionEstablishmentListener listener, int flags) {
		establishSession(username, null, password, null, listener, flags, SessionOperation.OPEN_SESSION);
	}

	@Override
	public void openSessionWithNewPassword(String username, char[] currentPassword, char[] password, Sense.SenseSessionEstablishmentListener listener) {
		establishSession(username, currentPassword, password, null, listener, 0, SessionOperation.OPEN_SESSION_WITH_NEW_PASSWORD);
	}

	@Override
	public void openExistingSession(String username, Sense.SenseSessionEstablishmentListener listener) {
		establishSession(username, null, null, null, listener, 0, SessionOperation.OPEN_SSO_SESSION);
	}

	@Override
	public void enrollApplication(String username, char[] newPassword, Sense.SenseSessionEstablishmentListener listener) {
		establishSession(username, null, null, newPassword, listener, 0, SessionOperation.ENROLL_APPLICATION);
	}

	@Override
	public void enrollApplication(String username, char[] password, char[] newPassword, Sense.SenseSessionEstablishmentListener listener) {
		establishSession(username, null, password, newPassword, listener, 0, SessionOperation.ENROLL_APPLICATION);
	}

	@Override
	public void openApplicationSession(String username, char[] password, Sense.SenseSessionEstablishmentListener listener) {
		establishSession(username, null, password, null, listener, 0, SessionOperation.OPEN_APPLICATION_SESSION);
	}

	@Override
	@Deprecated
	public void openSession(final String username, final Sense.SenseSessionEstablishmentListener listener) {
		openApplicationSession(username, listener);
	}

	@Override
	public void openApplicationSession(String username, Sense.SenseSessionEstablishmentListener listener) {
		establishSession(username, null, null, null, listener, 0, SessionOperation.OPEN_APPLICATION_SESSION);
	}

	@Override
	public void changeApplicationPassword(String username, char[] currentPassword, char[] password, Sense.SenseSessionEstablishmentListener listener) {
		establishSession(username, currentPassword, password, null, listener, 0, SessionOperation.CHANGE_APPLICATION_PASSWORD);
	}

	@Override
	public void changeEnterprisePassword(String username, char[] currentPassword, char[] password, Sense.SenseSessionEstablishmentListener listener) {
		establishSession(username, currentPassword, password, null, listener, 0, SessionOperation.CHANGE_PASSWORD);
	}

	/**
	 * checkOperationAllowed throws straight to the caller. A missing server API or an untrusted
	 * device is reported through listener.onLoginFailed instead. The server call itself runs on a
	 * BackgroundTaskRunner, and handleResult receives either the session or the exception.
	 */
	private void establishSession(final String username, final char[] currentPassword, final char[] password, final char[] newPassword,
			final Sense.SenseSessionEstablishmentListener listener, final int flags, final SessionOperation operation) {

		checkOperationAllowed(operation);

		if (serverApi == null) {
			log.error("Illegal access. Session service not initialized.");
			listener.onLoginFailed(new IllegalAccessError("Session service not initialized"));
			return;
		}

		try {
			checkDeviceTrust();
		} catch (AccessDeniedException e) {
			listener.onLoginFailed(e);
			return;
		}

		if (openSessionTask != null) {
			//close the previous login attempt, if not finished
			openSessionTask.cancel(true);
		}

		openSessionTask = new BackgroundTaskRunner(new BackgroundTask() {
			@Override
			public Object run(Object... objects) {
				// The caller's array goes to the server call, and the copy goes to finishSession,
				// which zeroes it when done.
				char[] pass = null;
				if (password != null) {
					//make a copy of the password to clean it later
					pass = password.clone();
				}

				AndroidSession openedSession = null;
				try {
					// flag 4: open the session offline, without the server
					boolean offline = (flags & 4) == 4;
					if (offline) {
						openedSession = (AndroidSession) serverApi.openOfflineSession(username, password);
					} else {
						if (operation == SessionOperation.ENROLL_USER_WITH_NEW_PASSWORD) {
							openedSession = (AndroidSession) serverApi.enrollUserWithNewPassword(username, currentPassword, password, newPassword, createDeviceInformation());
						} else if (operation == SessionOperation.ENROLL_USER) {
							openedSession = (AndroidSession) serverApi.enrollUser(username, password, newPassword, createDeviceInformation());
						} else if (operation == SessionOperation.OPEN_SESSION_WITH_NEW_PASSWORD) {
							openedSession = (AndroidSession) serverApi.openSessionWithNewPassword(username, currentPassword, password, createDeviceInformation());
						} else if (operation == SessionOperation.OPEN_SESSION) {
							openedSession = (AndroidSession) serverApi.openSession(username, password, createDeviceInformation());
						} else if (operation == SessionOperation.ENROLL_APPLICATION) {
							openedSession = (AndroidSession) serverApi.enrollApplication(username, password, newPassword, createDeviceInformation());
						} else if (operation == SessionOperation.OPEN_APPLICATION_SESSION) {
							openedSession = (AndroidSession) serverApi.openApplicationSession(username, password, createDeviceInformation());
						} else if (operation == SessionOperation.OPEN_SSO_SESSION) {
							openedSession = (AndroidSession) serverApi.openExistingSession(username, createDeviceInformation());
						} else if (operation == SessionOperation.CHANGE_PASSWORD) {
							openedSession = (AndroidSession) serverApi.changeEnterprisePassword(username, currentPassword, password, createDeviceInformation());
						} else if (operation == SessionOperation.CHANGE_APPLICATION_PASSWORD) {
							openedSession = (AndroidSession) serverApi.changeApplicationPassword(username, currentPassword, password, createDeviceInformation());
						}
					}
					// The username is set before finishSession because clearCaches and
					// setupStorage build paths from it.
					SenseSessionService.this.username = username;
					// The old session's listeners are cleared so they stop receiving events once
					// it is replaced.
					if (SenseSessionService.this.session != null) {
						SenseSessionService.this.session.clearListeners();
					}
					SenseSessionService.this.session = openedSession;
					finishSession(flags, pass);
				} catch (Exception e) {
					return e;
				}

				// Returns the field, which was set to openedSession above. A SenseMessageException
				// from the version check in finishSession is caught below and returned instead.
				return session;
			}

			@Override
			public void handleResult(Object result) {
				// A SenseMessageException still counts as a successful login: the session was
				// already stored, and the exception only carries the update detail. The expiry
				// warning is skipped for offline sessions.
				if (result instanceof AndroidSession || result instanceof SenseMessageException) {
					if (result instanceof SenseMessageException) {
						listener.onUpdateAvailable(((SenseMessageException) result).getDetail());
					} else {
						listener.onApplicationUpToDate();
					}

					if (session.getContext().getPasswordExpirationDate() != null && !session.isOffline()) {
						listener.onPasswordAboutToExpire(session.getContext().getPasswordExpirationDate());
					}

					listener.onLoginSuccessful(getSenseServices());
				} else if (result instanceof Throwable) {
					Sense.getLogger().error("Error while creating a new session ", (Throwable) result);
					// A location failure wrapped in AccessDeniedException is passed to the
					// listener as the LocationException itself.
					if (result instanceof AccessDeniedException && ((Throwable) result).getCause() instanceof LocationException)
						listener.onLoginFailed(((Throwable) result).getCause());
					else
						listener.onLoginFailed((Throwable) result);
				} else {
					throw new IllegalStateException("Invalid result " + result);
				}
			}
		});
		openSessionTask.execute();
	}

	private void checkOperationAllowed(SessionOperation operation) {
		// A missing property parses as false. For example, with identification-only=true,
		// OPEN_SESSION throws, and with it unset, ENROLL_APPLICATION throws.
		boolean identificationOnly = Boolean.parseBoolean(config.getProperty("identification-only"));
		if (identificationOnly && (operation == SessionOperation.ENROLL_USER || operation == SessionOperation.OPEN_SESSION
				|| operation == SessionOperation.OPEN_SSO_SESSION || operation == SessionOperation.CHANGE_PASSWORD)) {
			throw new IllegalStateException("This API cannot be used with flag \"identification-only\" set to true");
		}
		if (!identificationOnly && (operation == SessionOperation.ENROLL_APPLICATION || operation == SessionOperation.OPEN_APPLICATION_SESSION
				|| operation == SessionOperation.CHANGE_APPLICATION_PASSWORD)) {
			throw new IllegalStateException("This API requires \"identification-only\" flag set to true in sense-config.properties file");
		}
	}

	@Override
	public void unlockSession() {
		serverApi.unlockSession(session);
	}

	/**
	 * The session field must already hold the new session. Offline sessions stop after logging
	 * setup, and online ones also report crashes and logs, register lock and push, and then run
	 * the storage and version steps that the flags allow. For example, flags=3 skips both of those
	 * steps.
	 */
	private void finishSession(int flags, char[] password) throws LocationException, SenseMessageException, AccessDeniedException, IOException, SessionException {
		try {
			// Caches are cleared and notifications cancelled before the session initializes, so
			// nothing from a previous login carries over.
			clearCaches();

			cancelNotifications();

			//Get the session up to date
			session.initialize(this);

			//re-configure the level of the logger according to the remote settings 
			if (senseLoggerFactory != null) {
				log.debug("Setting log level to {}", session.getContext().getLoggingLevel());
				int logLevel = LogLevelMapper.toLogLevel(session.getContext().getLoggingLevel());
				senseLoggerFactory.setLevel(logLevel);
			}

			if (!session.isOffline()) {
				reportCrashes();
				if (senseLoggerFactory != null && session.getContext().getLoggingLevel() != LoggingLevel.DISABLED) {
					senseLoggerFactory.reportLogs(serverApi, session);
				}
				try {
					serverApi.registerLockListener(session);
					serverApi.registerPush(session);

					// flag 2: skip the storage update, flag 1: skip the version check
					if ((flags & 2) != 2)
						setupStorage(password);
					if ((flags & 1) != 1)
						checkAppVersion();

				} catch (AccessDeniedException e) {
					closeSession();
					throw e;
				}
			}
		} finally {
			// Zeroes the copy made in establishSession, also when a step above throws.
			if (password != null) {
				Arrays.fill(password, (char) 0);
			}
		}
	}

	/**
	 * getDir(username) resolves to the "app_"+username data folder, the same one
	 * deleteAppDirectory removes.
	 */
	private void clearCaches() {
		log.debug("Deleting cache directory {}...", getCacheDir().getAbsolutePath());
		FileUtils.delete(getCacheDir());
		File cachedDatabasesDir = new File(getDir(username, Context.MODE_PRIVATE), "temporaryDatabases");
		log.debug("Deleting cache directory {}...", cachedDatabasesDir.getAbsolutePath());
		FileUtils.delete(cachedDatabasesDir);
	}

	/**
	 * Each report is deleted only after it is sent. A failed send leaves the file for the next
	 * online session.
	 */
	private void reportCrashes() {
		File[] crashes = getDir("crash_reports", Context.MODE_PRIVATE).listFiles(new CrashReportFilter());
		if (ArrayUtils.isEmpty(crashes)) {
			//nothing to do.
			log.debug("There is no crash to report");
		}
		for (File crash : crashes) {
			log.debug("Reporting crash report {}", crash.getAbsolutePath());
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(crash);
				serverApi.sendCrashReport(session, fis);
				FileUtils.delete(crash);
			} catch (IOException e) {
				//ignore. Do not delete crash for re-try later.
				log.error("Error while reporting crash", e);
			} finally {
				IOUtils.closeQuietly(fis);
			}
		}
	}

	private void loadPackageInfos() {
		packageInfos = new ArrayList<SensePackageInfo>();

		if (hostsApplications) {
			packageInfos.addAll(queryAppPackages());
		}
	}

	/**
	 * Finds activities inside this package that answer the start-application action, and reads
	 * each one's application-ref from its manifest metadata. An activity without metadata keeps a
	 * null appRef.
	 */
	private List<SensePackageInfo> queryAppPackages() {
		Intent packageQueryIntent = new Intent("ch.soltelin.sense.android.ACTION_START_APPLICATION");
		packageQueryIntent.setPackage(getPackageName());

		List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(packageQueryIntent, PackageManager.GET_META_DATA);

		List<SensePackageInfo> packageInfos = new ArrayList<SensePackageInfo>();

		for (ResolveInfo resolveInfo : resolveInfos) {
			SensePackageInfo packageInfo = new SensePackageInfo();
			ActivityInfo activityInfo = resolveInfo.activityInfo;

			packageInfo.setClassName(activityInfo.name);
			packageInfo.setPackageName(activityInfo.packageName);
			packageInfo.setIcon(activityInfo.loadIcon(getPackageManager()));

			if (activityInfo.metaData != null) {
				packageInfo.setAppRef(activityInfo.metaData.getString("application-ref"));
			}
			packageInfos.add(packageInfo);
		}
		return packageInfos;
	}

	@Override
	public Sense.SenseServices getSenseServices() {
		// Created lazily once, and every caller shares the same instance.
		if (servicesInstance == null)
			servicesInstance = new ServicesImpl();
		return servicesInstance;
	}

	/**
	 * Each method checks for a session before working. Methods that need the server also reject
	 * offline sessions, and changePassword needs a valid session, not just a non-null one.
	 */
	class ServicesImpl implements Sense.SenseServices {
		@Override
		public SenseContext getSenseContext() {
			if (getSession() == null) {
				throw new IllegalStateException("No valid session found. You must open a session before using this service");
			}

			// A new SenseContext is built on each call from the current username and session keys.
			return new SenseContext(SenseSessionService.this, username, getSession().getSharedKey(), getSession().getRandomKey());
		}

		@Override
		@Deprecated
		public SenseConnectionFactory getSenseConnectionFactory() {
			// Uses the application-ref from config, which is null if it was never configured, so
			// the overload below throws.
			return getSenseConnectionFactory(applicationRef);
		}

		@Override
		public SenseConnectionFactory getSenseConnectionFactory(String appRef) {
			if (getSession() == null || getSession().isOffline()) {
				throw new IllegalStateException("No valid session found. You must open an online session before using this service");
			}

			if (appRef == null) {
				throw new IllegalStateException("No application-ref found. You must define one in order to use this service");
			}

			return serverApi.getSenseConnectionFactory(appRef, getSession());
		}

		@Override
		public SessionContext getSessionContext() {
			if (getSession() == null) {
				throw new IllegalStateException("No valid session found. You must open a session before using this service");
			}

			return session.getContext();
		}

		@Override
		public void addSessionStatusListener(SessionStatusListener listener) {
			if (getSession() == null) {
				throw new IllegalStateException("No valid session found. You must open a session before using this service");
			}

			session.addListener(listener);
		}

		@Override
		public ProxyConfig getProxyConfig() {
			if (getSession() == null || getSession().isOffline()) {
				throw new IllegalStateException("No valid session found. You must open an online session before using this service");
			}

			return session.getProxyConfig();
		}

		@Override
		public boolean isOffline() {
			if (getSession() == null) {
				throw new IllegalStateException("No valid session found. You must open a session before using this service");
			}

			return session.isOffline();
		}

		@Override
		public void updateUserInactivityTimer() {
			updateActivity();
		}

		@Override
		public void checkForUpdate(Sense.ApplicationUpdateListener listener) {
			if (getSession() == null) {
				throw new IllegalStateException("No valid session found. You must open a session before using this service");
			}

			final UpdateCheckTask updateCheckTask = new UpdateCheckTask(listener);
			// Runs on the shared thread pool, so it does not queue behind other AsyncTasks on the
			// serial executor.
			updateCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		public void changePassword(char[] currentPassword, char[] newPassword) throws IOException, AuthenticationException {
			if (!isSessionValid()) {
				throw new IllegalStateException("No valid session found. You must open a session before using this service");
			}

			if (!getSession().getContext().isPasswordChangeAllowed()) {
				throw new IllegalStateException("Setting a new password is not allowed for the current user");
			}
			serverApi.changePassword(getSession(), currentPassword, newPassword);
		}
	}

	private void cancelNotifications() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	private void checkDeviceTrust() throws AccessDeniedException {
		// Debuggable builds skip the root check. Other builds on a rooted device are refused
		// before any server call.
		if (!DebuggableCheck.isDebuggable(this) && DeviceInfo.isDeviceRooted())
			throw new AccessDeniedException("Access denied.", AccessDeniedReason.UNTRUSTED_DEVICE);
	}

	/**
	 * A non-null id from the server means an update exists. It is thrown as SenseMessageException,
	 * and both establishSession and UpdateCheckTask turn that into onUpdateAvailable.
	 */
	private void checkAppVersion() throws SenseMessageException, IOException, SessionException, AccessDeniedException {
		//check for update
		int appVersion = -1;
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}

		String id = serverApi.updateApplication(String.valueOf(appVersion), session);
		if (id != null) {
			log.debug("Update available. Current version : {} - New version : {}", appVersion, session.getContext().getSolutionUniqueId());
			throw new SenseMessageException(id);
		}
	}

	/**
	 * With storage enabled and an extra key present, the databases are rekeyed. With storage
	 * disabled, the user's directory is deleted. With storage enabled but no extra key, nothing
	 * changes.
	 */
	private void setupStorage(char[] password) {
		loadPackageInfos();
		if (session.getContext().isLocalStorageEnabled() && hasStorageKey()) {
			renewStorageKey(password);
		} else if (!session.getContext().isLocalStorageEnabled()) {
			deleteAppDirectory(getUsername());
		}
	}

	private boolean hasStorageKey() {
		return session.getExtraKey() != null;
	}

	/**
	 * Android's getDir(name) creates "app_"+name under dataDir, so this removes what
	 * getDir(directoryName) created.
	 */
	private void deleteAppDirectory(String directoryName) {
		File senseDirectory = new File(getApplicationInfo().dataDir, "app_" + directoryName);
		if (senseDirectory.exists()) {
			log.debug("Deleting directory {}...", senseDirectory.getAbsolutePath());
			FileUtils.delete(senseDirectory);
		}
	}

	/**
	 * The order matters. senseContext is built while the shared key is still the old one, so the
	 * databases open with it. rekeyDatabases reads the extra key, so it must run before the extra
	 * key is moved into the shared key and cleared.
	 */
	private void renewStorageKey(char[] password) {
		long startTime = System.currentTimeMillis();
		SenseContext senseContext = new SenseContext(this, getUsername(), session.getSharedKey(), session.getRandomKey());

		if (hostsApplications) {
			for (SensePackageInfo packageInfo : packageInfos) {
				SenseContext packageContext = new SenseContext(senseContext, packageInfo.getAppRef());
				log.debug("Update storage key for appRef {}", packageInfo.getAppRef());
				rekeyDatabases(packageContext);
			}
		}
		rekeyDatabases(senseContext);

		session.setSharedKey(session.getExtraKey().clone());
		session.setExtraKey(null);

		// The offline copy of the key is rewrapped under a key derived from the password. If that
		// fails authentication, the offline key is dropped rather than left stale.
		if (sessionListener.isOfflineAvailable(username)) {
			byte[] storageKey = sessionListener.deriveStorageKey(username, password);
			try {
				sessionListener.updateStorageKey(username, storageKey, session.getSharedKey());
			} catch (AuthenticationException e) {
				sessionListener.clearOfflineKey(username);
			}
		}
		log.debug("Storage key updated in {} seconds", (System.currentTimeMillis() - startTime) / 1000);

		// If the server is not told about the renewal, the local app directory is deleted.
		try {
			serverApi.acknowledgeKeyRenewal(session);
		} catch (Exception e) {
			log.error("Error while sending storage key renewal acknkowledge. Storage cleared, cause: ", e);
			deleteAppDirectory(getUsername());
		}

	}

	/**
	 * Every file in the context's databases folder is rekeyed to the session's extra key, written
	 * as a hex blob literal x'…'. A database that cannot be opened or rekeyed is deleted, and the
	 * loop moves on to the next one.
	 */
	private void rekeyDatabases(final SenseContext senseContext) {
		final String[] databases = senseContext.getDir("databases", 0).list();
		for (final String db : databases) {
			log.debug("renewing database: {}", db);
			final SQLiteDatabase sqLiteDatabase;
			try {
				sqLiteDatabase = senseContext.openOrCreateEncryptedDatabase(db, 0, null);
			} catch (SQLiteException e) {
				log.error("can't open database, database deleted, cause: ", e);
				senseContext.deleteDatabase(db);
				continue;
			}

			final String newKey = "x'" + new String(HexUtils.toHexChars(session.getExtraKey())) + "'";

			String query = "PRAGMA rekey = " + DatabaseUtils.sqlEscapeString(newKey);
			try {
				sqLiteDatabase.beginTransaction();
				sqLiteDatabase.execSQL(query);
				sqLiteDatabase.setTransactionSuccessful();
				sqLiteDatabase.endTransaction();

				sqLiteDatabase.close();
			} catch (Exception e) {
				log.error("SQLcipher rekey failed, database deleted, cause: ", e);
				senseContext.deleteDatabase(db);
			}
		}
	}

	@Override
	public void willExpire() {
	}

	/**
	 * Callbacks of the SessionStatusListener interface. Only expiry closes the session, and a lock
	 * is just logged.
	 */
	@Override
	public void hasExpired() {
		log.debug("Session expired ({})", SenseSessionService.class.getName());
		closeSession();
	}

	@Override
	public void hasLocked() {
		log.debug("Session locked ({})", SenseSessionService.class.getName());
	}

	@Override
	public boolean isSessionValid() {
		return session != null && session.isValid();
	}

	@Override
	public boolean isSessionLocked() {
		return session != null && session.isLocked();
	}

	@Override
	public boolean isSessionOffline() {
		return session != null && session.isOffline();
	}

	protected String getUsername() {
		return username;
	}

	/**
	 * Only a valid, unlocked session has its inactivity timer refreshed.
	 */
	public void updateActivity() {
		if (getSession() != null && getSession().isValid() && !getSession().isLocked()) {
			getSession().updateUserInactivityTimer();
		}
	}

	public SessionManager getSession() {
		return session;
	}

	/**
	 * Throws for a user who is not enrolled. The session is closed only when the current valid
	 * session belongs to that user, and then the user's keychain data and app directory are
	 * removed.
	 */
	@Override
	public void disenrollUser(String username) {
		if (!getEnrolledUsers().contains(username)) {
			throw new IllegalArgumentException("Username " + username + " is not enrolled");
		}
		if (isSessionValid() && StringUtils.equals(username, getUsername())) {
			closeSession();
		}
		sessionListener.removeUser(username);
		deleteAppDirectory(username);
	}

	/**
	 * Returns null unless fine location permission is granted and SenseClient has a location
	 * tracker.
	 */
	public Location getLastLocation() {
		if (checkPermission("android.permission.ACCESS_FINE_LOCATION", android.os.Process.myPid(),
				android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED
				&& serverApi != null && serverApi.getLocationTracker() != null) {
			return serverApi.getLocationTracker().getLastLocation();
		} else {
			return null;
		}
	}

	@Override
	public List<String> getEnrolledUsers() {
		return serverApi.getEnrolledUsers();
	}

	@Override
	public List<String> getLoggedInUsers() {
		return serverApi.getLoggedInUsers();
	}

	@Override
	public boolean isEnterprisePasswordUpdatable(String username) {
		return sessionListener.isPasswordUpdatable(username);
	}

	@Override
	public boolean isOfflineModeAvailable(String username) {
		return sessionListener.isOfflineAvailable(username);
	}

	/**
	 * For example, from the initial 1, one move to the background gives 0, which counts as
	 * background, and a return gives 1 again.
	 */
	public void onBackgroundChanged(boolean isInBackground) {
		synchronized (this) {
			if (isInBackground)
				backgroundCount--;
			else
				backgroundCount++;
		}

		log.debug("Current background status : {}", backgroundCount);
		applyBackgroundState(isInBackground());
	}

	private boolean isInBackground() {
		boolean result;
		synchronized (this) {
			result = backgroundCount == 0;
		}
		return result;
	}

	/**
	 * Any pending timer is stopped first, so only the latest state change can close the session.
	 * Returning to the foreground blocks the clipboard and restarts location updates.
	 */
	private void applyBackgroundState(boolean isInBackground) {
		if (backgroundTimer != null) {
			backgroundTimer.requestStop();
		}

		if (isInBackground) {
			backgroundController.unblockClipboard();
		} else {
			backgroundController.blockClipboard();
			if (serverApi != null && serverApi.getLocationTracker() != null && isSessionValid()) {
				try {
					serverApi.getLocationTracker().startLocationUpdates();
				} catch (LocationException e) {
					//ignore and do not close the session
				}
			}
		}

		// The timer starts only in the background, with a session context, and when background
		// execution is off or location is required.
		if (isInBackground && session != null && session.getContext() != null
				&& (!session.getContext().isBackgroundExecutionEnabled() || session.getContext().isLocationRequired())) {
			backgroundTimer = new BackgroundTimer();
			backgroundTimer.start();
		}
	}

	/**
	 * Counts down 30000 ms in 500 ms steps, which is 60 sleeps, so requestStop takes effect within
	 * about half a second.
	 */
	class BackgroundTimer extends Thread {
		private boolean stopRequested = false;

		@Override
		public void run() {
			stopRequested = false;
			runTimer();
		}

		private final void runTimer() {
			int backgroundTime = 30000;

			do {
				backgroundTime -= 500;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

				if (stopRequested) {
					return;
				}
			} while (backgroundTime > 0);

			// After the full wait, the app must still be in the background. Location updates stop,
			// and the session is closed only if background execution is disabled.
			synchronized (this) {
				if (backgroundCount <= 0) {
					if (session != null) {
						if (serverApi != null && serverApi.getLocationTracker() != null) {
							serverApi.getLocationTracker().stopLocationUpdates();
						}
						if (session.getContext() != null && !session.getContext().isBackgroundExecutionEnabled()) {
							log.info("Background execution detected. Closing Sense");
							closeSession();
						}
					}
				}
			}
		}

		public final void requestStop() {
			stopRequested = true;
		}
	}

	/**
	 * The callbacks are registered once. Later calls only replace the stored Application, which
	 * onDestroy uses to unregister.
	 */
	public void registerLifecycleCallbacks(Application application) {
		synchronized (this) {
			this.application = application;
			if (lifecycleCallbacks == null) {
				log.debug("register lifecycle callback to: {}", application.getPackageName());

				lifecycleCallbacks = new ActivityLifecycleTracker(this);
				application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
			}
		}
	}

	class ServerlessServicesImpl implements Sense.SenseServerlessServices {

		private byte[] serverlessKey;

		private byte[] sessionKey;

		private SenseContext serverlessContext;

		/**
		 * With no password, the key comes from the device seed. Otherwise it is derived with
		 * PBKDF2 and checked against the existing storage. A fresh random 256-bit session key is
		 * then generated, and the password is always zeroed.
		 */
		public ServerlessServicesImpl(char[] password) throws AuthenticationException {
			try {
				if (password == null) {
					serverlessKey = DeviceSeedProvider.loadDeviceSeed(SenseSessionService.this);
				} else {
					//default number of iterations: 20000
					serverlessKey = PasswordKdf.pbkdf2(password, new byte[]{0} /* salt placeholder */, 20000);
					verifyPassword(serverlessKey);
				}
				sessionKey = new byte[32]; //256 bits
				new SecureRandom().nextBytes(sessionKey);

			} catch (IOException e) {
				throw new IllegalStateException("Error while retrieving storage key", e);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("Error while retrieving storage key", e);
			} finally {
				if (password != null) {
					Arrays.fill(password, (char) 0);
				}
			}
		}

		/**
		 * The derived key is tested against storage under the "sense" name, and a key that does
		 * not match throws AuthenticationException.
		 */
		private void verifyPassword(byte[] serverlessKey) throws AuthenticationException {
			SenseContext senseContext = new SenseContext(SenseSessionService.this, "sense", serverlessKey, null);
			if (!StorageDatabaseHelper.isKeyValid(senseContext, serverlessKey))
				throw new AuthenticationException("The password provided is invalid");
		}


		@Override
		public SenseContext getSenseContext() {
			// Built once and reused, so the same serverless and session keys stay in use for the
			// life of this object.
			if (serverlessContext == null) {
				serverlessContext = new SenseContext(SenseSessionService.this, "sense", serverlessKey, sessionKey);
			}
			return serverlessContext;
		}

	}

	/**
	 * The first instance is cached. Later calls return it without using the password argument.
	 */
	public Sense.SenseServerlessServices createServerlessServices(char[] password) throws AuthenticationException {
		if (serverlessServices == null) {
			serverlessServices = new ServerlessServicesImpl(password);
		}
		return serverlessServices;
	}


	class UpdateCheckTask extends AsyncTask<Void, Void, String> {

		private final Sense.ApplicationUpdateListener listener;

		public UpdateCheckTask(Sense.ApplicationUpdateListener listener) {
			this.listener = listener;
		}

		/**
		 * @return the update detail, or null when no update is available or the check failed
		 */
		@Override
		protected String doInBackground(Void... params) {
			// Any error other than a pending update is logged and returned as null, so the
			// listener hears "up to date".
			try {
				checkAppVersion();
			} catch (SenseMessageException e) {
				return e.getDetail();
			} catch (IOException | SessionException | AccessDeniedException e) {
				log.error("Error while checking for update ", e);
			}
			return null;
		}

		/**
		 * Method invoked on the UI thread
		 * @param detail the update detail, or null when the application is up to date
		 */
		@Override
		protected void onPostExecute(String detail) {
			notifyUpdateResult(detail);
		}

		protected void notifyUpdateResult(String detail) {
			if (detail != null) {
				listener.onUpdateAvailable(detail);
			} else {
				listener.onApplicationUpToDate();
			}
		}
	}
}
