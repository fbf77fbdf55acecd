/*
 * Reports monitor-call failures as a KDException with error code 625 and the given message,
 * optionally wrapping a cause.
 */
package kd.bos.mc.monitor;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class MonitorInvocationException extends KDException {

    private static final long serialVersionUID = 8869102952677141737L;

    public MonitorInvocationException(String msg) {
        this(msg, null);
    }

    public MonitorInvocationException(String msg, Throwable e) {
        super(e, new ErrorCode(String.valueOf(625), msg),
                new Object[0]);
    }


}
