/*
 * Loads a single mc_nacos_entity record by its id.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class NacosService {

    public static DynamicObject get(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "mc_nacos_entity");
    }
}
