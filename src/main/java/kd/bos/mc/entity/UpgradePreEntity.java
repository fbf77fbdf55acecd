/*
 * Holds the string keys used by the pre-upgrade wizard form and the records around it. Callers
 * refer to one shared spelling of each control, field, parameter and callback id. The first group
 * names the wizard form, its tab, its scan, patch and estimate-time steps, and its buttons and
 * panels. Later groups name the big-table scan bill and its entry fields, the estimate-time and
 * pre-record forms, a cache key prefix, page parameters and close-callback ids.
 */
package kd.bos.mc.entity;

public class UpgradePreEntity {

    public static final String MC_UPGRADE_PRE =  "mc_upgrade_pre";
    public static final String WIZARD =  "wizard";
    public static final String TAB =  "tab";
    public static final String STEP_SCAN =  "step_scan";
    public static final String STEP_PATCH =  "step_patch";
    public static final String STEP_ESTIMATE_TIME =  "step_estimate_time";
    public static final String BTN_EXIT =  "btn_exit";
    public static final String BTN_EXPORT =  "btn_export";
    public static final String BTN_PREVIOUS =  "btn_previous";
    public static final String BTN_NEXT =  "btn_next";
    public static final String BTN_SCAN =  "btn_scan";
    public static final String PNL_PATCH =  "pnl_patch";
    public static final String PNL_SCAN =  "pnl_scan";
    public static final String PNL_ESTIMATE_TIME =  "pnl_estimate_time";

    /**
     * Big-table scan bill fields: bill number, cluster, operator, operate time and status.
     */
    public static final String MC_SCAN_BIG_TABLE =  "mc_scan_big_table";
    public static final String BILL_NO = "billno";
    public static final String CLUSTER = "cluster";
    public static final String OPERATOR = "operator";
    public static final String OPERATE_TIME = "operatetime";
    public static final String STATUS = "status";

    public static final String DATACENTERS = "datacenters"; //数据中心
    /**
     * Uses the same "entryentity" key as UpgradeStatusLogEntity.DC_UPGRADE_ENTITY; DC through
     * DB_TYPE are listed with it as the per-table values.
     */
    public static final String ENTITY = "entryentity"; //table分录
    public static final String DC = "dc";
    public static final String TABLE_NAME = "tablename";
    public static final String COUNT = "count";
    public static final String SIZE = "size";
    public static final String DB = "db";
    public static final String DB_TYPE = "dbtype";

    public static final String MC_ESTIMATE_TIME = "mc_estimate_time";

    public static final String MC_PRE_RECORD = "mc_pre_record";
    public static final String OPERATE_TYPE = "operatetype";

    /**
     * The value ends in an underscore, so text appended to it stays separated from the prefix.
     */
    public static final String PREFIX_CACHE_RECORD = "pre_upgrade_record_";

    // 升级预检补丁页签选择框选择个数
    public static final String PARAM_PATCH_SELECT_COUNT = "patch_select_count";

    // 数据扫描级联选择框选择ID
    public static final String PARAM_SELECT_DC = "select_dc";

    // 数据扫描状态
    public static final String PARAM_SCAN_STATUS = "scan_status";

    // 估算时间扫描状态
    public static final String PARAM_ESTIMATE_TIME_STATUS = "estimate_time_status";

    // 大表扫描查询关闭
    public static final String SQL_SCAN_CLOSE_CALL_BACK = "sqlScanCloseCallBack";

    // 升级估时扫描查询关闭
    public static final String ESTIMATE_TIME_SCAN_CLOSE_CALL_BACK = "estimateTimeScanCloseCallBack";
}
