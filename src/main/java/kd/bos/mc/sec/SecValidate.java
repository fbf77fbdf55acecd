/*
 * Declares two boolean checks, sameSource and supportServer, for implementers.
 */
package kd.bos.mc.sec;

public interface SecValidate {

    boolean sameSource();

    boolean supportServer();

}
