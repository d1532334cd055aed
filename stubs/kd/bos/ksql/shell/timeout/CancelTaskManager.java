package kd.bos.ksql.shell.timeout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the host platform's SQL cancel task manager: it logs the kill request instead
 * of cancelling the query in the host's database layer.
 */
public class CancelTaskManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CancelTaskManager.class);
    private static final CancelTaskManager INSTANCE = new CancelTaskManager();

    public static CancelTaskManager get() {
        return INSTANCE;
    }

    public void killQueryCancelTask(long threadId, String traceId) {
        LOGGER.warn("Kill query requested: threadId={}, traceId={}", threadId, traceId);
    }
}
