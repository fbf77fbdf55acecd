/*
 * Stand-in for the host's dynamic property metadata: one field of an entity type as described in
 * mc_entities.json (kind: text, long, int, decimal, bool, date, locale, ref, multi or entry).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IMetadata;

public class DynamicProperty implements IMetadata {

    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The entity a "ref" field refers to. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an "entry" or "multi" field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isCollection() {
        return itemType != null;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }
}
