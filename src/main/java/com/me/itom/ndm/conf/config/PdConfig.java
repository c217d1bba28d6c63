/*
 * Holds one polled-data definition, resolves it against per-device data and registers it with the
 * polling API. The element constructor stores raw attributes, where agent, parentobj and
 * reportserver hold keys into a data map rather than final values. setValues swaps those keys for
 * the looked-up values, and addPolleddata then builds a PolledData from the resolved fields.
 * Because setValues overwrites the keys, resolving a clone leaves this instance's key names
 * available for another data map.
 */
package com.me.itom.ndm.conf.config;

import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.ndm.conf.ConfConstants;

import java.util.HashMap;
import java.util.logging.Level;

import org.w3c.dom.Element;

public class PdConfig {
    private String name;
    private String agent;
    private String timeValue;
    private String policyName;
    private String protocol;
    private String groupName;
    private String active = "true";
    private String parentObj;
    private String reportServer;
    /**
     * False unless is-multiple-instance parses as true. In addPolleddata it can only switch the
     * multiple-polled-data flag on.
     */
    private boolean isMultipleInstance;

    public PdConfig(Element pdElement) {
        this(pdElement.getAttribute("name"),
                pdElement.getAttribute("agent"),
                pdElement.getAttribute("timeval"),
                pdElement.getAttribute("policyname"),
                pdElement.getAttribute("protocol"),
                pdElement.getAttribute("groupname"),
                pdElement.getAttribute("parentobj"),
                pdElement.getAttribute("reportserver")
        );
        String isMultipleInstanceAttr = pdElement.getAttribute("is-multiple-instance");
        if(isMultipleInstanceAttr != null && !isMultipleInstanceAttr.isEmpty()) {
            this.isMultipleInstance = Boolean.parseBoolean(isMultipleInstanceAttr);
        }
    }

    public PdConfig(String name, String agent, String timeValue, String policyName, String protocol,
     String groupName, String parentObj, String reportServer) {
        this.name = name;
        this.agent = agent;
        this.timeValue = timeValue;
        this.policyName = policyName;
        this.protocol = protocol;
        this.groupName = groupName;
        this.parentObj = parentObj;
        this.reportServer = reportServer;
    }

    @Override
    public PdConfig clone() {
        PdConfig pd = new PdConfig(this.name, this.agent, this.timeValue, this.policyName, this.protocol,
                this.groupName, this.parentObj, this.reportServer
        );
        pd.setActive(this.active);
        pd.setMultipleInstance(this.isMultipleInstance);
        return pd;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public void setMultipleInstance(boolean isMultipleInstance) {
        this.isMultipleInstance = isMultipleInstance;
    }

    public void setValues(HashMap<String, String> data) {
        // Example: agent "host", parentObj "parent", reportServer empty, and data {host=dev1,
        // reportServer=rs1}. The result is agent dev1, parentObj dev1 because "parent" is missing
        // and falls back to the agent value, and reportServer rs1. A missing agent key leaves
        // agent null.
        String agentValue = data.get(this.agent);
        this.agent = agentValue;
        // A null or empty parentObj is left as it is rather than resolved.
        if(this.parentObj != null && !this.parentObj.isEmpty()) {
            this.parentObj = data.getOrDefault(this.parentObj, agentValue);
        }
        if(this.reportServer != null && !this.reportServer.isEmpty()) {
            this.reportServer = data.getOrDefault(this.reportServer, agentValue);
        } else {
            // With no reportServer key configured, the value comes from the fixed "reportServer"
            // entry and becomes null when data lacks it.
            this.reportServer = data.get("reportServer");
        }
    }

    /**
     * Returns false instead of throwing. Failures such as a non-numeric timeValue, a null
     * policyName or an error from addPoll are logged and reported as false. If this runs before
     * setValues, the raw key names are sent as agent, parent and reporting server.
     */
    public boolean addPolleddata() {
        try {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            PolledData pd = new PolledData();
            pd.setAgent(agent);
            pd.setParentObj(parentObj);
            // The resolved agent value also serves as the DNS name.
            pd.setDnsName(agent);
            pd.setName(name);
            pd.setPolicyName(policyName);
            if (policyName.equals("stat")) {
                StringBuilder sb = new StringBuilder("2.2.1");
                pd.setOid(sb.append(".16").toString());
            } else {
                pd.setOid(policyName);
            }
            if(this.isMultipleInstance) {
                pd.setIsMultiplePolledData(true);
            }
            pd.setId(PollMgr.getNextPollId());
            pd.setProtocol(protocol);
            // The poll is always registered as active, whatever the active field holds.
            pd.setActive(true);
            pd.setGroupName(groupName);
            pd.setPeriod(Integer.parseInt(timeValue));
            // The first poll is due 300000 ms (five minutes) from now, while the repeat period
            // comes from timeValue.
            pd.setTimeVal(System.currentTimeMillis() + (5 * 60 * 1000L));
            pd.setReportingServer(reportServer);
            pollAPI.addPoll(pd);
        } catch (Exception e) {
            ConfConstants.LOGERR.log(Level.SEVERE, "PdConfig.addPolleddata() :: Exception while adding polled data ", e);
            return false;
        }
        return true;
    }


    @Override
    public String toString() {
        return "PdConfig{" +
                "name='" + name + '\'' +
                ", agent='" + agent + '\'' +
                ", timeValue='" + timeValue + '\'' +
                ", policyName='" + policyName + '\'' +
                ", protocol='" + protocol + '\'' +
                ", groupName='" + groupName + '\'' +
                ", parentObj='" + parentObj + '\'' +
                ", active='" + active + '\'' +
                ", reportServer='" + reportServer + '\'' +
                '}';
    }

}
