package ch.soltelin.sense.android.core.service;

import android.content.Context;
import android.os.Build;

import ch.soltelin.sense.KeychainFileStorage;
import ch.soltelin.sense.SenseBinding;
import ch.soltelin.sense.SenseClient;
import ch.soltelin.sense.SsoOtpStorage;
import ch.soltelin.sense.android.core.push.SenseNotificationListener;
import ch.soltelin.sense.android.core.service.context.SenseContext;
import ch.soltelin.sense.client.api.SessionStatusListener;
import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.sdk.SenseConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Sense {
	
	private static final Logger logger = LoggerFactory.getLogger("Sense");
	
	/**
	 * @return Logger to be used for external application's logs
	 */
	public static Logger getLogger() {
		return logger;
	}
	
	/**
	 * Maps each bound Context to its binding. The service is started when the map goes from empty
	 * to non-empty and stopped when it becomes empty again.
	 */
	private static Map<Context, SenseBinding> bindings = new HashMap<Context, SenseBinding>();
	
	private Sense() {
		// static access only
	}
	
	/**
	 * Delegates to the three-argument overload with no storage key, which skips the API-level
	 * check done in the two-argument overload.
	 */
	public static synchronized void bind(Context context) {
		// null callback as convenience
		bind(context, (ServerlessServiceLifecycleListener) null, null);
	}

	
	/**
	 * Bind Sense to a context by launching {@link SenseSessionService}
	 * @param context
	 * @param callback 
	 */
	public static synchronized void bind(Context context, ServerlessServiceLifecycleListener callback) {
		if (Build.VERSION.SDK_INT < 18) {
			throw new UnsupportedOperationException("Serverless services using auto-generated storage key are unavailable for devices under Android version 4.3");
		}
		bind(context, callback, null);
	}
	
	/**
	 * Bind Sense to a context by launching {@link SenseSessionService}
	 * @param context
	 * @param callback
	 * @param providedStorageKey
	 */
	public static synchronized void bind(Context context, ServerlessServiceLifecycleListener callback, char[] providedStorageKey) {
		// The service is started before the duplicate check. When the map is empty no duplicate
		// can exist, so the start is never wasted.
		if (bindings.isEmpty()) {
			context.startService(SenseSessionService.createServiceIntent(context));
		}	
		if (!bindings.containsKey(context)) {
			logger.info("Binding Context \"{}\"...", context);
			SenseBinding binding = new SenseBinding(context, callback, providedStorageKey);
			bindings.put(context, binding);
		} else {
			String errorMessage = "Context \"" + context + "\" already bound !";
			logger.warn(errorMessage);
			// Binding the same Context twice throws. unbind must be called first.
			throw new IllegalStateException("Context already bound");
		}
	}


	
	/**
	 * Bind Sense to a context by launching {@link SenseSessionService}
	 * @param context
	 * @param callback
	 */
	public static synchronized void bind(Context context, SessionServiceLifecycleListener callback) {
		// null props as convenience
		bind(context, callback, null, null);
	}

	/**
	 * Bind Sense to a context by launching {@link SenseSessionService}
	 * @param context
	 * @param callback
	 * @param properties
	 */
	public static synchronized void bind(Context context, SessionServiceLifecycleListener callback, Properties properties) {
		// null notification listener as convenience
		bind(context, callback, null, properties);
	}
	
	public static synchronized void bind(Context context, SessionServiceLifecycleListener callback, SenseNotificationListener notificationListener) {
		// null props as convenience
		bind(context, callback, notificationListener, null);
	}
	
	/**
	 * Bind Sense to a context by launching {@link SenseSessionService}
	 * @param context
	 * @param callback
	 * @param notificationListener optional to listen for push notifications
	 * @param properties
	 */
	public static synchronized void bind(Context context, SessionServiceLifecycleListener callback, SenseNotificationListener notificationListener, Properties properties) {
		if (bindings.isEmpty()) {
			context.startService(SenseSessionService.createServiceIntent(context));
		}
		
		if (!bindings.containsKey(context)) {
			logger.info("Binding Context \"{}\"...", context);
			SenseBinding binding = new SenseBinding(context, callback, notificationListener, properties);
			bindings.put(context, binding);
		} else {
			String errorMessage = "Context \"" + context + "\" already bound !";
			logger.warn(errorMessage);
			throw new IllegalStateException("Context already bound");
		}
	}
	
	
	/**
	 * Remove a binding. If it is the last binding, the {@link SenseSessionService} gets stopped
	 * @param context
	 */
	public static synchronized void unbind(Context context) {
		logger.info("Removing binding for Context \"{}\"...",context);
		if (!bindings.containsKey(context)) {
			throw new IllegalStateException("Context " + context + " not found. You must provide the same context that bound the SDK");
		}
		// The binding is released before it is removed. The service is stopped only once no
		// bindings remain.
		bindings.get(context).release();
		bindings.remove(context);
		if (bindings.isEmpty()) {
			context.stopService(SenseSessionService.createServiceIntent(context));
		}
	}

	

	/**
	 * Test connection between business app and configured Sense Server
	 * @param context
	 * @throws IOException If the connection attempt failed
	 */
	public static void testServerReachability(Context context) throws IOException {
		Properties senseProperties = new Properties();
		try {
			// The file is read from the app's assets. A missing or malformed file is logged and
			// rethrown.
			senseProperties.load(context.getAssets().open("sense-config.properties"));
		} catch (IOException e) {
			logger.warn("Sense configuration file is not found or invalid");
			throw e; // re-throw
		}
		testServerReachability(context, senseProperties);
	}
	
	
	/**
	 * Test connection between business app and configured Sense Server
	 * @param context
	 * @param senseProperties
	 * @throws IOException If the connection attempt failed
	 */
	public static void testServerReachability(Context context, Properties senseProperties) throws IOException {
		Map <String, String> headers = new HashMap<String, String>();
		// An empty user-agent value is skipped, so the HTTP default User-Agent applies.
		if (senseProperties.containsKey("user-agent") && !senseProperties.getProperty("user-agent").isEmpty()) {
			headers.put("User-Agent", senseProperties.getProperty("user-agent"));
		}
		boolean bypassSslCertificateProp = false;
		if (senseProperties.containsKey("bypass-ssl-verification")) {
			// Any value other than a case-insensitive "true" leaves verification on.
			bypassSslCertificateProp = Boolean.valueOf(senseProperties.getProperty("bypass-ssl-verification", "false"));
		}
		if (senseProperties.containsKey("sec-server-url")) {
			URL serverUrl = new URL(senseProperties.getProperty("sec-server-url"));
			// A throwaway session is used only for the reachability check.
			new SenseClient(context.getPackageName(), serverUrl, new KeychainFileStorage(context), context, headers, null, new SsoOtpStorage(context)).testServerReachability();
		} else {
			throw new IllegalArgumentException("'sec-server-url' property is missing");
		}
	}
	
	public interface ApplicationUpdateListener {
		void onUpdateAvailable(String description);

		void onApplicationUpToDate();
	}

	public interface SenseSessionEstablishmentListener extends ApplicationUpdateListener {
		void onLoginSuccessful(SenseServices senseServices);

		void onLoginFailed(Throwable t);
		
		void onUpdateAvailable(String description);

		void onPasswordAboutToExpire(Date expirationDate);
	}
	
	public static interface SessionService {
		/**
		 * Skip the update check
		 */
		public final static int FLAG_SKIP_UPDATE = 1;
		/**
		 * To switch off key renewal at every authentication
		 */
		public final static int FLAG_SKIP_STORAGE_KEY_RENEWAL = FLAG_SKIP_UPDATE << 1;
		/**
		 * Open the session in offline mode
		 */
		public final static int FLAG_OFFLINE_MODE = FLAG_SKIP_STORAGE_KEY_RENEWAL << 1;
		/**
		 * Open a session
		 * @param username
		 * @param password
		 * @param callback
		 */
		void openSession(String username, char[] password, SenseSessionEstablishmentListener callback);
		
		/**
		 * Open a session without password
		 * @param username
		 * @param callback
		 */
		void openSession(String username, SenseSessionEstablishmentListener callback);
		
		/**
		 * Open a session
		 * @param username
		 * @param password
		 * @param callback
		 * @param flags to tune certain functionalities
		 */
		void openSession(String username, char[] password, SenseSessionEstablishmentListener callback, int flags);
		
		/**
		 * Enroll a user
		 * @param username
		 * @param password
		 * @param confirmPassword
		 * @param callback
		 */
		void enrollUser(String username, char[] password, char[] confirmPassword, Sense.SenseSessionEstablishmentListener callback);
		
		void enrollApplication(String username, char[] oneTimePassword, SenseSessionEstablishmentListener callback);
		
		void changeEnterprisePassword(String username, char[] oldPassword, char[] newPassword, final SenseSessionEstablishmentListener callback);
		
		List<String> getEnrolledUsers();

		void enrollUserWithNewPassword(String username, char[] currentPassword, char[] password, char[] newPassword, SenseSessionEstablishmentListener callback);

		void openSessionWithNewPassword(String username, char[] currentPassword, char[] password, SenseSessionEstablishmentListener callback);

		void openExistingSession(String username, SenseSessionEstablishmentListener callback);

		void enrollApplication(String username, char[] password, char[] oneTimePassword, SenseSessionEstablishmentListener callback);

		void openApplicationSession(String username, char[] password, SenseSessionEstablishmentListener callback);

		void openApplicationSession(String username, SenseSessionEstablishmentListener callback);

		void changeApplicationPassword(String username, char[] currentPassword, char[] password, SenseSessionEstablishmentListener callback);

		void unlockSession();

		SenseServices getSenseServices();

		void disenrollUser(String username);

		List<String> getLoggedInUsers();

		boolean isEnterprisePasswordUpdatable(String username);

		boolean isOfflineModeAvailable(String username);
		
		/**
		 * Closes the current session
		 */
		void closeSession();
		
		/**
		 * Whether session is valid
		 * @return <b>true</b> if session object is valid, <b>false<b> otherwise
		 */
		boolean isSessionValid();

		/**
		 * Whether session is locked
		 * @return <b>true</b> if session object is locked, <b>false<b> otherwise
		 */
		boolean isSessionLocked();
		
		/**
		 * Check whether session is operating in offline mode
		 * @return <b>true</b> if session object is operating offline, <b>false<b> otherwise
		 */
		boolean isSessionOffline();
				
	}
	
	public interface SenseServices extends SenseServerlessServices {
		/**
		 * Get the session context
		 * @return the session context for the application
		 */
		SessionContext getSessionContext();
		
		void addSessionStatusListener(SessionStatusListener senseSessionStatusListener);
		
		void updateUserInactivityTimer();

		@Deprecated
		SenseConnectionFactory getSenseConnectionFactory(String requestUrl);
		
		@Deprecated
		SenseConnectionFactory getSenseConnectionFactory();

		/**
		 * Get the proxy configuration to create an appropriate proxy for server connections (e.g. to use along with an HttpClient)
		 */
		ProxyConfig getProxyConfig();
		
		/**
		 * Checks if this {@link SenseServices} instance is offline
		 * @return <b>true</b> when disconnected, <b>false</b> when connected to the Server.
		 */
		boolean isOffline();

		void checkForUpdate(ApplicationUpdateListener listener);

		void changePassword(char[] currentPassword, char[] newPassword) throws IOException, AuthenticationException;
		
	}
		
	public static interface SessionServiceLifecycleListener {
		void onServiceConnected(Sense.SessionService sessionService);

		void onServiceDisconnected();
	}
	
	public static interface SenseServerlessServices {
		SenseContext getSenseContext();
	}
	
	public static interface ServerlessServiceLifecycleListener {
		void onServiceConnected(Sense.SenseServerlessServices senseServerlessServices);

		void onError(Throwable t);

		void onServiceDisconnected();
	}
	
}
