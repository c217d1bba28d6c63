/*
 * Singleton front end that queues PDs on one shared ScriptPDDCHandler and submits that handler to
 * a ten-thread pool only when no drain loop is running. Because the handler lets just one run
 * drain at a time, PDs that arrive during a run are collected in bulk by that run.
 */
package com.me.itom.ndm.conf.openfw.poll;

import com.adventnet.nms.poll.PolledData;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

public class ScriptPDDCProvider {

    /**
     * Up to ten threads are available, but every submission runs the same handler instance.
     */
    private ExecutorService dataCollectionExecutorService = Executors.newFixedThreadPool(10);
    private ScriptPDDCHandler dcHandler = new ScriptPDDCHandler();
    private static ScriptPDDCProvider instance;

    private ScriptPDDCProvider() {
    }

    public static synchronized ScriptPDDCProvider getInstance() {
        if (instance == null) {
            instance = new ScriptPDDCProvider();
        }
        return instance;
    }

    public boolean doDataCollection(PolledData pd) {
        try {
            // Holding the lock makes adding the PD and reading the scheduler flag one step among
            // concurrent callers, and wait below releases it while waiting.
            synchronized (this) {
                dcHandler.addPD(pd);
                if (!dcHandler.getSchedulerStatus()) {
                    OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptPDDCProvider.doDataCollection() :: Submitted dcHandler for PD Name : {0} ", pd.getName());
                    dataCollectionExecutorService.submit(dcHandler);
                } else {
                    OpenFWConstants.LOGOUT.log(Level.INFO, "ScriptPDDCProvider.doDataCollection() :: dcHandler scheduler is occupied. Accumulating PDs in dcHandler to process in bulk. PD Name : {0} ", pd.getName());
                }
                // Give the handler up to about a second to start before returning
                int counter = 0;
                // Exits as soon as the flag is true or after ten waits of 100 ms; either way the
                // method returns true, so true means the PD was queued, not that it was collected.
                while (!this.dcHandler.getSchedulerStatus() && counter < 10) {
                    wait(100);
                    counter++;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
