package ch.soltelin.sense;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import ch.soltelin.sense.client.api.SessionStatusListener;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the android implementation using the AlarmManager and Intent to schedule some updates
 *
 *
 */
public class AndroidSession extends SessionManager {

    private static Logger log = LoggerFactory.getLogger(AndroidSession.class);
    // This is the {@link android.content.Context} of the application
    private final Context appContext;

    // This is the alarm manager
    private final AlarmManager alarmManager;

    // This is the timer broadcast receiver
    private BroadcastReceiver sessionTimerReceiver;

    // This is the offline timer broadcast receiver
    private BroadcastReceiver offlineTimerReceiver;

    // This is the inactivity timer broadcast receiver
    private BroadcastReceiver userInactivityReceiver;

    // This is the Pending intent for the timer
    private PendingIntent sessionTimerIntent;

    // This is the Pending intent for the offline timer
    private PendingIntent offlineTimerIntent;

    // This is the Pending intent for the inactivity timer
    private PendingIntent inactivityPendingIntent;

    /**
     * @param appContext App context used to schedule the alarms and register the receivers
     */
    public AndroidSession(byte[] sessionData, String sessionId, String username, Context appContext) {
        super(sessionData, sessionId, username);

        this.appContext = appContext;
        // Looked up once; all three timers share this AlarmManager.
        alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Registers the listener of the session's state changes.
     */
    public void initialize(SessionStatusListener listener) {
        // Listeners added here are the ones the inactivity receiver notifies when the session
        // locks.
        addListener(listener);
    }

    @Override
    public void updateSessionInactivityTimer() {
        // The lock covers the check-then-register step, so concurrent updates register only one
        // receiver.
        synchronized (this) {
            // The receiver is registered only once, while no PendingIntent exists. Later calls
            // just reschedule the alarm.
            if (sessionTimerIntent == null) {
                sessionTimerReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The session is marked invalid before close, and close then cancels every
                        // timer through generateNonce.
                        setValid(false);
                        log.info("Session expired");
                        close();
                    }
                };
                // Registered on the application context, so it stays active until generateNonce
                // unregisters it.
                appContext.registerReceiver(sessionTimerReceiver, new IntentFilter("ch.soltelin.sense.android.core.session.SESSION_TIMER"));
            }

            Intent intent = new Intent("ch.soltelin.sense.android.core.session.SESSION_TIMER");
            // Limiting the intent to this package keeps receivers of other apps with the same
            // action from getting it.
            intent.setPackage(appContext.getPackageName());
            // Request code 1 keeps this PendingIntent distinct from the offline (2) and inactivity
            // (3) ones. FLAG_UPDATE_CURRENT reuses it, so rescheduling replaces the earlier alarm
            // rather than adding one.
            sessionTimerIntent = PendingIntent.getBroadcast(appContext, 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);


            // Setup the interval for the alarm. Note that the reference used here is the elapsed realtime and NOT the RTC
            // RTC is based on epoch time so the device's change in datetime would change the alarm signals as well
            // we don't want that here because we want the interval to only be affected by time elapses
            if (Build.VERSION.SDK_INT < 19) {
                // Timeouts are in seconds. For example, 300 becomes 300000 ms after now in elapsed
                // realtime.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(this.getContext().getSessionInactivityTimeout()), sessionTimerIntent);
            } else {
                // From API 19, set() may be batched and delayed, so setExact keeps the expiry on
                // time.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(this.getContext().getSessionInactivityTimeout()), sessionTimerIntent);
            }
            Long.valueOf(this.getContext().getSessionInactivityTimeout());
        }        
    }

    @Override
    public void updateOfflineActivityTimer(long expiration) {
        synchronized (this) {
            // Same pattern as the session timer: one receiver, and the alarm rescheduled on every
            // call.
            if (offlineTimerIntent == null) {
                offlineTimerReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Offline expiry ends the session just as the session timer does.
                        setValid(false);
                        log.info("Offline session expired");
                        close();
                    }
                };
                appContext.registerReceiver(offlineTimerReceiver, new IntentFilter("ch.soltelin.sense.android.core.session.OFFLINE_TIMER"));
            }

            Intent intent = new Intent("ch.soltelin.sense.android.core.session.OFFLINE_TIMER");
            intent.setPackage(appContext.getPackageName());
            // Request code 2 separates the offline alarm from the other timers.
            offlineTimerIntent = PendingIntent.getBroadcast(appContext, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Setup the interval for the alarm. Note that the reference used here is the elapsed realtime and NOT the RTC
            // RTC is based on epoch time so the device's change in datetime would change the alarm signals as well
            // we don't want that here because we want the interval to only be affected by time elapses
            if (Build.VERSION.SDK_INT < 19) {
                // expiration is taken as seconds from now, not as an absolute time.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(expiration), offlineTimerIntent);
            } else {
                // An exact alarm from API 19, as for the session timer.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(expiration), offlineTimerIntent);
            }
            Long.valueOf(expiration);
        }
    }

    @Override
    public void updateUserInactivityTimer() {
        synchronized (this) {
            if (inactivityPendingIntent == null) {
                userInactivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Lock the session
                        setLocked(true);
                        log.info("Session locked");
                        // Listeners are told after the lock flag is set, so each one sees the
                        // session already locked.
                        for (SessionStatusListener l : AndroidSession.this.getListeners()) {
                            l.hasLocked();
                        }
                    }
                };
                appContext.registerReceiver(userInactivityReceiver, new IntentFilter("ch.soltelin.sense.android.core.session.INACTIVITY_TIMER"));
            }

            Intent intent = new Intent("ch.soltelin.sense.android.core.session.INACTIVITY_TIMER");
            intent.setPackage(appContext.getPackageName());
            // Request code 3 separates the inactivity alarm from the other timers.
            inactivityPendingIntent = PendingIntent.getBroadcast(appContext, 3, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Setup the interval for the alarm. Note that the reference used here is the elapsed realtime and NOT the RTC
            // RTC is based on epoch time so the device's change in datetime would change the alarm signals as well
            // we don't want that here because we want the interval to only be affected by time elapses
            if (Build.VERSION.SDK_INT < 19) {
                // The timeout is in seconds, as for the session timer.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(this.getContext().getUserInactivityTimeout()), inactivityPendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(this.getContext().getUserInactivityTimeout()), inactivityPendingIntent);
            }
            Long.valueOf(this.getContext().getUserInactivityTimeout());
        }
    }

    /**
     * This cancels the alarms, their PendingIntents and all registered receivers. It runs from
     * close.
     */
    public void generateNonce() {
        // Same lock as the update methods, so a cancel cannot interleave with a reschedule.
        synchronized (this) {
            if (sessionTimerIntent != null) {
                // Only timers scheduled at least once have a PendingIntent to cancel.
                alarmManager.cancel(sessionTimerIntent);
                // Cancelling the PendingIntent too means a later update cannot reuse it.
                sessionTimerIntent.cancel();
            }
            if (inactivityPendingIntent != null) {
                alarmManager.cancel(inactivityPendingIntent);
                inactivityPendingIntent.cancel();
            }
            if (offlineTimerIntent != null) {
                alarmManager.cancel(offlineTimerIntent);
                offlineTimerIntent.cancel();
            }
            // Each receiver is nulled after unregistering, so repeated calls do nothing more. The
            // PendingIntent fields, though, stay non-null.
            if (sessionTimerReceiver != null) {
                this.unregisterReceiver(sessionTimerReceiver);
                sessionTimerReceiver = null;
            }
            if (offlineTimerReceiver != null) {
                this.unregisterReceiver(offlineTimerReceiver);
                offlineTimerReceiver = null;
            }
            if (userInactivityReceiver != null) {
                this.unregisterReceiver(userInactivityReceiver);
                userInactivityReceiver = null;
            }
        }

    }

    /**
     * Used by generateNonce so one receiver that is already unregistered does not stop the others
     * from being unregistered.
     */
    private void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Only that case is ignored.
            appContext.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // If the receiver is already unregistered, simply log
            log.warn("Receiver already unregistered, ignore error", e);
        }
    }

    @Override
    public void close() {
        // The session is closed before the timers are torn down. The alarm receivers also call
        // close, so close can run from within a receiver.
        super.close();
        // close can run more than once, e.g. from a receiver and then from a caller; generateNonce
        // tolerates this because each receiver is nulled once removed.
        generateNonce();
    }
}
