/*
 * Builds the console navigation menu as a flat JSON array whose nodes link to parents by parentId,
 * choosing groups by the current user's rights. createMenu produces every node and records each
 * form id's open type in a static map. getOpenType reads that map and, on a miss, builds a menu
 * once just to fill it. The common group is always added, the guard link only when enabled, then
 * either the admin group or, for non-admin DevOps users, a single configuration entry. logout ends
 * the session and sends the client to the logout URL.
 */
package kd.bos.mc.main;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.utils.SessionHelper;
import kd.bos.mc.utils.TmpLicenseUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.util.StringUtils;

public class PageMenuManager {
    /**
     * Maps form id to open type. It is filled as a side effect of building menus and never
     * cleared, so the first type recorded for a form id wins.
     */
    private static final Map<String, String> TYPE_MAP = Collections.synchronizedMap(new HashMap<>());
    static final String TYPE_LIST = "LIST";
    static final String TYPE_ENTITY = "ENTITY";
    static final String TYPE_MODAL = "MODAL";
    static final String TYPE_LINK = "LINK";
    /**
     * Bos version from which the newer third-party app form is used.
     */
    private static final String VERSION_NEW_TRD_APPS = "5.0.003";

    public static final String MC_LOG_OPERATION_V3 = "mc_log_operation_v3";

    /**
     * Admin and config entries hang under parent ids such as 1, 2, 3, 11 and 12, which only the
     * common group creates, and that group is added unconditionally first.
     */
    public JSONArray getAppItems() {

        JSONArray appMenu = new JSONArray();

        // 通用
        appMenu.addAll(initModuleCommon());

        // 苍穹授权
        if (UserUtils.isShowGuard()) {
            appMenu.addAll(initModuleGuard());
        }

        // 管理员
        if (UserUtils.isAdmin()) {
            appMenu.addAll(initModuleAdmin());
        } else if (TmpLicenseUtils.hasDevOpsRight()) {
            // 运维管理员
            appMenu.addAll(initModuleConfig());
        }

        return appMenu;
    }

    /**
     * On a miss, builds a throwaway menu for the current user to populate TYPE_MAP. A form left
     * out by this user's rights, and not recorded by an earlier build, stays unmapped and null is
     * returned.
     */
    static String getOpenType(String formId) {
        String type = TYPE_MAP.get(formId);
        if (StringUtils.isNotEmpty(type)) {
            return type;
        }

        // 初始化
        new PageMenuManager().getAppItems();
        return TYPE_MAP.get(formId);
    }

    private static JSONObject createMenu(String id, String formId, String menuName,
        String parentId, String imageUrl) {
        // Defaults to the list open type.
        return createMenu(id, formId, menuName, parentId, imageUrl, TYPE_LIST);
    }

    private static JSONObject createMenu(String id, String formId, String menuName,
        String parentId, String imageUrl, String type) {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("name", menuName);
        obj.put("formid", formId);
        obj.put("imageUrl", imageUrl);
        obj.put("parentId", parentId);
        obj.put("type", type);
        // putIfAbsent keeps the first type. common_conf is added as ENTITY in both the admin and
        // config groups, so the two agree.
        TYPE_MAP.putIfAbsent(formId, type);
        return obj;
    }

