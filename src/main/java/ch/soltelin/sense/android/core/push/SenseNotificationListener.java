package ch.soltelin.sense.android.core.push;

/**
 * Business applications can implement an instance of this
 * interface to listen for push notifications from Sense Server
 */
public interface SenseNotificationListener {

	/**
	 * Listener for push notification events
	 * @param notification notification event
	 */
	void onNotify(SenseNotification notification);

}
