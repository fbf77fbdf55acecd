/*
 * Scheduled task that carries out a planned master key deletion. It loads the key record named by
 * the "id" parameter, marks it disabled and saves it. It then removes the schedule plan and job
 * whose ids are kept as JSON in the record's note.
 */
package kd.bos.mc.kms;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.KmsService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

public class KmsDeleteTask extends AbstractTask {
    private static final Logger LOGGER = LoggerBuilder.getLogger(KmsDeleteTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The parameter must be a Long; an Integer or a string fails this cast.
        Long id = (Long)map.get("id");
        DynamicObject kms = KmsService.getKms4Save(id);
        LOGGER.info(ResManager.loadKDString("开始执行主密钥删除调度计划，主密钥名称：{}", "KmsDeleteTask_0", "bos-mc-core", new Object[0]), kms.get("name"));
        kms.set("enable", "0");
        // Saving comes before the schedule cleanup, so the key stays disabled even if that cleanup
        // fails.
        SaveServiceHelper.save(new DynamicObject[]{kms});
        JobDispatcherProxy jobDispatcherProxy = new JobDispatcherProxy();
        String planObj = kms.getString("note");
        try {
            JSONObject jobObject = JSONObject.parseObject(planObj);
            jobDispatcherProxy.deletePlan(jobObject.getString("planId"));
            jobDispatcherProxy.deleteJob(jobObject.getString("jobId"));
        } catch (Exception e) {
            LOGGER.info(ResManager.loadKDString("清除计划删除调度信息失败：{}", "KmsDeleteTask_1", "bos-mc-core", new Object[0]), e.getMessage());
        }
    }
}
