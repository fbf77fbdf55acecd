/*
 * Looks up, builds and saves archive-key records of mc_archivekey_entity, each tied to a data
 * center id and a database-key object held in routekey. A record can be loaded by number and data
 * center. An unsaved default record can be built from a database-key object, using its number and
 * the current year. A record can also be inserted or updated by number and data center.
 * getRouteKeys reads the comma-separated route-key list stored for a database key in
 * routekey_entity.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.utils.DateUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description: 数据归档标识实体
 */
public class ArchiveKeyService {
    /**
     * Joins the database-key number and the year in default archive keys, so number "db" gives
     * "db_" followed by the value of DateUtils.getYear().
     */
    public final static String ARCHIVE_KEY_SEPARATOR = "_";

    /**
     * Both the dcid and the number filter must match; the five loaded fields are the same ones
     * that save writes.
     */
    public static DynamicObject get(String archiveKey, long dcId) {
        return BusinessDataServiceHelper.loadSingle("mc_archivekey_entity", "number,name,description,dcid,routekey", new QFilter[]{
                new QFilter("dcid", QCP.equals, dcId),
                new QFilter("number", QCP.equals, archiveKey)
        });
    }

    /**
     * Builds a new, unsaved record; dcid is left unset here, and name and description both get the
     * localized label made from the key number and year.
     */
    public static DynamicObject get(DynamicObject dbKey) {
        String dbKeyNumber = dbKey.getString("number");
        String archiveKey = getDefaultKey(dbKeyNumber);
        String label = getDefaultLabel(dbKeyNumber);
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mc_archivekey_entity");
        data.set("number", archiveKey);
        data.set("name", label);
        data.set("description", label);
        data.set("routekey", dbKey);
        return data;
    }

    /**
     * Only one row matching the database key is read; a missing row or empty value yields an empty
     * list, otherwise the value split on commas, so "a,b" gives [a, b] in a fixed-size list.
     */
    public static List<String> getRouteKeys(long dbKeyId) {
        DynamicObject rs = QueryServiceHelper.queryOne("routekey_entity", "routekey", new QFilter[]{new QFilter("dbkey", QCP.equals, dbKeyId)});
        if (Objects.isNull(rs)) {
            return new ArrayList<>();
        }
        String routeKey = rs.getString("routekey");
        if (StringUtils.isEmpty(routeKey)) {
            return new ArrayList<>();
        }
        return Arrays.asList(routeKey.split(","));
    }

    public static void save(String archiveKey, String archiveLabel, String description, DynamicObject dbKey,long dcId) {

        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_archivekey_entity", "number,name,description,dcid,routekey", new QFilter[]{
                new QFilter("number", QCP.equals, archiveKey),
                new QFilter("dcid",QCP.equals,dcId)
        });
        // Reusing the record found by number and data center makes a repeat save update it rather
        // than add a second row with the same pair.
        if (Objects.isNull(data)) {
            data = BusinessDataServiceHelper.newDynamicObject("mc_archivekey_entity");
        }
        data.set("number", archiveKey);
        data.set("name", archiveLabel);
        data.set("description", description);
        data.set("dcid",dcId);
        data.set("routekey", dbKey);
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    private static String getDefaultKey(String dbKeyName){
        return dbKeyName + ARCHIVE_KEY_SEPARATOR + DateUtils.getYear();

    }
    private static String getDefaultLabel(String dbKeyName) {
        return String.format(ResManager.loadKDString("%1$s%2$s年归档", "ArchiveKeyService_0", "bos-mc-core"),dbKeyName,DateUtils.getYear());
    }
}
