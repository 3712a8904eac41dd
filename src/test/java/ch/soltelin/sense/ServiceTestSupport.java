/*
 * Sets up each service test: a debuggable application, a test server with one user and local
 * storage enabled, a SenseSessionService whose binder Robolectric delivers for the service intent,
 * and bind properties carrying the server URL. Service callbacks arrive asynchronously, so await
 * polls the main looper against a deadline. Login records each callback, and success or failure
 * turn that record into a result or an assertion error. After each test the service is unbound and
 * destroyed if still bound, and the server is closed.
 */
package ch.soltelin.sense;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import ch.soltelin.sense.android.core.push.SenseNotificationListener;
import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.SenseSessionService;
import ch.soltelin.sense.server.SenseServerStub;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the service tests: a debuggable application whose service binder is
 * registered, the server stand-in, and waiting for the asynchronous callbacks.
 */
public abstract class ServiceTestSupport {

    protected Application app;
    protected SenseServerStub server;
    protected SenseSessionService service;
    protected Properties properties;
    /**
     * Set by bind and cleared by unbind; teardown unbinds only while it is set, since Sense.unbind
     * throws IllegalStateException when nothing is bound.
     */
    private boolean bound;

    /** Records the callbacks of one session establishment. */
    protected static class Login implements Sense.SenseSessionEstablishmentListener {
        Sense.SenseServices services;
        Throwable failure;
        String update;
        boolean upToDate;
        Date expiration;

        @Override
        public void onLoginSuccessful(Sense.SenseServices senseServices) {
            services = senseServices;
        }

        @Override
        public void onLoginFailed(Throwable t) {
            failure = t;
        }

        @Override
        public void onUpdateAvailable(String description) {
            update = description;
        }

        @Override
        public void onApplicationUpToDate() {
            upToDate = true;
        }

        @Override
        public void onPasswordAboutToExpire(Date expirationDate) {
            expiration = expirationDate;
        }
    }

    @Before
    public void startServerAndService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Marked debuggable so the rooted-device check lets logins through on the emulated build;
        // the rooted-device test clears the flag itself.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        server = new SenseServerStub();
        server.addUser("alice", "secret", "temporary");
        server.getSessionContext().setLocalStorageEnabled(true);
        startService();
        properties = new Properties();
        properties.setProperty("sec-server-url", server.getUrl().toString());
    }

    /** Creates the service and registers its binder, as the platform would. */
    protected void startService() {
        // Maps the service intent to this instance's binder so Sense.bind connects to it; the
        // serverless test calls this again to replace a destroyed service.
        service = Robolectric.setupService(SenseSessionService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(SenseSessionService.createServiceIntent(app),
                new ComponentName(app, SenseSessionService.class), service.onBind(null));
    }

    @After
    public void stopServerAndService() {
        if (bound) {
            Sense.unbind(app);
            service.onDestroy();
        }
        server.close();
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    protected static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Multiplies as long, so 60 seconds gives a deadline 60000 ms away with no int overflow.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs callbacks posted to the main thread; the short sleep gives worker
            // threads time between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks the condition once more after the deadline, so a timeout fails with the message
        // and a condition met on the last poll passes.
        assertTrue("condition not reached in " + seconds + " s", condition.getAsBoolean());
    }

    protected Sense.SessionService bind(Properties bindProperties) throws InterruptedException {
        return bind(bindProperties, null);
    }

    protected Sense.SessionService bind(Properties bindProperties, SenseNotificationListener notifications)
            throws InterruptedException {
        AtomicReference<Sense.SessionService> connected = new AtomicReference<>();
        Sense.bind(app, new Sense.SessionServiceLifecycleListener() {
            @Override
            public void onServiceConnected(Sense.SessionService sessionService) {
                connected.set(sessionService);
            }

            @Override
            public void onServiceDisconnected() {
            }
        }, notifications, bindProperties);
        // Set before waiting, so teardown still unbinds if the connection wait fails.
        bound = true;
        await(() -> connected.get() != null, 5);
        return connected.get();
    }

    protected void unbind() {
        Sense.unbind(app);
        bound = false;
    }

    protected static Login await(Login login) throws InterruptedException {
        await(() -> login.services != null || login.failure != null, 60);
        return login;
    }

    protected static Sense.SenseServices success(Login login) throws InterruptedException {
        await(login);
        // Rethrows the reported failure as the cause, so the original exception appears in the
        // test report.
        if (login.failure != null) {
            throw new AssertionError("login failed", login.failure);
        }
        return login.services;
    }

    protected static Throwable failure(Login login) throws InterruptedException {
        await(login);
        assertTrue("login succeeded", login.failure != null);
        return login.failure;
    }

    protected static char[] pw(String password) {
        return password.toCharArray();
    }
}
