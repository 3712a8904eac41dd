package ch.soltelin.sense;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.client.api.SenseSessionService;
import ch.soltelin.sense.client.exception.PasswordNotChangedException;
import ch.soltelin.sense.client.exception.UserAlreadyEnrolledException;
import ch.soltelin.sense.client.exception.UserDisenrolledException;
import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.model.DeviceInformation;
import ch.soltelin.sense.common.model.OperatingSystem;
import ch.soltelin.sense.common.model.ServiceEndpoint;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;
import ch.soltelin.sense.sdk.SenseConnection;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class SenseSessionServiceImpl implements SenseSessionService {

	private final Logger log = Logging.getLogger(SenseSessionServiceImpl.class);
	protected final URL url;
	private KeychainStorage keychain;
	protected final boolean useTls;
	protected final Map<String, String> headers;
	private final String applicationId;

	public SenseSessionServiceImpl(String applicationId, URL url, KeychainStorage keychain, boolean useTls, Map<String, String> headers) {
		this.applicationId = applicationId;
		this.url = url;
		this.keychain = keychain;
		this.useTls = useTls;
		this.headers = headers == null ? Collections.<String, String> emptyMap() : headers;
	}

	@Override
	public SenseSession openSession(String username, Collection<DeviceInformation> deviceInformation) throws AuthenticationException,
			IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException {

		return openSession(username, null, deviceInformation);
	}

	@Override
	public SenseSession openSession(String username, char[] password, Collection<DeviceInformation> deviceInformation)
			throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException,
			AccessDeniedException {

		byte[] sharedKey;
		SenseSessionImpl session;
		String sessionId;
		byte[] sessionKey;
		try {
			keychain.ensureInitialized();
			sharedKey = keychain.deriveKey(username, password);
			session = openStoredSession(username, sharedKey);
			keychain = session.getStore();
			sessionId = session.getUsername();
			sessionKey = session.getSessionKey();
			int status = authenticate(sessionId, sessionKey, password, deviceInformation);
			// status 14: the server requests a new shared key
			if (status == 14) {
				SharedKeyEstablishment ske = new SharedKeyEstablishment(sessionId, sessionKey, username, keychain.getDeviceId().toString());
				ske.send(openConnection2(url));
				if (ske.getKeyUpdateRequired()) {
					keychain.replaceProtectedSharedKey(username, sharedKey, ske.getSharedKey());
				} else {
					keychain.replaceSharedKey(username, ske.getSharedKey());
				}
			}
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		} catch (SessionException e) {
			throw new IllegalStateException(e);
		} finally {
			// The password array is zeroed even on failure, so callers must not reuse it after
			// this call.
			if (password != null)
				Arrays.fill(password, '\0');
		}

		// Runs after the password is wiped; the context request and offline storage use the
		// derived shared key, not the password.
		finishSession(session, deviceInformation, username, sharedKey);

		keychain.markLoggedIn(username);

		return session;
	}

	@Override
	public SenseSession openOfflineSession(String username, char[] password) throws AuthenticationException, AccountLockedException,
			AccessDeniedException {

		try {
			byte[] sharedKey = keychain.deriveKey(username, password);
			KeychainStorage.OfflineData store = keychain.readOfflineData(username, sharedKey);
			// An offline session has no session key or id, so no server calls can be made with it;
			// validity comes from locally stored offline data.
			SenseSessionImpl session = createSession(null, null, keychain);
			session.setValid(true);
			session.setOffline(true);
			session.setStorageKey(store.getStorageKey());
			session.setContext(store.getContext());
			session.updateOfflineActivityTimer(store.getOfflineTimeout());
			return session;
		} finally {
			// Blanks the password with spaces; a null password fails here with
			// NullPointerException.
			Arrays.fill(password, ' ');
		}
	}

	@Override
	public SenseSession enrollApplication(String applicationPassword, char[] password, Collection<DeviceInformation> deviceInformation)
			throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException,
			AccessDeniedException, UserAlreadyEnrolledException {

		// An application password enrolls with a null user password, so authenticate identifies
		// the application instead of checking a password.
		return enrollUser(applicationPassword, null, password, deviceInformation);
	}

	@Override
	public SenseSession enrollUser(String user, char[] userPassword, char[] enrollmentPassword,
			Collection<DeviceInformation> deviceInformation) throws AuthenticationException, IOException, ServerException, AccountLockedException,
			UserDisenrolledException, AccessDeniedException, UserAlreadyEnrolledException {

		try {
			keychain.ensureInitialized();
			// Fails before any network request if the user already has a shared key on this
			// device.
			checkNotEnrolled(user);

			EnrollmentKeyEstablishment eke = new EnrollmentKeyEstablishment(user, enrollmentPassword);
			eke.send(openConnection2(url));

			SenseSessionImpl session = createSession(eke.getSessionKey(), eke.getSessionId(), keychain);
			String deviceId = keychain.getDeviceId().toString();

			String sessionId = session.getUsername();
			byte[] sessionKey = session.getSessionKey();
			authenticate(sessionId, sessionKey, userPassword, deviceInformation);

			new DeviceRegistration(sessionId, sessionKey, deviceId, getOperatingSystem(deviceInformation)).send(openConnection2(url));

			SharedKeyEstablishment ske = new SharedKeyEstablishment(sessionId, sessionKey, user, deviceId);
			ske.send(openConnection2(url));
			// The shared key is derived after the server exchanges so it can protect the new key
			// in the keychain and be passed to the offline data store.
			byte[] sharedKey = keychain.deriveKey(user, userPassword);

			if (ske.getKeyUpdateRequired()) {
				keychain.addProtectedSharedKey(user, sharedKey, ske.getSharedKey());
			} else {
				keychain.addSharedKey(user, ske.getSharedKey());
			}

			finishSession(session, deviceInformation, user, sharedKey);
			return session;
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		} catch (SessionException e) {
			// A session error during enrollment is reported as a failed authentication.
			throw new AuthenticationException();
		} finally {
			if (userPassword != null)
				Arrays.fill(userPassword, '\0');
			if (enrollmentPassword != null)
				Arrays.fill(enrollmentPassword, '\0');
		}
	}

	private void checkNotEnrolled(String user) throws UserAlreadyEnrolledException, IOException {
		if (keychain.getEnrolledUsers().contains(user)) {
			throw new UserAlreadyEnrolledException();
		}
	}

	/**
	 * Takes the first SystemName entry; its value must match an OperatingSystem constant exactly,
	 * e.g. a value with different case is rejected as an untrusted device.
	 */
	private OperatingSystem getOperatingSystem(Collection<DeviceInformation> di) throws AccessDeniedException {
		for (DeviceInformation dx : di) {
			DeviceInformation.Name name = dx.getName();
			if (DeviceInformation.Name.SystemName.equals(name)) {
				String value = dx.getValue();
				if (value == null)
					throw new AccessDeniedException("Device info value for \"SystemName\" cannot be null",
							AccessDeniedReason.UNTRUSTED_DEVICE);
				try {
					return Enum.valueOf(OperatingSystem.class, value);
				} catch (IllegalArgumentException e) {
					throw new AccessDeniedException("Unsupported operating system: \"" + value + "\"", AccessDeniedReason.UNTRUSTED_DEVICE, e);
				}
			}
		}
		throw new AccessDeniedException("Missing device info \"SystemName\"", AccessDeniedReason.UNTRUSTED_DEVICE);
	}

	@Override
	public SenseSession changeEnterprisePassword(String user, char[] previousPassword, char[] newPassword,
			Collection<DeviceInformation> deviceInformation)
			throws IOException, ServerException, PasswordNotChangedException, AuthenticationException, AccountLockedException,
			UserDisenrolledException, AccessDeniedException {

		try {
			byte[] sharedKey = keychain.deriveKey(user, previousPassword);

			// First tries the old password: status 0 or 14 means it still works on the server, so
			// the password was not changed there and the call stops.
			SenseSessionImpl stm = openStoredSession(user, sharedKey);
			try {
				int status = authenticate(stm.getUsername(), stm.getSessionKey(), previousPassword, null);
				if (status == 0 || status == 14) {
					stm.close();
					throw new PasswordNotChangedException();
				}
			} catch (AuthenticationException idp) {
			}

			// A new key exchange is needed because the first session was used for the failed
			// attempt.
			stm = openStoredSession(user, sharedKey);

			int status = authenticate(stm.getUsername(), stm.getSessionKey(), newPassword, null);
			if (status == 0) {
				// On status 0 the existing shared key is read with the old derived key and
				// re-protected under the new password.
				byte[] newSharedKey = keychain.readProtectedSharedKey(user, sharedKey);
				keychain.changePassword(user, previousPassword, newPassword, newSharedKey);
			} else if (status == 14) {
				try {
					SharedKeyEstablishment ske = new SharedKeyEstablishment(stm.getUsername(), stm.getSessionKey(), user, keychain.getDeviceId().toString());
					ske.send(openConnection2(url));
					if (ske.getKeyUpdateRequired()) {
						keychain.changePassword(user, previousPassword, newPassword, ske.getSharedKey());
					} else {
						keychain.replaceSharedKey(user, ske.getSharedKey());
					}
				} catch (InvalidKeyException e) {
					throw new IllegalStateException(e);
				} catch (InvalidAlgorithmParameterException e) {
					throw new IllegalStateException(e);
				} catch (AccessDeniedException e) {
					throw new IllegalStateException(e);
				} catch (SessionException e) {
					throw new IllegalStateException(e);
				}
			}

			// The context step and offline data use a key derived from the new password so a later
			// offline login with it can read them.
			byte[] newSharedKey = keychain.deriveKey(user, newPassword);
			finishSession(stm, deviceInformation, user, newSharedKey);

			return stm;
		} finally {
			// Both arrays are zeroed on every path; null arrays throw here.
			Arrays.fill(previousPassword, '\0');
			Arrays.fill(newPassword, '\0');
		}
	}

	private SenseSessionImpl openStoredSession(String user, byte[] sharedKey) throws AuthenticationException,
			AccountLockedException, UserDisenrolledException, IOException, ServerException, AccessDeniedException {

		String sessionId;
		byte[] sessionKey;
		try {
			byte[] key;
			// Protected keys need the password-derived key; unprotected keys are read directly.
			if (keychain.isProtected(user)) {
				key = keychain.readProtectedSharedKey(user, sharedKey);
			} else {
				key = keychain.readSharedKey(user);
			}
			if (key == null || key.length == 0) {
				throw new AuthenticationException("No preshared key for user has been found, user is not enrolled");
			}

			String deviceId = keychain.getDeviceId().toString();
			KeyEstablishment ke;

			try {
				ke = new KeyEstablishment(user, deviceId, key);
			} catch (InvalidKeyException e) {
				throw new IllegalArgumentException("Invalid shared key in keychain", e);
			}
			ke.send(openConnection2(url));

			sessionKey = ke.getSessionKey();
			sessionId = ke.getSessionId();
		} catch (AccountLockedException aex) {
			keychain.deleteOfflineData(user);
			throw aex;
		} catch (SessionException e) {
			keychain.removeUser(user);
			throw new UserDisenrolledException();
		}

		return createSession(sessionKey, sessionId, keychain);
	}

	protected SenseSessionImpl createSession(byte[] sessionKey, String sessionId, KeychainStorage keychain) {
		return new SenseSessionImpl(sessionKey, sessionId, keychain);
	}

	private int authenticate(String sessionId, byte[] sessionKey, char[] password, Collection<DeviceInformation> deviceInformation)
			throws IOException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {

		try {
			FormalKeyVerification fkv;
			// A null password switches to application identification, which requires a SystemName
			// entry in the device information.
			if (password != null) {
				fkv = new FormalKeyVerification(sessionId, sessionKey, password);
			} else {
				fkv = new ApplicationIdentification(sessionId, sessionKey, applicationId, getOperatingSystem(deviceInformation));
			}
			fkv.send(openConnection2(url));
			return fkv.getStatus();
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalArgumentException(e);
		} catch (SessionException e) {
			throw new IllegalStateException(e);
		}
	}

	private void finishSession(SenseSessionImpl session, Collection<DeviceInformation> deviceInformation, String applicationPassword,
			byte[] sharedKey) throws IOException, ServerException, AccessDeniedException {
		try {
			SessionContextSettings scs = new SessionContextSettings(session.getUsername(), session.getSessionKey(), applicationId,
					deviceInformation);
			scs.send(openConnection2(url));

			SessionContext ctx = scs.getContext();

			// The first service endpoint is later used for the connection factory, so an empty
			// list is rejected here.
			if (ctx.getServiceEndpoints() == null || ctx.getServiceEndpoints().isEmpty()) {
				throw new ServerException("No proxy URL received from the server");
			}
			session.setContext(ctx);

			session.setValid(true);

			session.setOffline(false);
			if (ctx.isLocalStorageEnabled()) {
				KeyRetrieval kr = new KeyRetrieval(session.getUsername(), session.getSessionKey());
				kr.send(openConnection2(url));
				// The flag is named invalid, yet in that case both primary and secondary keys are
				// kept; otherwise only the primary key.
				if (kr.isInvalid()) {
					session.setStorageKey(kr.getPrimaryKey());
					session.setOfflineKey(kr.getSecondaryKey());
				} else {
					session.setStorageKey(kr.getPrimaryKey());
				}
				// Offline data is written or removed only when local storage is enabled; with it
				// disabled, existing offline data is left untouched.
				if (ctx.isOfflineAccessEnabled()) {
					byte[] storageKey = session.getStorageKey();

					keychain.storeOfflineData(applicationPassword, sharedKey, ctx, storageKey);
				} else {
					keychain.deleteOfflineData(applicationPassword);
				}
			}

			session.initConnection(getSenseConnectionFactory("ch.soltelin.sense.services.proxy", session));
		} catch (SessionException e) {
			throw new IllegalStateException(e);
		} catch (AuthenticationException e) {
			throw new IllegalStateException(e);
		} catch (AccountLockedException e) {
			throw new IllegalStateException(e);
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		}
	}

	public void renewKey(SenseSessionImpl session) throws ServerException, IOException {
		try {
			KeyAckRetrieval kr = new KeyAckRetrieval(session.getUsername(), session.getSessionKey());
			kr.send(openConnection2(url));
			if (!kr.isValid()) {
				throw new ServerException("server error during key renewal");
			}
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		} catch (SessionException e) {
			throw new IllegalStateException(e);
		} catch (AuthenticationException e) {
			throw new IllegalStateException(e);
		} catch (AccountLockedException e) {
			throw new IllegalStateException(e);
		} catch (AccessDeniedException e) {
			throw new IllegalStateException(e);
		}

	}

	/**
	 * Every request is a POST with the configured headers; the custom socket factory applies only
	 * to https URLs when useTls is set.
	 */
	protected URLConnection openConnection2(URL url) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		((HttpURLConnection) conn).setRequestMethod("POST");
		for (Map.Entry<String, String> h : headers.entrySet()) {
			conn.setRequestProperty(h.getKey(), h.getValue());
		}

		if ("https".equals(url.getProtocol()) && useTls) {
			HttpsURLConnection tsConn = (HttpsURLConnection) conn;
			tsConn.setSSLSocketFactory(TrustManagers.createSocketFactory());
		}
		return conn;
	}

	@Override
	public void testServerReachability() throws IOException {
		URL senseServiceEndpoint = url;
		checkReachability(senseServiceEndpoint);
	}

	private void checkReachability(URL senseServiceEndpoint) throws IOException {
		URLConnection conn = openConnection2(senseServiceEndpoint);
		((HttpURLConnection) conn).setDoOutput(false);
		((HttpURLConnection) conn).setRequestMethod("GET");
		int status = ((HttpURLConnection) conn).getResponseCode();
		byte[] data = StreamUtils.readFully(conn.getInputStream());

		// A reachable server must answer HTTP 200 with exactly one zero byte; anything else
		// becomes an IOException carrying the status and first byte.
		if (status != HttpURLConnection.HTTP_OK || data == null || data.length != 1 || data[0] != 0) {
			String s = "Server is reachable, but did not answer correctly" + " - status code: " + status;
			if (data != null && data.length >= 1) {
				s += ", response data length: " + data.length + ", response data first byte: " + Integer.toHexString(data[0]);
			}
			throw new IOException(s);
		}
	}

	@Override
	public void closeSession(SenseSession session) {
		String errMsg = "Could not send the logout request";
		try {
			SenseSessionImpl sessionImpl = (SenseSessionImpl) session;
			// A session already closed has no username or key, so no logout is sent; the finally
			// block still calls close.
			if (sessionImpl.getUsername() == null || sessionImpl.getSessionKey() == null) {
				return;
			}
			Logout logout = new Logout(sessionImpl.getUsername(), sessionImpl.getSessionKey());
			logout.send(openConnection2(url));
		} catch (IOException e) {
			log.debug(errMsg, e);
		} catch (AccessDeniedException e) {
			log.debug(errMsg, e);
		} catch (SessionException e) {
			log.debug(errMsg, e);
		} catch (AuthenticationException e) {
			log.debug(errMsg, e);
		} catch (ServerException e) {
			log.debug(errMsg, e);
		} catch (AccountLockedException e) {
			log.debug(errMsg, e);
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	@Override
	public SenseConnectionFactory getSenseConnectionFactory(final String namespace, final SenseSession session) {
		SenseSessionImpl sessionImpl = (SenseSessionImpl) session;
		// Uses the first service endpoint from the context; needs a session with a context set.
		return new HttpConnectionFactory(namespace, sessionImpl, ((ServiceEndpoint) session.getContext().getServiceEndpoints().get(0)).getUrl(), headers, useTls);
	}

	@Override
	public String updateApplication(String nonce, SenseSession session) throws IOException, SessionException, AccessDeniedException {
		return callUpdateService("updateApplication", nonce, session);
	}

	@Override
	public String updateSolution(String nonce, SenseSession session) throws IOException, SessionException, AccessDeniedException {
		log.warn("Deprecated code in use, please use \"updateApplication(String currentVersion, SenseSession session)\" instead of \"updateSolution(String uniqueId, SenseSession session)\" to get application update URL.");
		return callUpdateService("updateSolution", nonce, session);
	}

	private String callUpdateService(String methodName, String nonce, SenseSession session) throws IOException, SessionException,
			AccessDeniedException {
		SenseConnectionFactory connectionFactory = createConnectionFactory((SenseSessionImpl) session);

		String returnValue = null;
		try {
			SenseConnection connection = connectionFactory.openConnection(methodName);
			StreamTransportModule writeTM = new DelegatingStreamTransport();
			writeTM.transfer(null, connection.getOutputStream());
			writeTM.writeCharsArgument(nonce);
			writeTM.close();
			StreamTransportModule readTM = new DelegatingStreamTransport();
			readTM.transfer(connection.getInputStream(), null);
			returnValue = readTM.getArgument();
		} catch (RuntimeException e) {
			if (e.getCause() instanceof IOException) {
				rethrowCause((IOException) e.getCause());
			}
			throw e;
		} catch (IOException e) {
			rethrowCause(e);
			throw e;
		}

		return returnValue;
	}

	/**
	 * Throws the wrapped AccessDeniedException or SessionException if present, otherwise the
	 * IOException itself; it never returns normally.
	 */
	private void rethrowCause(IOException e) throws AccessDeniedException, SessionException, IOException {
		if (e.getCause() instanceof AccessDeniedException) {
			log.warn("Could not register token to the Sense server.", e.getCause());
			throw (AccessDeniedException) e.getCause();
		} else if (e.getCause() instanceof SessionException) {
			throw (SessionException) e.getCause();
		} else {
			throw e;
		}
	}

	protected SenseConnectionFactory createConnectionFactory(SenseSessionImpl session) {
		return new HttpConnectionFactory("ClientUpdateService", session, url, headers, useTls);
	}
}
