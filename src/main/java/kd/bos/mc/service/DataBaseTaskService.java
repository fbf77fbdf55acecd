/*
 * Loads and saves database task records in mc_database_task_entity. The save method either updates
 * the record found by the task id or creates a new one, then copies the task's status, data
 * center, logs and timestamps onto it.
 */
package kd.bos.mc.service;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.entity.DataBaseTaskEntity;
import kd.bos.mc.mode.DataBaseTask;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataBaseTaskService {

    /**
     * Loads the entity object that save modifies; get4Api instead returns a query row with the
     * same fields.
     */
    public static DynamicObject get(Long id) {
        return BusinessDataServiceHelper.loadSingle("mc_database_task_entity",
            EntityUtils.getAllFieldStr(DataBaseTaskEntity.class), new QFilter[] {new QFilter("id", "=", id)});
    }

    public static DynamicObject get4Api(long id) {
        return QueryServiceHelper.queryOne("mc_database_task_entity",
            EntityUtils.getAllFieldStr(DataBaseTaskEntity.class), new QFilter[] {new QFilter("id", "=", id)});
    }

    public static long save(DataBaseTask task) {
        Long taskId = task.getId();
        // A non-null id updates the record loaded by get; a null id creates a new record.
        DynamicObject data = Objects.nonNull(taskId) ? get(taskId)
            : BusinessDataServiceHelper.newDynamicObject("mc_database_task_entity");
        data.set("exestatus", task.getStatus());
        data.set("datacenterid", task.getDataCenterId());
        data.set("exelogs", task.getLogs());
        data.set("exelogs_tag", task.getLogsTag());
        data.set("createtime", task.getCreateTime());
        data.set("modifytime", task.getModifyTime());
        Date consumeTime = task.getConsumeTime();
        // Consume time is written only when present, so an update without it keeps the stored
        // value.
        if (Objects.nonNull(consumeTime)) {
            data.set("consumetime", consumeTime);
        }
        SaveServiceHelper.save(new DynamicObject[] {data});
        // The id is read after the save call so the caller receives the record key.
        return data.getLong("id");
    }

}
