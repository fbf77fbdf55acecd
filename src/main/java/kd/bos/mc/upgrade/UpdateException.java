/*
 * Upgrade failure exception whose constructors both wrap the message in an ErrorCode with code
 * "625", and the second one also keeps the causing throwable.
 */
package kd.bos.mc.upgrade;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class UpdateException extends KDException{


	private static final long serialVersionUID = 7879010896319831337L;

	public UpdateException(String msg) {
        super(new ErrorCode(String.valueOf(625), msg));
    }
    
    public UpdateException(String msg, Throwable e) {
        super(e, new ErrorCode(String.valueOf(625), msg));
    }
}
