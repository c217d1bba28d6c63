/* Stand-in for the host's FrameworkUtil: which product and edition this server runs as, and pool sizes. */
package com.adventnet.me.itom.framework;

import java.util.Map;

import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.snap.parser.SnapConfigXMLConstants;

public class FrameworkUtil {

    /** Product ids and their edition keys, the context attribute names of the module's snapshot configuration. */
    private static final Map<Integer, String> PRODUCT_NAMES = Map.of(1, SnapConfigXMLConstants.Attributes.OPM, 2, SnapConfigXMLConstants.Attributes.OPMPLUS);

    /** The product id, from system property conf.product.id (default 1). */
    public static int getProductId() {
        return Integer.getInteger("conf.product.id", 1);
    }

    /** The edition key of a product id; null for an unknown id. */
    public static String getProductName(int productId) {
        return PRODUCT_NAMES.get(productId);
    }

    /** The deployment context: 0 standalone, 1 probe, 2 central. */
    public static int getProductContext() {
        if (NmsUtil.isOPMProbe_OR_OPMPlusProbe || NmsUtil.isMSPProbe || NmsUtil.isProbe) {
            return 1;
        }
        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
            return 2;
        }
        return 0;
    }

    /** Threads of the named pool: system property conf.threads.<poolName>, else the processor count. */
    public static int getThreadCount(String poolName) {
        int count = Integer.getInteger("conf.threads." + poolName, Runtime.getRuntime().availableProcessors());
        return Math.max(1, count);
    }
}
