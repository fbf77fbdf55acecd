/*
 * Collects the keys of the upgrade status log entity. Its header fields record one upgrade run:
 * environment, source and target version, time taken, result, and the data centers, products and
 * tenants involved. The remaining keys cover the per-data-center entry rows, the operation keys
 * offered on that entry, and the identifier of the environment history form.
 */
package kd.bos.mc.entity;

public class UpgradeStatusLogEntity {

    public static final String ENTITY_NAME =  "mc_upgrade_status";
    public static final String ID =  "id";
    public static final String ENV_ID =  "envid";
    public static final String ENV_NUMBER =  "envnumber";
    public static final String ENV_NAME = "envname";
    public static final String STATUS_LOG =  "statuslog";
    public static final String CREATE_TIME =  "createtime";
    public static final String SRC_VERSION =  "srcversion";
    public static final String DES_VERSION =  "desversion";
    public static final String COST_TIME =  "costtime";
    public static final String RESULT =  "result";
    public static final String UPDATE_ID = "updateid";
    public static final String DATA_CENTERS =  "datacenters";
    public static final String PRODUCTS =  "products";
    public static final String TENANTS =  "tenants";
    public static final String TYPE =  "type";

    /** 数据中心升级详情字段start **/
    public static final String DC_UPGRADE_ENTITY =  "entryentity";
    public static final String DC_ID =  "dcid";
    public static final String START_TIME = "starttime";
    public static final String FINISH_TIME = "finishtime";
    public static final String STATUS = "status";
    /**
     * DATACENTER_NAME, TENANT_NAME, CLUSTER_ID and CLUSTER_IDS have camelCase values, while
     * CLUSTER_NUMBER, CLUSTER_NAME and SERVICE_URL use underscores. Each must be written exactly
     * as stored, not normalized to one style.
     */
    public static final String DATACENTER_NAME = "datacenterName";
    public static final String TENANT_NAME = "tenantName";
    public static final String CLUSTER_ID = "clusterId";
    public static final String CLUSTER_IDS = "clusterIds";
    public static final String CLUSTER_NUMBER = "cluster_number";
    public static final String CLUSTER_NAME = "cluster_name";
    public static final String SERVICE_URL = "service_url";
    /**
     * The OP_ constants name actions rather than stored fields.
     */
    public static final String OP_DETAIL = "detail"; //详情
    public static final String OP_RESTART = "restart"; //重新部署
    public static final String OP_ROLLBACK = "rollback"; //环境回退
    public static final String OP_VALIDATE_RECORD = "validate_record"; // 校验并记录升级版本
    public static final String OP_LIST = "op";
    /** 数据中心升级详情字段end **/

    /** 引用的单据标识 **/
    // 环境历史版本界面的标识
    public static final String FORM_VIEW_HISTORY = "mc_upgrade_history";
}
