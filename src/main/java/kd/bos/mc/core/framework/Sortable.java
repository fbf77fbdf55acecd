/*
 * Declares a single name accessor that implementing types must provide.
 */
package kd.bos.mc.core.framework;

public interface Sortable {
    String getName();
}
