/*
 * Gathers the string keys that the upgrade wizard and its related pages share, plus one default
 * option id held as a long. The values fall into groups: mostly camelCase parameter names,
 * snake_case control and field keys, cache keys, and mixed-case type and action names. Several
 * pairs mean much the same thing yet differ in case or separators, such as "dcId" and "dcid". Java
 * string comparison is case-sensitive, so such a pair never matches. The class holds only static
 * final constants, with no methods or mutable state, so no call order applies.
 */
package kd.bos.mc.upgrade.consts;

public class UpgradeFlowConst {

    // 升级向导部分用到的常量

    // 部分，升级参数定义
    public static final String PARAM_PK_ID = "pkId";
    /**
     * Parameter values here are mostly camelCase, while the lower-case KEY_ constants below name
     * fields; PARAM_ENV_ID is "envId" but KEY_ENV_ID is "envid", so using one in place of the
     * other looks up a different key.
     */
    public static final String PARAM_ENV_ID = "envId";
    /**
     * PARAM_ALL_DC_IDS, PARAM_DC_IDS and, further down, PARAM_CUSTOM_DC_IDS are three separate
     * keys, so a value stored under one is not found under another.
     */
    public static final String PARAM_ALL_DC_IDS = "allDcIds";
    public static final String PARAM_DC_IDS = "dcIds";
    public static final String PARAM_DC_ID = "dcId";
    public static final String PARAM_DC_NAME = "dcName";
    public static final String PARAM_TENANT = "tenantNumber";
    public static final String PARAM_TASK_ID = "taskId";
    public static final String PARAM_JOB_ID = "jobId";
    public static final String PARAM_UPGRADE_TYPE = "upgradeType";
    public static final String PARAM_PATH = "path";
    public static final String PARAM_PRODUCT = "product";
    public static final String PARAM_UPGRADE_OPTION = "upgradeOption";
    public static final String PARAM_UPGRADE_MODE = "upgradeMode";
    public static final String PARAM_PATCH_TYPE = "patchType";

    public static final String PARAM_CONFIRM_MESSAGE = "paramConfirmMessage";
    public static final String PARAM_EXCLUSIVE_PATCHES = "exclusivePatches";
    /**
     * Unlike the parameter names around it, CUS_OPTIONS is snake_case "cus_options" and differs
     * from PARAM_CUS_OPTIONS ("cusOptions"); the two are distinct keys.
     */
    public static final String CUS_OPTIONS = "cus_options";
    public static final String PARAM_JOB_COUNT = "jobCount";
    public static final String PARAM_UPDATE_ID = "updateId";
    /**
     * The value "dc_info" breaks the camelCase pattern of this group, so it cannot be inferred
     * from the constant name.
     */
    public static final String PARAM_UPDATE_DC_INFO = "dc_info";
    public static final String PARAM_UPDATE_LOG = "updateLog";
    public static final String PARAM_UPDATE_INFO = "updateInfo";
    public static final String PARAM_PROGRESS_CODE = "progressCode";
    public static final String PARAM_UPDATE_STEP = "updateStep";
    /**
     * Differs from PARAM_UPDATE_STEP only by its trailing s; a slip between the two silently reads
     * the other key.
     */
    public static final String PARAM_UPDATE_STEPS = "updateSteps";

    public static final String PARAM_UPDATE_STATUS = "updateStatus";
    public static final String PARAM_UPDATE_COST_TIME = "updateCostTime";
    /**
     * The value is "fontClass", not a font name; the kdfont class strings further down are
     * separate constants.
     */
    public static final String PARAM_KD_FONT = "fontClass";

    public static final String PARAM_IS_REVALIDATE = "isRevalidate";
    public static final String PARAM_REVALIDATE_JOB = "revalidateJob";
    public static final String PARAM_FROM_HISTORY = "isFromHistory";

    public static final String PARAM_CUSTOM_DC_IDS = "customDcIds";
    public static final String PARAM_ENV_NUMBER = "envNumber";
    public static final String PARAM_ENV_NAME = "envName";
    public static final String PARAM_DC_VERSIONS = "dcVersions";
    public static final String PARAM_PRODUCT_INFO = "productInfo";
    /**
     * Holds the same string, "isIncrement", as KEY_IS_INCREMENT at the end of the class, so the
     * two constants are interchangeable, whereas KEY_INCREMENT is "increment".
     */
    public static final String PARAM_IS_INCREMENT = "isIncrement";
    public static final String PARAM_CUS_OPTIONS = "cusOptions";

    // ap tag 定义
    public static final String MC_UPGRADE = "mc_upgrade";
    public static final String AP_TAB = "tab";
    /**
     * Each step tab key pairs with a panel key by its suffix, such as "step_patch" and
     * "pnl_patch".
     */
    public static final String TAB_STEP_PATCH = "step_patch";
    public static final String TAB_STEP_OPTION = "step_option";
    public static final String TAB_STEP_VALIDATE = "step_validate";
    public static final String TAB_STEP_UPGRADE = "step_upgrade";

