/* Stand-in for the host's batch of collected values: values for polled data of one agent, taken at one time. */
package com.adventnet.nms.poll;

import java.util.ArrayList;
import java.util.List;

public class CollectedInfo {

    private String agent;
    private long time;
    private final List<Object[]> values = new ArrayList<>();

    public CollectedInfo() {
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    /** instance is null for a single-valued monitor. */
    public void setValue(PolledData pd, long value, String instance) {
        values.add(new Object[] {pd, instance, value});
    }

    public void setValue(PolledData pd, double value, String instance) {
        values.add(new Object[] {pd, instance, value});
    }

    public void setValue(PolledData pd, String value, String instance) {
        values.add(new Object[] {pd, instance, value});
    }

    /** Each entry is {PolledData, String instance, value (Long, Double or String)}, in the order set. */
    public List<Object[]> getValues() {
        return values;
    }
}
