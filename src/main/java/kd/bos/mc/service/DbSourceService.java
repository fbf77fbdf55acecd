/*
 * Looks up a data center's databases by key in two ways: in memory over a DataBase list for the
 * sys, sys.meta and wfs keys, and by query for the keys of its archive databases. The in-memory
 * lookups share getDbSource, which returns the first entry whose ids list contains the key, or
 * null.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.entity.DBInstanceEntity;
import kd.bos.mc.mode.DataBase;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据中心分库（数据源）：按分库标识取数据中心的库，归档库的归档标识
 */
public class DbSourceService {

    private static final String SYS = "sys";

    private static final String SYS_META = "sys.meta";

    private static final String WFS = "wfs";

    public static DataBase getSysDbSource(List<DataBase> dataBaseList) {
        return getDbSource(dataBaseList, SYS);
    }

    public static DataBase getSysMetaDbSource(List<DataBase> dataBaseList) {
        return getDbSource(dataBaseList, SYS_META);
    }

    public static DataBase getWfsDbSource(List<DataBase> dataBaseList) {
        return getDbSource(dataBaseList, WFS);
    }

    private static DataBase getDbSource(List<DataBase> dataBaseList, String dbKey) {
        // A null list or no match yields null, so callers must check the result.
        if (dataBaseList == null) {
            return null;
        }
        for (DataBase db : dataBaseList) {
            if (db.getIds() != null && db.getIds().contains(dbKey)) {
                return db;
            }
        }
        return null;
    }

    /**
     * 数据中心归档库的归档标识（归档库的分库标识即归档标识）
     */
    public static List<String> getArchiveKeys(long dcId) {
        // Selects this data center's instance rows whose archive flag equals "1", reading only the
        // database-id column.
        QFilter filter = new QFilter(DBInstanceEntity.DATA_CENTER_ID, QCP.equals, dcId)
                .and(new QFilter(DBInstanceEntity.ARCHIVE_DB, QCP.equals, "1"));
        List<String> keys = new ArrayList<>();
        for (DynamicObject db : QueryServiceHelper.query(DBInstanceEntity.ENTITY_NAME, DBInstanceEntity.DB_ID, filter.toArray())) {
            // Each value is a comma list. Pieces are trimmed, blanks are dropped and duplicates
            // are skipped, keeping first-seen order; for example, "a, b,,a" gives [a, b].
            for (String key : db.getString(DBInstanceEntity.DB_ID).split(",")) {
                if (StringUtils.isNotEmpty(key.trim()) && !keys.contains(key.trim())) {
                    keys.add(key.trim());
                }
            }
        }
        return keys;
    }
}
