/*
 * Runs the public Sense facade against the real SenseSessionService prepared by
 * ServiceTestSupport. Every session call is asynchronous and reports to a Login record, which
 * success or failure then waits on. The helpers login, close and enrolled wrap the common
 * sequences: open and wait for success, close and wait until the service holds no session, and
 * bind, enrol and close. Tests cover binding rules, reachability, login flags, password, single
 * sign-on and identification-only flows, the services of an open session, user management,
 * encrypted file and database storage, serverless binding with a vault password, the rooted-device
 * check and background behaviour. Timer effects are triggered by sending scheduled alarm
 * PendingIntents.
 */
package ch.soltelin.sense;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.SystemClock;

import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.context.SenseContext;
import ch.soltelin.sense.client.api.SessionStatusListener;
import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.client.exception.PasswordNotChangedException;
import ch.soltelin.sense.sdk.SenseConnection;
import net.sqlcipher.database.SQLiteDatabase;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SenseServiceTest extends ServiceTestSupport {

    /**
     * The flags go straight to openSession. A failed login surfaces as an AssertionError from
     * success.
     */
    private Sense.SenseServices login(Sense.SessionService sessions, String password, int flags) throws InterruptedException {
        Login login = new Login();
        sessions.openSession("alice", pw(password), login, flags);
        return success(login);
    }

    private void close(Sense.SessionService sessions) throws InterruptedException {
        sessions.closeSession();
        // closeSession returns before the session is gone; waiting until the service holds no
        // session keeps the next open from overlapping the close.
        await(() -> service.getSession() == null, 10);
    }

    /**
     * Returns the bound service with the user enrolled and no open session, so callers go on from
     * a closed state.
     */
    private Sense.SessionService enrolled() throws InterruptedException {
        Sense.SessionService sessions = bind(properties);
        Login enrollment = new Login();
        sessions.enrollUser("alice", pw("secret"), pw("temporary"), enrollment);
        success(enrollment);
        close(sessions);
        return sessions;
    }

    @Test
    public void bindAndUnbind() throws Exception {
        Sense.SessionService sessions = bind(properties);
        // The registered binder is the service object itself, so the lifecycle listener receives
        // that same instance.
        assertSame(service, sessions);
        // A second bind while one is active throws IllegalStateException. After unbinding, the
        // service is stopped, and a second unbind throws as well.
        assertThrows(IllegalStateException.class, () -> Sense.bind(app, (Sense.SessionServiceLifecycleListener) null, properties));
        unbind();
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertThrows(IllegalStateException.class, () -> Sense.unbind(app));
    }

    @Test
    public void serverReachability() throws Exception {
        Sense.testServerReachability(app, properties);
        // Once the stub changes its reachability answer the check throws IOException; properties
        // without a server URL are rejected with IllegalArgumentException.
        server.setReachabilityAnswer(7);
        assertThrows(IOException.class, () -> Sense.testServerReachability(app, properties));
        assertThrows(IllegalArgumentException.class, () -> Sense.testServerReachability(app, new Properties()));
    }

    @Test
    public void userLoginsAndFlags() throws Exception {
        server.getSessionContext().setOfflineAccessEnabled(true);
        server.getSessionContext().setOfflineAccessValidity(3600);
        Sense.SessionService sessions = enrolled();

        Login wrong = new Login();
        sessions.openSession("alice", pw("wrong"), wrong);
        assertTrue(failure(wrong) instanceof AuthenticationException);

        // With an update published, the login reports the update description through
        // onUpdateAvailable and still succeeds.
        server.setUpdate(5, "https://updates.example/5");
        Login updated = new Login();
        sessions.openSession("alice", pw("secret"), updated);
        success(updated);
        assertEquals("https://updates.example/5", updated.update);
        assertTrue(sessions.isSessionValid());
        close(sessions);

        server.getUser("alice").renewStorageKey = true;
        Login skipping = new Login();
        // The skip flags make the login report up to date and leave the server's storage-key
        // renewal request pending.
        sessions.openSession("alice", pw("secret"), skipping,
                Sense.SessionService.FLAG_SKIP_UPDATE | Sense.SessionService.FLAG_SKIP_STORAGE_KEY_RENEWAL);
        success(skipping);
        assertTrue(skipping.upToDate);
        assertTrue(server.getUser("alice").renewStorageKey);
        close(sessions);

        // An offline session reports offline both on itself and on the service, and refuses
        // getProxyConfig with IllegalStateException.
        Sense.SenseServices offline = login(sessions, "secret", Sense.SessionService.FLAG_OFFLINE_MODE);
        assertTrue(offline.isOffline());
        assertTrue(sessions.isSessionOffline());
        assertThrows(IllegalStateException.class, offline::getProxyConfig);
    }

    @Test
    public void passwordAndSingleSignOnLogins() throws Exception {
        server.getUser("alice").keyUpdateRequired = false;
        Sense.SessionService sessions = bind(properties);
        Login enrollment = new Login();
        // Enrolling with a new password stores that password on the server, unlike
        // changeEnterprisePassword, which only succeeds after the server already holds it.
        sessions.enrollUserWithNewPassword("alice", pw("secret"), pw("second"), pw("temporary"), enrollment);
        success(enrollment);
        assertEquals("second", server.getUser("alice").password);
        close(sessions);

        Login renewal = new Login();
        sessions.openSessionWithNewPassword("alice", pw("second"), pw("third"), renewal);
        success(renewal);
        assertEquals(Collections.singletonList("alice"), sessions.getLoggedInUsers());

        Login existing = new Login();
        // Opening the existing session succeeds while the user is logged in, without a password.
        sessions.openExistingSession("alice", existing);
        success(existing);
        close(sessions);

        Login unchanged = new Login();
        sessions.changeEnterprisePassword("alice", pw("third"), pw("fourth"), unchanged);
        assertTrue(failure(unchanged) instanceof PasswordNotChangedException);
        server.getUser("alice").password = "fourth";
        Login changed = new Login();
        sessions.changeEnterprisePassword("alice", pw("third"), pw("fourth"), changed);
        success(changed);
    }

    @Test
    public void identificationOnlyLogins() throws Exception {
        properties.setProperty("identification-only", "true");
        server.allowApplication(app.getPackageName());
        Sense.SessionService sessions = bind(properties);
        assertThrows(IllegalStateException.class, () -> sessions.openSession("alice", pw("secret"), new Login()));

        Login enrollment = new Login();
        sessions.enrollApplication("alice", pw("pin"), pw("temporary"), enrollment);
        success(enrollment);
        close(sessions);
        Login open = new Login();
        sessions.openApplicationSession("alice", pw("pin"), open);
        success(open);
        close(sessions);
        Login changed = new Login();
        sessions.changeApplicationPassword("alice", pw("pin"), pw("new-pin"), changed);
        success(changed);
        close(sessions);

        // A second user enrols with only its temporary password, and is then opened by name with
        // no password at all.
        server.addUser("device", "unused", "device-temporary");
        Login device = new Login();
        sessions.enrollApplication("device", pw("device-temporary"), device);
        success(device);
        close(sessions);
        Login identified = new Login();
        sessions.openSession("device", identified);
        success(identified);
    }

    @Test
    public void sessionServices() throws Exception {
        properties.setProperty("application-ref", "override-app");
        server.addService("override-app", null, (user, context, payload) -> payload);
        server.getSessionContext().setPasswordChangeAllowed(true);
        // An expiration date three days ahead, with password change allowed, is passed unchanged
        // to onPasswordAboutToExpire during login.
        server.getSessionContext().setPasswordExpirationDate(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3)));
        Sense.SessionService sessions = enrolled();
        Login login = new Login();
        sessions.openSession("alice", pw("secret"), login);
        Sense.SenseServices services = success(login);
        assertEquals(server.getSessionContext().getPasswordExpirationDate(), login.expiration);
        assertEquals("sense-stub", services.getSessionContext().getSolutionUniqueId());

        SenseConnection connection = services.getSenseConnectionFactory().openConnection("ping");
        try (OutputStream out = connection.getOutputStream()) {
            out.write("pong".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("pong", new String(IOUtils.toByteArray(connection.getInputStream()), StandardCharsets.UTF_8));
        assertEquals("localhost", ((java.net.InetSocketAddress) services.getProxyConfig().getProxy().address()).getHostString());

        AtomicReference<String> update = new AtomicReference<>();
        server.setUpdate(9, "https://updates.example/9");
        // checkForUpdate answers asynchronously, so the listener result is awaited before the
        // assertion.
        services.checkForUpdate(new Sense.ApplicationUpdateListener() {
            @Override
            public void onUpdateAvailable(String description) {
                update.set(description);
            }

            @Override
            public void onApplicationUpToDate() {
                update.set("up to date");
            }
        });
        await(() -> update.get() != null, 10);
        assertEquals("https://updates.example/9", update.get());

        // The in-session password change sets the server's password directly.
        services.changePassword(pw("secret"), pw("changed"));
        assertEquals("changed", server.getUser("alice").password);

        AtomicBoolean locked = new AtomicBoolean();
        services.addSessionStatusListener(new SessionStatusListener() {
            @Override
            public void hasExpired() {
            }

            @Override
            public void hasLocked() {
                locked.set(true);
            }
        });
        // After the inactivity timer is updated, firing its alarm must call hasLocked and leave
        // the service reporting a locked session until it is unlocked.
        services.updateUserInactivityTimer();
        fireAlarm("ch.soltelin.sense.android.core.session.INACTIVITY_TIMER");
        assertTrue(locked.get());
        assertTrue(sessions.isSessionLocked());
        sessions.unlockSession();
        assertFalse(sessions.isSessionLocked());
    }

    /**
     * Sends each scheduled PendingIntent whose intent action matches, then idles the main looper
     * so the receivers run before the caller asserts.
     */
    private void fireAlarm(String action) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void usersAndOfflineAvailability() throws Exception {
        server.getSessionContext().setOfflineAccessEnabled(true);
        Sense.SessionService sessions = enrolled();
        assertEquals(Collections.singletonList("alice"), sessions.getEnrolledUsers());
        // The login with flag 0 is online; writing a file into the user's context creates the
        // user's storage before disenrolment.
        try (OutputStream out = login(sessions, "secret", 0).getSenseContext().openFileOutput("notes.txt", Context.MODE_PRIVATE)) {
            out.write(1);
        }
        assertTrue(sessions.isOfflineModeAvailable("alice"));
        assertTrue(sessions.isEnterprisePasswordUpdatable("alice"));
        // Disenrolling a user who is not enrolled throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> sessions.disenrollUser("bob"));
        // Disenrolling the logged-in user ends the session asynchronously, empties the enrolled
        // list and deletes the user's files directory under the application data directory.
        sessions.disenrollUser("alice");
        await(() -> !sessions.isSessionValid(), 10);
        assertTrue(sessions.getEnrolledUsers().isEmpty());
        assertFalse(new java.io.File(app.getApplicationInfo().dataDir, "app_alice/files").exists());
    }

    @Test
    public void encryptedStorageOfTheSession() throws Exception {
        Sense.SessionService sessions = enrolled();
        SenseContext context = login(sessions, "secret", 0).getSenseContext();
        // A plain write and read through the session context must round-trip the text.
        try (OutputStream out = context.openFileOutput("notes.txt", Context.MODE_PRIVATE)) {
            out.write("kept".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = context.openFileInput("notes.txt")) {
            assertEquals("kept", new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
        }
        // Creates an encrypted database under the current storage key so the renewal below has to
        // carry it over.
        context.openOrCreateEncryptedDatabase("app.db", 0, null).close();
        close(sessions);

        server.getUser("alice").renewStorageKey = true;
        // Without FLAG_SKIP_STORAGE_KEY_RENEWAL the renewal is acknowledged during login, so the
        // server flag is cleared afterwards.
        Sense.SenseServices renewed = login(sessions, "secret", Sense.SessionService.FLAG_SKIP_UPDATE);
        assertFalse(server.getUser("alice").renewStorageKey);
        String path = renewed.getSenseContext().getDatabasePath("app.db").getPath();
        // Opening the database with the SQLCipher key derived from the server's new storage key
        // shows the database was re-keyed during renewal.
        SQLiteDatabase.openDatabase(path, StorageDatabaseHelper.toSqlCipherKey(server.getUser("alice").storageKey), null, SQLiteDatabase.OPEN_READWRITE).close();
        close(sessions);

        // With local storage disabled on the server, the next login deletes the user's whole
        // directory.
        server.getSessionContext().setLocalStorageEnabled(false);
        login(sessions, "secret", 0);
        assertFalse(new java.io.File(app.getApplicationInfo().dataDir, "app_alice").exists());
    }

    @Test
    public void serverlessStorage() throws Exception {
        AtomicReference<Sense.SenseServerlessServices> connected = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        Sense.ServerlessServiceLifecycleListener listener = new Sense.ServerlessServiceLifecycleListener() {
            @Override
            public void onServiceConnected(Sense.SenseServerlessServices services) {
                connected.set(services);
            }

            @Override
            public void onError(Throwable t) {
                error.set(t);
            }

            @Override
            public void onServiceDisconnected() {
            }
        };
        Sense.bind(app, listener, pw("vault"));
        await(() -> connected.get() != null, 10);
        try (OutputStream out = connected.get().getSenseContext().openFileOutput("vault.txt", Context.MODE_PRIVATE)) {
            out.write("stored".getBytes(StandardCharsets.UTF_8));
        }
        Sense.unbind(app);
        service.onDestroy();

        startService();
        // Cleared so the wait below only ends on the new connection, not the one left from the
        // first bind.
        connected.set(null);
        Sense.bind(app, listener, pw("vault"));
        await(() -> connected.get() != null, 10);
        try (InputStream in = connected.get().getSenseContext().openFileInput("vault.txt")) {
            assertEquals("stored", new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
        }
        Sense.unbind(app);
        service.onDestroy();

        startService();
        // A wrong vault password arrives through onError as AuthenticationException instead of as
        // a connection.
        Sense.bind(app, listener, pw("wrong"));
        await(() -> error.get() != null, 10);
        assertTrue(error.get() instanceof AuthenticationException);
        Sense.unbind(app);
    }

    @Test
    public void rootedDeviceIsRefusedUnlessDebuggable() throws Exception {
        Sense.SessionService sessions = enrolled();
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        Login refused = new Login();
        sessions.openSession("alice", pw("secret"), refused);
        assertEquals(AccessDeniedReason.UNTRUSTED_DEVICE, ((AccessDeniedException) failure(refused)).getReason());
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        login(sessions, "secret", 0);
    }

    @Test
    public void backgroundClosesTheSessionAndTheTrialAlarmIsSet() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm set when the service started is expected about 1800 seconds ahead on the
        // elapsed-realtime wakeup clock; the check allows 60000 ms, one minute, either way.
        long trialEnd = SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(1800);
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(alarm -> alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP
                && Math.abs(alarm.triggerAtTime - trialEnd) < 60000));

        // the host's binding activity is started before Sense is bound
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        server.getSessionContext().setBackgroundExecutionEnabled(true);
        Sense.SessionService sessions = enrolled();
        login(sessions, "secret", 0);
        // With background execution enabled, the session must still be valid after the host
        // activity stops and 31 seconds pass.
        activity.pause().stop();
        Thread.sleep(31000);
        assertTrue(sessions.isSessionValid());
        close(sessions);

        server.getSessionContext().setBackgroundExecutionEnabled(false);
        login(sessions, "secret", 0);
        // With background execution disabled, stopping a host activity must end the session within
        // the 40 seconds allowed.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        await(() -> !sessions.isSessionValid(), 40);
    }
}
