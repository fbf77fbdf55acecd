/*
 * Stand-in for the host's kd.bos.entity.MainEntityType: the type of a main entity as described in
 * mc_entities.json, with its display name and fields. An entity may be a read-only view of another
 * entity's entry rows (viewOf/viewEntry, with the parent's id under viewParentKey).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    private final LocaleString displayName;
    private String viewOf;
    private String viewEntry;
    private String viewParentKey;

    public MainEntityType(String name, String displayName) {
        super(name);
        this.displayName = new LocaleString(displayName);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The fields of the entity (entries and the primary key left out), by name. */
    public Map<String, DynamicProperty> getFields() {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : getProperties()) {
            if (!"entry".equals(property.getKind()) && !property.getName().equalsIgnoreCase(getPkName())) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    void setView(String viewOf, String viewEntry, String viewParentKey) {
        this.viewOf = viewOf;
        this.viewEntry = viewEntry;
        this.viewParentKey = viewParentKey;
    }

    public String getViewOf() {
        return viewOf;
    }

    public String getViewEntry() {
        return viewEntry;
    }

    public String getViewParentKey() {
        return viewParentKey;
    }
}
