/*
 * Records audit entries for chosen fields by comparing each object's current values with a
 * snapshot taken the last time that object was audited in this JVM. For each non-null object,
 * audit reads the current values and picks the old ones: the stored snapshot, or the current
 * values on delete. It adds a line for each field whose FieldModifyInfo text is non-empty, labels
 * the operation as delete, add or modify, applies the Log hooks and saves the entry. Snapshots sit
 * in a static map keyed by entity name and primary key, so they are lost on restart.
 */
package kd.bos.mc.auditlog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.mc.mode.FieldModifyInfo;
import kd.bos.mc.service.AuditLogService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 管理中心审计日志：比较监控字段与上次记录的快照，差异写入 mc_audit_log
 */
public class MCAduitLog {

    private static final Logger logger = LoggerBuilder.getLogger(MCAduitLog.class);

    /**
     * 上次记录的监控字段快照：实体#主键 → 字段值
     */
    private static final Map<String, Map<String, String>> SNAPSHOTS = new ConcurrentHashMap<>();

    private MCAduitLog() {
    }

    public static void delOp(DynamicObject[] datas, String[] monitorFields) {
        customOp(new Log() {
        }, datas, true, monitorFields);
    }

    /**
     * @param isDelete 是否删除操作
     */
    public static void customOp(Log log, DynamicObject[] datas, boolean isDelete, String[] monitorFields) {
        for (DynamicObject data : datas) {
            if (data == null) {
                continue;
            }
            try {
                audit(log, data, isDelete, monitorFields);
            } catch (Exception e) {
                logger.error("audit log failed.", e);
            }
        }
    }

    private static void audit(Log log, DynamicObject data, boolean isDelete, String[] monitorFields) {
        String entityNumber = data.getDataEntityType().getName();
        String key = entityNumber + "#" + data.getPkValue();
        Map<String, String> current = snapshot(data, monitorFields);
        // 删除时记录被删除数据的值
        Map<String, String> old = isDelete ? current : SNAPSHOTS.get(key);
        if (isDelete) {
            SNAPSHOTS.remove(key);
        }

        StringBuilder content = new StringBuilder();
        List<String> modifyFields = new ArrayList<>();
        for (String field : monitorFields) {
            String newValue = isDelete ? null : current.get(field);
            String oldValue = old == null ? null : old.get(field);
            String line = new FieldModifyInfo(oldValue, newValue, field).toString();
            if (!StringUtils.isEmpty(line)) {
                content.append("\n\t").append(line);
                modifyFields.add(field);
            }
        }

        String opName;
        if (isDelete) {
            opName = ResManager.loadKDString("删除", "MCAduitLog_0", "bos-mc-core");
        } else if (old == null) {
            opName = ResManager.loadKDString("新增", "MCAduitLog_1", "bos-mc-core");
        } else {
            opName = ResManager.loadKDString("修改", "MCAduitLog_2", "bos-mc-core");
        }
        AuditLogInfo info = new AuditLogInfo(String.valueOf(data.getPkValue()), entityNumber);
        info.setUserid(currentUserId());
        info.setOpname(opName);
        info.setOpdesc(opName);
        info.setOpdate(new Date());
        info.setModifybillno(BizModifyDirtyManager.getBillNo(data));
        info.setBizobjname(entityNumber);
        info.setModifycontentTag(content.toString());
        info.setModifycontent(content.toString());
        info.setModifyfields(String.join(",", modifyFields));
        info.setClienttype("web");
        info = log.customAuditLogInfo(info);
        SaveServiceHelper.save(new DynamicObject[]{AuditLogService.entityToDynamicObject(info)});

        if (!isDelete) {
            // The snapshot is refreshed only after the save succeeds, and it is taken from a copy
            // passed through customCacheObject, so a hook that blanks a field makes the next audit
            // compare against that blank.
            SNAPSHOTS.put(key, snapshot(log.customCacheObject(copy(data, monitorFields)), monitorFields));
        }
    }

    private static DynamicObject copy(DynamicObject data, String[] monitorFields) {
        DynamicObject copy = new DynamicObject(data.getDataEntityType());
        for (String field : monitorFields) {
            // Only the top-level property is copied, so "entry.qty" copies the whole entry
            // collection.
            String name = field.split("\\.")[0];
            copy.set(name, data.get(name));
        }
        return copy;
    }

    private static Map<String, String> snapshot(DynamicObject data, String[] monitorFields) {
        Map<String, String> values = new HashMap<>(monitorFields.length);
        for (String field : monitorFields) {
            values.put(field, valueOf(data, field));
        }
        return values;
    }

    /**
     * 字段值；分录字段（分录.字段）取各行的值，逗号连接
     */
    private static String valueOf(DynamicObject data, String field) {
        int dot = field.indexOf('.');
        Object value = data.get(dot < 0 ? field : field.substring(0, dot));
        // dot > 0 ignores a leading dot; "entry.qty" over two rows holding 1 and 2 gives "1,2",
        // and an empty collection gives null.
        if (dot > 0 && value instanceof DynamicObjectCollection) {
            List<String> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(valueOf(row, field.substring(dot + 1)));
            }
            return rows.isEmpty() ? null : String.join(",", rows);
        }
        if (value instanceof DynamicObject) {
            // Referenced objects are compared by primary key, so a change inside the referenced
            // object does not count as a change here.
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    private static String currentUserId() {
        RequestContext context = RequestContext.get();
        String userId = context == null ? null : context.getUserId();
        // Falls back to "0" when there is no request context or no user id.
        return StringUtils.isEmpty(userId) ? "0" : userId;
    }
}
