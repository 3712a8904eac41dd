/*
 * Holds the key material and state flags of one session and ends or locks it by timers on a
 * two-thread scheduled executor. startSession stores the SessionContext and starts the user
 * inactivity timer, plus the session inactivity timer unless offline is set; the update methods
 * reschedule by cancelling the previous future first. The session timer sends willExpire 60
 * seconds ahead and then runs close; the user timer sets locked and calls hasLocked; the offline
 * timer also runs close. close cancels timers, stops the executor, zero-fills the session, shared
 * and random keys and sends hasExpired to each registered listener once.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.client.api.SessionStatusListener;
import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionManager implements SenseSession {

	class ExpiryWarningTask implements Runnable {

		/**
		 * A weak reference, so a queued task alone does not keep the manager reachable.
		 */
		private final WeakReference<SessionManager> ownerRef;

		public ExpiryWarningTask(final SessionManager owner) {
			this.ownerRef = new WeakReference<SessionManager>(owner);
		}

		@Override
		public void run() {
			final SessionManager owner = this.ownerRef.get();
			owner.logger.info("Session {} will expire in {} seconds", owner.sessionId, 60);

			for (SessionStatusListener listener : owner.listeners) {
				listener.willExpire();
			}
		}
	}

	class ExpiryTask implements Runnable {

		private final WeakReference<SessionManager> ownerRef;

		public ExpiryTask(final SessionManager owner) {
			this.ownerRef = new WeakReference<SessionManager>(owner);
		}

		@Override
		public void run() {
			final SessionManager owner = this.ownerRef.get();
			owner.logger.info("Session {} expired", owner.sessionId);

			// Serves both the session inactivity timer and the offline validity timer.
			owner.close();
		}
	}

	class LockTask implements Runnable {

		private final WeakReference<SessionManager> ownerRef;

		public LockTask(final SessionManager owner) {
			this.ownerRef = new WeakReference<SessionManager>(owner);
		}

		@Override
		public void run() {
			// Set before notifying, so isLocked already returns true inside hasLocked.
			locked = true;
			final SessionManager owner = this.ownerRef.get();
			owner.logger.info("Session {} locked", owner.sessionId);

			for (SessionStatusListener listener : owner.listeners) {
				listener.hasLocked();
			}
		}
	}

	private final Logger logger = LoggerFactory.getLogger(SessionManager.class);

	private final Set<SessionStatusListener> listeners;

	private final ScheduledExecutorService executor;

	/**
	 * Each timer field keeps the pending future so the next reschedule or close can cancel it.
	 */
	private ScheduledFuture<?> sessionTimer;

	private ScheduledFuture<?> userTimer;

	private ScheduledFuture<?> warningTimer;

	private ProxyServer proxyController;

	private ScheduledFuture<?> offlineTimer;

	private final byte[] sessionKey;

	private byte[] sharedKey;

	private byte[] extraKey;

	private final byte[] randomKey;

	private final String sessionId;

	private final String username;

	private boolean valid;

	private boolean locked;

	private boolean offline;

	private SessionContext context = null;

	public SessionManager(final byte[] sessionKey, final String sessionId, final String username) {
		// Copied so the caller's array and the wipe in close do not affect each other.
		this.sessionKey = ArrayUtils.clone(sessionKey);
		this.sessionId = sessionId;
		this.username = username;
		this.executor = Executors.newScheduledThreadPool(2);
		this.listeners = new CopyOnWriteArraySet<SessionStatusListener>();
		this.randomKey = generateRandomKey();
	}

	private byte[] generateRandomKey() {
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		return key;
	}

	@Override
	public void updateSessionInactivityTimer() {
		// (re)start session timer
		logger.trace("session inactivity timer is rescheduled");
		if (warningTimer != null) {
			warningTimer.cancel(true);
		}
		// With a timeout of 900 seconds the warning runs at 840 and expiry at 900; a timeout under
		// 60 gives a negative delay, which the executor treats as running at once.
		warningTimer = executor.schedule(new ExpiryWarningTask(this),
		        context.getSessionInactivityTimeout() - 60L, TimeUnit.SECONDS);
		if (sessionTimer != null) {
			sessionTimer.cancel(true);
		}
		sessionTimer = executor.schedule(new ExpiryTask(this), context.getSessionInactivityTimeout(), TimeUnit.SECONDS);
	}

	@Override
	public void updateUserInactivityTimer() {
		// (re)start user timer
		logger.trace("user inactivity timer is rescheduled");

		if (userTimer != null) {
			userTimer.cancel(true);
		}
		// Rescheduled on each call, so the session locks only after a full timeout with no call.
		userTimer = executor.schedule(new LockTask(this), context.getUserInactivityTimeout(), TimeUnit.SECONDS);
	}

	@Override
	public void updateOfflineActivityTimer(long validitySeconds) {
		// (re)start offline timer
		logger.trace("user offlineActivity timer is rescheduled");
		if (offlineTimer != null) {
			offlineTimer.cancel(true);
		}
		offlineTimer = executor.schedule(new ExpiryTask(this), validitySeconds, TimeUnit.SECONDS);
	}

	public void startLocalProxy(final SenseConnectionFactory factory) {
		logger.debug("Starting local proxy");
		proxyController = new SenseProxyServer(factory);
		proxyController.start();
		// The listener stops the proxy when close sends hasExpired.
		addListener(new SessionStatusListener() {

			@Override
			public void willExpire() {
			}

			@Override
			public void hasLocked() {
			}

			@Override
			public void hasExpired() {
				proxyController.stop();
			}
		});
	}

	@Override
	public void close() {
		synchronized (this) {
			if (warningTimer != null) {
				warningTimer.cancel(true);
			}
			if (sessionTimer != null) {
				sessionTimer.cancel(true);
			}
			if (userTimer != null) {
				userTimer.cancel(true);
			}

			// Pending tasks never run after this, and no timer can be scheduled on this manager
			// again.
			executor.shutdownNow();

			locked = true;
			valid = false;

			/*
			 * overwrite session keys with zeros so the plaintext values do not stay in memory
			 */
			wipe(sessionKey);
			// sharedKey can be null when never set; wipe skips null.
			wipe(sharedKey);
			wipe(randomKey);

			logger.trace("Session is closed");
		}

		// notify listeners that the session has expired, outside of the synchronized block
		SessionStatusListener[] copy = new SessionStatusListener[listeners.size()];
		listeners.toArray(copy);
		listeners.clear();
		for (SessionStatusListener listener : copy) {
			listener.hasExpired();
		}
	}

	private void wipe(byte[] key) {
		if (key != null) {
			Arrays.fill(key, (byte) 0);
		}
	}

	public byte[] getSessionKey() {
		return ArrayUtils.clone(sessionKey);
	}

	public String getSessionId() {
		return sessionId;
	}

	public byte[] getSharedKey() {
		// Returns a copy, or null when no shared key was set.
		return ArrayUtils.clone(sharedKey);
	}

	public byte[] getRandomKey() {
		return ArrayUtils.clone(randomKey);
	}

	public void setSharedKey(final byte[] sharedKey) {
		this.sharedKey = ArrayUtils.clone(sharedKey);
	}

	public byte[] getExtraKey() {
		// Unlike the other keys, extraKey is stored and returned as the same reference.
		return this.extraKey;
	}

	public void setExtraKey(byte[] extraKey) {
		this.extraKey = extraKey;
	}

	@Override
	public SessionContext getContext() {
		return context;
	}

	public void startSession(final SessionContext context) {
		this.context = context;
		// setOffline must be called before this for the session timer to be skipped.
		if (!offline) {
			logger.trace("Start session inactivity timer with a delay of {} seconds", context.getSessionInactivityTimeout());
			updateSessionInactivityTimer();
		}
		logger.trace("Start user inactivity timer with a delay of {} seconds", context.getUserInactivityTimeout());
		updateUserInactivityTimer();
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	@Override
	public boolean isOffline() {
		return offline;
	}

	public void setValid(final boolean valid) {
		this.valid = valid;
	}

	public void setLocked(final boolean locked) {
		this.locked = locked;
	}

	public void setOffline(final boolean offline) {
		this.offline = offline;
	}

	@Override
	public String getUsername() {
		return username;
	}

	public Set<SessionStatusListener> getListeners() {
		// Returns the live set, so changes through it affect who close notifies.
		return listeners;
	}

	public void addListener(final SessionStatusListener listener) {
		listeners.add(listener);
	}

	public void clearListeners() {
		listeners.clear();
	}

	@Override
	public ProxyConfig getProxyConfig() {
		if (proxyController != null) {
			return proxyController.getProxyConfig();
		}
		// Null until startLocalProxy has run.
		return null;
	}

}