    public static final String PNL_OP = "pnl_op";
    public static final String PNL_PATCH = "pnl_patch";
    public static final String PNL_OPTION = "pnl_option";
    public static final String PNL_VALIDATE = "pnl_validate";
    public static final String PNL_UPGRADE = "pnl_upgrade";

    public static final String BTN_EXIT = "btn_exit";
    public static final String BTN_EXPORT = "btn_export";
    public static final String BTN_PREVIOUS = "btn_previous";
    public static final String BTN_NEXT = "btn_next";
    public static final String BTN_VALIDATE = "btn_validate";

    public static final String BTN_SAVE = "btn_save";
    public static final String BTN_MODIFY = "btn_modify";
    public static final String BTN_RESET = "btn_reset";

    //补丁页面标签定义
    public static final String MC_UPGRADE_PATCH  = "mc_upgrade_patch";
    /**
     * These tab keys share the tab_ prefix and the _patch suffix, differing only in the middle
     * part, for example "tab_v_patch".
     */
    public static final String TAB_WHOLE_PATCH = "tab_whole_patch";
    public static final String TAB_V_PATCH = "tab_v_patch";
    public static final String TAB_R_PATCH = "tab_r_patch";
    public static final String TAB_P_PATCH = "tab_p_patch";
    public static final String TAB_EME_PATCH = "tab_eme_patch";
    public static final String TAB_LANG_PATCH = "tab_lang_patch";
    public static final String TAB_CP_PATCH = "tab_cp_patch";
    public static final String TAB_PTC_PATCH = "tab_ptc_patch";

    /**
     * Each prefix ends in an underscore, so joining one to a field key gives a compound key;
     * PREFIX_V plus KEY_VERSION is "v_version".
     */
    public static final String PREFIX_WHOLE = "whole_";
    public static final String PREFIX_V = "v_";
    public static final String PREFIX_R = "r_";
    public static final String PREFIX_EME = "eme_";
    public static final String PREFIX_LANG = "lang_";
    public static final String PREFIX_CP = "cp_";
    public static final String PREFIX_PTC = "ptc_";

    /**
     * KEY_UPGRADE_TYPE ("upgradetype") and PARAM_UPGRADE_TYPE ("upgradeType") differ only in case,
     * and Java string equality is case-sensitive, so they are two distinct keys; the same holds
     * for the upgrade mode pair.
     */
    public static final String KEY_UPGRADE_TYPE = "upgradetype";
    public static final String KEY_UPGRADE_MODE = "upgrademode";
    public static final String KEY_ENTITY = "entity";
    public static final String KEY_ISV = "isv";
    public static final String KEY_TIME = "time";
    public static final String KEY_VERSION = "version";
    public static final String KEY_REMARK = "remark";
    public static final String KEY_PATH = "path";
    public static final String KEY_PRODUCTS = "products";
    public static final String KEY_PRODUCT_NAME = "product_name";
    public static final String KEY_INCREMENT = "increment";
    public static final String KEY_DEPEND = "depend";
    /**
     * KEY_DEPEND and KEY_DEPENDS differ only by the final s.
     */
    public static final String KEY_DEPENDS = "depends";
    public static final String BTN_UPLOAD = "btn_upload";

    //操作页缓存标识
    public static final String CACHE_PREVIOUS_TAB = "previous_tab";

    //默认方案id
    public static final long DEF_OPTION_ID = 1559560200514451456L;

    //升级方案页面标签定义
    public static final String MC_UPGRADE_OPTION = "mc_upgrade_option";
    public static final String KEY_DATACENTERS = "datacenters";
    public static final String KEY_CONFIG = "config";
    public static final String KEY_CONFIG_TAG = "config_tag";

    // 数据中心升级确认页面标签定义
    public static final String MC_UPGRADE_DC_CONFIRM = "mc_upgrade_dc_confirm";
    /**
     * Keys in this group are snake_case; REBUILD_METADATA_TIMEOUT and APPS_RESTART_TIMEOUT lack
     * the KEY_ prefix but follow the same value style.
     */
    public static final String KEY_MAX_Q = "max_q";
    public static final String KEY_CLUSTER_RESTART = "cluster_restart";
    public static final String KEY_DM_TIMEOUT = "dm_timeout";
    public static final String REBUILD_METADATA_TIMEOUT = "rebuild_metadata_timeout";
    public static final String APPS_RESTART_TIMEOUT = "apps_restart_timeout";
    public static final String KEY_PRIORITY_DM = "priority_dm";
    public static final String KEY_PRIORITY_DM_TAG = "priority_dm_tag";
    public static final String KEY_REBUILD_PARALLEL_SIZE = "rebuild_parallel_size";
    public static final String KEY_UPGRADE_APPSTORE = "upgrade_appstore";
    public static final String KEY_UPGRADE_STATIC_RESOURCE = "upgrade_static_resource";
    public static final String KEY_UPGRADE_DATACENTER = "upgrade_datacenter";
    public static final String KEY_JAR_HOTSWAP = "jar_hotswap";
    public static final String KEY_UPGRADE_METADATA = "upgrade_metadata";
    public static final String KEY_JAR_VERIFY = "jar_verify";
    public static final String KEY_IGNORE_FAILED = "ignore_failed";
    public static final String KEY_SPLIT_DC_UPGRADE = "split_dc_upgrade";
    public static final String KEY_VALIDATE_BEFORE_UPGRADE = "validate_before_upgrade";

