/*
 * Runs the KmsDeleteTask scheduled task on a master key in DELETED status. It checks that the task
 * sets the key's enable flag to 0 and removes the schedule plan and job named in the key's JSON
 * note. When the note is empty, the key is still disabled and an unrelated plan is left in place.
 */
package kd.bos.mc.kms;

import static kd.bos.mc.TestData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.mc.service.KmsService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.server.JobDispatcherProxy;

import org.junit.jupiter.api.Test;

class J07KmsDeleteTaskTest {

    /**
     * Dispatcher proxy used to register plans and jobs by id and to check afterwards whether they
     * still exist.
     */
    private final JobDispatcherProxy dispatcher = new JobDispatcherProxy();

    @Test
    void taskDisablesTheMasterKeyAndRemovesItsPlanAndJob() throws Exception {
        String planId = "plan-" + System.nanoTime();
        String jobId = "job-" + System.nanoTime();
        dispatcher.savePlan(planId);
        dispatcher.saveJob(jobId);
        // The note holds a JSON object with planId and jobId, which is how the task finds what to
        // remove.
        long id = masterKey(String.format("{\"planId\":\"%s\",\"jobId\":\"%s\"}", planId, jobId));

        runTask(id);

        assertEquals("0", KmsService.getKms(id).getString("enable"));
        assertFalse(dispatcher.existsPlan(planId));
        assertFalse(dispatcher.existsJob(jobId));
    }

    @Test
    void keyIsDisabledEvenWhenItsNoteNamesNoPlan() throws Exception {
        String planId = "plan-" + System.nanoTime();
        dispatcher.savePlan(planId);
        long id = masterKey("");

        runTask(id);

        assertEquals("0", KmsService.getKms(id).getString("enable"));
        assertTrue(dispatcher.existsPlan(planId));
    }

    /**
     * Saves an enabled master key whose keystatus is the DELETED status value and returns its id.
     */
    private static long masterKey(String note) {
        return id("mc_kms_entity", "name", "J07-" + System.nanoTime(), "enable", "1",
                "keystatus", String.valueOf(KmsCmkStatus.DELETED.getStatus()), "encrypt", "aes256", "note", note);
    }

    /** 调度中心按类名创建任务并执行 */
    private static void runTask(long id) throws Exception {
        // The task class is loaded by name through its no-argument constructor.
        AbstractTask task = (AbstractTask) Class.forName("kd.bos.mc.kms.KmsDeleteTask").getDeclaredConstructor().newInstance();
        // The key id reaches the task through its parameter map under id.
        task.execute(RequestContext.get(), Collections.singletonMap("id", id));
    }
}
