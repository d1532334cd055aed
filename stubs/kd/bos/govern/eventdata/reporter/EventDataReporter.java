package kd.bos.govern.eventdata.reporter;

import kd.bos.govern.eventdata.EventType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the host platform's governance event reporter: it logs each event's type and
 * text instead of sending it to the host's event service.
 */
public class EventDataReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventDataReporter.class);

    public static void report(EventType type, String msg) {
        LOGGER.warn("[{}] {}", type.getName(), msg);
    }

    public static void capacityReport(EventType type, String msg, String sceneName) {
        LOGGER.warn("[{}] {}: {}", type.getName(), sceneName, msg);
    }
}
