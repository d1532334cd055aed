package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stand-in for the host platform's Log, writing through slf4j.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }
}
