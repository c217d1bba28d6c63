/* Stand-in for the host's event: a severity-rated message about a source, shown in the event list. */
package com.adventnet.nms.eventdb;

public class Event {

    private String source;
    private String displayName;
    private String category;
    private int severity;
    private String entity;
    private String text;
    private String alarmCode;
    private String eventType;

    public Event() {
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAlarmCode() {
        return alarmCode;
    }

    public void setAlarmCode(String alarmCode) {
        this.alarmCode = alarmCode;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    @Override
    public String toString() {
        return "Event[source=" + source + ", displayName=" + displayName + ", category=" + category
                + ", severity=" + severity + ", entity=" + entity + ", alarmCode=" + alarmCode + ", eventType=" + eventType
                + ", text=" + text + "]";
    }
}
