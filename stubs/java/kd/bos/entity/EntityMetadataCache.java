/*
 * Stand-in for the host's kd.bos.entity.EntityMetadataCache: the entity types of the project, read once
 * from mc_entities.json on the classpath. An entity not listed there is unknown (an exception).
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityMetadataCache {

    private static final String FILE = "mc_entities.json";
    private static Map<String, MainEntityType> types;

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = entityName == null ? null : types().get(entityName.toLowerCase(Locale.ROOT));
        if (type == null) {
            throw new IllegalArgumentException("实体 " + entityName + " 的元数据不存在。");
        }
        return type;
    }

    public static MainEntityType getDataEntityTypeNoCache(String entityName) {
        return getDataEntityType(entityName);
    }

    /** Metadata here never changes: nothing to drop. */
    public static void removeDataEntityTypeLocalCache(String entityName) {
        // nothing cached beyond the file itself
    }

    private static synchronized Map<String, MainEntityType> types() {
        if (types == null) {
            types = load();
        }
        return types;
    }

    private static Map<String, MainEntityType> load() {
        JSONObject root;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(FILE)) {
            if (in == null) {
                throw new IllegalStateException(FILE + " not on the classpath");
            }
            root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + FILE, e);
        }
        Map<String, MainEntityType> result = new HashMap<>();
        for (String name : root.keySet()) {
            JSONObject spec = root.getJSONObject(name);
            if (spec.containsKey("view")) {
                continue;
            }
            MainEntityType type = new MainEntityType(name.toLowerCase(Locale.ROOT), spec.getString("name"));
            type.addProperty(new DynamicProperty("id", "long", null, null));
            addFields(type, spec.getJSONObject("fields"));
            setTable(type, spec);
            result.put(type.getName(), type);
        }
        // a view: "view": "parent.entry", "parentKey": field holding the parent's id
        for (String name : root.keySet()) {
            JSONObject spec = root.getJSONObject(name);
            if (!spec.containsKey("view")) {
                continue;
            }
            String[] view = spec.getString("view").toLowerCase(Locale.ROOT).split("\\.");
            MainEntityType parent = result.get(view[0]);
            DynamicObjectType entry = parent.getProperty(view[1]).getItemType();
            MainEntityType type = new MainEntityType(name.toLowerCase(Locale.ROOT), spec.getString("name"));
            String parentKey = spec.getString("parentKey").toLowerCase(Locale.ROOT);
            type.setView(parent.getName(), view[1], parentKey);
            for (DynamicProperty property : parent.getProperties()) {
                if (!property.isCollection()) {
                    type.addProperty(property);
                }
            }
            for (DynamicProperty property : entry.getProperties()) {
                type.addProperty(property);
            }
            type.addProperty(new DynamicProperty(parentKey, "long", null, null));
            // a view's "columns": {field: the entry field it shows}
            setTable(type, spec);
            result.put(type.getName(), type);
        }
        return result;
    }

    /** "table": the host table of an entity or entry, "columns": {field: column} where not "f" + field. */
    private static void setTable(DynamicObjectType type, JSONObject spec) {
        JSONObject columns = spec.getJSONObject("columns");
        Map<String, String> map = new HashMap<>();
        if (columns != null) {
            columns.forEach((field, column) -> map.put(field.toLowerCase(Locale.ROOT), String.valueOf(column)));
        }
        type.setTable(spec.getString("table"), map);
    }

    /**
     * A field is "kind", "ref:entity", "multi:entity", {"multi": entity, "table": ..} (rows FPKID, FBASEDATAID),
     * or {"entry": {fields}, "table": .., "columns": {..}}.
     */
    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            Object spec = fields.get(field);
            if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("multi")) {
                DynamicObjectType rowType = multiType(field, ((JSONObject) spec).getString("multi"));
                rowType.setTable(((JSONObject) spec).getString("table"), Collections.singletonMap("fbasedataid", "fbasedataid"));
                type.addProperty(new DynamicProperty(field, "multi", ((JSONObject) spec).getString("multi"), rowType));
                continue;
            }
            if (spec instanceof JSONObject) {
                DynamicObjectType rowType = new DynamicObjectType(field.toLowerCase(Locale.ROOT));
                rowType.addProperty(new DynamicProperty("id", "long", null, null));
                rowType.addProperty(new DynamicProperty("seq", "int", null, null));
                addFields(rowType, ((JSONObject) spec).getJSONObject("entry"));
                setTable(rowType, (JSONObject) spec);
                type.addProperty(new DynamicProperty(field, "entry", null, rowType));
                continue;
            }
            String text = String.valueOf(spec);
            int colon = text.indexOf(':');
            String kind = colon < 0 ? text : text.substring(0, colon);
            String target = colon < 0 ? null : text.substring(colon + 1);
            if ("multi".equals(kind)) {
                type.addProperty(new DynamicProperty(field, "multi", target, multiType(field, target)));
            } else {
                type.addProperty(new DynamicProperty(field, kind, target, null));
            }
        }
    }

    private static DynamicObjectType multiType(String field, String target) {
        DynamicObjectType rowType = new DynamicObjectType(field.toLowerCase(Locale.ROOT), "pkid");
        rowType.addProperty(new DynamicProperty("pkid", "long", null, null));
        rowType.addProperty(new DynamicProperty("fbasedataid", "ref", target, null));
        return rowType;
    }
}
