/* Stand-in for the host's event manager: keeps the events raised in this run in memory. */
package com.adventnet.nms.eventdb;

import java.util.ArrayList;
import java.util.List;

public class EventMgr {

    public static EventMgr emgr = new EventMgr();

    private final List<Event> events = new ArrayList<>();

    public synchronized void addEvent(Event event) {
        events.add(event);
    }

    /** The events added so far, oldest first. */
    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    /** Severity names: 1 Critical, 2 Trouble, 3 Attention, 4 Service Down, 5 Clear; anything else Unknown. */
    public String getSeverityName(int severity) {
        switch (severity) {
            case 1:
                return "Critical";
            case 2:
                return "Trouble";
            case 3:
                return "Attention";
            case 4:
                return "Service Down";
            case 5:
                return "Clear";
            default:
                return "Unknown";
        }
    }
}
