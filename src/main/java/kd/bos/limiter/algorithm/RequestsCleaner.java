package kd.bos.limiter.algorithm;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.limiter.Limiter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background daemon task that drops expired request times from every node sliding window once a
 * second, so windows that get no more requests do not keep them.
 */
public class RequestsCleaner {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestsCleaner.class);

    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    /**
     * Starts the task on the first call; later calls do nothing.
     */
    public static void start() {
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "limiter-requests-cleaner");
            thread.setDaemon(true);
            return thread;
        });
        service.scheduleWithFixedDelay(() -> {
            long now = System.currentTimeMillis();
            for (SlidingWindowNode node : Limiter.getSlidingWindowNodeMap().values()) {
                try {
                    node.removeExpired(now);
                } catch (Exception e) {
                    LOGGER.error("RequestsCleaner: An error occurred while removing expired requests.", e);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }
}
