/*
 * Stand-in for the host's kd.bos.form.MessageBoxResult: the button the user closed a message box with.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
