/*
 * String constants for the common configuration entity, a tree of named values linked by parent
 * and leaf flags, with enable, status, encryption and path fields.
 */
package kd.bos.mc.entity;

public class CommonConfEntity {
    public static final String ENTITY_NAME = "common_conf_entity";

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String VALUE = "value";
    public static final String PARENT = "parent";
    public static final String IS_LEAF = "isleaf";
    public static final String MC_USED = "mcuse";
    public static final String INHERIT = "inheritnature";
    public static final String ENABLE = "enable";
    public static final String STATUS = "status";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
    public static final String SHOW_PARENT_NAME = "showparentname";
    public static final String IS_ENCRYPT = "isencrypt";
    public static final String PATH = "path";

    /**
     * Prefixes the entity name to make a qualified key: CONF_ID is "common_conf_entity.id" and
     * CONF_NUMBER is "common_conf_entity.number".
     */
    public static final String CONF_ID = ENTITY_NAME+".id";
    public static final String CONF_NUMBER = ENTITY_NAME+".number";
}
