/*
 * Specialised CageException, so any handler for CageException also catches it; it has no
 * message-only constructor.
 */
package kd.bos.cage.commons;

public class QueryDataLargeException extends CageException {

    public QueryDataLargeException() {
        super();
    }

    public QueryDataLargeException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
