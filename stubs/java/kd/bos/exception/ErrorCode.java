/*
 * Stand-in for the host's kd.bos.exception.ErrorCode: an error's code and message
 * (the message may hold %s places that KDException fills from its arguments).
 */
package kd.bos.exception;

public class ErrorCode {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
