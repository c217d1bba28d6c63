/* Stand-in for the host's DataCollectionAudit: the log of failed data collections, kept in memory. */
package com.adventnet.me.opmanager.server.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.nms.poll.PolledData;

public class DataCollectionAudit {

    private static final DataCollectionAudit INSTANCE = new DataCollectionAudit();
    private static final Logger LOG = Logger.getLogger(DataCollectionAudit.class.getName());

    private final List<Failure> failures = new ArrayList<>();

    /** One logged failure. */
    public static class Failure {
        public final PolledData polledData;
        public final String message;
        public final long time;

        Failure(PolledData polledData, String message, long time) {
            this.polledData = polledData;
            this.message = message;
            this.time = time;
        }
    }

    public static DataCollectionAudit getInstance() {
        return INSTANCE;
    }

    /** Records that collection for the polled data failed. */
    public void logFailure(PolledData pd, String message, boolean flag) {
        synchronized (failures) {
            failures.add(new Failure(pd, message, System.currentTimeMillis()));
        }
        LOG.log(Level.WARNING, "Data collection failure for {0} of {1}: {2}",
                new Object[]{pd == null ? null : pd.getName(), pd == null ? null : pd.getAgent(), message});
    }

    /** A copy of the failures logged so far, oldest first. */
    public static List<Failure> getFailures() {
        synchronized (INSTANCE.failures) {
            return new ArrayList<>(INSTANCE.failures);
        }
    }
}
