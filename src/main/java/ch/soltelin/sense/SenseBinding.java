package ch.soltelin.sense;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import ch.soltelin.sense.android.core.push.BusinessApplicationNotification;
import ch.soltelin.sense.android.core.push.SenseNotificationListener;
import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.SenseSessionService;
import ch.soltelin.sense.common.server.exception.AuthenticationException;

import java.io.IOException;
import java.util.Properties;

/**
 * One context's binding to the Sense service: it checks the environment, binds the service and
 * hands it to the listener, and passes the push notifications of the application on.
 */
public class SenseBinding {

	private final Context context;
	private final ServiceConnection connection;
	private final Runnable disconnected;
	private BroadcastReceiver notificationReceiver;

	/**
	 * Serverless binding: the listener gets the encrypted storage, keyed with the password or,
	 * without one, with the device seed.
	 */
	public SenseBinding(Context context, final Sense.ServerlessServiceLifecycleListener callback, final char[] providedStorageKey) {
		this.context = context;
		// Called both by the system disconnect and by release, since unbindService does not
		// trigger onServiceDisconnected.
		this.disconnected = () -> {
			if (callback != null) {
				callback.onServiceDisconnected();
			}
		};
		// Runs before the bind starts.
		SenseInitializer.initialize(context.getApplicationContext(), null, true);
		this.connection = bind(service -> {
			if (callback != null) {
				try {
					// With no callback, the serverless services are never created. Creation errors
					// go to onError instead of escaping the system callback.
					callback.onServiceConnected(service.createServerlessServices(providedStorageKey));
				} catch (AuthenticationException | IllegalStateException e) {
					callback.onError(e);
				}
			}
		});
	}

	/**
	 * Session binding: the properties override the configuration asset, and the notification
	 * listener gets the push notifications of the application.
	 */
	public SenseBinding(Context context, final Sense.SessionServiceLifecycleListener callback,
			final SenseNotificationListener notificationListener, final Properties properties) {
		this.context = context;
		this.disconnected = () -> {
			if (callback != null) {
				callback.onServiceDisconnected();
			}
		};
		SenseInitializer.initialize(context.getApplicationContext(), properties, false);
		if (notificationListener != null) {
			// Registered before binding, so notifications may arrive before onServiceConnected.
			registerNotificationReceiver(notificationListener, properties);
		}
		this.connection = bind(service -> {
			// Properties are applied to the service before the callback sees it.
			if (properties != null) {
				service.loadConfiguration(properties);
			}
			if (callback != null) {
				callback.onServiceConnected(service);
			}
		});
	}

	private interface Connected {
		void onConnected(SenseSessionService service);
	}

	private ServiceConnection bind(final Connected connected) {
		ServiceConnection serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The cast assumes the service runs in this process and returns its LocalBinder.
				SenseSessionService service = ((SenseSessionService.LocalBinder) binder).getService();
				service.registerLifecycleCallbacks((Application) context.getApplicationContext());
				connected.onConnected(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				disconnected.run();
			}
		};
		// BIND_AUTO_CREATE creates the service if it is not running. Connection callbacks arrive
		// later on the main thread.
		context.bindService(SenseSessionService.createServiceIntent(context), serviceConnection, Context.BIND_AUTO_CREATE);
		return serviceConnection;
	}

	private void registerNotificationReceiver(final SenseNotificationListener listener, Properties properties) {
		Properties configuration = new Properties();
		try {
			// A missing asset is tolerated here.
			configuration.load(context.getAssets().open("sense-config.properties"));
		} catch (IOException e) {
			// the application reference may come from the properties alone
		}
		if (properties != null) {
			// Caller properties replace asset entries with the same key.
			configuration.putAll(properties);
		}
		String applicationRef = configuration.getProperty("application-ref");
		// Without an application reference no receiver is registered, and release skips
		// unregistering.
		if (applicationRef == null) {
			return;
		}
		notificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				// A missing extra yields null, which is passed on as it is.
				BusinessApplicationNotification notification = intent.getParcelableExtra(BusinessApplicationNotification.NOTIFICATIONS_CONTENT);
				listener.onNotify(notification);
			}
		};
		// Only broadcasts whose action is the prefix plus the reference, from senders holding the
		// package-specific permission, are delivered. A null handler means they run on the main
		// thread.
		context.registerReceiver(notificationReceiver,
				new IntentFilter(BusinessApplicationNotification.INTENT_ACTION_PREFIX + applicationRef),
				context.getPackageName() + BusinessApplicationNotification.RECEIVE_NOTIFICATIONS_PERMISSION_SUFFIX, null);
	}

	/**
	 * Ends the binding.
	 */
	public void release() {
		// unregisterReceiver throws for a receiver that is not registered. Clearing the field
		// keeps a second release from trying again.
		if (notificationReceiver != null) {
			context.unregisterReceiver(notificationReceiver);
			notificationReceiver = null;
		}
		// unbindService throws for a connection that is no longer bound, so release should be
		// called once.
		context.unbindService(connection);
		disconnected.run();
	}
}
