/*
 * Stand-in for the host's kd.bos.form.MessageBoxOptions: the buttons of a message box.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
