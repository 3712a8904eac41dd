/*
 * IntentService that receives each push intent started by PushBroadcastReceiver under a wake lock.
 * onCreate binds to SenseSessionService without auto-create, so sessionService is only set when
 * that service is already running. onHandleIntent reads the GCM message type and, for a real
 * message, either runs a security action, which can close the session, or broadcasts the event to
 * the targeted business application and shows a status-bar notification. Both the early return and
 * the normal end call completeWakefulIntent, which releases the receiver's wake lock.
 */
package ch.soltelin.sense.android.core.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.SenseSessionService;
import ch.soltelin.sense.android.core.utils.SenseGoogleApiAvailabilityUtils;
import ch.soltelin.sense.common.services.push.PushNotificationService.PushAction;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Date;

/**
 * This service gets the push notification intent from the BroadcastReceiver,
 * and handles the notification.
 * 
 */
public class PushNotificationService extends IntentService {

	private final Logger logger = LoggerFactory.getLogger(PushNotificationService.class);

	/**
	 * Set in onServiceConnected and cleared on disconnect, so it stays null while the session
	 * service is not running.
	 */
	private Sense.SessionService sessionService;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			// The cast only works because the bound service returns its LocalBinder within the
			// same process.
			SenseSessionService.LocalBinder localBinder = (SenseSessionService.LocalBinder) binder;
			sessionService = localBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sessionService = null;
		}
	};

	/**
	 * Creates an IntentService.
	 */
	public PushNotificationService() {
		// The name is used for the IntentService's worker thread.
		super(PushNotificationService.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Flags 0 omits BIND_AUTO_CREATE, so this connects only if SenseSessionService is already
		// started and never starts it.
		bindService(SenseSessionService.createServiceIntent(this), serviceConnection, 0);
	}

	@Override
	public void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(serviceConnection);
		super.onDestroy();
	}
			
	@Override
	protected void onHandleIntent(Intent intent) {
		if (!SenseGoogleApiAvailabilityUtils.isGoogleCloudMessagingAvailable()) {
			// The wake lock taken by the receiver is released on this path too.
			PushBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}
		
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you
		// received in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				logger.warn("Send error: {}", extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				logger.warn("Deleted messages on server: {}",
						extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				
				logger.info("Received push notification: {}",
						extras.toString());
				
				// Selects the business application that receives the broadcast; "sense-core" means
				// no broadcast.
				String applicationRef = extras.getString("application-ref");
				
				String securityAction = extras.getString("security-action");
				// A security action takes precedence, so no notification is shown and nothing is
				// broadcast for it.
				if (securityAction != null) { 
					handleSecurityAction(securityAction);
				} else {
				    // START put notification bar content creation
				    
					final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
							getPackageManager().getLaunchIntentForPackage(getPackageName()), 0);
					
					// May be null when the message has no user-message extra.
					final String message = extras.getString("user-message");
					
					// Only messages for business applications are broadcast. Core messages just
					// show a notification. The server-timestamp extra is a decimal epoch-millisecond
					// string; a message without it is dated on receipt.
					if (!"sense-core".equals(applicationRef)) {
						String serverTimestamp = extras.getString("server-timestamp");
						sendNotificationBroadcast(applicationRef, serverTimestamp == null ? new Date()
								: new Date(Long.parseLong(serverTimestamp)));
					}
					// Shown for core and business messages alike.
					showNotification(message, contentIntent);
				}
			}
			
        }
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		PushBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void handleSecurityAction(String actionName) {
		PushAction action;
		try {
			// valueOf needs the exact, case-sensitive enum constant name; an unknown name is only
			// logged.
			action = PushAction.valueOf(actionName);
		} catch (IllegalArgumentException iae) {
			logger.warn("No action defined for String \"{}\"", actionName);
			return; // return !!!
		}

		switch (action) {
		// Falls through, so updating security settings also closes the session.
		case UPDATE_SECURITY_SETTINGS:
			// FALL-THRU
		case CLOSE_SESSION:
			if (sessionService != null) {
				sessionService.closeSession();
			} else {
				logger.info("Sense core not running, cannot close session.");
			}
			break;
		// Any other PushAction constant is logged and ignored.
		default:
			logger.warn("Usupported action: {}", action);
		}
	}

	
	private void showNotification(String messageText, PendingIntent messageIntent) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		        .setSmallIcon(getApplicationInfo().icon)
		        .setContentTitle(getPackageManager().getApplicationLabel(getApplicationInfo()))
		        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
		        .setContentText(messageText);
		mBuilder.setContentIntent(messageIntent);
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		mBuilder.setAutoCancel(true);
		// The fixed id 1 makes each new push notification replace the previous one instead of
		// stacking.
		notificationManager.notify(1, mBuilder.build());
	}
	
	private void sendNotificationBroadcast(String applicationRef, Date serverTimestamp) {
	    
	    // A null applicationRef is concatenated as the text "null" into the action.
	    final Intent notificationBroadcastIntent = new Intent(BusinessApplicationNotification.INTENT_ACTION_PREFIX + applicationRef);
	    final BusinessApplicationNotification notificationEvent = new BusinessApplicationNotification(serverTimestamp);
	    
	    // broadcast ONLY targeted at THIS package
        notificationBroadcastIntent.setPackage(getPackageName());
	    // Carried as a Parcelable extra, and read back through
	    // BusinessApplicationNotification.CREATOR.
	    notificationBroadcastIntent.putExtra(BusinessApplicationNotification.NOTIFICATIONS_CONTENT, notificationEvent);
	    
	    // setPackage limits delivery to this package, and the permission argument further limits
	    // it to receivers holding package name plus suffix.
	    sendBroadcast(notificationBroadcastIntent, getPackageName() + BusinessApplicationNotification.RECEIVE_NOTIFICATIONS_PERMISSION_SUFFIX);
	}
	
}