    /**
     * Written in camelCase as "disableRebuild", unlike the snake_case keys just above it.
     */
    public static final String KEY_DISABLE_REBUILD = "disableRebuild";

    //升级校验标签定义
    public static final String MC_VALIDATE_TASK = "mc_validate_task";
    public static final String MC_VALIDATE_RECORD = "mc_validate_record";
    public static final String PNL_TITLE = "pnl_title";
    public static final String PNL_RESULT = "pnl_result";
    public static final String PNL_DESC = "pnl_desc";
    public static final String LBL_TOTAL_TIME = "lbl_total_time";
    public static final String HTML_DESC = "html_desc";

    public static final String KEY_BILLNO = "billno";
    /**
     * KEY_TOTALTIME ("totaltime"), KEY_TOTAL_TIME ("total_time") and LBL_TOTAL_TIME
     * ("lbl_total_time") are three different strings, and choosing the wrong one reads another
     * key.
     */
    public static final String KEY_TOTALTIME = "totaltime";
    public static final String KEY_CREATETIME = "createtime";
    public static final String KEY_VALIDATE_DETAIL = "validate_detail";

    public static final String KEY_CATEGORYNUMBER = "categorynumber";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_TYPENUMBER = "typenumber";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_DESCRIPTION_TAG = "description_tag";
    public static final String KEY_SOLUTION = "solution";
    public static final String KEY_COMMENT = "comment";

    public static final String KEY_COSTTIME = "costtime";
    public static final String KEY_STATUS = "status";
    public static final String KEY_FINISHTIME = "finishtime";
    /**
     * The value is mixed case, so code comparing against it must match the exact capitalisation
     * "UpgradeValidateCloseCallback".
     */
    public static final String ACTION_UPGRADE_VALIDATE = "UpgradeValidateCloseCallback";
    /**
     * Upper-case "JUSTIFY", unlike the lower-case keys around it.
     */
    public static final String ALIGN_JUSTIFY = "JUSTIFY";
    public static final String KEY_DESC = "desc";
    public static final String KEY_TOTAL_TIME = "total_time";
    public static final String TAG_VALIDATE = "ValidateTag";

    //升级进度页面标签定义
    public static final String MC_VALIDATE_PROGRESS = "mc_validate_progress";
    public static final String BAR_PROGRESS = "progress_bar";
    public static final String BAR_PROGRESS_DC = "dc_progress_bar";
    public static final String LBL_PROGRESS = "lbl_progress";
    public static final String LBL_DESC = "lbl_desc";

    public static final String HTML_DETAIL = "html_detail";
    public static final String CUSTOM_DETAIL = "custom_detail";

    //升级校验进度页面参数
    public static final String KEY_TASK_ID = "taskid";
    public static final String KEY_COUNT = "count";
    public static final String KEY_RESULT = "result";
    public static final String KEY_IS_REVALIDATE = "is_revalidate";

    // 历史升级详情页面标签
    public static final String MC_UPGRADE_DETAIL = "mc_upgrade_detail";
    public static final String MC_UPGRADE_STEP_TABLE = "mc_upgrade_step_table";
    public static final String MC_UPGRADE_DC_CARD = "mc_upgrade_dc_card";
    public static final String MC_UPGRADE_DC_LOG = "mc_upgrade_dc_log";

    public static final String AP_VECTOR = "vector";

    public static final String PNL_PROGRESS = "pnl_progress";
    public static final String PNL_CONTENT = "pnl_content";
    public static final String PNL_HEAD = "pnl_head";
    public static final String PNL_DETAIL = "pnl_detail";
    public static final String LBL_TITLE = "lbl_title";
    public static final String LBL_ENV_NUMBER = "lbl_env_number";
    public static final String LBL_ENV_NAME = "lbl_env_name";
    public static final String LBL_STATE = "lbl_state";
    public static final String LINK_DETAIL = "link_detail";

