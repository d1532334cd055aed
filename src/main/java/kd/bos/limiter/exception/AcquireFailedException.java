/*
 * Unchecked exception for a concurrency permit that could not be acquired; its message is always
 * the fixed MESSAGE text.
 */
package kd.bos.limiter.exception;

public class AcquireFailedException extends RuntimeException {

    public static final String MESSAGE = "The concurrency limit was reached, so the permit was not acquired.";

    public AcquireFailedException() {
        super(MESSAGE);
    }

    /**
     * Always returns the fixed text.
     */
    @Override
    public String getMessage() {
        return MESSAGE;
    }
}
