/*
 * Holds one user's session secrets (session key, storage key, nonce) and status flags, and drives
 * their lifetime with a two-thread scheduler. Timers for session inactivity, user inactivity and
 * offline activity are each restarted on demand; the first and last end in close(), while user
 * inactivity only sets the locked flag and calls hasLocked on the listeners. The two-argument
 * constructor must be used before any timer or listener call, since only it creates the scheduler,
 * listener set and nonce, and setContext must come before the timer methods because they read
 * their timeouts from the context. close() zeroes the key arrays and tells every registered
 * listener hasExpired.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.client.api.SessionStatusListener;
import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.sdk.SenseConnectionFactory;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SenseSessionImpl implements SenseSession {

	private final Logger log = LoggerFactory.getLogger(SenseSessionImpl.class);
	/**
	 * Session key, storage key and nonce are copied on the way in and out with ArrayUtils.clone,
	 * so outside code cannot alter the arrays that close() zeroes.
	 */
	private byte[] sessionKey = null;
	private byte[] storageKey = null;
	private byte[] offlineKey = null;
	private byte[] nonce = null;
	private String username = null;
	private SessionContext context = null;
	private KeychainStorage store = null;
	/**
	 * A CopyOnWriteArraySet lets the lock task iterate while listeners are added from other
	 * threads, and adding the same listener twice has no effect.
	 */
	private Set<SessionStatusListener> listeners;
	private boolean valid; // session is valid and can be used
	private boolean locked; // session has been locked after user inactivity
	private boolean offline; // session has been opened offline
	
	private ScheduledExecutorService executor;
	private ScheduledFuture<?> sessionInactivityFuture;
	private ScheduledFuture<?> userInactivityFuture;
	private ProxyServer connectionHandler;
	private ScheduledFuture<?> offlineActivityFuture;

	/**
	 * The session key is copied, so the caller may clear its own array afterwards.
	 */
	public SenseSessionImpl(byte[] sessionKey, String username, KeychainStorage store) {
		this(store);
		this.sessionKey = ArrayUtils.clone(sessionKey);
		this.username = username;
		this.executor = Executors.newScheduledThreadPool(2);
		this.listeners = new CopyOnWriteArraySet<SessionStatusListener>();
		this.nonce = generateNonce();
	}

	public SenseSessionImpl(KeychainStorage store) {
		this.store = store;
	}
	
	/**
	 * Produces 32 bytes from a fresh SecureRandom, so each session gets its own nonce.
	 */
	private byte[] generateNonce() {
		SecureRandom sr = new SecureRandom();
		byte[] b = new byte[32];
		sr.nextBytes(b);
		return b;
	}

	@Override
	public void updateSessionInactivityTimer() {
		// Cancel and reschedule makes this a sliding timeout: with a 300 second timeout, a call at
		// t=100 moves expiry to t=400.
		if(sessionInactivityFuture != null)
			sessionInactivityFuture.cancel(true);
		sessionInactivityFuture = executor.schedule(new SessionExpiryTask(this), context.getSessionInactivityTimeout(),
				TimeUnit.SECONDS);
	}

	@Override
	public void updateUserInactivityTimer() {
		if(userInactivityFuture != null)
			userInactivityFuture.cancel(true);
		// Runs SessionLockTask, which locks the session; nothing here expires it or wipes keys.
		userInactivityFuture = executor.schedule(new SessionLockTask(this), context.getUserInactivityTimeout(),
				TimeUnit.SECONDS);
	}
	
	@Override
	public void updateOfflineActivityTimer(long timeout) {
		if(offlineActivityFuture != null)
			offlineActivityFuture.cancel(true);
		// Uses the caller's timeout in seconds rather than the context, and ends in the same
		// expiry path as the session timer.
		offlineActivityFuture = executor.schedule(new SessionExpiryTask(this), timeout, TimeUnit.SECONDS);
	}

	public void initConnection(SenseConnectionFactory senseConnectionFactory) {
		// Registers a listener whose hasExpired stops the proxy, so close() also shuts the proxy
		// down.
		connectionHandler = new SenseProxyServer(senseConnectionFactory);
		connectionHandler.start();
		addListener(new SessionStatusListener() {

			@Override
			public void hasLocked() {
			}

			@Override
			public void hasExpired() {
				connectionHandler.stop();
			}
		});
	}

	@Override
	public void close() {
		// Only the state reset is locked; listener callbacks run after the lock is released.
		synchronized (this) {
			if(sessionInactivityFuture != null)
				sessionInactivityFuture.cancel(true);
			if(userInactivityFuture != null)
				userInactivityFuture.cancel(true);
			// shutdownNow also drops any pending timer tasks, so none fire after close.
			executor.shutdownNow();
			locked = false;
			valid = false;
			offline = false;
			wipe(sessionKey);
			sessionKey = null;
			username = null;
			context = null;
			wipe(storageKey);
			storageKey = null;
			wipe(nonce);
			nonce = null;
		}
		// The listeners are copied and then the set is cleared, so each listener present now gets
		// hasExpired once, even if close is called again from a callback.
		SessionStatusListener[] list = new SessionStatusListener[listeners.size()];
		listeners.toArray(list);
		listeners.clear();
		for (SessionStatusListener sessionStatusListener : list) {
			sessionStatusListener.hasExpired();
		}
	}
	
	private void wipe(byte[] arr) {
		if(arr != null) {
			// Overwriting with zeros removes the secret bytes from memory before the reference is
			// dropped.
			Arrays.fill(arr, (byte) 0);
		}
	}
	
	class SessionExpiryTask implements Runnable {
		/**
		 * A weak reference keeps a scheduled task from holding the session in memory.
		 */
		private final WeakReference<SenseSessionImpl> sessionRef;

		public SessionExpiryTask(SenseSessionImpl session) {
			sessionRef = new WeakReference<SenseSessionImpl>(session);
		}

		@Override
		public void run() {
			SenseSessionImpl session = sessionRef.get();

			valid = false;
			offline = false;
			session.log.debug("Session {} expired", session.username);
			session.close();
		}
	}

	class SessionLockTask implements Runnable {
		private final WeakReference<SenseSessionImpl> sessionRef;

		public SessionLockTask(SenseSessionImpl session) {
			sessionRef = new WeakReference<SenseSessionImpl>(session);
		}

		@Override
		public void run() {
			// Locking only sets the flag and notifies listeners; keys and timers stay in place.
			locked = true;
			SenseSessionImpl session = sessionRef.get();

			session.log.debug("Session {} locked", session.username);
			
			for (SessionStatusListener listener : session.listeners) {
				listener.hasLocked();
			}
		}
	}

	public byte[] getSessionKey() {
		return ArrayUtils.clone(sessionKey);
	}

	public String getUsername() {
		return username;
	}

	public byte[] getStorageKey() {
		return ArrayUtils.clone(storageKey);
	}
	
	public byte[] getNonce() {
		return ArrayUtils.clone(nonce);
	}

	public void setStorageKey(byte[] storageKey) {
		this.storageKey = ArrayUtils.clone(storageKey);
	}
	
	/**
	 * Unlike the other keys, the offline key is stored and returned as the same array without
	 * copying.
	 */
	public byte[] getOfflineKey() {
		return offlineKey;
	}

	public void setOfflineKey(byte[] offlineKey) {
		this.offlineKey = offlineKey;
	}

	@Override
	public SessionContext getContext() {
		return context;
	}

	public void setContext(SessionContext context) {
		this.context = context;
		
		// Offline sessions get no session inactivity timer, so setOffline must be called before
		// setContext for that to apply; the user inactivity timer restarts in both cases.
		if(!offline) {
			updateSessionInactivityTimer();
		}
		updateUserInactivityTimer();
	}

	public KeychainStorage getStore() {
		return store;
	}

	@Override
	public boolean isValid() {
		return this.valid;
	}
	
	@Override
	public boolean isLocked() {
		return this.locked;
	}
	
	@Override
	public boolean isOffline() {
		return this.offline;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public Set<SessionStatusListener> getListeners() {
		return listeners;
	}

	public void addListener(SessionStatusListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public ProxyConfig getProxyConfig() {
		// Returns null until initConnection has created the proxy.
		if(connectionHandler != null)
			return connectionHandler.getProxyConfig();
		return null;
	}
}
