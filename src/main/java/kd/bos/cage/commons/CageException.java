/*
 * Unchecked failure type for cage code; its constructors only pass message and cause on to
 * RuntimeException.
 */
package kd.bos.cage.commons;

public class CageException extends RuntimeException {

    public CageException() {
        super();
    }

    public CageException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    public CageException(String msg) {
        super(msg);
    }
}
