/* Stand-in for the host's poll-protocol hook: the poller hands each provider the polled data due for collection. */
package com.adventnet.nms.poll;

import java.util.Vector;

public interface ProtocolProvider {

    void collectData(Vector pdatas);
}
