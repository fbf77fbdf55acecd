/*
 * Stand-in for the host's kd.bos.form.ShowType: how a form is shown.
 */
package kd.bos.form;

public enum ShowType {
    Modal
}
