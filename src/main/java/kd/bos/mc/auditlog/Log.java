/*
 * Hooks that MCAduitLog calls before storing a snapshot and before saving audit info; both default
 * to returning their argument unchanged.
 */
package kd.bos.mc.auditlog;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.AuditLogInfo;

/**
 * 审计日志定制：缓存的快照对象与日志信息，按需覆盖
 */
public interface Log {

    /**
     * 定制写入快照缓存的对象（如清空敏感字段）
     */
    default DynamicObject customCacheObject(DynamicObject cacheObj) {
        return cacheObj;
    }

    /**
     * 定制保存前的审计日志信息
     */
    default AuditLogInfo customAuditLogInfo(AuditLogInfo auditLogInfo) {
        return auditLogInfo;
    }
}
