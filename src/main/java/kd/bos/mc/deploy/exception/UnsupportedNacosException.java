/*
 * Checked exception built from either a cause or a message, so callers must catch or declare it.
 */
package kd.bos.mc.deploy.exception;

public class UnsupportedNacosException extends Exception {

    public UnsupportedNacosException(Throwable cause) {
        super(cause);
    }

    public UnsupportedNacosException(String message) {
        super(message);
    }

}
