/*
 * Static read helpers over the mc_datacenter_db_rule entity, which stores database templates
 * arranged in a parent/child tree, each with entry rows listing database keys. Flat lookups by id,
 * number or parent use QueryServiceHelper and return plain rows. Loads that need entry rows or
 * referenced keys use BusinessDataServiceHelper. The class keeps no state, so the methods can be
 * called in any order.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class DbCenterTemplateService {

    public static boolean exists(String number) {
        return QueryServiceHelper.exists("mc_datacenter_db_rule",
            new QFilter[] {new QFilter("number", "=", number)});
    }

    /**
     * Matches through the entry rows, so this is true when any template has a row referencing the
     * given key. Only the id field is loaded, which keeps the check light.
     */
    public static boolean exists(long dbKeyId) {
        DynamicObject[] data = BusinessDataServiceHelper.load("mc_datacenter_db_rule",
            "id", new QFilter[] {new QFilter("entryentity.dbkey.id", "=", dbKeyId)});
        return data.length > 0;
    }

    /**
     * When no template has this id, an empty string is returned rather than null.
     */
    public static String getNameById(long id) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_datacenter_db_rule", "id,name",
            new QFilter[] {new QFilter("id", "=", id)});
        if (Objects.isNull(data)) {
            return StringUtils.getEmpty();
        }
        return data.getString("name");
    }

    /**
     * A missing template yields 0, so callers cannot tell it apart from a stored parent of 0.
     */
    public static long getParentById(long id) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_datacenter_db_rule",
            "id,parent", new QFilter[] {new QFilter("id", "=", id)});
        if (Objects.isNull(data)) {
            return 0L;
        }
        return data.getLong("parent");
    }

    /**
     * Despite the name, each returned row carries id, number and name. Ids with no match are
     * simply absent from the result.
     */
    public static List<DynamicObject> getNamesByIds(List<Long> ids) {
        return QueryServiceHelper.query("mc_datacenter_db_rule", "id,number,name",
            new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * Only enabled templates are returned, with the parent and key fields needed to build the
     * tree.
     */
    public static DynamicObject[] getTemplates() {
        return BusinessDataServiceHelper.load("mc_datacenter_db_rule",
            "number,name,parent,dbname,dbkey", new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)});
    }

    public static DynamicObject getTemplate(long id) {
        return BusinessDataServiceHelper.loadSingle("mc_datacenter_db_rule",
            "number,name,dbname,dbkey", new QFilter[] {new QFilter("id", "=", id)});
    }

    /**
     * Loads the wider field set used when editing, including tree position, status and timestamps.
     */
    public static DynamicObject getTemplate4Modify(long id) {
        return BusinessDataServiceHelper.loadSingle("mc_datacenter_db_rule",
            "number,name,modifytime,enable,isleaf,level,status,parent,createtime,dbname,dbkey",
            new QFilter[] {new QFilter("id", "=", id)});
    }

    /**
     * Filters on id, not on number.
     */
    public static DynamicObject[] getTemplatesByNumbers(List<Long> ids) {
        return BusinessDataServiceHelper.load("mc_datacenter_db_rule",
            "number,name,dbname,dbkey", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * Returns only direct children, not deeper descendants, with each id given as a string.
     */
    public static List<String> getChildrenId(long parent) {
        DynamicObjectCollection data = QueryServiceHelper.query("mc_datacenter_db_rule",
            "id,number", new QFilter[] {new QFilter("parent", "=", parent)});
        List<String> res = new ArrayList<>(data.size());
        for (DynamicObject tpl : data) {
            res.add(tpl.getString("id"));
        }
        return res;
    }

    /**
     * Each entry row of each child adds one string of its key numbers joined by commas. For
     * example, a child with rows [A,B] and [C] adds "A,B" and "C". The number is read from the
     * object at index 1 of each key row.
     */
    public static List<String> getChildrenDbKeys(long parent) {
        DynamicObject[] children = BusinessDataServiceHelper.load("mc_datacenter_db_rule",
            "dbkey", new QFilter[] {new QFilter("parent", "=", parent)});
        List<String> res = new ArrayList<>(children.length);
        if (children.length == 0) {
            return res;
        }
        for (DynamicObject tpl : children) {
            DynamicObjectCollection dbSources = tpl.getDynamicObjectCollection("entryentity");
            if (!dbSources.isEmpty()) {
                for (DynamicObject db : dbSources) {
                    DynamicObjectCollection dbKeys = db.getDynamicObjectCollection("dbkey");
                    res.add(dbKeys.stream()
                        .map((k) -> k.getDynamicObject(1).getString("number"))
                        .collect(Collectors.joining(",")));
                }
            }
        }
        return res;
    }

    public static String getNumberById(long id) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_datacenter_db_rule",
            "id,number", new QFilter[] {new QFilter("id", "=", id)});
        if (Objects.isNull(data)) {
            return StringUtils.getEmpty();
        }
        return data.getString("number");
    }

    /**
     * Any value is accepted through String.valueOf, so null becomes "null" and yields false.
     * Numeric ids from 1 to 100 count as standard: "42" gives true, while "0" and "101" give
     * false.
     */
    public static boolean isStandard(Object id) {
        String idStr = String.valueOf(id);
        if (!StringUtils.isNumeric(idStr)) {
            return false;
        }
        long act = Long.parseLong(idStr);
        return (act > 0 && act <= 100);
    }

}
