/*
 * Serializable language entry with an id, number, name, description and a default flag.
 */
package kd.bos.mc.mode;

import java.io.Serializable;

/**
 * 语种
 */
public class Language implements Serializable {

    /**
     * Keeps serialized Language objects readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -1453866047519630712L;

    /**
     * Exposed as isDefault and setDefault, so bean tools name the property default; it is false
     * until set.
     */
    private boolean isDefault;
    /**
     * The primitive id is 0 until set.
     */
    private long id;
    private String number;
    private String name;
    private String description;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
