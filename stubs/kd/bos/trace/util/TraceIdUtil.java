package kd.bos.trace.util;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;

/**
 * Stand-in for the host platform's TraceIdUtil: the current context's trace ID, or a new one.
 */
public class TraceIdUtil {

    public static String getCurrentTraceIdString() {
        RequestContext context = RequestContext.get();
        if (context != null && context.getTraceId() != null) {
            return context.getTraceId();
        }
        return Long.toHexString(ID.genLongId());
    }
}
