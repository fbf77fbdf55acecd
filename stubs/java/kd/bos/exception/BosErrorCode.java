/*
 * Stand-in for the host's kd.bos.exception.BosErrorCode: the platform's shared error codes
 * (only the one the project raises).
 */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode bOSNotImplemented = new ErrorCode("bos.notImplemented", "not implemented: %s");

    private BosErrorCode() {
    }
}
