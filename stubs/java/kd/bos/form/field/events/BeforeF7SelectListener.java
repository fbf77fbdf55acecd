/*
 * Stand-in for the host's kd.bos.form.field.events.BeforeF7SelectListener: told before an F7 picker opens.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
