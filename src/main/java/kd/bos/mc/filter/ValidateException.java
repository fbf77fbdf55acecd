/*
 * The constructor never returns normally. It throws a KDException carrying error code 601 and the
 * message, so throwing a ValidateException reaches callers as that KDException.
 */
package kd.bos.mc.filter;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ValidateException extends RuntimeException {

    private static final long serialVersionUID = 2183699569508876100L;

    public ValidateException(String msg)  {
        throw new KDException(new ErrorCode(String.valueOf(601), msg));
    }
}
