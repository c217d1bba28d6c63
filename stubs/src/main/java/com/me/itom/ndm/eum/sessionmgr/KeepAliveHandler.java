/* Stand-in for the host's KeepAliveHandler: expires idle pooled sessions on a schedule. */
package com.me.itom.ndm.eum.sessionmgr;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Once a minute drops the sessions idle for longer than the system property
 * conf.session.idle.minutes (default 10).
 */
public class KeepAliveHandler {

    private static final Logger LOGGER = Logger.getLogger(KeepAliveHandler.class.getName());
    private static KeepAliveHandler instance;

    private final DeviceSessionPoolMgr poolMgr;
    private ScheduledExecutorService scheduler;

    private KeepAliveHandler(DeviceSessionPoolMgr poolMgr) {
        this.poolMgr = poolMgr;
    }

    public static synchronized KeepAliveHandler getInstance(DeviceSessionPoolMgr poolMgr) {
        if (instance == null) {
            instance = new KeepAliveHandler(poolMgr);
        }
        return instance;
    }

    public synchronized void startKeepAlive() {
        if (scheduler != null) {
            return;
        }
        long idleMillis = TimeUnit.MINUTES.toMillis(Long.getLong("conf.session.idle.minutes", 10));
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "session-keep-alive");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleWithFixedDelay(() -> {
            int dropped = poolMgr.removeIdleSessions(idleMillis);
            if (dropped > 0) {
                LOGGER.log(Level.FINE, "Dropped {0} idle sessions", dropped);
            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    public synchronized void stopKeepAlive() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }
}