    /**
     * KD_FONT_BOTTOM and KD_FONT_RIGHT each hold two space-separated words, the first being
     * KD_FONT's "kdfont" and the second a direction-specific name.
     */
    public static final String KD_FONT_BOTTOM = "kdfont kdfont-bottom";
    public static final String KD_FONT_RIGHT = "kdfont kdfont-right";
    public static final String KD_FONT = "kdfont";
    public static final String CUSTOM_STATE = "custom_state";
    public static final String CUSTOM_STATE_FILTER = "custom_state_filter";

    public static final String KEY_ENTRY = "entry";
    public static final String KEY_ITEM = "item";
    public static final String KEY_NOTE = "note";

    // 升级日志页面标签定义
    public static final String LIST_DM_LOGS = "dm_logs";
    public static final String LBL_DC_NAME = "lbl_dc_name";
    public static final String LBL_TENANT = "lbl_tenant";
    public static final String LBL_UPDATE_ID = "lbl_update_id";
    public static final String LBL_STATUS = "lbl_status";
    public static final String HTML_PROGRESS = "html_progress";
    public static final String HTML_RESULT = "html_result";

    // 多数据中心版本选择页 标签
    public static final String KEY_DC_ENTRY = "dc_entry";
    /**
     * KEY_DC_ID is "dcid" and KEY_DC_NAME is "dc_name", while the parameter forms are "dcId" and
     * "dcName"; all four are distinct keys.
     */
    public static final String KEY_DC_ID = "dcid";
    public static final String KEY_DC_NAME = "dc_name";
    public static final String KEY_TENANT = "tenant";
    public static final String KEY_SERVICE_URL = "serviceurl";
    public static final String KEY_CODE = "code";
    /**
     * This is a camelCase cache key, whereas CACHE_PREVIOUS_TAB uses snake_case "previous_tab", so
     * cache keys follow no single naming pattern.
     */
    public static final String CACHE_NOT_EXPAND = "notExpand";

    //环境树字段
    public static final String KEY_ID = "id";
    public static final String KEY_PID = "pid";
    public static final String KEY_SEQ = "seq";
    public static final String KEY_ENV_ID = "envid";
    public static final String KEY_TYPE = "type";
    public static final String KEY_STATE = "state";
    /**
     * KEY_UPDATE_ID ("updateid") and PARAM_UPDATE_ID ("updateId") differ only in case, as do
     * KEY_ENV_ID and PARAM_ENV_ID.
     */
    public static final String KEY_UPDATE_ID = "updateid";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_NAME = "name";

    // 升级确认页面
    public static final String MC_UPGRADE_CONFIRM = "mc_upgrade_confirm";

    //升级确认页面多语对象。
    public static final String TYPE_ENV_INTERCEPT_DC = "EnvInterceptDc";
    public static final String TYPE_ENV_INTERCEPT_APP = "EnvInterceptApp";
    public static final String TYPE_WARN_VALIDATE = "WarnValidate";
    public static final String TYPE_RECORD_VALIDATE = "RecordValidate";
    /**
     * The value "DatacenterValidate" does not follow the constant's name, so search by value when
     * tracing where this type string appears.
     */
    public static final String TYPE_DC_VALIDATE = "DatacenterValidate";
    public static final String TYPE_OPTION_UPGRADE_VALIDATE = "OptionUpgradeValidate";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUB_TITLE = "sub_title";
    public static final String KEY_CONTENT = "content";

    public static final String PARAM_HAS_MORE = "hasMore";

    public static final String CACHE_OPERATION_RESULT = "operationResult";

    // 专属补丁
    public static final String MC_EXCLUSIVE_PATCH = "mc_exclusive_patch";
    /**
     * CACHE_PTC_LIST, KEY_PTC_SEQ and, below, KEY_PTC_SELECT all carry ptc, matching PREFIX_PTC
     * and TAB_PTC_PATCH on the patch page.
     */
    public static final String CACHE_PTC_LIST = "ptcList";
    public static final String KEY_PTC_SEQ = "ptc_seq";

    public static final String LIST = "list";

    /**
     * The constant name is singular but its value "selectPatches" is plural; go by the value.
     */
    public static final String PARAM_SELECT_PATCH = "selectPatches";
    /**
     * KEY_VER ("ver") is a different key from KEY_VERSION ("version").
     */
    public static final String KEY_VER = "ver";
    public static final String KEY_IS_INCREMENT = "isIncrement";

    // 增量或全量升级部分
    public static final String PARAM_PATCH_VER = "patchVer";
    /**
     * PARAM_DC_VER ("dcVer") and PARAM_DC_VERSIONS ("dcVersions") are separate keys, as are
     * PARAM_PATCH_VER and KEY_VER.
     */
    public static final String PARAM_DC_VER = "dcVer";
    public static final String KEY_PTC_SELECT = "ptc_select";

}
