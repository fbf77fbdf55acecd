/*
 * Lookup helpers for data warehouse records in mc_data_warehouse_entity: a number-uniqueness
 * check, loading one or several records, and reading a stored password.
 */
package kd.bos.mc.service;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.entity.DataWarehouseEntity;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataWarehouseService {

    /**
     * True when a record other than selfId already uses this number, so a record being edited does
     * not conflict with itself.
     */
    public static boolean exists(String number, long selfId) {
        return QueryServiceHelper.exists("mc_data_warehouse_entity",
            new QFilter[] {new QFilter("number", "=", number), new QFilter("id", "!=", selfId)});
    }

    public static DynamicObject get(long id) {
        return BusinessDataServiceHelper.loadSingle("mc_data_warehouse_entity",
            EntityUtils.getAllFieldStr(DataWarehouseEntity.class), new QFilter[] {new QFilter("id", "=", id)});
    }

    public static DynamicObject[] get4Save(List<Long> ids) {
        // An empty id list returns an empty array without querying.
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load("mc_data_warehouse_entity",
            EntityUtils.getAllFieldStr(DataWarehouseEntity.class), new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * Reads only the password column; returns null when no record has this id, otherwise the value
     * as stored.
     */
    public static String getPassword(long id) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_data_warehouse_entity", "password",
            new QFilter[] {new QFilter("id", "=", id)});
        if (Objects.isNull(data)) {
            return null;
        }
        return data.getString("password");
    }

}
