/*
 * Persists and reads configuration comparison results in the mc_conf_compare entity, tagging every
 * row with a file hash so one comparison run can be read back, rewritten or removed as a group by
 * that hash. Results arrive in one of two shapes: flat result maps, one row each, or
 * per-environment pair lists. Pair lists are merged so that one row per config path, number and
 * change type collects every environment that showed that change. Both save methods write their
 * rows in a single batch save call.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.entity.ConfCompareEntity;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class ConfCompareService {

    /**
     * Read-only query of every field of the rows saved under this file hash.
     */
    public static DynamicObjectCollection get4Import(String fileHash) {
        return QueryServiceHelper.query("mc_conf_compare",
            EntityUtils.getAllFieldStr(ConfCompareEntity.class), new QFilter[] {new QFilter("file", "=", fileHash)});
    }

    public static void save(String fileHash, List<Map<String, Object>> results) {
        List<DynamicObject> list = new ArrayList<>(results.size());
        for (Map<String, Object> rs : results) {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("mc_conf_compare");
            data.set("type", rs.get("compare"));
            data.set("number", rs.get("number"));
            data.set("name", rs.get("name"));
            data.set("path", rs.get("path"));
            data.set("inherit", rs.get("inheritnature"));
            data.set("leaf", rs.get("isleaf"));
            // Each map must hold a Boolean under isencrypt, because the if statements below unbox
            // it.
            Boolean encrypted = (Boolean)rs.get("isencrypt");
            data.set("encrypted", encrypted);

            // String.valueOf turns a missing value into the text "null" rather than leaving it
            // null.
            String value = String.valueOf(rs.get("value"));
            if (encrypted) {
                value = "******";
            }
            // Without an oldvalue entry the old value falls back to the new one, so such a row
            // shows no difference; masking runs after the fallback, so both columns are masked
            // either way.
            Object oldValue = rs.getOrDefault("oldvalue", value);
            if (encrypted) {
                oldValue = "******";
            }
            data.set("oldvalue", oldValue);
            data.set("newvalue", value);
            data.set("file", fileHash);
            list.add(data);
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    public static void save(String fileHash, List<Long> ids, Map<Long, List<Pair<String, String>>> compareMap,
        Map<Long, String> envIdNumberMap) {

        // Merges the pairs of all environments into one record per key; the first pair seen for a
        // key supplies its values, and each later pair only adds its environment id.
        Map<String, DynamicObject> cmp = new HashMap<>(64);
        for (Long id : ids) {
            String number = envIdNumberMap.get(id);
            List<Pair<String, String>> compareList = compareMap.get(id);
            // An environment with no compare list contributes nothing.
            if (Objects.isNull(compareList)) {
                continue;
            }

            for (Pair<String, String> pair : compareList) {
                String configNumber = pair.getConfigNumber();
                // The environment number segment becomes /root/ and every occurrence of
                // /configNumber is removed, so the same setting from different environments yields
                // the same path: key /ENV1/db/url with number ENV1 and configNumber url becomes
                // /root/db.
                String path = pair.getKey()
                    .replace("/" + number + "/", "/root/")
                    .replace("/" + configNumber, StringUtils.getEmpty());
                String type = pair.getModifyType();

                // For that example the key is /root/db/url followed by the change type, so one
                // setting with two change types gives two records.
                String cmpKey = path + "/" + configNumber + type;
                DynamicObject confCompare = cmp.get(cmpKey);
                if (Objects.isNull(confCompare)) {
                    confCompare = BusinessDataServiceHelper.newDynamicObject("mc_conf_compare");
                    confCompare.set("type", type);
                    confCompare.set("number", configNumber);
                    confCompare.set("name", configNumber);
                    confCompare.set("path", path);

                    confCompare.set("oldvalue", pair.getOldValue());
                    confCompare.set("newvalue", pair.getValue());
                    confCompare.set("configtype", pair.getConfigType());
                    confCompare.set("file", fileHash);
                    cmp.put(cmpKey, confCompare);
                }

                // Every pair adds an environment reference row, including pairs of an id repeated
                // in ids.
                DynamicObject ref = confCompare.getDynamicObjectCollection("environments").addNew();
                ref.set("fbasedataid", id);
            }

        }

        DynamicObject[] cmp4Save = cmp.values().toArray(new DynamicObject[0]);
        SaveServiceHelper.save(cmp4Save);
    }

    /**
     * Removes every comparison row saved under this file hash.
     */
    public static void delete(String fileHash) {
        DeleteServiceHelper.delete("mc_conf_compare",
            new QFilter[] {new QFilter("file", "=", fileHash)});
    }
}
