/*
 * Adapts the shared session service to Android: sessions become AndroidSession objects whose
 * timers are alarms, connection factories carry the device location tracker, and push registration
 * goes through Google Cloud Messaging. openSession and enrollUser only add a debugger warning
 * before delegating to the base class. createSession decides per session whether its life also
 * depends on the single sign-on store. registerPush needs an open session, because the token is
 * sent over that session's push service connection.
 */
package ch.soltelin.sense;

import android.content.Context;
import android.os.Debug;

import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.utils.SenseGoogleApiAvailabilityUtils;
import ch.soltelin.sense.android.core.utils.exception.LocationException;
import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.client.exception.UserAlreadyEnrolledException;
import ch.soltelin.sense.client.exception.UserDisenrolledException;
import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.model.DeviceInformation;
import ch.soltelin.sense.common.model.ServiceEndpoint;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.sdk.SenseConnection;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

public class SenseClient extends SenseSessionServiceImpl {
    private static final Logger log = LoggerFactory.getLogger(SenseClient.class);

    private final Context context;

    private final KeychainFileStorage pushCallback;

    private String senderId = null;

    private LocationTracker locationTracker;

    /**
     * The same KeychainFileStorage is handed to the base class and kept as pushCallback, which
     * stores the registration id after a successful registerPush. A null or empty push_senderId
     * disables push registration.
     */
    public SenseClient(String applicationId, URL serverUrl, KeychainFileStorage clientRequestHandlerFactory, Context appContext, Map<String, String> additionalHeaders, String push_senderId,
                       OtpStorage otpStorage) {
        super(applicationId, serverUrl, clientRequestHandlerFactory, additionalHeaders, otpStorage, new SsoFlagStore(appContext));
        this.context = appContext;
        pushCallback = clientRequestHandlerFactory;
        this.senderId = push_senderId;
    }

    @Override
    public SenseSession openSession(String username, char[] password, Collection<DeviceInformation> additionalFactors) throws AuthenticationException, IOException, ServerException, AccountLockedException,
            UserDisenrolledException, AccessDeniedException {

        // Only logs a warning; authentication proceeds even with a debugger attached.
        checkDebugger();        
        SenseSession session = super.openSession(username, password, additionalFactors);

        return session;
    }

    @Override
    protected SessionManager createSession(byte[] sessionData, String sessionId, String username, boolean storeOtp) {
        // Without storeOtp the session is a plain AndroidSession whose alarms run on their own.
        if (!storeOtp) {
            return new AndroidSession(sessionData, sessionId, username, context);
        }
        // As in the base class, the session's life is tied to the single sign-on OTP store.
        return new AndroidSession(sessionData, sessionId, username, context) {
            @Override
            public void updateSessionInactivityTimer() {
                // Before rearming the alarm, asks the base class to extend the timeout; if
                // extendSessionTimeout returns false the session is closed instead and no new
                // alarm is set.
                if (extendSessionTimeout(this)) {
                    super.updateSessionInactivityTimer();
                } else {
                    close();
                }
            }

            @Override
            public boolean isValid() {
                // isValid and isLocked each close the session first when isSessionAlive reports it
                // dead, then report the state as it stands after that close.
                if (!isSessionAlive(this))
                    close();
                return super.isValid();
            }

            @Override
            public boolean isLocked() {
                if (!isSessionAlive(this))
                    close();
                return super.isLocked();
            }

            @Override
            public void close() {
                // Invalidates the session in the store before the AndroidSession close, which
                // calls the base close and then cancels all three alarms and unregisters their
                // receivers.
                invalidateSession(this);
                super.close();
            }
        };
    }

    /**
     * Starts the location updates that a session whose context requires the location needs.
     */
    @Override
    protected void checkLocationAvailable() throws AccessDeniedException {
        // The tracker is created once and reused by every later session and connection factory;
        // startLocationUpdates still runs on each call.
        if (locationTracker == null) {
            locationTracker = new LocationTracker(context);
        }
        try {
            locationTracker.startLocationUpdates();
        } catch (LocationException e) {
            // Maps a location failure to access denial with reason LOCATION_REQUIRED, keeping the
            // original exception as cause and its message.
            throw new AccessDeniedException(e.getMessage(), AccessDeniedReason.LOCATION_REQUIRED, e);
        }
    }

