/*
 * Timer task that kills a process still running when ProcessHelper's timeout elapses. exitValue()
 * throws while the process runs, so reaching the catch means it has not exited. Unless the helper
 * is already completed, the task flags the timeout and destroys the process.
 */
package kd.bos.mc.utils;

import java.util.TimerTask;

import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

public class ProcessTimeoutTask extends TimerTask{
    
    private ProcessHelper helper;

    private static final Logger LOGGER = LoggerBuilder.getLogger(ProcessTimeoutTask.class);


    public ProcessTimeoutTask(ProcessHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        Process p = helper.getProcess();
        try {
            int exitValue = p.exitValue();
            LOGGER.warn("ProcessTimeoutTask get exitValue = {}.", exitValue);
        } catch (Exception e) {
            // A null process also throws on exitValue; the null check keeps that case from going
            // further.
            if (p != null && !helper.getCompleted()) {
                helper.setTimeout();
                p.destroy();
            }
        }
    }

}
