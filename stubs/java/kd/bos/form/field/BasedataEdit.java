/*
 * Stand-in for the host's kd.bos.form.field.BasedataEdit: the F7 (basedata picker) control of a ref field.
 * It holds its F7 listeners; beforeF7Select() is the host opening the picker: the listeners get the event,
 * and the returned event tells whether the picker was cancelled and which filters it was given.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    private final DynamicProperty property;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(DynamicProperty property) {
        super(property.getName());
        this.property = property;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public BeforeF7SelectEvent beforeF7Select() {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property);
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(event);
        }
        return event;
    }
}
