package kd.bos.exception;

/**
 * Stand-in for the host platform's BosErrorCode: the error codes the limiter throws.
 */
public class BosErrorCode {

    public static final ErrorCode limitOverMaxCount = new ErrorCode("bos.limitOverMaxCount", "%s");
}
