/*
 * Stand-in for the host's kd.bos.servicehelper.operation.SaveServiceHelper: writes data entities into the
 * in-memory entity store; objects (and entry rows) with id 0 get a new long id first.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        EntityStore.get().save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        EntityStore.get().save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }
}
