/*
 * Holds one field's change, an old value, a new value and a caption, and links back to the owning
 * EntityModifyInfo. Jackson writes the values and caption under the short keys o, n and c and
 * skips fieldName and the entity link. toString reads the entity's flag and returns a localized
 * line: an added value, a deletion, an update from old to new, or an empty string when both values
 * print the same.
 */
package kd.bos.mc.mode;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;

public class FieldModifyInfo implements Serializable {
    /**
     * Each constant is a JSON property name below. Changing one renames the key, so JSON written
     * with the old key no longer maps to the field.
     */
    public final static String key_oldValue = "o";
    public final static String key_newValue = "n";
    public final static String key_caption = "c";

    @JsonProperty(key_oldValue)
    private Object oldValue;
    @JsonProperty(key_newValue)
    private Object newValue;
    @JsonProperty(key_caption)
    private String caption;
    @JsonIgnore
    private String fieldName;

    /**
     * Not written to JSON, so serializing a field does not lead back into its entity and loop.
     */
    @JsonBackReference("ef")
    @JsonIgnore
    private EntityModifyInfo entity;

    public FieldModifyInfo() {
    }

    public FieldModifyInfo(Object oldValue, Object newValue, String caption) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.caption = caption;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    @JsonIgnore
    public EntityModifyInfo getEntity() {
        return entity;
    }

    @JsonIgnore
    public void setEntity(EntityModifyInfo entity) {
        this.entity = entity;
    }

    @JsonIgnore
    public String getCaption() {
        return caption;
    }

    @JsonIgnore
    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String toString() {
        // A null caption prints as "[]" in both formatted results below.
        String caption = getCaption();
        if (caption == null) {
            caption = "";
        }
        // Objects.toString returns null only for a null value. That value becomes the localized
        // empty placeholder. If both values are null, both become the placeholder, compare equal,
        // and the method returns "".
        String oldValue = Objects.toString(getOldValue(), null);
        if (oldValue == null) {
            oldValue = ResManager.loadKDString("<空>", "FieldModifyInfo_0", "bos-mc-core", new Object[0]);
        }
        String newValue = Objects.toString(getNewValue(), null);
        if (newValue == null) {
            newValue = ResManager.loadKDString("<空>", "FieldModifyInfo_0", "bos-mc-core", new Object[0]);
        }

        // With no entity the flag stays "", so neither the add nor the delete branch applies and
        // the old and new values are compared.
        String flag = "";
        EntityModifyInfo entity = getEntity();
        if (entity != null) {
            flag = entity.getFlag();
        }
        //说明是新增分录的值
        if ("+".equals(flag)) {
            // For an added entry only the new value is shown, and the old value is ignored; e.g.
            // caption "Qty" and new 3 give [Qty]新增值为 "3" with the default texts.
            return String.format("[%s]%s \"%s\"", caption, ResManager.loadKDString("新增值为", "FieldModifyInfo_1", "bos-mc-core", new Object[0]), newValue);
        }

        //删除分录
        if ("-".equals(flag)) {
            // A deleted entry yields fixed localized text, with no caption and no values.
            return ResManager.loadKDString("删除", "FieldModifyInfo_2", "bos-mc-core", new Object[0]);
        }
        // Compares the string forms, not the objects, so an Integer 5 and a Long 5 both print "5"
        // and count as unchanged.
        if (newValue.equals(oldValue)) {
            return "";
        } else {
            // With the default texts, caption "Name", old null and new "A" give [Name] 从"<空>" 更新为
            // "A".
            return String.format("[%s] %s\"%s\"%s\"%s\"", caption, ResManager.loadKDString("从", "FieldModifyInfo_3", "bos-mc-core", new Object[0]), oldValue, ResManager.loadKDString(" 更新为 ", "FieldModifyInfo_4", "bos-mc-core", new Object[0]), newValue);
        }
    }
}
