/* Stand-in for the host's ITOMCacheUtil: named in-memory caches that come into being on first use. */
package com.adventnet.me.opmanager.server.cache;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.me.opmanager.server.util.OpManagerAPICache;

public class ITOMCacheUtil {

    private static final ITOMCacheUtil INSTANCE = new ITOMCacheUtil();

    /** The cache of signed-in users, keyed by user id. */
    private static final String USER_ID_CACHE = "userIdcache";

    /** Permissions of a user, comma separated; by default those of an administrator. */
    private static final String PERMISSIONS_PROPERTY = "conf.user.permissions";
    private static final String ADMIN_PERMISSIONS = "monitoringWrite";

    private final Map<String, Map<Object, Object>> caches = new ConcurrentHashMap<>();

    public static ITOMCacheUtil getInstance() {
        return INSTANCE;
    }

    private Map<Object, Object> cache(String cacheName) {
        return caches.computeIfAbsent(cacheName, k -> new ConcurrentHashMap<>());
    }

    public void put(String cacheName, Object key, Object value) {
        cache(cacheName).put(key, value);
    }

    /**
     * The cached value or null. A user missing from userIdcache is loaded on first lookup, with the
     * permissions named by the system property conf.user.permissions.
     */
    public Object get(String cacheName, Object key) {
        if (USER_ID_CACHE.equals(cacheName)) {
            return cache(cacheName).computeIfAbsent(key, k -> loadUser());
        }
        return cache(cacheName).get(key);
    }

    public boolean containsKey(String cacheName, Object key) {
        return cache(cacheName).containsKey(key);
    }

    public Object removeAndReturn(String cacheName, Object key) {
        return cache(cacheName).remove(key);
    }

    /** A read-only view of the whole cache. */
    public Map<Object, Object> getAll(String cacheName) {
        return Collections.unmodifiableMap(cache(cacheName));
    }

    private OpManagerAPICache loadUser() {
        Set<String> permissions = new LinkedHashSet<>();
        for (String p : Arrays.asList(System.getProperty(PERMISSIONS_PROPERTY, ADMIN_PERMISSIONS).split(","))) {
            if (!p.trim().isEmpty()) {
                permissions.add(p.trim());
            }
        }
        return new OpManagerAPICache(permissions);
    }
}
