/*
 * Runs SQL against one database of a data center, chosen by a key such as sys or sys.meta, and
 * builds region and cosmic version lookups on top of that. query resolves the database, opens a
 * connection, runs the statement and gives the rows to a ResultHandler. Any throwable goes to an
 * ExceptionHandler instead, and the default handler logs it and returns null. execute runs a
 * statement and lets failures propagate. The region and version lookups replace a null or empty
 * result with a fixed default.
 */
package kd.bos.mc.core.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.enums.EnvRegion;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.utils.SqlHelper;

import org.apache.commons.collections4.list.UnmodifiableList;
import org.slf4j.Logger;

class DatacenterInformationFetcherDBImpl {

    private static final Logger logger = LoggerBuilder.getLogger(DatacenterInformationFetcherDBImpl.class);

    protected static EnvRegion getEnvRegion(Long dataCenterId) {
        String sql = "select FPARAM_VALUE from T_BAS_DEFAULT_PARAMS where FPARAM_KEY = 'u9WanVmU25WZ' ";
        // Only a first row whose value equals the literal below maps to OEM. Any other string is
        // logged and treated as STANDARD, and no row or a null value also gives STANDARD. A
        // non-String value fails the cast, which query catches, so the call returns null.
        EnvRegion envRegion = query(dataCenterId, "sys", sql, resultList -> {
            EnvRegion result = EnvRegion.STANDARD;
            if (resultList != null && !resultList.isEmpty()) {
                Map<String, Object> row = resultList.get(0);
                Object paramValue = Optional.ofNullable(row.get("FPARAM_VALUE")).orElseGet(() -> row.get("fparam_value"));
                if (paramValue != null) {
                    String value = (String) paramValue;
                    if ("NV0T".equals(value)) {
                        result = EnvRegion.OEM;
                    } else {
                        logger.warn("dataCenterId={}, region value={}", dataCenterId, value);
                    }
                }
                return result;
            } else {
                return EnvRegion.STANDARD;
            }
        });
        // A failed query returns null, so failures also read as STANDARD.
        return envRegion == null ? EnvRegion.STANDARD : envRegion;
    }

    protected static String getCosmicVersion(Long datacenterId) {
        String sql = "select fversion from t_bas_industry_version where fproductnumber = 'cosmic_bos' ";
        String version = query(datacenterId, "sys.meta", sql, resultList -> {
            if (resultList != null && !resultList.isEmpty()) {
                // Only the first row is used, and it is read by its lower-case key only.
                return String.valueOf(resultList.get(0).get("fversion"));
            }
            return "";
        });
        // A blank result, including null from a failed query, becomes "6.0.1".
        return StringUtils.isBlank(version) ? "6.0.1" : version;
    }

    protected static <T> T query(Long dataCenterId, String dbInstance, String sql, ResultHandler<T> handler) {
        return query(dataCenterId, dbInstance, sql, handler, throwable -> {
            // ignore exception
            logger.warn("ignore exception ", throwable);
            return null;
        });
    }

    // 查询数据,使用数据库sql
    protected static <T> T query(Long dataCenterId, String dbKey, String sql, ResultHandler<T> handler, ExceptionHandler<T> exceptionHandler) {
        // Everything from resolving the database to running the handler sits inside the try, so
        // exceptions thrown by the handler also go to exceptionHandler.
        try {
            DataBase db = getDbSource(dataCenterId, dbKey);
            DynamicObject conn = DbConnectionService.getDbConnection(db.getDbId());
            SqlHelper sqlHelper = new SqlHelper(conn);
            return handler.handle(sqlHelper.query(db.getDbinstance(), db.getDbschema(), sql));
        } catch (Throwable throwable) {
            return exceptionHandler.caughtException(throwable);
        }
    }

    protected static void execute(Long dataCenterId, String dbInstance, String sql) throws Throwable {
        // Unlike query, failures here reach the caller. A key that resolves to no database makes
        // the call do nothing.
        DataBase db = getDbSource(dataCenterId, dbInstance);
        if (Objects.isNull(db)) {
            return;
        }
        DynamicObject conn = DbConnectionService.getDbConnection(db.getDbId());
        SqlHelper sqlHelper = new SqlHelper(conn);
        sqlHelper.setWriteable(db);
        sqlHelper.exeSql(db, sql);
    }

    /**
     * 根据不同的库类型获取不同的数据库信息
     */
    private static DataBase getDbSource(Long dataCenterId, String dbKey) {
        // The allow-list check comes first, so an unknown key fails before any data center lookup.
        // Only sys, sys.meta and wfs are mapped below, so log passes this check but ends in the
        // default branch and throws.
        if (!SUPPORT_DB.contains(dbKey)) {
            throw new UnsupportedOperationException("unsupported dbInstance " + dbKey);
        }
        DataCenter dataCenter = DataCenterService.getDataCenterById(dataCenterId);
        List<DataBase> dataBaseList = dataCenter.getDataBaseList();
        switch (dbKey) {
            case "sys":
                return DbSourceService.getSysDbSource(dataBaseList);
            case "sys.meta":
                return DbSourceService.getSysMetaDbSource(dataBaseList);
            case "wfs":
                return DbSourceService.getWfsDbSource(dataBaseList);
            default:
                throw new UnsupportedOperationException("unsupported dbInstance " + dbKey);
        }
    }


    private static final List<String> SUPPORT_DB = UnmodifiableList.unmodifiableList(
            Arrays.asList(
                    "sys", "log", "wfs", "sys.meta"
            )
    );

    public interface ResultHandler<T> {
        T handle(List<Map<String, Object>> resultList);
    }

    public interface ExceptionHandler<T> {
        T caughtException(Throwable throwable);
    }




}
