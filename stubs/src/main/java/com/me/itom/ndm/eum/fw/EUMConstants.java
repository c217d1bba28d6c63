/* Stand-in for the host's EUMConstants: constants of the protocol framework. */
package com.me.itom.ndm.eum.fw;

public class EUMConstants {

    /**
     * Protocols a conf device template can name; PD protocols are matched by upper-case name.
     */
    public enum PROTOCOL {
        RESTAPI,
        SPOLL
    }
}
