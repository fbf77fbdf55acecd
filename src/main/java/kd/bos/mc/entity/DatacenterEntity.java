/*
 * Holds the key of the mc_datacenter_entity entity and the names of its fields as String
 * constants, so each key is spelled in one place. They are compile-time constant literals, so Java
 * copies their values into every class that reads them; a changed value reaches those classes only
 * after they are recompiled.
 */
package kd.bos.mc.entity;

public class DatacenterEntity {

    /**
     * Key of the entity itself; the field constants below name fields within this entity.
     */
    public static final String ENTITY_NAME = "mc_datacenter_entity";

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String TENANT_ID = "tenantid";
    public static final String VERSION = "version";
    public static final String NAME = "name";
    public static final String LOGIN_TYPE = "logintype";
    public static final String SSO_PLUGIN = "ssoplugin";
    public static final String IS_DEFAULT = "isdefault";
    public static final String DB_STATUS = "dbstatus";
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";
    public static final String DC_DOMAIN = "dcdomain";
    public static final String USER_PHONE = "userphone";
    public static final String ADMIN_PHONE = "adminphone";
    public static final String ADMIN_EMAIL = "adminemail";
    public static final String OUT_SYSTEM_FLAG = "outsystemflag";
    public static final String DB_READONLY = "dbreadonly";
    public static final String DB_RULE = "dbrule";
    public static final String FSUSEYZJ = "fsuseyzj";
    /**
     * The constant names and the string values differ in spelling on this line and the next; the
     * string value is what identifies the field, so it must be kept exactly as written.
     */
    public static final String IS_SYNCHRONIZED = "issynchorized";
    public static final String HAS_SYNCHRONIZED = "hasynchronized";
    public static final String CREATE_TIME = "createtime";
    public static final String MODIFY_TIME = "modifytime";
    public static final String IS_DTS_ENABLE = "isdtsenable";
    public static final String ES_LOG_IDS = "eslogids";
    public static final String ENABLE_ESLOG = "iseslogenable";
    public static final String OLAP_IDS = "olapids";
    public static final String OLAP_BUDGET = "olapbudget";
    public static final String DATA_WAREHOUSE = "datawarehouse";
    public static final String ES_LOG_ARCHIVE_INFO = "eslogarchiveinfo";
    public static final String ES_CLUSTER = "escluster";
    public static final String MSG_CHANNEL = "msgchannel";
}
