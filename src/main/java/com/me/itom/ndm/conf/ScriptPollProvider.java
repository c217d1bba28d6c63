/*
 * Polling hook that walks a batch of polled data, stamps each with the current time as its
 * schedule time, and hands those whose group name is ScriptPollV1 to the script data-collection
 * provider. PDs in any other group get only the timestamp. A failure for one PD is logged without
 * stopping the batch.
 */
package com.me.itom.ndm.conf;

import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.me.itom.ndm.conf.openfw.poll.ScriptPDDCProvider;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;

public class ScriptPollProvider implements ProtocolProvider{

	@Override
	public void collectData(Vector pdatas) {
		ConfConstants.LOGOUT.log(Level.INFO,"ScriptPollProvider.collectData() :: Polling started for Open FW devices");
		try{
			Enumeration pdEnu = pdatas.elements();
			while (pdEnu.hasMoreElements()) {
				PolledData pd = (PolledData) pdEnu.nextElement();
				// Stamped before dispatch, so the time is set even when collection fails or the
				// group is not handled.
				pd.setScheduleTime(System.currentTimeMillis());
				ConfConstants.LOGOUT.log(Level.INFO,"ScriptPollProvider.collectData() :: Polling device for Monitor : "+pd.getPolicyName());
				String pdGroupName = pd.getGroupName();
				// A null group name throws here. The inner catch logs it and polling moves on to the
				// next PD in the batch.
				try{
					switch (pdGroupName) {
					case "ScriptPollV1":
						ScriptPDDCProvider.getInstance().doDataCollection(pd);
						break;
					default:
						break;
					}
				}
				catch(Exception e){
					ConfConstants.LOGERR.log(Level.SEVERE,"ScriptPollProvider.collectData() :: Exception while polling Monitor : "+pd.getPolicyName(), e);
				}
			}
		}
		catch(Exception e){
			ConfConstants.LOGERR.log(Level.SEVERE,"ScriptPollProvider.collectData() :: Exception while polling Conf FW devices", e);
		}
		
	}

}