    private static JSONArray initModuleCommon() {
        JSONArray items = new JSONArray();
        // 一级目录
        items.add(
            createMenu("mc_environment_entity", "mc_environment_entity",
                ResManager.loadKDString("集群管理", "PageMenuManager_0", "bos-mc-core", new Object[0]), "",
                "kdfont kdfont-lirunfenpei"));// 集群管理

        items
            .add(createMenu("mc_tenants", "mc_tenants", ResManager.loadKDString("租户列表", "PageMenuManager_1", "bos-mc-core", new Object[0]),
                "", "kdfont kdfont-xiezuochuli"));// 租户列表

        items.add(createMenu("1", "1", ResManager.loadKDString("组件维护", "PageMenuManager_2", "bos-mc-core", new Object[0]),
            "", "kdfont kdfont-yingyongguanli")); // 组件维护
        // 二级目录
        items.add(createMenu("11", "11", ResManager.loadKDString("资源管理", "PageMenuManager_3", "bos-mc-core", new Object[0]), "1",
            "")); // 资源管理
        // 三级目录
        items.add(createMenu("mc_dbconnection_entity", "mc_dbconnection_entity", ResManager.loadKDString("数据库管理", "PageMenuManager_4", "bos-mc-core", new Object[0]),
            "11", "")); // 数据库管理
        items.add(createMenu("mc_machine_entity", "mc_machine_entity", ResManager.loadKDString("机器管理", "PageMenuManager_5", "bos-mc-core", new Object[0]), "11",
            "")); // 机器管理
        items.add(createMenu("mc_eslog_entity", "mc_eslog_entity", ResManager.loadKDString("ES服务管理", "PageMenuManager_6", "bos-mc-core", new Object[0]), "11",
            "")); // ES服务管理
        items.add(createMenu("mc_olap_entity", "mc_olap_entity", ResManager.loadKDString("多维数据库管理", "PageMenuManager_7", "bos-mc-core", new Object[0]), "11",
            ""));// 多维数据库管理
        items.add(
            createMenu("mc_vector_db_entity", "mc_vector_db_entity", ResManager.loadKDString("向量数据库管理", "PageMenuManager_8", "bos-mc-core", new Object[0]),
                "11", "")); // 向量数据库管理
        // 二级目录
        items.add(createMenu("12", "12", ResManager.loadKDString("加密管理", "PageMenuManager_9", "bos-mc-core", new Object[0]), "1", "")); // 加密管理
        // 三级目录
        items.add(
                createMenu("mc_password_coder", "mc_password_coder", ResManager.loadKDString("加密工具", "PageMenuManager_10", "bos-mc-core", new Object[0]),
                        "12", "", TYPE_MODAL)); // 加密工具

        // 一级目录
        items.add(createMenu("2", "2", ResManager.loadKDString("基础数据维护", "PageMenuManager_11", "bos-mc-core", new Object[0]), "",
            "kdfont kdfont-gongyingshangpeizhi")); // 基础数据维护
        // 二级目录
        items.add(createMenu("mc_dbkey_entity", "mc_dbkey_entity", ResManager.loadKDString("分库标识维护", "PageMenuManager_12", "bos-mc-core", new Object[0]),
            "2", "")); // 分库标识维护
        items.add(createMenu("routekey_entity", "routekey_entity", ResManager.loadKDString("数据库路由表维护", "PageMenuManager_13", "bos-mc-core", new Object[0]),
            "2", "")); // 数据库路由表维护
        items.add(createMenu("mc_datacenter_db_rule", "mc_datacenter_db_rule", ResManager.loadKDString("数据中心分库模板", "PageMenuManager_14", "bos-mc-core", new Object[0]),
            "2", ""));// 数据中心分库模板
        // 一级目录
        items.add(
            createMenu("3", "3", ResManager.loadKDString("系统管理", "PageMenuManager_15", "bos-mc-core", new Object[0]), "", "kdfont kdfont-shezhi")); // 系统管理
        // 二级目录
        items.add(createMenu("mc_selfconf", "mc_selfconf", ResManager.loadKDString("管理中心配置", "PageMenuManager_16", "bos-mc-core", new Object[0]), "3",
            "", TYPE_ENTITY)); //管理中心配置
        items.add(createMenu("mc_about", "mc_about", ResManager.loadKDString("关于", "PageMenuManager_17", "bos-mc-core", new Object[0]), "3", "",
            TYPE_MODAL)); // 关于
        items.add(createMenu("mc_new_user", "mc_new_user", ResManager.loadKDString("用户维护", "PageMenuManager_18", "bos-mc-core", new Object[0]), "3",
                "")); // 用户维护
        // The log form id depends on which log entity metadata can be loaded, resolved again on
        // every build.
        items.add(createMenu(getLogOperationEntityName(), getLogOperationEntityName(), ResManager.loadKDString("操作日志", "PageMenuManager_19", "bos-mc-core", new Object[0]), "3",
            "")); // 操作日志
        return items;
    }

    private static JSONArray initModuleGuard() {
        JSONArray items = new JSONArray();
        // 一级目录
        items.add(createMenu("4", "4", ResManager.loadKDString("苍穹卫士", "PageMenuManager_20", "bos-mc-core", new Object[0]), "",
            "kdfont kdfont-quanxianguanli", PageMenuManager.TYPE_LINK));// 苍穹卫士
        return items;
    }

