package ch.soltelin.sense.android.core.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


/**
 * This {@link BroadcastReceiver} starts the push service and delegates work to
 * {@link PushNotificationService} while holding a wake lock
 * 
 */
public class PushBroadcastReceiver extends WakefulBroadcastReceiver {

	private final Logger logger = LoggerFactory.getLogger(PushBroadcastReceiver.class);

	public PushBroadcastReceiver() {
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// explicitly specify the # component
		ComponentName coreCompName = new ComponentName(context.getPackageName(), PushNotificationService.class.getName());

		// This value is never read.
		Long timestamp = SystemClock.elapsedRealtime();
		// start the service, keeping the device awake while it is launching
		startWakefulService(context, (intent.setComponent(coreCompName)));
		setResultCode(Activity.RESULT_OK);
	}

}
