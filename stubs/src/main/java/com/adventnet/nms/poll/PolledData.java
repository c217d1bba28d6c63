/* Stand-in for the host's polled data: one monitored value (name, OID, protocol) polled from an agent every period seconds. */
package com.adventnet.nms.poll;

public class PolledData {

    private long id;
    private String name;
    private String agent;
    private String oid;
    private String protocol;
    private String groupName;
    private String policyName;
    private String parentObj;
    private String dnsName;
    private String ownerName;
    private String reportingServer;
    private int period = 300;
    private boolean active = true;
    private boolean multiplePolledData;
    /** 1 = counter (long), 2 = text, 3 = double; anything else is a gauge. */
    private int numericType;
    private long timeVal;
    private long lastTimeValue;
    private long scheduleTime;

    public PolledData() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getParentObj() {
        return parentObj;
    }

    public void setParentObj(String parentObj) {
        this.parentObj = parentObj;
    }

    public String getDnsName() {
        return dnsName;
    }

    public void setDnsName(String dnsName) {
        this.dnsName = dnsName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getReportingServer() {
        return reportingServer;
    }

    public void setReportingServer(String reportingServer) {
        this.reportingServer = reportingServer;
    }

    /** Poll interval in seconds. */
    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isMultiplePolledData() {
        return multiplePolledData;
    }

    public void setIsMultiplePolledData(boolean multiplePolledData) {
        this.multiplePolledData = multiplePolledData;
    }

    public int getNumericType() {
        return numericType;
    }

    public void setNumericType(int numericType) {
        this.numericType = numericType;
    }

    /** Time of the next poll, in milliseconds. */
    public long getTimeVal() {
        return timeVal;
    }

    public void setTimeVal(long timeVal) {
        this.timeVal = timeVal;
    }

    public long getLastTimeValue() {
        return lastTimeValue;
    }

    public void setLastTimeValue(long lastTimeValue) {
        this.lastTimeValue = lastTimeValue;
    }

    public void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    @Override
    public String toString() {
        return "PolledData[id=" + id + ", name=" + name + ", agent=" + agent + ", oid=" + oid + ", protocol=" + protocol
                + ", groupName=" + groupName + ", policyName=" + policyName + ", period=" + period + ", active=" + active + "]";
    }
}
