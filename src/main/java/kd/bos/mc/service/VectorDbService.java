/*
 * Looks up vector database records of mc_vector_db_entity, each holding a multi-valued tenants
 * field. The lookups serve duplicate-number checks, loading records to edit, save or deploy, and
 * collecting the tenants already assigned to other records.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.entity.VectorDbEntity;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class VectorDbService {

    /**
     * 是否存在同编号的其它实例
     *
     * @param number 编号
     * @param selfId 自己的ID
     * @return
     */
    public static boolean exists(String number, long selfId) {
        // Excluding selfId lets a record keep its own number when saved again, while any other
        // record with the same number counts as a clash.
        return QueryServiceHelper.exists("mc_vector_db_entity", new QFilter[]{
                new QFilter("number", "=", number),
                new QFilter("id", "!=", selfId)
        });
    }

    public static DynamicObject get(long id) {
        return BusinessDataServiceHelper.loadSingle("mc_vector_db_entity", EntityUtils.getAllFieldStr(VectorDbEntity.class), new QFilter[]{
                new QFilter("id", "=", id)
        });
    }

    public static DynamicObject[] get4Save(List<Long> ids) {
        // An empty id list returns an empty array without querying, so no in filter with no values
        // is built.
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load("mc_vector_db_entity", EntityUtils.getAllFieldStr(VectorDbEntity.class), new QFilter[]{
                new QFilter("id", "in", ids)
        });
    }

    public static DynamicObject get4Deploy(long tenantId) {
        // Filters on the base-data id inside the tenants collection and returns the record serving
        // this tenant, or null if there is none.
        return BusinessDataServiceHelper.loadSingle("mc_vector_db_entity", EntityUtils.getAllFieldStr(VectorDbEntity.class), new QFilter[]{
                new QFilter("tenants.fbasedataid", "=", tenantId)
        });
    }

    /**
     * 获取其它向量数据库已分发的租户
     * @param currentId 当前的向量数据库ID
     * @return
     */
    public static List<Long> getOtherDistributedTenantIds(long currentId) {
        DynamicObject[] dbs = BusinessDataServiceHelper.load("mc_vector_db_entity", "id,tenants", new QFilter[]{
                new QFilter("id", "!=", currentId)
        });
        // A tenant listed on several records appears once per record; the starting capacity is
        // only the record count and the list grows as needed.
        List<Long> ids = new ArrayList<>(dbs.length);
        for (DynamicObject db : dbs) {
            DynamicObjectCollection tenants = db.getDynamicObjectCollection("tenants");
            for (DynamicObject tenant : tenants) {
                ids.add((long) tenant.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        return ids;
    }
}
