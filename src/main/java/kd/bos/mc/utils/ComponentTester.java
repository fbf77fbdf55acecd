/*
 * Contract for a component whose connectivity check returns a boolean.
 */
package kd.bos.mc.utils;

public interface ComponentTester {


    boolean test();
}
