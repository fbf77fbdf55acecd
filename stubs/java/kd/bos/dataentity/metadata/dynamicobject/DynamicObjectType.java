/*
 * Stand-in for the host's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the name and
 * the declared properties of an entity, an entry row or a multi-basedata row (names are lower case).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IMetadata;

public class DynamicObjectType implements IMetadata {

    private final String name;
    private final String pkName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private String table;
    private Map<String, String> columns = Collections.emptyMap();

    public DynamicObjectType(String name) {
        this(name, "id");
    }

    public DynamicObjectType(String name, String pkName) {
        this.name = name;
        this.pkName = pkName;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The primary key property: "id", or "pkid" for multi-basedata rows. */
    public String getPkName() {
        return pkName;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    /** The declared property, or null when the name is not declared. */
    public DynamicProperty getProperty(String propertyName) {
        return propertyName == null ? null : properties.get(propertyName.toLowerCase(Locale.ROOT));
    }

    public Collection<DynamicProperty> getProperties() {
        return Collections.unmodifiableCollection(properties.values());
    }

    /** The table the entity (or entry) is kept in on the host, and the fields whose column is not "f" + name. */
    public void setTable(String table, Map<String, String> columns) {
        this.table = table;
        this.columns = columns == null ? Collections.emptyMap() : columns;
    }

    /** The table named in mc_entities.json, or null. */
    public String getTable() {
        return table;
    }

    public Map<String, String> getColumns() {
        return columns;
    }
}
