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
}
