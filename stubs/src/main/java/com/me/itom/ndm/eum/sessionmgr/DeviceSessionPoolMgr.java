/* Stand-in for the host's DeviceSessionPoolMgr: the pool of HTTP sessions data collectors reuse. */
package com.me.itom.ndm.eum.sessionmgr;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One session per credential and base URL: an HttpClient with its own cookie store, the devices
 * that used it and the time of its last use.
 */
public class DeviceSessionPoolMgr {

    private static final DeviceSessionPoolMgr INSTANCE = new DeviceSessionPoolMgr();

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private DeviceSessionPoolMgr() {
    }

    public static DeviceSessionPoolMgr getInstance() {
        return INSTANCE;
    }

    /**
     * The pooled client for this credential (may be null) and base URL, created on first use. A
     * non-null moId is recorded so the device's cleanup drops the session.
     */
    public HttpClient getClient(Long credentialId, String baseUrl, Long moId) {
        Session session = sessions.computeIfAbsent(credentialId + "|" + baseUrl, k -> new Session(credentialId));
        if (moId != null) {
            session.moIds.add(moId);
        }
        session.lastUsed = System.currentTimeMillis();
        return session.client;
    }

    public void cleanupCredentialCachedSessions(long credentialId) {
        sessions.values().removeIf(s -> s.credentialId != null && s.credentialId == credentialId);
    }

    public void cleanupDeviceCachedSessions(Long moId) {
        sessions.values().removeIf(s -> s.moIds.contains(moId));
    }

    public void clearAllCachedSessions() {
        sessions.clear();
    }

    /**
     * Drops the sessions not used for idleMillis; returns how many were dropped.
     */
    int removeIdleSessions(long idleMillis) {
        long limit = System.currentTimeMillis() - idleMillis;
        int before = sessions.size();
        sessions.values().removeIf(s -> s.lastUsed < limit);
        return before - sessions.size();
    }

    private static final class Session {
        private final Long credentialId;
        private final HttpClient client;
        private final Set<Long> moIds = ConcurrentHashMap.newKeySet();
        private volatile long lastUsed = System.currentTimeMillis();

        private Session(Long credentialId) {
            this.credentialId = credentialId;
            this.client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .cookieHandler(new CookieManager())
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
        }
    }
}
