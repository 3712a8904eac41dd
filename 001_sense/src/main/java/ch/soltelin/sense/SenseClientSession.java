package ch.soltelin.sense;

import android.content.Context;
import android.os.Debug;

import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.SenseSessionService;
import ch.soltelin.sense.android.core.utils.SenseGoogleApiAvailabilityUtils;
import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.client.exception.UserAlreadyEnrolledException;
import ch.soltelin.sense.client.exception.UserDisenrolledException;
import ch.soltelin.sense.common.model.DeviceInformation;
import ch.soltelin.sense.common.model.ServiceEndpoint;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.sdk.SenseConnection;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SenseClientSession extends SenseSessionServiceImpl {
    private static final Logger log = LoggerFactory.getLogger(SenseClientSession.class);

    private final Context context;

    private final KeychainFileStore pushCallback;

    private String senderId = null;

    private final SenseSessionService sessionService;

    private static boolean keyStoreInitialized = false;


    public SenseClientSession(String applicationId, URL serverUrl, KeychainFileStore clientRequestHandlerFactory, Context appContext, Map<String, String> additionalHeaders, boolean checkCertForceUpdate, String push_senderId,
                              SenseSessionService sessionService) {
        super(applicationId, serverUrl, clientRequestHandlerFactory, checkCertForceUpdate, additionalHeaders);
        this.context = appContext;
        pushCallback = clientRequestHandlerFactory;
        this.senderId = push_senderId;
        this.sessionService = sessionService;

        // This is static and done once per process. The first context's assets and package name
        // configure the default HTTPS socket factory for every connection.
        initSslContext(appContext);
    }

    private synchronized static void initSslContext(Context appContext) {
        if (!keyStoreInitialized) {
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                InputStream keySteam = appContext.getAssets().open("resources.bin");
                // The package name is used as the password for both the PKCS12 store and its keys.
                ks.load(keySteam, appContext.getPackageName().toCharArray());
                keySteam.close();

                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, appContext.getPackageName().toCharArray());

                SSLContext sc = SSLContext.getInstance("TLS");
                // A null trust manager means the platform default trust store is used. Only the
                // client key manager is replaced.
                sc.init(kmf.getKeyManagers(), null, null);

                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | KeyManagementException | UnrecoverableKeyException e1) {
                // The default SSL socket factory stays in use
            }
            // The flag is set even when loading failed, so no later instance retries.
            keyStoreInitialized = true;
        }
    }

    @Override
    public SenseSession openSession(String username, char[] password, Collection<DeviceInformation> additionalFactors) throws AuthenticationException, IOException, ServerException, AccountLockedException,
            UserDisenrolledException, AccessDeniedException {

        checkDebugger();        
        // The debugger check runs before authentication, because a debugger attached earlier slows
        // it down.
        SenseSessionImpl session = (SenseSessionImpl) super.openSession(username, password, additionalFactors);

        return session;
    }

    @Override
    protected SenseSessionImpl createSession(byte[] sessionData, String username, KeychainStorage client) {
        return new AlarmSessionController(sessionData, username, client, context);
    }

    @Override
    public SenseSession enrollUser(String username, char[] password, char[] passwordConfirmation, Collection<DeviceInformation> additionalFactors) throws AuthenticationException, IOException, ServerException,
            AccountLockedException, UserDisenrolledException, AuthenticationException, AccessDeniedException, UserAlreadyEnrolledException {

        checkDebugger();
        SenseSessionImpl session = (SenseSessionImpl) super.enrollUser(username, password, passwordConfirmation, additionalFactors);
        return session;
    }

    @Override
    public SenseConnectionFactory getSenseConnectionFactory(String identityProvider, SenseSession session) {
        SenseSessionImpl senseSession = (SenseSessionImpl) session;

        // The first service endpoint of the session context is used. An empty endpoint list
        // throws.
        return new ServiceConnectionFactory(identityProvider, senseSession, ((ServiceEndpoint) senseSession.getContext().getServiceEndpoints().get(0)).getUrl(), headers, checkCertificateForceUpdate, sessionService);
    }

    @Override
    protected SenseConnectionFactory createConnectionFactory(SenseSessionImpl senseSession) {
        // Update traffic goes to the client's own server URL, not to a session endpoint.
        return new ServiceConnectionFactory("ClientUpdateService", senseSession, url, headers, checkCertificateForceUpdate, sessionService);
    }

    private void checkDebugger() {
        // Warn the developer about attaching debugger too early
        if (Debug.isDebuggerConnected()) {
            Sense.getLogger().warn("Attaching the debugger before authentication will considerably slow it down");
        }
    }

    public void registerPush(SenseSessionImpl session) throws AccessDeniedException {
        // Every skip condition is logged inside canRegisterPush. A skip returns without error.
        if (canRegisterPush(session)) {

            String gcmRegId;

            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                // A blocking network call, so this must not run on the main thread. An IOException
                // here skips registration entirely.
                gcmRegId = gcm.register(new String[] { senderId });

                try {
                    // Send the token to the Sense server
                    SenseConnection conn = this.getSenseConnectionFactory("ch.soltelin.sense.services.push", session).openConnection("register");
                    StreamTransportModule dou = new DelegatingStreamTransport();
                    // The output stream of conn is wrapped before the token is written. The
                    // streams are closed in this order so the request is sent before the response
                    // is read.
                    dou.transfer(null, conn.getOutputStream());
                    dou.writeCharsArgument(gcmRegId);
                    dou.close();
                    conn.getOutputStream().close();
                    conn.getInputStream().close();

                    // The registration id is stored only after the server has accepted it.
                    pushCallback.storePushRegId(gcmRegId);
                } catch (IOException e) {
                    // Check if it's an access denied exception
                    if (e.getCause() instanceof AccessDeniedException) {
                        // Access was denied by the server, so close the session
                        session.close();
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

    private boolean canRegisterPush(SenseSessionImpl session) {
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
