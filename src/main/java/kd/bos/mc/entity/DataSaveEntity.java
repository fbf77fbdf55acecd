/*
 * String constants for the data-save entity, holding a data-center id, a key and a value.
 */
package kd.bos.mc.entity;

public class DataSaveEntity {

  

    public static final String ENTITY_NAME = "mc_datasave_entity";

    public static final String DC_ID = "dcid";

    /**
     * Its key is "key".
     */
    public static final String KY = "key";
    
    public static final String VALUE = "value";
    
    public static final String ID = "id";
}
