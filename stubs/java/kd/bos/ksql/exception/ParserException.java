/*
 * Stand-in for the host's kd.bos.ksql.exception.ParserException: thrown by the stand-in SqlParser
 * when a KSQL script cannot be split or parsed.
 */
package kd.bos.ksql.exception;

public class ParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