    /**
     * @return the tracker of the device location, null until a session required it
     */
    public LocationTracker getLocationTracker() {
        return locationTracker;
    }

    @Override
    public SenseSession enrollUser(String username, char[] password, char[] passwordConfirmation, Collection<DeviceInformation> additionalFactors) throws AuthenticationException, IOException, ServerException,
            AccountLockedException, UserDisenrolledException, AuthenticationException, AccessDeniedException, UserAlreadyEnrolledException {

        checkDebugger();
        SenseSession session = super.enrollUser(username, password, passwordConfirmation, additionalFactors);
        return session;
    }

    @Override
    public SenseConnectionFactory getSenseConnectionFactory(String identityProvider, SenseSession session) {
        // Requires a SessionManager, as this class's sessions are; the connection targets the URL
        // of the first service endpoint in the session context, so that list must not be empty.
        // The location tracker may still be null here.
        SessionManager senseSession = (SessionManager) session;

        return new ServiceConnectionFactory(identityProvider, senseSession, ((ServiceEndpoint) senseSession.getContext().getServiceEndpoints().get(0)).getUrl(), extraHeaders, locationTracker);
    }

    @Override
    protected SenseConnectionFactory createUpdateConnectionFactory(SessionManager senseSession) {
        // Update connections use the fixed provider name ClientUpdateService and the base
        // serviceUrl rather than a session endpoint.
        return new ServiceConnectionFactory("ClientUpdateService", senseSession, serviceUrl, extraHeaders, locationTracker);
    }

    private void checkDebugger() {
        // Warn the developer about attaching debugger too early
        if (Debug.isDebuggerConnected()) {
            Sense.getLogger().warn("Attaching the debugger before authentication will considerably slow it down");
        }
    }

    public void registerPush(SessionManager session) throws AccessDeniedException {
        // Does nothing when canRegisterPush rejects the setup.
        if (canRegisterPush(session)) {

            String gcmRegId;

            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                // Blocking call to GCM; an IOException here is only logged and nothing is sent to
                // the server.
                gcmRegId = gcm.register(new String[] { senderId });

                try {
                    // Send the token to the Sense server
                    SenseConnection conn = this.getSenseConnectionFactory("ch.soltelin.sense.services.push", session).openConnection("register");
                    // Writes the registration id as one string argument, then closes the output
                    // and the input so the request completes and its response is consumed.
                    StreamTransportModule transport = new DelegatingStreamTransport();
                    transport.transfer(null, conn.getOutputStream());
                    transport.writeCharsArgument(gcmRegId);
                    transport.close();
                    conn.getOutputStream().close();
                    conn.getInputStream().close();

                    // The id is stored only after the server exchange finished without an
                    // IOException.
                    pushCallback.storePushRegId(gcmRegId);
                } catch (IOException e) {
                    // Check if it's an access denied exception
                    if (e.getCause() instanceof AccessDeniedException) {
                        // Access was denied by the server, so close the session
                        session.close();
                        // A server denial carried as the IOException cause closes the session and
                        // reaches the caller; any other IOException is logged and the id stays
                        // unstored.
                        throw (AccessDeniedException) e.getCause();
                    } else {
                        log.error("Could not register token to the Sense server");
                    }
                }
            } catch (IOException e) {
                log.warn("Cannot register for push", e);                
            }
        }
    }

    /**
     * Checks run in order and the first failure logs and returns false: GCM library present,
     * sender id set, push enabled by the server in the session context, then Google Play services
     * usable on this device. For example, an empty senderId stops at the second check even if the
     * server enables push.
     */
    private boolean canRegisterPush(SessionManager session) {
        // Check the Google Play services availability
        if (!SenseGoogleApiAvailabilityUtils.isGoogleCloudMessagingAvailable()) {
            log.warn("Google Play services API is missing.");
            return false;
        }
		// Check if sender id is set
        if (senderId == null || senderId.isEmpty()) {
            log.warn("Push is not properly configured, registration will not be done.");
            return false;
        }
		// Check if server enabled push notifications
        if (!session.getContext().isPushNotificationsEnabled()) {
            log.info("Push notifications are disabled by server config.");
            return false;
        }
        // check if device has GCM available and enabled
        if (!SenseGoogleApiAvailabilityUtils.isGooglePlayServicesAvailable(context)) {
            log.info("Google Play services not available or disabled.");
            return false;
        }
        return true;
    }
}
