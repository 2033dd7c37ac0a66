/*
 * Wraps a keyed pool of DXL connections, keyed by DOORS credentials, around DXLConnectionFactory,
 * which creates, validates and destroys the DOORS client processes. Callers should pass each key
 * through validateKey first, so that blank server, username and password fall back to the factory
 * defaults before borrowing. borrowObject retries failed validations within one overall time
 * budget and rewrites the pool's exception messages into readable text before rethrowing them.
 */
package com.oblavel.doorsbridge.dxl;

import com.oblavel.codebeamer.security.util.RemoteConnection;

import java.lang.reflect.Field;
import java.util.NoSuchElementException;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.pool2.impl.OptimizedKeyedObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class DXLConnectionPool extends OptimizedKeyedObjectPool<RemoteConnection, DXLConnection> {

	public static final Logger logger = LogManager.getLogger(DXLConnectionPool.class);
	/**
	 * Reflective handle on Throwable's private message field, used to rewrite exception messages
	 * in place; it stays null if it cannot be made accessible, and messages are then left as
	 * thrown.
	 */
	private static Field throwableMessage;

	static {
		try {
			throwableMessage = Throwable.class.getDeclaredField("detailMessage");
			throwableMessage.setAccessible(true);
		} catch (Throwable ex) {
			throwableMessage = null;
		}
	}

	@Autowired
	public DXLConnectionPool(DXLConnectionFactory factory) {
		super(factory);
	}

	@Override
	public DXLConnectionFactory getFactory() {
		return (DXLConnectionFactory) super.getFactory();
	}

	public void setDoorsPoolSize(String setting) {
		// A missing or non-numeric setting counts as 4.
		int requested = NumberUtils.toInt(setting, 4);
		int processors = Runtime.getRuntime().availableProcessors();
		// The requested size is capped at half the processors but never drops below 4: "8" on 16
		// processors gives 8, "8" on 4 processors gives max(4, 2) = 4.
		int poolSize = Math.max(4, Math.min(requested, processors / 2));

		logger.info(new StringBuilder("Poolsize: ").append(poolSize).append(", Requested: ").append(requested).append(", Processors: ").append(processors).toString());

		setMaxTotal(poolSize);
		setMaxTotalPerKey(poolSize);
		setMinIdlePerKey(0);
		setMaxIdlePerKey(poolSize);
	}

	public String getDoorsPoolSize() {
		return String.valueOf(getMaxTotal());
	}

	/**
	 * Initialize the Connection's server, user and password fields so it become suitable to be used as a key for
	 * the pool. If some of those are missing, their default value is taken by calling {@link DXLConnectionFactory#validateKey(com.oblavel.codebeamer.security.util.RemoteConnection)}.
	 *
	 * @return The Connection with fields set.
	 */
	public RemoteConnection validateKey(RemoteConnection credentials) throws Exception {
		return getFactory().validateKey(credentials);
	}

	@Override
	public DXLConnection borrowObject(RemoteConnection key, long borrowMaxWaitMillis) throws Exception {
		// One deadline for all attempts, so retries share the caller's wait time instead of each
		// getting the full amount.
		final long limit = System.currentTimeMillis() + borrowMaxWaitMillis;
		DXLConnection result = null;

		// At most three attempts; only a validation failure leads to another one.
		for (int i = 0; (i < 3) && (result == null); i++) {
			try {
				result = super.borrowObject(key, borrowMaxWaitMillis);
			} catch (NoSuchElementException ex) {
				String msg = ex.getMessage();
				boolean stack = false;

				if ("Timeout waiting for idle object".equals(msg)) {
					msg = new StringBuilder("Maximum number of DXLConnections (").append(getMaxTotal()).append(") is reached and no connection became available within ")
							.append(borrowMaxWaitMillis / 1000).append("s").toString();
				} else if ("Pool exhausted".equals(msg)) {
					msg = new StringBuilder("Maximum number of DXLConnections (").append(getMaxTotal()).append(") is exhausted").toString();
				} else if ("Unable to activate object".equals(msg)) {
					msg = "Activating the DXLConnection failed";
					stack = true;
				} else if ("Unable to validate object".equals(msg)) {
					// The remaining time becomes the next attempt's wait; a retry happens only
					// before the third attempt and while time is left.
					borrowMaxWaitMillis = limit - System.currentTimeMillis();
					if ((i < 2) && (borrowMaxWaitMillis >= 0)) {
						continue;
					}

					msg = "Validating the DXLConnection failed";
					stack = true;
				}

				// Any message not matched above keeps its original text and only gets the prefix.
				if (throwableMessage != null) {
					try {
						throwableMessage.set(ex, new StringBuilder("DXLConnectionPool: ").append(msg).toString());
					} catch (Throwable ix) {
						// do nothing
					}
				}

				// Stack traces are logged only for activation and validation failures; timeouts
				// and exhaustion log just the message.
				if (stack) {
					logger.warn("borrowObject() failed:", ex);
				} else {
					logger.warn(msg);
				}

				throw ex;
			}
		}

		return result;
	}

	@PreDestroy
	@Override
	public void close() {
		super.close();
	}

}
