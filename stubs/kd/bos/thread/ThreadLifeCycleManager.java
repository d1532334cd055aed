package kd.bos.thread;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the host platform's ThreadLifeCycleManager: start() begins a fresh life cycle for
 * the current thread, with an empty ThreadTruck and no RequestContext.
 */
public class ThreadLifeCycleManager {

    public static void start() {
        ThreadTruck.clear();
        if (RequestContext.get() != null) {
            RequestContext.create();
        }
    }
}
