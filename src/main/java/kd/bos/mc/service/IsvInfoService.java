/*
 * Reads rows of mc_datasave_isv_entity for an environment. One method runs a light query of three
 * columns for deployment, and the other loads a full entity for one environment, tenant and
 * data-center triple.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.entity.DataSaveIsvEntity;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * isv信息service
 *
 */
public class IsvInfoService {

    /**
     * Returns plain query rows holding only id, value and dcid for every row of the environment.
     */
    public static DynamicObjectCollection get4Deploy(long envId) {
        return QueryServiceHelper.query("mc_datasave_isv_entity", "id,value,dcid",
                new QFilter[]{new QFilter("envid", "=", envId)});
    }

    /**
     * Loads every field that EntityUtils lists for DataSaveIsvEntity, for the single row that
     * matches all three filters.
     */
    public static DynamicObject get4Save(long envId, long tenantId, long dcId) {
        return BusinessDataServiceHelper.loadSingle("mc_datasave_isv_entity",
                EntityUtils.getAllFieldStr(DataSaveIsvEntity.class),
                new QFilter[]{
                        new QFilter("envid", "=", envId),
                        new QFilter("tenantid", "=", tenantId),
                        new QFilter("dcid", "=", dcId)
                });
    }

}
