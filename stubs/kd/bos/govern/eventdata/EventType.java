package kd.bos.govern.eventdata;

import java.util.List;

/**
 * Stand-in for the host platform's EventType: a kind of governance event and its subtypes.
 */
public interface EventType {

    String getParentName();

    String getName();

    String getDesc();

    List<EventType> getSubTypes();
}
