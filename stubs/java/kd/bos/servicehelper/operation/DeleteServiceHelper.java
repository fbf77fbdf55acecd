/*
 * Stand-in for the host's kd.bos.servicehelper.operation.DeleteServiceHelper: removes the matching data
 * entities from the in-memory entity store and returns how many went.
 */
package kd.bos.servicehelper.operation;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.get().delete(entityName, filters);
    }
}
