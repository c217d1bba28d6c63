/* Stand-in for the host's poll API: stores, finds, changes and removes polled data. */
package com.adventnet.nms.poll;

import java.util.Properties;
import java.util.Vector;

public interface PollAPI {

    /** Stores the polled data, giving it an id when it has none; false when name, agent and OID are already stored. */
    boolean addPoll(PolledData pd);

    /** Stored polled data whose properties equal every given key (agent, name, oid, protocol, groupName, policyName, parentObj, ...). */
    Vector<PolledData> getObjects(String className, Properties match);

    /** The stored polled data for the key "name\tagent\toid", matched on name and agent, or null. */
    PolledData checkOutIfAvailable(String key);

    boolean modifyPoll(PolledData pd);

    boolean modifyPoll(PolledData pd, boolean flag);

    boolean removePoll(PolledData pd, boolean flag);

    void unlock(PolledData pd);
}
