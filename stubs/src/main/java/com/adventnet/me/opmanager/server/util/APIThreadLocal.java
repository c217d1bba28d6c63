/* Stand-in for the host's APIThreadLocal: the user context of the request the current thread serves. */
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class APIThreadLocal {

    private static final ThreadLocal<Properties> CONTEXT = new ThreadLocal<>();

    /** The context set for this thread (keys such as USERNAME, clientAddress, USERID), or null. */
    public static Properties get() {
        return CONTEXT.get();
    }

    /** Sets the context for this thread; null clears it. */
    public static void set(Properties userContext) {
        if (userContext == null) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(userContext);
        }
    }
}
