/*
 * Queries operation logs with paging and counting, choosing the entity and columns by platform
 * detection. getLogOperationEntityName picks mc_log_operation_v3 when its metadata resolves.
 * Otherwise it picks the v2 list when bos_log_operation_web resolves, and mc_log_operation_list
 * when neither does. isNewPlatform inspects the newest log in that entity and decides which
 * listing path getAllMCLogOperation takes. Both listing paths append a user != -1 filter to the
 * caller's list and default the order to optime desc.
 */
package kd.bos.mc.service;

import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mc.entity.MCLogOperationEntity;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

public class MCLogOperationService {

    /**
     * Names of three constant columns, valued '1', '2' and '3', that are appended to each select
     * so result rows carry these fields.
     */
    private static final String V_USER_NAME = "v_user_name";
    private static final String V_BIZAPP_NAME = "v_bizapp_name";
    private static final String V_BIZOBJ_NAME = "v_bizobj_name";
    public static final String MC_LOG_OPERATION_V3 = "mc_log_operation_v3";

    /**
     *获取指定条件下的日志，主要用于日志的分页
     */
    public static DynamicObjectCollection getAllMCLogOperation(List<QFilter> filters, String oderBy, int start, int limit) {
        // isNewPlatform runs its own query, so each call here issues one extra query.
        if(isNewPlatform()) {
            return getAllMCLogOperationNew(filters, oderBy, start, limit);
        }
        String virtualColumns = String.format(", '1' as %s, '2' as %s, '3' as %s", V_USER_NAME, V_BIZAPP_NAME, V_BIZOBJ_NAME);
        // The caller's list is mutated, so reusing the same list across calls adds this filter
        // again each time.
        filters.add(new QFilter("user", "!=", -1L));
        String oder = StringUtils.isEmpty(oderBy) ?
        		"optime desc " : oderBy;
        ORM orm = ORM.create();
		// This path always reads mc_log_operation_list, whatever getLogOperationEntityName would
		// choose.
		try (DataSet mCLogOperation = orm.queryDataSet(MCLogOperationService.class.getName(), "mc_log_operation_list",
				EntityUtils.getAllFieldStr(MCLogOperationEntity.class) + virtualColumns,
				filters.toArray(new QFilter[0]), oder, start, limit)) {
			return orm.toPlainDynamicObjectCollection(mCLogOperation);
		}
    }

    public static DynamicObjectCollection getAllMCLogOperationNew(List<QFilter> filters, String oderBy, int start, int limit) {
        filters.add(new QFilter("user", "!=", -1L));
        String oder = StringUtils.isEmpty(oderBy) ?
                "optime desc " : oderBy;
        ORM orm = ORM.create();
        try (DataSet mCLogOperation = orm.queryDataSet(MCLogOperationService.class.getName(), getLogOperationEntityName(),
                newSelectField(), filters.toArray(new QFilter[0]), oder, start, limit)) {
            return orm.toPlainDynamicObjectCollection(mCLogOperation);
        }
    }

    /**
     * Extends the entity's fields with opnamee and opdescriptione plus the three constant columns.
     */
    private static String newSelectField() {
        return EntityUtils.getAllFieldStr(MCLogOperationEntity.class) +
                ", opnamee" +
                ",opdescriptione" +
                String.format(", '1' as %s, '2' as %s, '3' as %s", V_USER_NAME, V_BIZAPP_NAME, V_BIZOBJ_NAME);
    }

    /**
     * Always counts mc_log_operation_list, even when the new path lists a different entity.
     */
    public static Integer count4Log(QFilter[] qFilters) {
        return ORM.create().count(MCLogOperationService.class.getName(), "mc_log_operation_list", qFilters);
    }

    /**
     * 判断是否为新平台：最新一条日志的 opname 与 opdescription 均为空时视为新平台
     */
    public static boolean isNewPlatform() {
        String selectField = String.join(",",
                "id",
                "opdescription",
                "opname");
        String orderByExpr = "optime desc ";
        // Limit 1 with optime desc reads only the newest log; an empty entity yields false.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryMCLog", getLogOperationEntityName(), selectField,
                null, orderByExpr, 1)) {
            if(ds.hasNext()) {
                Row r = ds.next();

                // 日志中原有的字段为新平台的非国际化字段，目前读取到的都为空，则判定为新平台
                String opName = r.getString("opname");
                String opDescription = r.getString("opdescription");
                if (StringUtils.isEmpty(opName) && StringUtils.isEmpty(opDescription)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 优先判断v3的实体 其次是实体v2
     */
    public static String getLogOperationEntityName() {
        // A thrown exception from getDataEntityType is taken as a sign that the entity is absent.
        // The v2 name is chosen whenever the bos_log_operation_web lookup does not throw, since
        // the assert runs only with assertions enabled.
        try {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(MC_LOG_OPERATION_V3);
            return type.getName();
        } catch (Exception e) {
            try {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_log_operation_web");
                assert Objects.nonNull(type);
                return "mc_log_operation_list_v2";
            } catch (Exception e1) {
                // 都获取不到时使用默认实体
            }
            return "mc_log_operation_list";
        }
    }
}
