/*
 * Stand-in for the host's kd.bos.orm.datamanager.DataEntityCacheManager: the store keeps no load cache,
 * so dropping an entity type's cache does nothing.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {

    private final DynamicObjectType type;

    public DataEntityCacheManager(DynamicObjectType type) {
        this.type = type;
    }

    public void removeByDt() {
        // loads always read the store itself
    }
}
