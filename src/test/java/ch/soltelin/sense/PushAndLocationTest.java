package ch.soltelin.sense;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import ch.soltelin.sense.android.core.location.LocationUtils;
import ch.soltelin.sense.android.core.push.PushNotificationService;
import ch.soltelin.sense.android.core.push.SenseNotification;
import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.utils.exception.LocationException;
import ch.soltelin.sense.android.core.utils.exception.LocationExceptionReason;
import ch.soltelin.sense.sdk.SenseConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushAndLocationTest extends ServiceTestSupport {

    private void deliver(String... extras) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2) {
            gcm.putExtra(extras[i], extras[i + 1]);
        }
        gcm.addCategory(app.getPackageName());
        app.sendOrderedBroadcast(gcm, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !PushNotificationService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        Robolectric.buildIntentService(PushNotificationService.class, started).create().handleIntent();
    }

    @Test
    public void pushRegistrationAndNotifications() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = "com.google.android.gms";
        playServices.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(app).grantPermissions(app.getPackageName() + ".permission.C2D_MESSAGE");
        server.getSessionContext().setPushNotificationsEnabled(true);
        AtomicReference<SenseNotification> received = new AtomicReference<>();
        properties.setProperty("push-sender-id", "4242");
        properties.setProperty("application-ref", "business-app");
        Sense.SessionService sessions = bind(properties, received::set);
        Login enrollment = new Login();
        sessions.enrollUser("alice", pw("secret"), pw("temporary"), enrollment);
        success(enrollment);

        String registration = server.getPushRegistrations().get("alice");
        assertNotNull(registration);
        assertEquals(registration, new KeychainFileStorage(app).getConfigValue("pushRegId"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        deliver("application-ref", "business-app", "user-message", "New document", "server-timestamp", "1700000000000");
        assertEquals("New document", shadowOf(notifications.getActiveNotifications()[0].getNotification())
                .getContentText().toString());
        await(() -> received.get() != null, 5);
        assertEquals(1700000000000L, received.get().getServerTimestamp().getTime());
        received.set(null);
        deliver("application-ref", "business-app", "user-message", "Undated");
        await(() -> received.get() != null, 5);

        notifications.cancelAll();
        deliver("application-ref", "business-app", "security-action", "UNKNOWN_ACTION");
        assertTrue(sessions.isSessionValid());
        deliver("application-ref", "business-app", "security-action", "CLOSE_SESSION");
        await(() -> !sessions.isSessionValid(), 10);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void locationRequiredSessions() throws Exception {
        server.getSessionContext().setLocationRequired(true);
        Sense.SessionService sessions = bind(properties);
        Login refused = new Login();
        sessions.enrollUser("alice", pw("secret"), pw("temporary"), refused);
        Throwable failure = failure(refused);
        assertTrue(failure instanceof LocationException);
        assertEquals(LocationExceptionReason.LOCATION_PERMISSION_NOT_GRANTED, ((LocationException) failure).getReason());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(6.6);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        server.addService("business-app", null, (user, context, payload) -> payload);
        server.getRequestContexts().clear();
        Login login = new Login();
        sessions.openSession("alice", pw("secret"), login);
        SenseConnection connection = success(login).getSenseConnectionFactory("business-app").openConnection("ping");
        connection.getOutputStream().close();
        connection.getInputStream().close();
        Map<String, Object> context = server.getRequestContexts().get(server.getRequestContexts().size() - 1);
        assertEquals("geo:46.5,6.6;u=12.0", context.get("sense.context.request.clientLocation"));
    }

    private static Location fix(long time, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void betterLocationRanking() {
        long now = System.currentTimeMillis();
        Location current = fix(now, 50);
        assertTrue(LocationUtils.isBetterLocation(fix(now + 3 * 60000, 500), current));
        assertTrue(LocationUtils.isBetterLocation(fix(now - 30000, 10), current));
        assertFalse(LocationUtils.isBetterLocation(fix(now - 3 * 60000, 5), current));
        assertTrue(LocationUtils.isBetterLocation(fix(now, 10), null));
    }
}