    private static JSONArray initModuleAdmin() {
        JSONArray items = new JSONArray();

        // 二级目录
        items.add(
            createMenu("common_conf", "common_conf", ResManager.loadKDString("环境公共配置项", "PageMenuManager_21", "bos-mc-core", new Object[0]), "2",
                "", TYPE_ENTITY)); // 环境公共配置项

        // 三级目录
        items.add(
            createMenu("mc_zookeeper_entity", "mc_zookeeper_entity", ResManager.loadKDString("Zookeeper管理", "PageMenuManager_22", "bos-mc-core", new Object[0]),
                "11", "")); // Zookeeper管理
        items.add(createMenu("mc_redis_entity", "mc_redis_entity", ResManager.loadKDString("Redis管理", "PageMenuManager_23", "bos-mc-core", new Object[0]), "11",
            "")); // Redis管理
        items.add(createMenu("mc_nacos_entity", "mc_nacos_entity", ResManager.loadKDString("Nacos管理", "PageMenuManager_24", "bos-mc-core", new Object[0]), "11",
            "")); // Nacos管理
        items.add(createMenu("mc_data_warehouse_entity", "mc_data_warehouse_entity", ResManager.loadKDString("轻数仓存储管理", "PageMenuManager_25", "bos-mc-core", new Object[0]), "11",
            "")); // 轻数仓存储管理
        // Key configuration appears only when the system parameter enables KMS config; the same
        // check guards mc_kms_save below.
        if (SystemParam.getMcKmsConfig()) {
            // 三级目录
            items.add(
                    createMenu("mc_kms_config", "mc_kms_config", ResManager.loadKDString("密钥配置", "PageMenuManager_26", "bos-mc-core", new Object[0]), "12",
                            "", TYPE_MODAL)); // 密钥配置
        }

        items.add(
                createMenu("bos_log_admin_operation", "bos_log_admin_operation", ResManager.loadKDString("管理员操作日志", "PageMenuManager_33", "bos-mc-core", new Object[0]), "3",
                        "")); // 管理员操作日志
        // 二级目录
        items
            .add(createMenu("mc_audit_log", "mc_audit_log", ResManager.loadKDString("审计日志", "PageMenuManager_27", "bos-mc-core", new Object[0]), "3", "")); // 审计日志
        // 二级目录
        items.add(createMenu("13", "13", ResManager.loadKDString("接口权限管理", "PageMenuManager_28", "bos-mc-core", new Object[0]), "1", "")); // 接口权限管理
        // 三级目录 第三方应用管理
        String version = SelfParamsHelper.getInstance().getBosVersion();
        // A version at or above 5.0.003 picks openapi_3rdapps, otherwise open_3rdapps. Both use
        // the same label and parent 13.
        if (Tools.compareVersion(version, VERSION_NEW_TRD_APPS) >= 0) {
            items.add(createMenu("openapi_3rdapps", "openapi_3rdapps", ResManager.loadKDString("第三方应用管理", "PageMenuManager_29", "bos-mc-core", new Object[0]),
                "13", "")); // 第三方应用管理
        } else {
            items.add(createMenu("open_3rdapps", "open_3rdapps", ResManager.loadKDString("第三方应用管理", "PageMenuManager_29", "bos-mc-core", new Object[0]),
                "13", "")); // 第三方应用管理
        }
        // 一级目录
        items.add(createMenu("5", "5", ResManager.loadKDString("密钥管理", "PageMenuManager_30", "bos-mc-core", new Object[0]), "", "kdfont kdfont-yinsishengmingfuwu")); // 密钥管理
        // 二级目录
        items.add(createMenu("mc_kms_entity", "mc_kms_entity", ResManager.loadKDString("主密钥配置", "PageMenuManager_31", "bos-mc-core", new Object[0]), "5",
            "")); // 主密钥配置
        if (SystemParam.getMcKmsConfig()) {
            // 二级目录
            items.add(
                createMenu("mc_kms_save", "mc_kms_save", ResManager.loadKDString("数据密钥存储方案", "PageMenuManager_32", "bos-mc-core", new Object[0]), "5",
                    "", TYPE_MODAL)); // 数据密钥存储方案
        }

        return items;
    }

    /**
     * 运维管理员权限菜单
     *
     * @return
     */
    private static JSONArray initModuleConfig() {
        JSONArray items = new JSONArray();

        // 二级目录
        items.add(
            createMenu("common_conf", "common_conf", ResManager.loadKDString("环境公共配置项", "PageMenuManager_21", "bos-mc-core", new Object[0]), "2", "",
                TYPE_ENTITY)); // 环境公共配置项

        return items;
    }

    public static void logout(IFormView formView) {
        // Ends the server-side session first, then asks the client to open the logout URL; the
        // openStyle value is passed to the client as given.
        new SessionHelper(UserUtils.getUserId()).logoff();

        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap<>();
        mpURL.put("url", "auth/logout.do");
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);
    }

    /**
     * 获取日志实体名称
     *
     * @return
     */
    public static String getLogOperationEntityName() {
        try {
            // Prefers the v3 log entity name when its metadata loads; any exception falls through
            // to the older forms.
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(MC_LOG_OPERATION_V3);
            return type.getName();
        } catch (Exception e) {
            try {
                // If the web operation log entity loads, the v2 list form is chosen; if this
                // lookup also throws, the oldest list form is returned.
                DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_log_operation_web");
                assert Objects.nonNull(type);
                return "mc_log_operation_list_v2";
            } catch (Exception ignored) {
            }
            return "mc_log_operation_list";
        }
    }
}
