package com.me.itom.ndm.conf;

import static com.me.itom.ndm.conf.HostOutput.addDevice;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.opmanager.server.HostRunner;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Polled data the host adds for a conf device passes ConfV2Util.updatePolledDataForConfFWDevices first. */
class ConfV2UtilTest {

    @BeforeAll
    static void start() throws Exception {
        HostRunner.startHost();
    }

    @Test
    void statOfAConfDeviceGetsTheV3GroupAndTheCategoryPolicyAndAFedChildsIsInactive() {
        addDevice("orch-1", "Celona Orchestrator");
        addDevice("ap-1", "Celona Access Points");
        assertEquals("stat RESTAPIV3 Wireless Policy active", add("orch-1", "stat", ""));
        // The orchestrator's dependent monitor feeds the access point's bulk monitor; its own policy stays.
        assertEquals("stat RESTAPIV3 stat inactive", add("ap-1", "stat", "stat"));
    }

    @Test
    void otherPolledDataAndVersionOneTemplatesAreLeftAsGiven() {
        addDevice("orch-2", "Celona Orchestrator");
        addDevice("node-2", "Proxmox Node");
        assertEquals("Celona-ConnectedUEs RESTAPI  active", add("orch-2", "Celona-ConnectedUEs", ""));
        assertEquals("stat RESTAPI  active", add("node-2", "stat", ""));
    }

    /** Adds the polled data as the host does and returns what was stored: name, group, policy, active. */
    private static String add(String agent, String name, String policy) {
        PolledData pd = new PolledData();
        pd.setName(name);
        pd.setAgent(agent);
        pd.setPolicyName(policy);
        pd.setProtocol("RESTAPI");
        pd.setGroupName("RESTAPI");
        pd.setActive(true);
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        pollAPI.addPoll(pd);
        Properties match = new Properties();
        match.setProperty("agent", agent);
        match.setProperty("name", name);
        PolledData stored = pollAPI.getObjects("PolledData", match).get(0);
        return stored.getName() + " " + stored.getGroupName() + " " + stored.getPolicyName() + " " + (stored.isActive() ? "active" : "inactive");
    }
}
