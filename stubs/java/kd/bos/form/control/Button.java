/*
 * Stand-in for the host's kd.bos.form.control.Button: a button; click() is the host delivering a user's
 * click to the plugins that listen (the event's source is the button).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.IFormPlugin;

public class Button extends Control {

    private final List<IFormPlugin> listeners = new ArrayList<>();

    public Button(String key) {
        super(key);
    }

    public void addClickListener(IFormPlugin listener) {
        listeners.add(listener);
    }

    public void click() {
        for (IFormPlugin listener : listeners) {
            listener.click(new EventObject(this));
        }
    }
}
