/*
 * Stand-in for the host's kd.bos.form.field.events.BeforeF7SelectEvent: an F7 picker about to open for a
 * field; a listener may cancel it or give it the filters its list is queried with (setCustomQFilters is
 * declared on this class itself, as callers look it up with getDeclaredMethod).
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private final DynamicProperty property;
    private boolean cancel;
    private List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, DynamicProperty property) {
        super(source);
        this.property = property;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }
}
