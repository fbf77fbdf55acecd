/*
 * Unchecked exception for management center failures; the two-argument form keeps the original
 * cause and its stack trace.
 */
package kd.bos.mc.common.exception;

/**
 * 管理中心运行时异常
 */
public class MCException extends RuntimeException {

    private static final long serialVersionUID = 4391245872170526611L;

    public MCException(String message) {
        super(message);
    }

    public MCException(String message, Throwable cause) {
        super(message, cause);
    }
}
