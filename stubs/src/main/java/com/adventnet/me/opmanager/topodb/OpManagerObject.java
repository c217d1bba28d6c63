/* Stand-in for the host's device object in the topology (a node with an address). */
package com.adventnet.me.opmanager.topodb;

import com.adventnet.nms.topodb.SnmpNode;

public class OpManagerObject extends SnmpNode {

    public OpManagerObject() {
        setClassname("OpManagerObject");
    }
}
