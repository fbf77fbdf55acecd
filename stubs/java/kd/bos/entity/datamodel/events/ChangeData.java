/*
 * Stand-in for the host's kd.bos.entity.datamodel.events.ChangeData: one changed value (old and new).
 */
package kd.bos.entity.datamodel.events;

public class ChangeData {

    private final Object oldValue;
    private final Object newValue;

    public ChangeData(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
