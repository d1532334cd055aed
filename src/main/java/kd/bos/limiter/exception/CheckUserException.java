/*
 * Runtime exception that keeps the failing exception as its cause but always reports the fixed
 * MESSAGE text.
 */
package kd.bos.limiter.exception;

public class CheckUserException extends RuntimeException {

    public static final String MESSAGE = "An error occurred while checking user.";

    public CheckUserException(Exception e) {
        super(e);
    }

    @Override
    public String getMessage() {
        return MESSAGE;
    }
}
