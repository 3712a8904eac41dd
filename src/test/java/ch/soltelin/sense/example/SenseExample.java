/*
 * Drives the SDK's asynchronous API from the single test thread. Each step starts an operation,
 * then waitFor runs the tasks queued on Robolectric's main looper and polls until a callback or a
 * state change shows up. The stub server, the hand-built SenseSessionService and the bound
 * SessionService proxy live for the whole run method, so the steps depend on their order: bind
 * before any login, enroll before opening a session, and close the enrollment session before the
 * second login. Results are printed, not asserted, so a timed-out step shows up as "failed" or
 * "not connected" in the output.
 */
package ch.soltelin.sense.example;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.SenseSessionService;
import ch.soltelin.sense.android.core.service.context.SenseContext;
import ch.soltelin.sense.sdk.SenseConnection;
import ch.soltelin.sense.server.SenseServerStub;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * An Android app's use of the SDK, run under Robolectric against the Sense server stand-in:
 * bind, enroll, open a session, call a service, keep an encrypted file, close and unbind.
 * Run it with: mvn -B -q test -Dtest=SenseExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SenseExample {

    /**
     * Polls up to 3000 times with a 20 ms sleep each, about 60 seconds plus idle time. It returns
     * silently when the condition never holds, so callers then find a null or stale value instead
     * of an exception.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            // Idling runs the tasks posted to the main looper. Without it, anything delivered
            // there would stay queued while this thread sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Logs in with the call given and waits for its outcome. */
    private static Sense.SenseServices login(String step, java.util.function.Consumer<Sense.SenseSessionEstablishmentListener> call)
            throws InterruptedException {
        // Holds the SenseServices on success or the Throwable on failure. Null means no outcome
        // yet, which is the state waitFor polls on.
        AtomicReference<Object> outcome = new AtomicReference<>();
        call.accept(new Sense.SenseSessionEstablishmentListener() {
            public void onLoginSuccessful(Sense.SenseServices services) { outcome.set(services); }
            public void onLoginFailed(Throwable t) { outcome.set(t); }
            // These notices don't end a login, so they leave the outcome unset and the wait goes
            // on.
            public void onUpdateAvailable(String description) { }
            public void onApplicationUpToDate() { }
            public void onPasswordAboutToExpire(Date expirationDate) { }
        });
        waitFor(() -> outcome.get() != null);
        System.out.println(step + ": " + (outcome.get() instanceof Sense.SenseServices ? "logged in" : "failed, " + outcome.get()));
        // A timed-out wait leaves the reference null, and null is then returned.
        return (Sense.SenseServices) outcome.get();
    }

    @Test
    public void run() throws Exception {
        try (SenseServerStub server = new SenseServerStub()) {
            // The stub keys the enrollment exchange on the temporary password and checks the
            // enterprise password in authenticateUser.
            server.addUser("alice", "enterprise-password", "temporary-password");
            // Set before any login, because the stub serializes this shared context into each
            // getSessionContextSettings answer.
            server.getSessionContext().setLocalStorageEnabled(true);
            // Registered under the application alone, so any notes-app operation without its own
            // entry reaches this handler. For the payload "a note" it answers "hello alice, you
            // sent: a note".
            server.addService("notes-app", null, (user, context, payload) ->
                    ("hello " + user + ", you sent: " + new String(payload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            System.out.println("Sense server stand-in: " + server.getUrl());

            // the host's part: a debuggable app whose service binder the platform hands out
            Application app = RuntimeEnvironment.getApplication();
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            // setupService creates the service through its lifecycle. The binder returned by
            // onBind(null) is registered below as the answer to the SDK's bind intent.
            SenseSessionService service = Robolectric.setupService(SenseSessionService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(SenseSessionService.createServiceIntent(app),
                    new ComponentName(app, SenseSessionService.class), service.onBind(null));

            Properties properties = new Properties();
            // sec-server-url points the SDK at the stub's /sense endpoint. application-ref names
            // the application the greet connection below is routed under, which is the notes-app
            // entry registered above.
            properties.setProperty("sec-server-url", server.getUrl().toString());
            properties.setProperty("application-ref", "notes-app");
            AtomicReference<Sense.SessionService> bound = new AtomicReference<>();
            Sense.bind(app, new Sense.SessionServiceLifecycleListener() {
                public void onServiceConnected(Sense.SessionService sessionService) { bound.set(sessionService); }
                public void onServiceDisconnected() { System.out.println("unbind: service disconnected"); }
            }, properties);
            // The proxy only exists once onServiceConnected has fired. If the wait times out,
            // sessions stays null and the enroll call below throws a NullPointerException.
            waitFor(() -> bound.get() != null);
            Sense.SessionService sessions = bound.get();
            System.out.println("bind: " + (sessions != null ? "connected" : "not connected"));

            // Enrollment reports through the same login listener, and its session is closed before
            // the regular login.
            login("enroll alice", listener -> sessions.enrollUser("alice", "enterprise-password".toCharArray(), "temporary-password".toCharArray(), listener));
            sessions.closeSession();
            // Polls the service side until the enrollment session is gone, so the next openSession
            // starts without a session.
            waitFor(() -> service.getSession() == null);
            Sense.SenseServices services = login("open session", listener -> sessions.openSession("alice", "enterprise-password".toCharArray(), listener));
            System.out.println("session valid: " + sessions.isSessionValid());

            // The stub has no notes-app/greet entry, so it falls back to the notes-app handler for
            // this operation.
            SenseConnection connection = services.getSenseConnectionFactory().openConnection("greet");
            // The output is closed before getInputStream is called, so the handler gets the whole
            // payload "a note" before the answer is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write("a note".getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("service answer: " + read(connection.getInputStream()));

            SenseContext storage = services.getSenseContext();
            try (OutputStream out = storage.openFileOutput("diary.txt", Context.MODE_PRIVATE)) {
                out.write("encrypted on disk".getBytes(StandardCharsets.UTF_8));
            }
            // Reading back through the same session context is expected to print "encrypted on
            // disk".
            System.out.println("encrypted file read back: " + read(storage.openFileInput("diary.txt")));

            sessions.closeSession();
            // Waits for the close to show through isSessionValid before unbinding and destroying
            // the service.
            waitFor(() -> !sessions.isSessionValid());
            System.out.println("close session: valid = " + sessions.isSessionValid());
            Sense.unbind(app);
            // The service was set up by hand through Robolectric, so it is destroyed by hand too.
            // The try block then closes the stub server.
            service.onDestroy();
        }
    }

    /**
     * Closes the given stream even when reading fails, and decodes all of its bytes as UTF-8. Used
     * for both the service answer and the stored file.
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
