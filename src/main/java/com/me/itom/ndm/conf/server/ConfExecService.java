/*
 * Hands out executor services by name for discovery work. All state is static, so every
 * ConfExecService instance, including the lazily built singleton, sees the same pools. A null name
 * gets one shared cached pool. Any other name gets a fixed pool that is created on its first
 * request and then reused, sized from THREAD_CONFIG_MAP with a default of one thread.
 * setThreadCount must run before the first request for a name, because a pool is never resized
 * once built.
 */
package com.me.itom.ndm.conf.server;

import com.me.itom.ndm.conf.ConfConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class ConfExecService {
    private static ConfExecService execService = null;
    private static final Map<String, ExecutorService> EXEC_SERVICES = new ConcurrentHashMap<>();
    private static final ExecutorService DEFAULT_EXEC_SERVICE = Executors.newCachedThreadPool();
    private static final Map<String, Integer> THREAD_CONFIG_MAP = new HashMap<>();
    public static synchronized ConfExecService getInstance() {
        if (execService == null) {
            execService = new ConfExecService();
        }
        return execService;
    }

    public ExecutorService getExecService(String execServiceName) {
        if(execServiceName==null)
        {
            return DEFAULT_EXEC_SERVICE;
        }
        ExecutorService executorService = EXEC_SERVICES.get(execServiceName);
        if (executorService == null) {
            // Double-checked creation: the ConcurrentHashMap read above avoids the lock for
            // existing pools, and the second read under the lock stops two threads from each
            // building a pool for the same name.
            synchronized (ConfExecService.class) {
                executorService = EXEC_SERVICES.get(execServiceName);
                if (executorService == null) {
                    int threadCount =  THREAD_CONFIG_MAP.getOrDefault(execServiceName, 1);
                    executorService = Executors.newFixedThreadPool(threadCount);
                    EXEC_SERVICES.put(execServiceName, executorService);
                }
            }
        }
        return executorService;
    }

    public void setThreadCount(String execServiceName, int threadCount) {
        // Keeps the largest count ever requested for a name, so setting 3 and then 2 leaves 3.
        THREAD_CONFIG_MAP.put(execServiceName, Math.max(THREAD_CONFIG_MAP.getOrDefault(execServiceName, 0), threadCount));
    }

    public void shutdownAllExecServices() {
        ConfConstants.LOGOUT.log(Level.INFO, "ConfExecService.shutdownAllExecServices() :: Shutting down all ExecutorServices");
        shutdownExecService(DEFAULT_EXEC_SERVICE);
        synchronized (ConfExecService.class) {
            for (ExecutorService executorService : EXEC_SERVICES.values()) {
                shutdownExecService(executorService);
            }
            // Clearing the map lets a later request for a name build a fresh pool, while the
            // default pool is a final field and is not replaced.
            EXEC_SERVICES.clear();
        }
    }

    /**
     * Tries a graceful stop first, then after two seconds an interrupting shutdownNow with two
     * more seconds to finish; an interrupt while waiting forces shutdownNow and restores the
     * thread's interrupt flag.
     */
    private void shutdownExecService(ExecutorService executorService) {
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(2, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
                if (!executorService.awaitTermination(2, TimeUnit.SECONDS)) {
                    ConfConstants.LOGOUT.log(Level.SEVERE, "ConfExecService.shutdownExecService() :: Failed to shut down ExecutorService");
                }
            }
        } catch (InterruptedException e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "ConfExecService.shutdownExecService() :: Exception while trying to shutdown ExecutorService ", e);
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
