/* Stand-in for the host's AbstractDataCollector: base of the data collectors device templates name. */
package com.me.itom.ndm.eum.fw;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractDataCollector {

    private static final Logger LOGGER = Logger.getLogger(AbstractDataCollector.class.getName());

    /**
     * Collects the discovery data: a map with "status" (a DCStatusCode code) and, on success,
     * "xmlResponse".
     */
    public abstract HashMap discover(Hashtable config);

    /**
     * Checks the credential in config["credentialDetails"]: a Properties with "STATUS" (a
     * DCStatusCode code) and, on success, "RESPONSE_PROPS".
     */
    public abstract Properties validateCredential(Hashtable config);

    public HashMap asyncDiscover(Hashtable config) {
        return asyncDiscover(config, false);
    }

    /**
     * Runs discover on config["executorService"] (a new thread when there is none) and hands its
     * result to config["notifier"]. Returns at once with status SUCCESS, meaning "started".
     */
    public HashMap asyncDiscover(Hashtable config, boolean isRediscovery) {
        EUMNotifier notifier = (EUMNotifier) config.get("notifier");
        Runnable task = () -> {
            HashMap result;
            try {
                result = discover(config);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Asynchronous discovery failed", e);
                result = new HashMap();
                result.put("status", DCStatusCode.DATA_COLLECTION_FAILURE.getCode());
                result.put("failureReason", String.valueOf(e.getMessage()));
            }
            if (notifier != null) {
                notifier.storeDataForAsyncDiscover(result, config, isRediscovery);
            }
        };
        ExecutorService executor = (ExecutorService) config.get("executorService");
        if (executor != null) {
            executor.submit(task);
        } else {
            Thread thread = new Thread(task, "async-discovery");
            thread.setDaemon(true);
            thread.start();
        }
        HashMap response = new HashMap();
        response.put("status", DCStatusCode.SUCCESS.getCode());
        return response;
    }
}
