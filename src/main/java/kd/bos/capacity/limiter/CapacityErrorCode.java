/*
 * Supplies the error code that is used when a measured size goes over a capacity limit. Its
 * template passes the caller's message through unchanged.
 */
package kd.bos.capacity.limiter;

import kd.bos.exception.ErrorCode;

public class CapacityErrorCode {

    public static final String PREFIX = "bos.capacity.limit";

    private static final ErrorCode bos(String errorCode, String message) {
        // The code is PREFIX and the name joined directly, with no separator between them.
        return new ErrorCode(PREFIX+errorCode, message);
    }

    //超过最大容量
    public final static ErrorCode overCapacity = bos("overCapacityLimit","%s");
}
