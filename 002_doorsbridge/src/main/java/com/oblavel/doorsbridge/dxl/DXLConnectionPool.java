/*
 * Keyed pool of DXLConnections whose factory is DXLConnectionFactory. It exposes that factory's
 * credential defaulting and rewrites the pool's terse borrow failures into clearer messages. A
 * borrow that fails validation is retried within the original time budget.
 */
package com.oblavel.doorsbridge.dxl;

import com.oblavel.codebeamer.security.util.RemoteConnection;

import java.lang.reflect.Field;
import java.util.NoSuchElementException;

import javax.annotation.PreDestroy;

import org.apache.commons.pool2.impl.OptimizedKeyedObjectPool;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A pool of DXLServer connections.
 */
public class DXLConnectionPool extends OptimizedKeyedObjectPool<RemoteConnection, DXLConnection> {

    public static final Logger logger = Logger.getLogger(DXLConnectionPool.class);

    /**
     * Throwable's private message field, made accessible so borrow failures can be rethrown with a
     * new message. It is null when reflection is refused, and messages then stay unchanged.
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

    public RemoteConnection validateKey(RemoteConnection credentials) throws Exception {
        return getFactory().validateKey(credentials);
    }

    @Override
    public DXLConnection borrowObject(final RemoteConnection key, long borrowMaxWaitMillis) throws Exception {
        // Absolute deadline. On a validation failure, the wait for the next attempt is cut to the
        // time left. For example, with 10000 ms allowed and a failure after 4000 ms, the second
        // attempt waits at most 6000 ms.
        final long limit = System.currentTimeMillis() + borrowMaxWaitMillis;
        DXLConnection result = null;
        for (int i = 0; i < 3 && result == null; ++i) {
            try {
                result = super.borrowObject(key, borrowMaxWaitMillis);
            } catch (final NoSuchElementException ex) {
                String msg = ex.getMessage();
                boolean stack = false;
                if ("Timeout waiting for idle object".equals(msg)) {
                    msg = "Maximum number of DXLConnections (" + getMaxTotal() + ") is reached and no connection became available within " + (borrowMaxWaitMillis / 1000L) + "s";
                } else if ("Pool exhausted".equals(msg)) {
                    msg = "Maximum number of DXLConnections (" + getMaxTotal() + ") is exhausted";
                } else if ("Unable to activate object".equals(msg)) {
                    msg = "Activating the DXLConnection failed";
                    stack = true;
                } else if ("Unable to validate object".equals(msg)) {
                    // Only validation failures are retried: at most three attempts in all, and
                    // only while time remains. The third failure, or an expired deadline, ends the
                    // loop.
                    if (i >= 2 || ((borrowMaxWaitMillis = limit - System.currentTimeMillis()) < 0L)) {
                        msg = "Validating the DXLConnection failed";
                        stack = true;
                    } else {
                        continue;
                    }
                }
                // Every message, including unrecognised ones, gets the pool prefix. The original
                // exception object is rethrown with its stack intact.
                if (throwableMessage != null) {
                    try {
                        throwableMessage.set(ex, "DXLConnectionPool: " + msg);
                    } catch (final Throwable e) {
                    }
                }
                if (stack)
                    logger.warn("borrowObject() failed:", ex);
                else
                    logger.warn(msg);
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
