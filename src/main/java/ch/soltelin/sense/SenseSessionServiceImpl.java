/*
 * Implements the client side of the Sense login flows: enrolling a user or application, opening
 * online, existing (single sign-on) and offline sessions, changing passwords, and closing,
 * unlocking or updating sessions. Each online flow runs the same chain: read the stored shared key
 * from the keychain, do a key exchange with the server, authenticate the user or the application,
 * optionally renew or re-encrypt the stored key, then fetch a session context and build a
 * SessionManager. The keychain holds the per-user shared key and offline data. The session store
 * holds per-user OTPs that let other applications reuse a session. The lock registry holds flags
 * for locked sessions. All requests are POSTs to serviceUrl carrying the configured extra headers.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.client.api.SenseSessionService;
import ch.soltelin.sense.client.api.SessionStatusListener;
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
import ch.soltelin.sense.common.server.exception.PasswordPolicyException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;
import ch.soltelin.sense.common.services.PasswordService;
import ch.soltelin.sense.sdk.SenseConnection;
import ch.soltelin.sense.sdk.SenseConnectionFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.googlecode.jsonrpc4j.DefaultExceptionResolver;
import com.googlecode.jsonrpc4j.JsonRpcClient;
import com.googlecode.jsonrpc4j.JsonRpcClientException;
import com.googlecode.jsonrpc4j.ProxyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SenseSessionServiceImpl implements SenseSessionService {

	/**
	 * Created per instance in the constructor rather than as a static field, so subclasses log
	 * under this class's name too.
	 */
	private final Logger logger;

	private final String clientId;
	private final KeychainStore keychain;
	protected final URL serviceUrl;
	/**
	 * Header name/value pairs copied onto every POST connection by openPostConnection and handed
	 * to every UrlSenseConnectionFactory this class builds.
	 */
	protected final Map<String, String> extraHeaders;
	/**
	 * Per-user OTP storage shared between applications; an entry marks a user as having an active
	 * session that can be reopened through openExistingSession.
	 */
	private final OtpStorage sessionStore;
	/**
	 * Set of usernames whose session has locked; a flag is added by the lock listener and removed
	 * when a session is opened or unlocked.
	 */
	private final FlagStore lockRegistry;

	/**
	 * Every argument is mandatory; requireNonNull throws NullPointerException at construction
	 * instead of failing later on first use.
	 */
	public SenseSessionServiceImpl(String clientId, URL serviceUrl, KeychainStore keychain,
	                               Map<String, String> extraOptions, OtpStorage sessionStore, FlagStore lockRegistry) {
		this.logger = LoggerFactory.getLogger(SenseSessionServiceImpl.class);
		this.clientId = requireNonNull(clientId);
		this.serviceUrl = requireNonNull(serviceUrl);
		this.keychain = requireNonNull(keychain);
		this.extraHeaders = requireNonNull(extraOptions);
		this.sessionStore = requireNonNull(sessionStore);
		this.lockRegistry = requireNonNull(lockRegistry);
	}

	@Override
	public List<String> getEnrolledUsers() {
		return keychain.listUsernames();
	}

	@Override
	public List<String> getLoggedInUsers() {
		// The intersection below keeps the enrolled-user order, not the order of this set.
		Set<String> validUsers;
		validUsers = sessionStore.getActiveUsers();

		List<String> users = new ArrayList<>();
		// Users whose shared key is encrypted are left out even when an OTP exists for them; for
		// example enrolled [a, b, c] with c encrypted, active {a, b, c} and locked {b} gives [a].
		List<String> enrolledUsers = getUsableEnrolledUsers();
		for (String candidateUser : enrolledUsers)
			if (validUsers.contains(candidateUser))
				users.add(candidateUser);

		// remove locked sessions
		users.removeAll(lockRegistry.getEnabledFlags());
		return users;
	}

	// enrolled users whose shared key is stored unencrypted
	private List<String> getUsableEnrolledUsers() {
		List<String> users = getEnrolledUsers();
		List<String> usableUsers = new ArrayList<>();
		for (String candidateUser : users)
			if (!keychain.isSharedKeyEncrypted(candidateUser))
				usableUsers.add(candidateUser);
		return usableUsers;
	}

	@Override
	public SenseSession openExistingSession(String username, Collection<DeviceInformation> deviceInformation) throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException {
		// Relies on getLoggedInUsers, so a locked user or one with an encrypted shared key is
		// refused here even if an OTP is stored.
		if (!getLoggedInUsers().contains(username))
			throw new AuthenticationException("Cannot open an existing session for user \"" + username + "\", there is no active session.");

		// The stored OTP takes the place of the password: it is used both to derive the key and to
		// authenticate, and skipUserAuth=true stops createSessionFromContext from touching the
		// offline access settings.
		String otp = sessionStore.getOtp(username);
		SenseSession session;
		try {
			session = openSessionInternal(username, otp.toCharArray(), null, deviceInformation, true, false);
		} catch (AuthenticationException | AccountLockedException | AccessDeniedException e) {
			// Drops the OTP after a definite rejection, so the user stops being listed as logged
			// in and later calls do not retry the same OTP; IOException and ServerException leave
			// the entry in place.
			sessionStore.removeUser(username);
			throw e;
		}
		return session;
	}

	@Override
	public SenseSession openSession(String username, char[] password, Collection<DeviceInformation> deviceInformation) throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException {
		return openSessionInternal(username, password, null, deviceInformation, false, false);
	}

	@Override
	public SenseSession openSessionWithNewPassword(String username, char[] password, char[] newPassword, Collection<DeviceInformation> deviceInformation) throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException {
		// The new password is checked up front; openSessionInternal also treats a null newPassword
		// as "no change", so without this check a null would silently become a plain login.
		requireNonNull(newPassword);
		return openSessionInternal(username, password, newPassword, deviceInformation, false, false);
	}

	@Override
	public SenseSession openApplicationSession(String username, Collection<DeviceInformation> deviceInformation) throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException {
		// No password: the master key is derived from a null password, which only works when the
		// stored shared key is kept unencrypted.
		return openSessionInternal(username, null, null, deviceInformation, false, true);
	}

	@Override
	public SenseSession openApplicationSession(String username, char[] password, Collection<DeviceInformation> deviceInformation) throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException {
		return openSessionInternal(username, password, null, deviceInformation, false, true);
	}

	/**
	 * Shared core of every online open. Order: device check, key exchange, authentication,
	 * optional password re-keying, optional shared-key renewal, then the session. The password
	 * arrays passed in are zeroed in the finally block, so callers must not reuse them afterwards.
	 */
	private SenseSession openSessionInternal(String username, char[] password, char[] newPassword, Collection<DeviceInformation> deviceInformation, boolean skipUserAuth, boolean applicationOnly) throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException {

		try {
			keychain.verifyDeviceId();
			// Used only when the stored shared key is encrypted (see loadKeyContext); it is also
			// the key later handed to createSessionFromContext for offline encryption.
			byte[] initialSharedKey = keychain.deriveMasterKey(username, password); //If all goes well, this will be the sharedKey for the session
			AuthContext context = loadKeyContext(username, initialSharedKey);
			int authCount;
			if (applicationOnly) {
				// authenticate the application only
				authCount = authenticateDevice(context, deviceInformation);
			} else {
				// authenticate the pair user/device
				authCount = authenticate(context, password, newPassword);
			}

			final byte[] sharedKey;
			// Status 0 or 14 means the server accepted the login. Only then is the local key
			// material moved to the new password. With any other status the old master key stays
			// in use, and the keychain is not touched.
			if (newPassword != null && (authCount == 0 || authCount == 14)) {
				updatePasswordKeys(username, password, newPassword);
				// Derived after updatePasswordKeys so the session, the offline data and any
				// renewed key are bound to the new password.
				sharedKey = keychain.deriveMasterKey(username, newPassword);
			} else {
				sharedKey = initialSharedKey;
			}

			// if there is a password change, the new password is used during
			// a shared key renewal (if performed), and the old one otherwise
			char[] pwd = newPassword != null ? newPassword : password;

			// key renewal: renew and save
			if (authCount == 14) {
				// Renewal uses the session token and session key from the key exchange, not the
				// stored long-term key.
				SharedKeyRequest skr = new SharedKeyRequest(context.getToken(), context.getSharedKey(), username, keychain.getDeviceUuid().toString());
				skr.sendRequest(openPostConnection(serviceUrl));
				// The key is stored encrypted when the server requires it, or when an application
				// session was opened with a password. Otherwise it is stored in plain form, so a
				// renewal can switch the storage form.
				if (skr.isUpdateRequired() || (applicationOnly && pwd != null)) {
					// replace the previously stored sharedKey by the new one, encrypted with the master key
					keychain.saveEncryptedSharedKey(username, sharedKey, skr.getSharedKey());
				} else {
					// replace the previously stored sharedKey by the new one
					keychain.setSharedKey(username, skr.getSharedKey());
				}
				logger.debug("SharedKey renewed");
			}

			// Reached only after authentication and any renewal have succeeded, so a failed login
			// does not count as activity for the user.
			keychain.touchUser(username);

			return createSessionFromContext(context, deviceInformation, sharedKey, skipUserAuth);
		} catch (AccessDeniedException e) {
			// A denied open also wipes the offline data, so the user cannot fall back to
			// openOfflineSession on this device.
			keychain.disableOfflineAccess(username);
			throw e;
		} catch (InvalidKeyException | InvalidAlgorithmParameterException | SessionException e) {
			// Key and session errors at this stage are treated as programming or state errors and
			// are not part of the checked contract.
			throw new IllegalStateException(e);
		} finally {
			if (password != null) Arrays.fill(password, (char) 0);
			if (newPassword != null) Arrays.fill(newPassword, (char) 0);
		}
	}

	@Override
	public SenseSession openOfflineSession(String username, char[] password) throws AuthenticationException, AccountLockedException, AccessDeniedException {
		try {
			// The same derivation as for online sessions; unlockOfflineSession must accept this
			// key for the offline copy to open.
			byte[] masterKey = keychain.deriveMasterKey(username, password);
			// unlock keychain
			KeychainStore.OfflineSession offlineSession = keychain.unlockOfflineSession(username, masterKey);
			// storeOtp=false gives a plain manager: offline sessions never write to the session
			// store, and isSessionAlive skips the OTP check for them.
			SessionManager manager = createSession(null, null, username, false);
			// no OTP is stored for an offline session
			manager.setValid(true);
			manager.setOffline(true);
			// The context stored offline stands in for the one normally fetched from the server,
			// and setOffline(true) above marks the session so isSessionAlive skips the OTP lookup.
			manager.startSession(offlineSession.getContext());
			manager.setSharedKey(offlineSession.getStorageKey());
			// The session lifetime comes from the validity stored with the offline data, not from
			// a server context.
			manager.updateOfflineActivityTimer(offlineSession.getValiditySeconds());
			registerLockListener(manager);
			return manager;
		} finally {
			// Unlike the online paths, the password is cleared with spaces, and the array must not
			// be null.
			Arrays.fill(password, ' ');
		}
	}

	@Override
	public SenseSession enrollApplication(String username, char[] temporaryPassword, Collection<DeviceInformation> deviceInformation) throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException, UserAlreadyEnrolledException {
		// Enrolls the application only: there is no user password, so the shared key is kept in
		// plain form unless the server requires encryption.
		return enrollInternal(username, null, null, temporaryPassword, deviceInformation, true);
	}

	@Override
	public SenseSession enrollApplication(String username, char[] password, char[] temporaryPassword, Collection<DeviceInformation> deviceInformation) throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException, UserAlreadyEnrolledException {
		return enrollInternal(username, password, null, temporaryPassword, deviceInformation, true);
	}

	@Override
	public SenseSession enrollUser(String username, char[] password, char[] temporaryPassword, Collection<DeviceInformation> deviceInformation) throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException, UserAlreadyEnrolledException {
		return enrollInternal(username, password, null, temporaryPassword, deviceInformation, false);
	}

	@Override
	public SenseSession enrollUserWithNewPassword(String username, char[] password, char[] newPassword, char[] temporaryPassword, Collection<DeviceInformation> deviceInformation) throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException, UserAlreadyEnrolledException {
		requireNonNull(newPassword);
		return enrollInternal(username, password, newPassword, temporaryPassword, deviceInformation, false);
	}

	/**
	 * Enrollment needs no stored key: the key exchange is keyed by the one-time temporary
	 * password, and the flow ends by saving the long-term shared key the server issues. The status
	 * returned by authentication is ignored here, unlike in openSessionInternal.
	 */
	private SenseSession enrollInternal(String username, char[] password, char[] newPassword, char[] temporaryPassword, Collection<DeviceInformation> deviceInformation, boolean applicationOnly) throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException, UserAlreadyEnrolledException {
		try {
			keychain.verifyDeviceId();
			// Refuses a second enrollment of the same username; the existing keychain entry is
			// never overwritten.
			ensureNotEnrolled(username);

			// key exchange using the temporary password
			EnrollmentKeyExchangeTransport enrollmentKeyExchangeRequest = new EnrollmentKeyExchangeTransport(username, temporaryPassword);
			enrollmentKeyExchangeRequest.sendRequest(openPostConnection(serviceUrl));

			AuthContext context = new AuthContext();
			context.setToken(enrollmentKeyExchangeRequest.getToken());
			context.setSharedKey(enrollmentKeyExchangeRequest.getSharedKey());
			context.setUsername(username);
			// The same device id is sent to device enrollment and to the shared-key request, tying
			// the issued key to this device.
			final String deviceUuid = keychain.getDeviceUuid().toString();

			if (applicationOnly) {
				// authentication of the device/application only
				authenticateDevice(context, deviceInformation);
			} else {
				// authentication of the user/device
				authenticate(context, password, newPassword);
			}

			// if there is a password change, the new password is used
			char[] pwd = newPassword != null ? newPassword : password;

			// sense device enrollment
			final OperatingSystem operatingSystem = resolveOperatingSystem(deviceInformation);
			DeviceEnrollmentTransport deviceEnrollment =
					new DeviceEnrollmentTransport(context.getToken(), context.getSharedKey(), deviceUuid, operatingSystem);
			deviceEnrollment.sendRequest(openPostConnection(serviceUrl));

			SharedKeyRequest skr = new SharedKeyRequest(context.getToken(), context.getSharedKey(), username, deviceUuid);
			skr.sendRequest(openPostConnection(serviceUrl));

			// Derived from the new password when one was given, so the encrypted key opens with
			// the password the user will use from now on.
			byte[] sharedKey = keychain.deriveMasterKey(username, pwd);
			// The same choice as at renewal time: encrypted storage when the server requires it or
			// when an application enrolls with a password, plain otherwise.
			if (skr.isUpdateRequired() || (applicationOnly && pwd != null)) {
				keychain.encryptSharedKey(username, sharedKey, skr.getSharedKey());
			} else {
				keychain.setPlainSharedKey(username, skr.getSharedKey());
			}

			return createSessionFromContext(context, deviceInformation, sharedKey, false);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		} catch (SessionException e) {
			// During enrollment a session error from the server is reported to the caller as the
			// user having been disenrolled.
			throw new UserDisenrolledException();
		} finally {
			if (password != null) Arrays.fill(password, (char) 0);
			if (newPassword != null) Arrays.fill(newPassword, (char) 0);
			if (temporaryPassword != null) Arrays.fill(temporaryPassword, (char) 0);
		}
	}

	private void ensureNotEnrolled(String username) throws UserAlreadyEnrolledException, IOException {
		// Compares exact usernames as returned by the keychain; no case folding.
		if (keychain.listUsernames().contains(username))
			throw new UserAlreadyEnrolledException();
	}

	/**
	 * Resolves the operating system from the "SystemName" device information.
	 */
	private OperatingSystem resolveOperatingSystem(Collection<DeviceInformation> deviceInformation) throws AccessDeniedException {
		// Only the first SystemName entry counts; later duplicates are never read.
		for (DeviceInformation info : deviceInformation) {
			if (DeviceInformation.Name.SystemName.equals(info.getName())) {
				String systemName = info.getValue();
				if (systemName != null) {
					try {
						// Enum.valueOf needs the exact constant name, so any other spelling or
						// letter case ends in UNTRUSTED_DEVICE.
						return Enum.valueOf(OperatingSystem.class, systemName);
					} catch (IllegalArgumentException e) {
						throw new AccessDeniedException("Unsupported operating system: \"" + systemName + "\"", AccessDeniedReason.UNTRUSTED_DEVICE, e);
					}
				} else {
					throw new AccessDeniedException("Device info value for \"SystemName\" cannot be null", AccessDeniedReason.UNTRUSTED_DEVICE);
				}
			}
		}
		throw new AccessDeniedException("Missing device info \"SystemName\"", AccessDeniedReason.UNTRUSTED_DEVICE);
	}

	@Override
	public SenseSession changeApplicationPassword(String username, char[] password, char[] newPassword, Collection<DeviceInformation> deviceInformation) throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException, PasswordNotChangedException, AccessDeniedException {
		return changePasswordInternal(username, password, newPassword, deviceInformation, true);
	}

	@Override
	public SenseSession changeEnterprisePassword(String username, char[] password, char[] newPassword, Collection<DeviceInformation> deviceInformation) throws IOException, ServerException, PasswordNotChangedException, AuthenticationException, AccountLockedException, UserDisenrolledException, AccessDeniedException {
		return changePasswordInternal(username, password, newPassword, deviceInformation, false);
	}

	/**
	 * Used after the password may already have been changed on the server. The enterprise path
	 * first probes the old password, then authenticates with the new one and moves local key
	 * material to it. Both arrays are zeroed afterwards and must not be null.
	 */
	private SenseSession changePasswordInternal(String username, char[] password, char[] newPassword, Collection<DeviceInformation> deviceInformation, boolean applicationOnly) throws IOException, ServerException, PasswordNotChangedException, AuthenticationException, AccountLockedException, UserDisenrolledException, AccessDeniedException {
		try {
			final byte[] masterKey = keychain.deriveMasterKey(username, password);

			if (!applicationOnly) {
				AuthContext context = loadKeyContext(username, masterKey);
				try {
					int status = authenticate(context, password, null);
					// If the server still accepts the old password, nothing has changed
					// server-side, and the local keychain is left untouched.
					if (status == 0 || status == 14) {
						throw new PasswordNotChangedException();
					}
				} catch (AuthenticationException e) {
					// expected: the old password is no longer accepted once it has been changed
				}
			}

			// A fresh key exchange gives a new token and session key for the real authentication
			// instead of reusing the probe's.
			AuthContext context = loadKeyContext(username, masterKey);
			final int authCount;
			if (applicationOnly) {
				// authentication of the device/application only
				authCount = authenticateDevice(context, deviceInformation);
			} else {
				// authentication of the user/device with the new password
				authCount = authenticate(context, newPassword, null);
			}

			// Status 0: the stored key stays the same and is re-encrypted under the new password.
			// Status 14: a renewed key is fetched and stored. With any other status the keychain
			// keeps the old password.
			if (authCount == 0) {
				// here, the shared key is encrypted with the old keychain's encryption key, so decrypt and re-encrypt
				byte[] sharedKey = keychain.decryptSharedKey(username, masterKey);
				// change password will encrypt again shared key with new password
				keychain.changePassword(username, password, newPassword, sharedKey);
			} else if (authCount == 14) {
				try {
					SharedKeyRequest skr = new SharedKeyRequest(context.getToken(), context.getSharedKey(), username, keychain.getDeviceUuid().toString());
					skr.sendRequest(openPostConnection(serviceUrl));
					// Application password changes always store the renewed key encrypted under
					// the new password. Enterprise changes do so only when the server demands it.
					if (skr.isUpdateRequired() || applicationOnly) {
						// shared key should be encrypted again after the password change
						keychain.changePassword(username, password, newPassword, skr.getSharedKey());
					} else {
						keychain.setSharedKey(username, skr.getSharedKey());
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

			SessionManager manager = createSessionFromContext(context, deviceInformation,
					keychain.deriveMasterKey(username, newPassword), false);

			return manager;
		} finally {
			Arrays.fill(password, (char) 0);
			Arrays.fill(newPassword, (char) 0);
		}

	}

	/**
	 * Performs the key exchange for an enrolled user. initialSharedKey is only needed to decrypt
	 * an encrypted stored key. Returns a context with the server token and the session key, which
	 * the later authenticate or authenticateDevice call uses.
	 */
	private AuthContext loadKeyContext(String username, byte[] initialSharedKey) throws AuthenticationException, AccountLockedException, UserDisenrolledException, IOException, ServerException, AccessDeniedException {
		try {
			byte[] sharedKey;
			// read shared key from keychain
			if (keychain.isSharedKeyEncrypted(username)) {
				sharedKey = keychain.decryptSharedKey(username, initialSharedKey);
			} else {
				sharedKey = keychain.getSharedKey(username);
			}
			// we need a non empty stored sharedKey for the user
			if (sharedKey == null || sharedKey.length == 0) {
				// Also covers users whose keychain entry exists but carries no key; the server is
				// never contacted in that case.
				throw new AuthenticationException("No preshared key for user has been found, user is not enrolled");
			}

			KeyExchangeTransport keyExchangeRequest;
			String deviceId = keychain.getDeviceUuid().toString();

			try {
				keyExchangeRequest = new KeyExchangeTransport(username, deviceId, sharedKey);
			} catch (InvalidKeyException ike) {
				// A stored key the cipher rejects is a local data problem, so it is raised
				// unchecked rather than as an authentication failure.
				throw new IllegalArgumentException("Invalid shared key in keychain", ike);
			}

			keyExchangeRequest.sendRequest(openPostConnection(serviceUrl));

			AuthContext context = new AuthContext();
			context.setToken(keyExchangeRequest.getToken());
			context.setSharedKey(keyExchangeRequest.getSharedKey());
			context.setUsername(username);
			return context;
		} catch (AccountLockedException | AccessDeniedException e) {
			// A locked account or a denied access also disables offline access, so the user cannot
			// keep working offline after the server refuses them.
			keychain.disableOfflineAccess(username);
			if (e instanceof AccessDeniedException)
				throw new AccessDeniedException(AccessDeniedReason.DISALLOWED_APPLICATION);
			else
				throw e;
		} catch (SessionException e) {
			// The server no longer recognises this user/device pair, so the local enrollment is
			// removed before reporting disenrollment.
			keychain.removeUser(username);
			throw new UserDisenrolledException();
		}
	}

	/**
	 * With storeOtp the returned manager ties its lifecycle to the shared session store. Timer
	 * refreshes extend the OTP's expiry, validity and lock checks close the session once the OTP
	 * is gone, and closing removes the OTP.
	 */
	protected SessionManager createSession(byte[] sharedKey, String sessionKey, String username, boolean storeOtp) {
		// avoid creating an anonymous class if we do not store the OTP
		// otherwise, filter session methods to keep the OTP updated
		if (!storeOtp) {
			return new SessionManager(sharedKey, sessionKey, username);
		} else {
			return new SessionManager(sharedKey, sessionKey, username) {
				@Override
				public void updateSessionInactivityTimer() {
					// If the OTP can no longer be updated, another application has ended the
					// session, so this one closes itself without a logout request.
					if (extendSessionTimeout(this)) {
						super.updateSessionInactivityTimer();
					} else {
						// end session (without sending Logout)
						close();
					}
				}

				@Override
				public boolean isValid() {
					// Checked on each call, so a session ended elsewhere is seen lazily the next
					// time it is queried.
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
					// Removes the OTP before the base close, so other applications stop treating
					// the user as logged in.
					invalidateSession(this);
					super.close();
				}
			};
		}
	}

	protected final boolean extendSessionTimeout(SessionManager manager) {
		try {
			// The new expiry is now plus the inactivity timeout from the session context; for
			// example 900 seconds gives now + 900000 ms.
			sessionStore.updateOtpExpiration(manager.getUsername(),
					new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(manager.getContext().getSessionInactivityTimeout())));
			return true;
		} catch (SessionException e) {
			logger.info("SSO OTP is no longer available, session has been closed by another application");
			return false;
		}
	}

	protected final boolean isSessionAlive(SessionManager manager) {
		// Offline sessions store no OTP, so they are reported alive without a lookup.
		if (!manager.isOffline()) {
			try {
				sessionStore.getOtp(manager.getUsername());
			} catch (AuthenticationException e) {
				logger.info("SSO OTP is no longer available, session has been closed by another application");
				return false;
			}
		}
		return true;
	}

	protected final void invalidateSession(SessionManager manager) {
		sessionStore.removeUser(manager.getUsername());
	}

	/**
	 * Sends the user's credentials over the key-exchange session. With newPassword set, the
	 * request asks the server to change the password as part of the login. The value the server
	 * returns as the resolved username is kept as the context's storage key, which
	 * createSessionFromContext later stores as the OTP.
	 */
	private int authenticate(AuthContext context, char[] password, char[] newPassword) throws IOException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
		try {
			// The group identifier lets applications that share the same session store share the
			// resulting OTP.
			String groupIdentifier = sessionStore.getAppGroupIdentifier();
			AuthenticateUserRequest request;
			if (newPassword == null) {
				request = new AuthenticateUserRequest(context.getToken(), context.getSharedKey(), password, groupIdentifier);
			} else {
				request = new AuthenticateUserWithNewPasswordRequest(context.getToken(), context.getSharedKey(),
						password, newPassword, groupIdentifier);
			}
			request.sendRequest(openPostConnection(serviceUrl));
			context.setStorageKey(request.getResolvedUsername());
			// The login status drives key handling in callers. 0 and 14 mark accepted logins,
			// and 14 also requests shared key renewal.
			return request.getStatus();
		} catch (InvalidKeyException ike) {
			throw new IllegalArgumentException(ike);
		} catch (InvalidAlgorithmParameterException iape) {
			throw new IllegalArgumentException(iape);
		} catch (SessionException se) {
			throw new IllegalStateException(se);
		}
	}

	/**
	 * Authenticates the application rather than a user, identified by clientId and the operating
	 * system. Its status is interpreted like a user login status (0 or 14).
	 */
	private int authenticateDevice(AuthContext context, Collection<DeviceInformation> deviceInformation) throws IOException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
		try {
			ApplicationIdentifyTransport applicationIdentifyTransport =
					new ApplicationIdentifyTransport(context.getToken(), context.getSharedKey(), this.clientId, resolveOperatingSystem(deviceInformation));
			applicationIdentifyTransport.sendRequest(openPostConnection(this.serviceUrl));
			return applicationIdentifyTransport.getStatus();
		} catch (InvalidKeyException ike) {
			throw new IllegalArgumentException(ike);
		} catch (InvalidAlgorithmParameterException iape) {
			throw new IllegalArgumentException(iape);
		} catch (SessionException se) {
			throw new IllegalStateException(se);
		}
	}

	/**
	 * Completes any online login. It fetches the session context, checks the required endpoint and
	 * location, stores the OTP, builds and starts the manager, syncs storage and offline settings,
	 * clears the lock flag and starts the local proxy. sharedKey is the password-derived master
	 * key, used only to encrypt the offline data.
	 */
	private SessionManager createSessionFromContext(AuthContext authContext, Collection<DeviceInformation> deviceInformation, byte[] sharedKey, boolean skipUserAuthActions) throws IOException, ServerException, AccessDeniedException {
		try {
			SessionContextTransport sessionContextTransport = new SessionContextTransport(authContext.getToken(), authContext.getSharedKey(), this.clientId, deviceInformation);
			sessionContextTransport.sendRequest(openPostConnection(this.serviceUrl));
			SessionContext sessionContext = sessionContextTransport.getSessionContext();
			// At least one endpoint is required; getSenseConnectionFactory later uses the first
			// one.
			if (sessionContext.getServiceEndpoints() == null || sessionContext.getServiceEndpoints().isEmpty()) {
				throw new ServerException("No proxy URL received from the server");
			}
			if (sessionContext.isLocationRequired()) {
				checkLocationAvailable();
			}

			// the OTP is only stored when one was received and SSO is not disabled
			boolean storeOtp = StringUtils.isNotEmpty(authContext.getStorageKey()) && !StringUtils.equals("sso_disabled", authContext.getStorageKey());
			if (storeOtp) {
				// store the OTP with an already expired date
				sessionStore.storeOtp(authContext.getUsername(), authContext.getStorageKey(), new Date(0));
			}

			// create a new session manager
			SessionManager manager = createSession(authContext.getSharedKey(), authContext.getToken(), authContext.getUsername(), storeOtp);
			manager.startSession(sessionContext);
			manager.setValid(true);
			manager.setOffline(false);
			// add listener to keep lock information
			registerLockListener(manager);

			// Storage keys are fetched only when the context enables local storage; otherwise any
			// existing offline data for the user is removed.
			if (sessionContext.isLocalStorageEnabled()) {
				RetrieveKeyRequest retrieveKeyTransport = new RetrieveKeyRequest(manager.getSessionId(), manager.getSessionKey());
				retrieveKeyTransport.sendRequest(openPostConnection(serviceUrl), this.getExtraHeaders());

				// In the invalid case the server has issued a new key together with an IV (kept as
				// the extra key), and acknowledgeKeyRenewal is what confirms a renewal to the
				// server.
				if (retrieveKeyTransport.isInvalid()) {
					logger.debug("storage key has to be updated");

					manager.setSharedKey(retrieveKeyTransport.getKey());
					manager.setExtraKey(retrieveKeyTransport.getIv());
				} else {
					logger.debug("storage key retrieved");

					manager.setSharedKey(retrieveKeyTransport.getKey());
				}

				// Only openExistingSession passes skipUserAuthActions=true; its master key comes
				// from the OTP, not the password, so offline data is left as it was.
				if (sessionContext.isOfflineAccessEnabled() && !skipUserAuthActions) {
					logger.debug("Offline parameters update");
					long startTime = System.currentTimeMillis();
					keychain.enableOfflineAccess(authContext.getUsername(), sharedKey, sessionContext, manager.getSharedKey());
					logger.debug("Offline parameters updated in " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
				} else if (!sessionContext.isOfflineAccessEnabled()) {
					keychain.disableOfflineAccess(authContext.getUsername());
					logger.debug("Offline parameters removed");
				}
			} else if (keychain.isOfflineEnabled(authContext.getUsername())) {
				keychain.disableOfflineAccess(authContext.getUsername());
				logger.debug("Offline session not allowed anymore, clearing parameters.");
			}
			// remove the user from the lock registry
			lockRegistry.disableFlag(authContext.getUsername());

			// give the session its proxy connection factory
			manager.startLocalProxy(getSenseConnectionFactory("ch.soltelin.sense.services.proxy", manager));

			return manager;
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

	/**
	 * The base implementation has no location source and so refuses every context that requires
	 * location; subclasses override it to provide a check.
	 */
	protected void checkLocationAvailable() throws AccessDeniedException {
		throw new AccessDeniedException("No location provider available", AccessDeniedReason.LOCATION_REQUIRED);
	}

	/**
	 * Only hasLocked does anything: it adds a flag, which getLoggedInUsers then uses to hide the
	 * user from other callers until unlockSession or a new login clears it.
	 */
	public void registerLockListener(final SessionManager manager) {
		manager.addListener(new SessionStatusListener() {
			@Override
			public void willExpire() {
			}

			@Override
			public void hasLocked() {
				lockRegistry.enableFlag(manager.getUsername());
			}

			@Override
			public void hasExpired() {
			}
		});
	}

	/**
	 * Confirms to the server that a renewed storage key was received, using the session's id and
	 * key. An invalid answer raises ServerException; every other failure is raised as
	 * IllegalStateException.
	 */
	public void acknowledgeKeyRenewal(SessionManager manager) throws ServerException, IOException {
		RetrieveKeyAckRequest ack;
		try {
			logger.debug("sending ack to server...");
			ack = new RetrieveKeyAckRequest(manager.getSessionId(), manager.getSessionKey());
			ack.sendRequest(openPostConnection(serviceUrl), this.getExtraHeaders());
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

		if (!ack.isValid()) {
			String msg = "server error during key renewal";
			logger.debug(msg);
			throw new ServerException(msg);
		} else {
			logger.debug("server aknowledged key renewal");
		}
	}

	@Override
	public void changePassword(SenseSession session, char[] password, char[] newPassword) throws AuthenticationException, IOException {
		// Goes through the session's proxy endpoint, not serviceUrl, so this works only on an
		// opened session.
		SenseConnectionFactory senseConnectionFactory = getSenseConnectionFactory("SecurityService", session);
		SenseConnection senseConnection = senseConnectionFactory.openConnection("PasswordService");
		JsonRpcClient jsonRpcClient = new JsonRpcClient(new ObjectMapper());
		// Maps the server's error codes to PasswordPolicyException or AuthenticationException
		// instead of generic JSON-RPC errors.
		jsonRpcClient.setExceptionResolver(JsonRpcErrorResolver.INSTANCE);
		PasswordService passwordService = ProxyUtil.createClientProxy(
				PasswordService.class.getClassLoader(),
				PasswordService.class, false,
				jsonRpcClient, senseConnection.getInputStream(), senseConnection.getOutputStream());

		try {
			try {
				// Passwords have to be turned into Strings for the RPC call, and those copies are
				// not cleared by the finally block below.
				passwordService.changePassword(String.valueOf(password), String.valueOf(newPassword));
			} catch (JsonRpcClientException e) {
				throw new IOException(e);
			}

			// correctly changed, adapt the local keychain
			updatePasswordKeys(session.getUsername(), password, newPassword);

		} finally {
			// always clear buffers
			Arrays.fill(password, (char) 0);
			Arrays.fill(newPassword, (char) 0);
		}
	}

	/**
	 * Re-encrypts the stored shared key under a key derived from the new password. Plain keys do
	 * not depend on the password and are left alone.
	 */
	private void updatePasswordKeys(String username, char[] password, char[] newPassword) {
		// only if the sharedKey of this user is stored encrypted...
		if (keychain.isSharedKeyEncrypted(username)) {
			logger.debug("Password was changed, updating master key and shared key...");
			// derive the old master key in order to access the sharedKey
			byte[] masterKey = keychain.deriveMasterKey(username, password);
			byte[] sharedKey = keychain.decryptSharedKey(username, masterKey);

			// change password in the keychain
			try {
				keychain.changePassword(username, password, newPassword, sharedKey);
			} catch (AuthenticationException e) {
				String errMessage = "Password has been changed server-side but impossible to update the sharedKey encryption client-side.";
				logger.error(errMessage, e);
				// The server has already changed the password, so this is raised unchecked to show
				// the keychain is now out of step, rather than as a login failure.
				throw new RuntimeException(errMessage, e);
			}
		}
	}

	/**
	 * Streams the report to the security service; closing the output ends the request, and closing
	 * the input releases the connection.
	 */
	public void sendCrashReport(SessionManager manager, InputStream report) throws IOException {
		SenseConnectionFactory senseConnectionFactory = getSenseConnectionFactory("SecurityService", manager);
		SenseConnection senseConnection = senseConnectionFactory.openConnection("reportCrash");
		IOUtils.copy(report, senseConnection.getOutputStream());
		senseConnection.getOutputStream().close();
		senseConnection.getInputStream().close();
	}

	public void sendLogs(SessionManager manager, InputStream zippedLogs) throws IOException {
		SenseConnectionFactory senseConnectionFactory = getSenseConnectionFactory("SecurityService", manager);
		SenseConnection senseConnection = senseConnectionFactory.openConnection("reportLogs");
		IOUtils.copy(zippedLogs, senseConnection.getOutputStream());
		senseConnection.getOutputStream().close();
		senseConnection.getInputStream().close();
	}

	/**
	 * Extra headers for key retrieval and acknowledgement requests only; empty here, for
	 * subclasses to override. It is separate from extraHeaders, which openPostConnection applies
	 * to every request.
	 */
	public Map<String, String> getExtraHeaders() {
		return Collections.emptyMap();
	}

	/**
	 * The cast requires serviceUrl to use http or https; any other connection type fails with
	 * ClassCastException.
	 */
	protected URLConnection openPostConnection(URL url) throws IOException {
		URLConnection con = url.openConnection();
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		((HttpURLConnection) con).setRequestMethod("POST");

		for (Map.Entry<String, String> opts : extraHeaders.entrySet()) {
			con.setRequestProperty(opts.getKey(), opts.getValue());
		}

		return con;
	}

	@Override
	public void testServerReachability() throws IOException {
		checkServerResponse(serviceUrl);
	}

	private void checkServerResponse(URL url) throws IOException {
		// Reuses openPostConnection so the extra headers are sent, then turns the request into a
		// 5-second GET without a body.
		HttpURLConnection con = (HttpURLConnection) openPostConnection(url);
		con.setDoOutput(false);
		con.setRequestMethod("GET");
		con.setConnectTimeout(5000);
		con.setReadTimeout(5000);

		int status = con.getResponseCode();
		// For error status codes, HttpURLConnection.getInputStream throws IOException before the
		// check below is reached.
		byte[] data = IOUtils.toByteArray(con.getInputStream());
		// Success means status 200 with a body of exactly one zero byte; for example a two-byte
		// body reports length 2 and the first byte in hex.
		if (status != 200 || data == null || data.length != 1 || data[0] != 0) {
			String message = "Server is reachable, but did not answer correctly - status code: " + status;
			if (data != null && data.length >= 1)
				message = message + ", response data length: " + data.length + ", response data first byte: " + Integer.toHexString(data[0]);
			throw new IOException(message);
		}
	}

	@Override
	public void unlockSession(SenseSession session) {
		// A session that is no longer valid, including one ended elsewhere via its OTP, cannot be
		// unlocked.
		if (session != null && session.isValid()) {
			SessionManager manager = (SessionManager) session;
			manager.setLocked(false);
			// remove lock entry from lock registry
			lockRegistry.disableFlag(manager.getUsername());
			// restart the user inactivity timer
			session.updateUserInactivityTimer();
		} else {
			throw new IllegalStateException("Session is not valid and cannot be unlocked");
		}
	}

	@Override
	public void closeSession(SenseSession session) {
		String errorMessage = "Could not send the logout request";

		try {
			SessionManager manager = (SessionManager) session;
			// A logout is sent only for sessions that carry an id and a key; offline sessions
			// opened with null keys skip it.
			if (manager.getSessionId() != null && manager.getSessionKey() != null) {
				LogoutRequest logoutRequest = new LogoutRequest(manager.getSessionId(), manager.getSessionKey());
				logoutRequest.sendRequest(openPostConnection(serviceUrl));
			}
		} catch (SessionException e) {
			logger.debug(errorMessage, e);
		} catch (IOException e) {
			logger.warn(errorMessage, e);
		} catch (InvalidKeyException e) {
			// Key errors are raised unchecked, but the finally block still closes the session
			// first.
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		} catch (AccessDeniedException e) {
			logger.warn(errorMessage, e);
		} catch (AuthenticationException e) {
			logger.warn(errorMessage, e);
		} catch (ServerException e) {
			logger.warn(errorMessage, e);
		} catch (AccountLockedException e) {
			logger.warn(errorMessage, e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	@Override
	public SenseConnectionFactory getSenseConnectionFactory(String baseUrl, SenseSession session) {
		SessionManager manager = (SessionManager) session;
		// Uses the first service endpoint; online sessions are guaranteed at least one by
		// createSessionFromContext.
		ServiceEndpoint endpoint = session.getContext().getServiceEndpoints().get(0);
		return new UrlSenseConnectionFactory(baseUrl, manager, endpoint.getUrl(), this.extraHeaders);
	}

	@Override
	public String updateApplication(String version, SenseSession session) throws IOException, SessionException, AccessDeniedException {
		return callUpdateService("updateApplication", version, session);
	}

	@Override
	public String updateSolution(String identifier, SenseSession session) throws IOException, SessionException, AccessDeniedException {
		logger.warn("Deprecated code in use, please use \"updateApplication(String currentVersion, SenseSession session)\" instead of " +
				"\"updateSolution(String uniqueId, SenseSession session)\" to get application update URL.");
		return callUpdateService("updateSolution", identifier, session);
	}

	/**
	 * Sends one character argument, closes the request, then reads one argument back as the
	 * answer. Failures are unwrapped so an AccessDeniedException or SessionException carried
	 * inside an IOException reaches the caller as itself.
	 */
	private String callUpdateService(String method, String whatToUpdate, SenseSession session) throws IOException, SessionException, AccessDeniedException {
		SessionManager manager = (SessionManager) session;
		SenseConnectionFactory senseConnectionFactory = createUpdateConnectionFactory(manager);
		try {
			SenseConnection senseConnection = senseConnectionFactory.openConnection(method);
			StreamTransportModule request = new DelegatingTransport();
			request.transfer(null, senseConnection.getOutputStream());
			request.writeCharsArgument(whatToUpdate);
			request.close();

			StreamTransportModule response = new DelegatingTransport();
			response.transfer(senseConnection.getInputStream(), null);
			return response.getArgument();
		} catch (RuntimeException e) {
			// Transport failures may come wrapped in a RuntimeException; only an IOException cause
			// is unwrapped, and all others are rethrown unchanged.
			if (e.getCause() instanceof IOException) {
				handleIoFailure((IOException) e.getCause());
			}
			throw e;
		} catch (IOException e) {
			handleIoFailure(e);
			throw e;
		}
	}

	/**
	 * Throws in every branch: the cause if it is an AccessDeniedException or a SessionException,
	 * otherwise the IOException itself.
	 */
	private void handleIoFailure(IOException e) throws AccessDeniedException, SessionException, IOException {
		if (e.getCause() instanceof AccessDeniedException) {
			logger.error("Could not register token to the Sense server.", e.getCause());
			throw (AccessDeniedException) e.getCause();
		} else if (e.getCause() instanceof SessionException) {
			throw (SessionException) e.getCause();
		} else {
			throw e;
		}
	}

	/**
	 * The update service is reached at serviceUrl directly rather than through the session's proxy
	 * endpoint; subclasses may redirect it.
	 */
	protected SenseConnectionFactory createUpdateConnectionFactory(SessionManager manager) {
		return new UrlSenseConnectionFactory("ClientUpdateService", manager, serviceUrl, this.extraHeaders);
	}

	/* ****************************************************************************
	 * Data collected during authentication
	 *****************************************************************************/
	static class AuthContext {
		/**
		 * Server token from the key exchange; it identifies the exchange in every later request of
		 * the same login.
		 */
		private String token;
		/**
		 * Session key agreed in the key exchange, not the long-term key stored in the keychain.
		 */
		private byte[] sharedKey;
		private String username;
		/**
		 * Set from the authentication response; it becomes the OTP stored in the session store
		 * unless empty or "sso_disabled".
		 */
		private String storageKey;

		/**
		 * Only SenseSessionServiceImpl creates contexts, one per key exchange.
		 */
		private AuthContext() {
		}

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public byte[] getSharedKey() {
			return sharedKey;
		}

		public void setSharedKey(byte[] sharedKey) {
			this.sharedKey = sharedKey;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getStorageKey() {
			return storageKey;
		}

		public void setStorageKey(String storageKey) {
			this.storageKey = storageKey;
		}
	}

	// JSON-RPC specific error code converted to a PasswordPolicyException
	private static final int AUTH_ERR_PASSWORD_CHANGE_REQUIRED = 23;
	// converts JSON-RPC specific errors to Java exceptions
	static final class JsonRpcErrorResolver extends DefaultExceptionResolver {

		private JsonRpcErrorResolver() {
		}

		public static final JsonRpcErrorResolver INSTANCE = new JsonRpcErrorResolver();
		private final Logger logger = LoggerFactory.getLogger(JsonRpcErrorResolver.class);

		@Override
		public Throwable resolveException(ObjectNode jsonRpcError) {
			// Responses without an error object, or with a missing or non-integer code, go to the
			// default resolver.
			ObjectNode error = ObjectNode.class.cast(jsonRpcError.get("error"));
			if (error == null) {
				return super.resolveException(jsonRpcError);
			}
			if (!error.has("code") || error.get("code") == null || error.get("code").isNull() || !error.get("code").isInt()) {
				return super.resolveException(jsonRpcError);
			}
			int errorCode = error.get("code").asInt();
			ObjectNode data = ObjectNode.class.cast(error.get("data"));
			// The message is read from error.data.message and stays null when data is missing or
			// the message is not text.
			String message = data != null && data.has("message") && data.get("message").isTextual() ? data.get("message").asText() : null;
			switch (errorCode) {
				case AUTH_ERR_PASSWORD_CHANGE_REQUIRED:
					return new PasswordPolicyException(message);
				case 1:
					return new AuthenticationException(message);
				default:
					// unknown exception, let it be generic
					logger.debug("Unknown error code received: {}", errorCode);
					return super.resolveException(jsonRpcError);
			}
		}
	}

	/**
	 * Returns its argument so it can be used inline, as in the constructor assignments.
	 */
	public static <T> T requireNonNull(T r) {
		if (r == null)
			throw new NullPointerException();
		return r;
	}
}
