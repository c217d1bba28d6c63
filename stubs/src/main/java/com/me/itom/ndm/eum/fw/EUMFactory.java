/* Stand-in for the host's EUMFactory: hands out the protocol framework's helpers for a protocol. */
package com.me.itom.ndm.eum.fw;

import com.me.itom.ndm.eum.protocol.restapi.fw.DefaultRestApiDataCollector;

public class EUMFactory {

    /**
     * Both protocols (RESTAPI and SPOLL) are served by the HTTP collector, so the protocol picks
     * nothing.
     */
    public EUMFactory(EUMConstants.PROTOCOL protocol) {
    }

    /**
     * The collector that checks credentials: its validateCredential sends a real request.
     */
    public AbstractDataCollector getCredentialsValidator() {
        return new DefaultRestApiDataCollector();
    }
}
