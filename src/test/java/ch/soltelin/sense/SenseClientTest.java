/*
 * Runs SenseClient under Robolectric against a SenseServerStub that each test reconfigures through
 * its users, session-context settings and per-user flags and keys. Every test starts from a fresh
 * stub holding one user with an enterprise password and a temporary enrolment password, with local
 * storage enabled. The client is built with the same arguments the Android service uses. Most
 * tests enrol and close first, then open sessions and assert on session state, keys, server
 * counters or the exception thrown. Timer behaviour is driven by sending the scheduled alarm
 * PendingIntents through Robolectric's shadows and idling the main looper, so the alarm handlers
 * run before the next assertion.
 */
package ch.soltelin.sense;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.client.exception.PasswordNotChangedException;
import ch.soltelin.sense.client.exception.UserAlreadyEnrolledException;
import ch.soltelin.sense.client.exception.UserDisenrolledException;
import ch.soltelin.sense.common.model.DeviceInformation;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.server.SenseServerStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SenseClientTest {

    /**
     * Single device-information entry passed to every enrol and open call that takes device data.
     */
    static final List<DeviceInformation> DEVICE = Collections.singletonList(
            new DeviceInformation(DeviceInformation.Name.SystemName, "ANDROID"));

    private SenseServerStub server;
    private Application app;
    private SenseClient client;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new SenseServerStub();
        // Arguments are user name, enterprise password and the temporary password that enrolment
        // calls consume.
        server.addUser("alice", "secret", "temporary");
        server.getSessionContext().setLocalStorageEnabled(true);
        client = newClient();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The client as the Android service creates it. */
    private SenseClient newClient() {
        // Every client built here uses storage bound to the same application, so a second instance
        // sees the enrolments and logged-in users of the first; the single sign-on test depends on
        // that.
        return new SenseClient(app.getPackageName(), server.getUrl(), new KeychainFileStorage(app), app,
                new HashMap<>(), null, new SsoOtpStorage(app));
    }

    /**
     * Builds a new char array on each call, so a callee that clears its argument cannot affect a
     * later call.
     */
    private static char[] pw(String password) {
        return password.toCharArray();
    }

    /**
     * The cast exposes the key accessors. Closing leaves the user enrolled with no open session,
     * which is the starting state most tests assume.
     */
    private SessionManager enrollAndClose() throws Exception {
        SessionManager session = (SessionManager) client.enrollUser("alice", pw("secret"), pw("temporary"), DEVICE);
        client.closeSession(session);
        return session;
    }

    /** Fires the session alarm of the action, as the AlarmManager would. */
    private void fireAlarm(String action) throws Exception {
        // Only alarms set through a PendingIntent carry an action to match; alarms without an
        // operation are skipped.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Iterates over a copy because a handler run by send() may set or cancel alarms, which
        // would change the list being walked.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            PendingIntent operation = alarm.operation;
            if (operation != null && action.equals(shadowOf(operation).getSavedIntent().getAction())) {
                operation.send();
            }
        }
        // send() only queues delivery on the main looper; idling runs the receiver so the session
        // state is updated before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enrollThenOpenWithTheEnterprisePassword() throws Exception {
        enrollAndClose();
        SenseSession session = client.openSession("alice", pw("secret"), DEVICE);
        assertTrue(session.isValid());
        assertTrue(session instanceof AndroidSession);
        assertEquals("sense-stub", session.getContext().getSolutionUniqueId());
        assertEquals(server.getServicesUrl(), session.getContext().getServiceEndpoints().get(0).getUrl());
        assertEquals(Collections.singletonList("alice"), client.getEnrolledUsers());
    }

    @Test
    public void newPasswordFlows() throws Exception {
        client.closeSession(client.enrollUserWithNewPassword("alice", pw("secret"), pw("second"), pw("temporary"), DEVICE));
        assertThrows(AuthenticationException.class, () -> client.openSession("alice", pw("secret"), DEVICE));
        client.closeSession(client.openSessionWithNewPassword("alice", pw("second"), pw("third"), DEVICE));
        assertThrows(AuthenticationException.class, () -> client.openSession("alice", pw("second"), DEVICE));
        assertTrue(client.openSession("alice", pw("third"), DEVICE).isValid());
    }

    @Test
    public void applicationSessions() throws Exception {
        server.allowApplication(app.getPackageName());
        client.closeSession(client.enrollApplication("alice", pw("temporary"), DEVICE));
        SenseSession session = client.openApplicationSession("alice", DEVICE);
        assertTrue(session.isValid());
        client.closeSession(session);

        server.addUser("bob", "unused", "bob-temporary");
        client.closeSession(client.enrollApplication("bob", pw("pin"), pw("bob-temporary"), DEVICE));
        assertTrue(client.openApplicationSession("bob", pw("pin"), DEVICE).isValid());
    }

    @Test
    public void sharedAndStorageKeyRenewal() throws Exception {
        enrollAndClose();
        server.getUser("alice").renewSharedKey = true;
        client.closeSession(client.openSession("alice", pw("secret"), DEVICE));
        SessionManager session = (SessionManager) client.openSession("alice", pw("secret"), DEVICE);
        assertArrayEquals(server.getUser("alice").storageKey, session.getSharedKey());
        assertNull(session.getExtraKey());
        client.closeSession(session);

        // Saved before renewal is requested, because the session keeps presenting this old key as
        // its shared key until the renewal is acknowledged.
        byte[] oldKey = server.getUser("alice").storageKey;
        server.getUser("alice").renewStorageKey = true;
        session = (SessionManager) client.openSession("alice", pw("secret"), DEVICE);
        assertArrayEquals(oldKey, session.getSharedKey());
        // Acknowledging moves the server's new storage key into the session's extra key and clears
        // the server flag.
        client.acknowledgeKeyRenewal(session);
        assertArrayEquals(session.getExtraKey(), server.getUser("alice").storageKey);
        assertFalse(server.getUser("alice").renewStorageKey);
    }

    @Test
    public void offlineSessionFromStoredOfflineData() throws Exception {
        server.getSessionContext().setOfflineAccessEnabled(true);
        server.getSessionContext().setOfflineAccessValidity(3600);
        server.getSessionContext().setMaximumAuthenticationAttempts(1);
        enrollAndClose();
        SessionManager online = (SessionManager) client.openSession("alice", pw("secret"), DEVICE);
        byte[] storageKey = online.getSharedKey();
        client.closeSession(online);

        SessionManager offline = (SessionManager) client.openOfflineSession("alice", pw("secret"));
        assertTrue(offline.isOffline());
        assertArrayEquals(storageKey, offline.getSharedKey());
        client.closeSession(offline);
        // Closing the offline session must also cancel its OFFLINE_TIMER alarm.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue("no offline alarm outlives its session", alarms.getScheduledAlarms().stream().noneMatch(alarm -> alarm.operation != null
                && "ch.soltelin.sense.android.core.session.OFFLINE_TIMER".equals(shadowOf(alarm.operation).getSavedIntent().getAction())));
        // With one attempt allowed, a wrong password fails with AuthenticationException and locks
        // the account, so the following correct password gets AccountLockedException.
        assertThrows(AuthenticationException.class, () -> client.openOfflineSession("alice", pw("wrong")));
        assertThrows(AccountLockedException.class, () -> client.openOfflineSession("alice", pw("secret")));
    }

    @Test
    public void singleSignOnAndLockedSessions() throws Exception {
        server.getUser("alice").keyUpdateRequired = false;
        enrollAndClose();
        SenseSession first = client.openSession("alice", pw("secret"), DEVICE);
        assertEquals(Collections.singletonList("alice"), client.getLoggedInUsers());

        SenseSession second = newClient().openExistingSession("alice", DEVICE);
        assertTrue(second.isValid());

        fireAlarm("ch.soltelin.sense.android.core.session.INACTIVITY_TIMER");
        assertTrue(first.isLocked());
        assertTrue(client.getLoggedInUsers().isEmpty());
    }

    @Test
    public void passwordChanges() throws Exception {
        enrollAndClose();
        assertThrows(PasswordNotChangedException.class,
                () -> client.changeEnterprisePassword("alice", pw("secret"), pw("changed"), DEVICE));
        server.getUser("alice").password = "changed";
        client.closeSession(client.changeEnterprisePassword("alice", pw("secret"), pw("changed"), DEVICE));
        assertTrue(client.openSession("alice", pw("changed"), DEVICE).isValid());

        server.allowApplication(app.getPackageName());
        server.addUser("bob", "unused", "bob-temporary");
        client.closeSession(client.enrollApplication("bob", pw("pin"), pw("bob-temporary"), DEVICE));
        client.closeSession(client.changeApplicationPassword("bob", pw("pin"), pw("new-pin"), DEVICE));
        assertThrows(AuthenticationException.class, () -> client.openApplicationSession("bob", pw("pin"), DEVICE));
        assertTrue(client.openApplicationSession("bob", pw("new-pin"), DEVICE).isValid());
    }

    @Test
    public void lockUnlockExpireAndClose() throws Exception {
        enrollAndClose();
        SenseSession session = client.openSession("alice", pw("secret"), DEVICE);
        fireAlarm("ch.soltelin.sense.android.core.session.INACTIVITY_TIMER");
        assertTrue(session.isLocked());
        client.unlockSession(session);
        assertFalse(session.isLocked());
        fireAlarm("ch.soltelin.sense.android.core.session.SESSION_TIMER");
        assertFalse(session.isValid());

        // Opening and closing a session must leave the server's open-session count where it was.
        int open = server.getOpenSessionCount();
        client.closeSession(client.openSession("alice", pw("secret"), DEVICE));
        assertEquals(open, server.getOpenSessionCount());
    }

    @Test
    public void errorPaths() throws Exception {
        enrollAndClose();
        assertThrows(AuthenticationException.class, () -> client.openSession("alice", pw("wrong"), DEVICE));
        assertThrows(UserAlreadyEnrolledException.class,
                () -> client.enrollUser("alice", pw("secret"), pw("temporary"), DEVICE));

        server.getUser("alice").locked = true;
        assertThrows(AccountLockedException.class, () -> client.openSession("alice", pw("secret"), DEVICE));
        server.getUser("alice").locked = false;

        // With no service endpoints in the session context, opening fails with ServerException.
        server.getSessionContext().getServiceEndpoints().clear();
        assertThrows(ServerException.class, () -> client.openSession("alice", pw("secret"), DEVICE));

        // Once the server forgets the user, the open attempt reports disenrolment and the client
        // also drops the user from its local enrolled list.
        server.removeUser("alice");
        assertThrows(UserDisenrolledException.class, () -> client.openSession("alice", pw("secret"), DEVICE));
        assertTrue(client.getEnrolledUsers().isEmpty());
    }
}
