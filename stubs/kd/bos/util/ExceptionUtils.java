package kd.bos.util;

/**
 * Stand-in for the host platform's ExceptionUtils, handing on to commons-lang3.
 */
public class ExceptionUtils {

    public static String getExceptionStackTraceMessage(Throwable throwable) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(throwable);
    }
}
