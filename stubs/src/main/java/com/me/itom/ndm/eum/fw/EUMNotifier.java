/* Stand-in for the host's EUMNotifier: told by a collector when an asynchronous discovery is done. */
package com.me.itom.ndm.eum.fw;

import java.util.HashMap;
import java.util.Hashtable;

public interface EUMNotifier {

    /**
     * Receives the collector's response map (status, xmlResponse, ...) with the config the
     * discovery was started with.
     */
    void storeDataForAsyncDiscover(HashMap responseMap, Hashtable config, boolean isRediscovery);
}
