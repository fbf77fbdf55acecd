/*
 * Turns audit-log info beans into mc_audit_log records and writes audit entries for changes to a
 * data object. addAuditLog hands MCAduitLog a callback and the data object, together with the
 * monitored field names. The callback fills the info with the user id string "1" and with the
 * business object number, display name, primary key and bill number, all taken from the data
 * object and its entity metadata.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.mc.auditlog.BizModifyDirtyManager;
import kd.bos.mc.auditlog.Log;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AuditLogService {

    /**
     * Copies each bean field to its record field; the user id string is parsed to a long, so a
     * null or non-numeric id throws NumberFormatException.
     */
    public static DynamicObject entityToDynamicObject(AuditLogInfo auditLogInfo) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("mc_audit_log");
        dynamicObject.set("userid", Long.parseLong(auditLogInfo.getUserid()));
        dynamicObject.set("opname", auditLogInfo.getOpname());
        dynamicObject.set("opdesc", auditLogInfo.getOpdesc());
        dynamicObject.set("opdate", auditLogInfo.getOpdate());
        dynamicObject.set("modifybillno", auditLogInfo.getModifybillno());
        dynamicObject.set("bizobjname", auditLogInfo.getBizobjname());
        dynamicObject.set("modifybillid", auditLogInfo.getModifybillid());
        dynamicObject.set("modifycontent", auditLogInfo.getModifycontent());
        dynamicObject.set("modifycontent_tag", auditLogInfo.getModifycontentTag());
        dynamicObject.set("modifyfields", auditLogInfo.getModifyfields());
        dynamicObject.set("clienttype", auditLogInfo.getClienttype());
        dynamicObject.set("bizobjnumber", auditLogInfo.getBizobjnumber());
        return dynamicObject;
    }

    public static void addAuditLog(DynamicObject data, String[] monitorFields) {
        MCAduitLog.customOp(new Log() {
            @Override
            public AuditLogInfo customAuditLogInfo(AuditLogInfo auditLogInfo) {
                // The data object's entity name serves both as the business object number and as
                // the key for loading metadata without the cache, whose display name becomes the
                // business object name.
                String bizNumber = data.getDataEntityType().getName();
                MainEntityType entityType = EntityMetadataCache.getDataEntityTypeNoCache(bizNumber);
                auditLogInfo.setUserid("1");
                auditLogInfo.setBizobjnumber(bizNumber);
                auditLogInfo.setBizobjname(entityType.getDisplayName().toString());
                // The primary key is stored as text; a null key becomes the string "null".
                auditLogInfo.setModifybillid(String.valueOf(data.getPkValue()));
                auditLogInfo.setModifybillno(BizModifyDirtyManager.getBillNo(data));
                return auditLogInfo;
            }
        }, new DynamicObject[]{data},false,monitorFields);
    }
}
