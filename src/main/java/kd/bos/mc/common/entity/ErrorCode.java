/*
 * Immutable pair of an error code and its message; the fixed serialVersionUID keeps serialized
 * forms readable as long as the class shape is unchanged.
 */
package kd.bos.mc.common.entity;

import java.io.Serializable;

/**
 * 管理中心校验结果的错误码，如 MC-009-001
 */
public class ErrorCode implements Serializable {

    private static final long serialVersionUID = -2417391035736160213L;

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
}
