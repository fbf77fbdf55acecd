/*
 * Holds one upgrade confirmation as a fixed type string plus a list of ConfirmContent entries; the
 * list can stay null until it is set or the first entry is added.
 */
package kd.bos.mc.upgrade.entity.confirm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpgradeConfirm implements Serializable {

    private static final long serialVersionUID = 8807697893694737017L;

    /**
     * 确认类型
     */
    private final String type;
    private List<ConfirmContent> contents;

    public UpgradeConfirm(String type) {
        this.type = type;
    }

    public UpgradeConfirm(String type, List<ConfirmContent> contents) {
        this.type = type;
        this.contents = contents;
    }


    public String getType() {
        return type;
    }

    public List<ConfirmContent> getContents() {
        return contents;
    }

    public void setContents(List<ConfirmContent> contents) {
        this.contents = contents;
    }

    public void addContent(ConfirmContent content) {
        // The ArrayList is created on the first add, so the one-argument constructor followed by
        // addContent works; a list given to the constructor or setContents is added to directly,
        // not copied.
        if (contents == null) {
            contents = new ArrayList<>();
        }
        contents.add(content);
    }
}
