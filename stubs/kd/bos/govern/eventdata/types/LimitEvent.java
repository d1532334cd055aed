package kd.bos.govern.eventdata.types;

import java.util.Arrays;
import java.util.List;

import kd.bos.govern.eventdata.EventType;

/**
 * Stand-in for the host platform's LimitEvent: the root limit event type, with component and
 * function limit subtypes.
 */
public class LimitEvent implements EventType {

    private static final LimitEvent eventInstance = new LimitEvent("", "LimitEvent", "Limit event");

    private final String parentName;
    private final String name;
    private final String desc;

    private LimitEvent(String parentName, String name, String desc) {
        this.parentName = parentName;
        this.name = name;
        this.desc = desc;
    }

    public static LimitEvent getInstance() {
        return eventInstance;
    }

    @Override
    public String getParentName() {
        return parentName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public List<EventType> getSubTypes() {
        return this == eventInstance
                ? Arrays.asList(ComponentLimitEvent.getInstance(), FunctionLimitEvent.getInstance()) : null;
    }

    /**
     * A component's rate limit was exceeded.
     */
    public static class ComponentLimitEvent extends LimitEvent {

        private static final ComponentLimitEvent limitEvent = new ComponentLimitEvent();

        private ComponentLimitEvent() {
            super("LimitEvent", "ComponentLimitEvent", "Component limit");
        }

        public static ComponentLimitEvent getInstance() {
            return limitEvent;
        }
    }

    /**
     * A function's concurrency limit was exceeded.
     */
    public static class FunctionLimitEvent extends LimitEvent {

        private static final FunctionLimitEvent limitEvent = new FunctionLimitEvent();

        private FunctionLimitEvent() {
            super("LimitEvent", "FunctionLimitEvent", "Function limit");
        }

        public static FunctionLimitEvent getInstance() {
            return limitEvent;
        }
    }
}
