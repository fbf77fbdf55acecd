package kd.bos.mc.kms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.service.KmsService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

class J07KmsDeleteTaskTest {

    private final JobDispatcherProxy dispatcher = new JobDispatcherProxy();

    @Test
    void taskDisablesTheMasterKeyAndRemovesItsPlanAndJob() throws Exception {
        String planId = "plan-" + System.nanoTime();
        String jobId = "job-" + System.nanoTime();
        dispatcher.savePlan(planId);
        dispatcher.saveJob(jobId);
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

    private static long masterKey(String note) {
        DynamicObject kms = BusinessDataServiceHelper.newDynamicObject("mc_kms_entity");
        kms.set("name", "J07-" + System.nanoTime());
        kms.set("enable", "1");
        kms.set("keystatus", String.valueOf(KmsCmkStatus.DELETED.getStatus()));
        kms.set("encrypt", "aes256");
        kms.set("note", note);
        SaveServiceHelper.save(new DynamicObject[]{kms});
        return kms.getLong("id");
    }

    /** 调度中心按类名创建任务并执行 */
    private static void runTask(long id) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName("kd.bos.mc.kms.KmsDeleteTask").getDeclaredConstructor().newInstance();
        task.execute(RequestContext.get(), Collections.singletonMap("id", id));
    }
}
