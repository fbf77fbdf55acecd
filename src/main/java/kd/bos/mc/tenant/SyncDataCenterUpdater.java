/*
 * Pushes a data center's tenant setup to the platform's tenant-opening service through
 * `OpenTenant`, and builds the modal progress dialog that drives these pushes. `createBaseInfo`
 * turns a tenant, data center and database into one string map of connection and tenant fields,
 * and every `synchronize*` method sends that map, sometimes with extra keys, to one `OpenTenant`
 * call. Each call's JSON reply is checked: a non-zero `errorcode` becomes a `KDException` carrying
 * the reply's description. `synchronizeDataCenter` runs the org, time zone, language and admin
 * steps in that order, so the first failure stops the rest.
 */
package kd.bos.mc.tenant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bas.tenant.actions.OpenTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mc.MCDBType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.main.ErrorCodeEnum;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class SyncDataCenterUpdater {
    public static final String PARAM_OPERATION = "operation";
    public static final String PARAM_DC_ID = "datacenter";
    private static final Logger LOGGER = LoggerBuilder.getLogger(SyncDataCenterUpdater.class);

    /**
     * The dialog is modal and carries the data center as JSON under `PARAM_DC_ID`. The operation
     * name is used both as a custom parameter and as the close-callback action id, so the calling
     * plugin can tell which operation's dialog has closed.
     */
    public static FormShowParameter getShowParameter(String operation, DataCenter dc, IFormPlugin plugin) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mc_progress_dialog");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam(PARAM_OPERATION, operation);
        fsp.setCustomParam(PARAM_DC_ID, SerializationUtils.toJsonString(dc));
        fsp.setCloseCallBack(new CloseCallBack(plugin, operation));
        return fsp;
    }

    /**
     * Builds the shared request map. It reads the connection record for the database's id and uses
     * `SqlHelper` to derive the driver, type codes, user and write-side JDBC URL. The `psd` entry
     * holds the connection's stored password after `Encrypters.decode`.
     */
    public static Map<String, String> createBaseInfo(Tenant tenant, DataCenter dataCenter, DataBase db) {
        Map<String, String> baseMap = new HashMap<>(16);
        DynamicObject conn = DbConnectionService.getDbConnection(db.getDbId());
        SqlHelper sh = new SqlHelper(conn);
        MCDBType mcdbType = sh.getMcdbType();
        String instance = db.getDbinstance();
        // 确保写实例
        if (!mcdbType.isUnSupportedCheckWriteable()) {
            sh.setWriteable(db);
        }
        baseMap.put("dburl", sh.getWriteableJdbcUrls(instance, db.getDbschema()));
        LOGGER.info(baseMap.get("dburl"));
        baseMap.put("dbdriver", mcdbType.getDriver());
        baseMap.put("dbtype", String.valueOf(mcdbType.getDbType()));
        baseMap.put("kstype", String.valueOf(mcdbType.getKsType()));
        baseMap.put("instance", instance);
        baseMap.put("schema", db.getDbschema());
        baseMap.put("user", sh.getUsername());
        baseMap.put("psd", Encrypters.decode(conn.getString("password")));
        baseMap.put("superUserPhone", dataCenter.getAdminPhone());
        baseMap.put("superUserEmail", dataCenter.getAdminEmail());

        baseMap.put("tenantid", String.valueOf(dataCenter.getTenantId()));
        baseMap.put("name", tenant.getName());
        baseMap.put("number", tenant.getBillNo());
        baseMap.put("url", tenant.getDomainName());
        // The Yunzhijia fields are filled only when a company exists and its key file is
        // non-empty. Otherwise all four keys are still written, with empty strings and a false
        // flag, so callers get the same key set either way.
        if (dataCenter.getYzjCompany() != null && StringUtils.isNotEmpty(dataCenter.getYzjCompany().getKeyFile())) {
            baseMap.put("eid", dataCenter.getYzjCompany().getEid());
            baseMap.put("key", dataCenter.getYzjCompany().getKeyFile());
            baseMap.put("isyzjenable", CommonUtils.getBooleanValue(true));
            baseMap.put("yzjurl", dataCenter.getYzjCompany().getYzjurl());
        } else {
            baseMap.put("eid", "");
            baseMap.put("key", "");
            baseMap.put("isyzjenable", CommonUtils.getBooleanValue(false));
            baseMap.put("yzjurl", "");
        }
        return baseMap;
    }

    /**
     * Three outcomes. If Yunzhijia import is wanted but no sync is needed, it returns a message
     * without any remote call. If import and sync are both wanted, it imports Yunzhijia data. If
     * import is not wanted, it sets the root org and `needSync` is not checked.
     */
    public static String synchronizeYzjAndOrg(Map<String, String> baseMap, boolean needImportYZJ, boolean needSync) throws KDException {
        if (needImportYZJ) {
            if (!needSync) {
                return ResManager.loadKDString("当前不需要同步云之家数据。", "SyncDataCenterUpdater_0", "bos-mc-core", new Object[0]);
            }
            JSONObject resp = JSONObject.parseObject(OpenTenant.importYzjData4TenantMgr(baseMap));
            if (resp.getIntValue("errorcode") != 0) {
                throw new KDException(new ErrorCode(String.valueOf(ErrorCodeEnum.ERROR_SYN_DATA_CENTER.getValue()), String.format(ResManager.loadKDString("云之家数据同步失败：%s", "SyncDataCenterUpdater_1", "bos-mc-core", new Object[0]), resp.getString("description"))), new Object[0]);
            }
            return ResManager.loadKDString("云之家工作圈组织人员数据同步成功！", "SyncDataCenterUpdater_2", "bos-mc-core", new Object[0]);
        }
        JSONObject resp = JSONObject.parseObject(OpenTenant.setRootOrg(baseMap));
        if (resp.getIntValue("errorcode") != 0) {
            throw new KDException(new ErrorCode(String.valueOf(ErrorCodeEnum.ERROR_SYN_DATA_CENTER.getValue()), String.format(ResManager.loadKDString("同步根组织数据失败：%s", "SyncDataCenterUpdater_3", "bos-mc-core", new Object[0]), resp.getString("description"))), new Object[0]);
        }
        return ResManager.loadKDString("不启用云之家时，同步根组织数据成功！", "SyncDataCenterUpdater_4", "bos-mc-core", new Object[0]);
    }

    /**
     * Each language becomes a map with upper-case keys, and the list goes out as one JSON string.
     * This writes `languageList` into the caller's `baseMap` itself. Later steps that copy that
     * map, such as `synchronizeSuperAdmin` in `synchronizeDataCenter`, therefore also carry it.
     */
    public static String synchronizeLanguage(Map<String, String> baseMap, Tenant tenant) throws KDException {
        List<Language> languageList = tenant.getLanguage();
        List<Map<String, String>> lanList = new ArrayList<>(languageList.size());
        for (Language language : languageList) {
            Map<String, String> lan = new HashMap<>();
            lan.put("ID", String.valueOf(language.getId()));
            lan.put("NUMBER", language.getNumber());
            lan.put("NAME", language.getName());
            lan.put("DESCRIPTION", language.getDescription());
            lan.put("ISDEFAULT", CommonUtils.getBooleanValue(language.isDefault()));
            lanList.add(lan);
        }
        baseMap.put("languageList", JSONObject.toJSONString(lanList));
        JSONObject lanResultInfo = JSONObject.parseObject(OpenTenant.initLanguage(baseMap));
        if (lanResultInfo.getInteger("errorcode") != 0) {
            throw new KDException(new ErrorCode(String.valueOf(ErrorCodeEnum.ERROR_SYN_DATA_CENTER.getValue()), String.format(ResManager.loadKDString("语种资料推送失败：%s", "SyncDataCenterUpdater_5", "bos-mc-core", new Object[0]), lanResultInfo.getString("description"))), new Object[0]);
        }
        return ResManager.loadKDString("语言资料推送金蝶云成功！", "SyncDataCenterUpdater_6", "bos-mc-core", new Object[0]);
    }

    public static String synchronizeTimezone(Map<String, String> baseMap, Tenant tenant) throws KDException {
        // Language ids are trimmed and joined with semicolons, for example ids 1 and 3 give "1;3".
        String language = tenant.getLanguage().stream().map(lan -> String.valueOf(lan.getId()).trim()).collect(Collectors.joining(";"));
        // 设置参数信息
        Map<String, String> paramMap = new HashMap<>(baseMap);
        paramMap.put("timezone", String.valueOf(tenant.getTimeZone()));
        paramMap.put("languagelist", language);
        JSONObject result = JSONObject.parseObject(OpenTenant.setSysParams(paramMap));
        if (result.getInteger("errorcode") != 0) {
            throw new KDException(new ErrorCode(String.valueOf(ErrorCodeEnum.ERROR_SYN_DATA_CENTER.getValue()), String.format(ResManager.loadKDString("租户选中语种信息推送失败：%s", "SyncDataCenterUpdater_7", "bos-mc-core", new Object[0]), result.getString("description"))), new Object[0]);
        }
        return ResManager.loadKDString("用户选定语种推送金蝶云成功！", "SyncDataCenterUpdater_8", "bos-mc-core", new Object[0]);
    }

    public static String synchronizeSuperAdmin(Map<String, String> baseMap, DataCenter dc) throws KDException {
        // 设置超级管理员
        Map<String, String> adminMap = new HashMap<>(baseMap);
        adminMap.put("phone", dc.getAdminPhone());
        adminMap.put("email", dc.getAdminEmail());
        JSONObject adminResult = JSONObject.parseObject(OpenTenant.setSuperAdmin(adminMap));
        if (adminResult.getInteger("errorcode") != 0) {
            throw new KDException(new ErrorCode(String.valueOf(ErrorCodeEnum.ERROR_SYN_DATA_CENTER.getValue()), String.format(ResManager.loadKDString("管理员信息推送失败：%s", "SyncDataCenterUpdater_9", "bos-mc-core", new Object[0]), adminResult.getString("description"))), new Object[0]);
        }
        return ResManager.loadKDString("管理员信息推送成功！", "SyncDataCenterUpdater_10", "bos-mc-core", new Object[0]);
    }

    /**
     * Unlike `synchronizeDataCenter`, this uses the workflow service database and builds its own
     * base map. A missing database or channel row returns an informational message instead of
     * throwing.
     */
    public static String synchronizeMsgChannel(DataCenter dc, long msgChannelId) throws KDException {
        DataBase db = DbSourceService.getWfsDbSource(dc.getDataBaseList());
        if (Objects.isNull(db)) {
            return ResManager.loadKDString("未查询到流程服务库【wfs】。", "SyncDataCenterUpdater_19", "bos-mc-core", new Object[0]);
        }
        Tenant tenant = TenantService.getTenantByTenantID(dc.getTenantId());
        Map<String, String> baseMap = createBaseInfo(tenant, dc, db);
        // Reads at most one channel row by id into a map keyed by lower-cased column names. When
        // no row matches, the map stays empty, and the emptiness check below relies on that.
        JSONObject info = DB.query(DBRoute.workflow, "SELECT FID,FNUMBER,FCATEGORY,FMOBILEAPP,FSMTPHOST,FSMTPPORT,FUSERNAME,FPASSWORD,FFROMACCOUNT,FSMSAPIURL,FSMSCODE,FCLIENTID,FCLIENTSECRET,FMOBILEAPPCONFIG,FENABLE,FCREATEDATE,FMODIFYDATE,FSERVICECLASS,FCORPID,FAGENTID,FAPPKEY,FAPPSECRET,FISHASDINGTPL,FTPLPROCESSCODE,FTPLNAME,FDOMAIN FROM t_msg_channel WHERE FID = ?", new Object[]{msgChannelId}, resultSet -> {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int count = metaData.getColumnCount();
            JSONObject r = new JSONObject(count);
            if (resultSet.next()) {
                for (int i = 0; i < count; i++) {
                    int seq = i + 1;
                    r.put(metaData.getColumnName(seq).toLowerCase(), resultSet.getObject(seq));
                }
            }
            return r;
        });
        JSONArray infoL = DB.query(DBRoute.workflow, "SELECT FPKID,FID,FLOCALEID,FNAME,FFROMUSERNAME FROM t_msg_channel_l WHERE FID = ?", new Object[]{msgChannelId}, resultSet -> {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int count = metaData.getColumnCount();
            // The result set's fetch size is passed only as the array's initial capacity. Every
            // localized row for the channel id is still added.
            JSONArray r = new JSONArray(resultSet.getFetchSize());
            while (resultSet.next()) {
                JSONObject data = new JSONObject(count);
                for (int i = 0; i < count; i++) {
                    int seq = i + 1;
                    data.put(metaData.getColumnName(seq).toLowerCase(), resultSet.getObject(seq));
                }
                r.add(data);
            }
            return r;
        });
        // Both queries have already run by this point. An empty main row skips the push even if
        // localized rows exist.
        if (info.isEmpty()) {
            return ResManager.loadKDString("未配置消息渠道，无需推送。", "SyncDataCenterUpdater_11", "bos-mc-core", new Object[0]);
        }
        // Both tables travel as JSON strings on the base map, for example `{"fid":...,
        // "fnumber":...}` for the channel and an array of per-locale objects.
        baseMap.put("t_msg_channel", info.toJSONString());
        baseMap.put("t_msg_channel_l", infoL.toJSONString());
        JSONObject rs = JSONObject.parseObject(OpenTenant.setMsgChannel(baseMap));
        if (rs.getInteger("errorcode").intValue() != 0) {
            throw new KDException(new ErrorCode(String.valueOf(ErrorCodeEnum.ERROR_SYN_DATA_CENTER.getValue()), String.format(ResManager.loadKDString("消息渠道信息推送失败：%s", "SyncDataCenterUpdater_12", "bos-mc-core", new Object[0]), rs.getString("description"))), new Object[0]);
        }
        return ResManager.loadKDString("消息渠道信息推送成功！", "SyncDataCenterUpdater_13", "bos-mc-core", new Object[0]);
    }

    /**
     * Resolves the tenant and the system database, and fails early if the data center has no such
     * database. Each step's success message is discarded, and an exception from any step stops the
     * ones after it.
     */
    public static void synchronizeDataCenter(DataCenter dc, boolean needImportYZJ, boolean needSync) throws KDException {
        Tenant tenant = TenantService.getTenantByTenantID(dc.getTenantId());
        DataBase db = DbSourceService.getSysDbSource(dc.getDataBaseList());
        if (Objects.isNull(db)) {
            throw new KDException(new ErrorCode(String.valueOf(ErrorCodeEnum.ERROR_DATABASE_INFO.getValue()), String.format(ResManager.loadKDString("%s数据中心下的分库信息不存在。", "SyncDataCenterUpdater_14", "bos-mc-core", new Object[0]), dc.getDcName())), new Object[0]);
        }
        Map<String, String> baseMap = createBaseInfo(tenant, dc, db);
        // 同步云之家或根组织数据
        synchronizeYzjAndOrg(baseMap, needImportYZJ, needSync);
        // 推送选中的时区
        synchronizeTimezone(baseMap, tenant);
        // 推送选中的语种
        synchronizeLanguage(baseMap, tenant);
        // 设置管理员
        synchronizeSuperAdmin(baseMap, dc);
    }
}
