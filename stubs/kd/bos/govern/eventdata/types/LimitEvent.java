package kd.bos.govern.eventdata.types;

import java.util.Arrays;
import java.util.List;

import kd.bos.govern.eventdata.EventType;

/**
 * Stand-in for the host platform's LimitEvent: the root limit event type, with component and
 * function limit subtypes.
 */
public class LimitEvent implements EventType {

    private static final LimitEvent eventInstance = new LimitEvent();

    public static LimitEvent getInstance() {
        return eventInstance;
    }

    @Override
    public String getParentName() {
        return "";
    }

    @Override
    public String getName() {
        return "LimitEvent";
    }

    @Override
    public String getDesc() {
        return "Limit event";
    }

    @Override
    public List<EventType> getSubTypes() {
        return Arrays.asList(ComponentLimitEvent.getInstance(), FunctionLimitEvent.getInstance());
    }

    /**
     * A component's rate limit was exceeded.
     */
    public static class ComponentLimitEvent extends LimitEvent {

        private static final ComponentLimitEvent limitEvent = new ComponentLimitEvent();

        public static ComponentLimitEvent getInstance() {
            return limitEvent;
        }

        @Override
        public String getParentName() {
            return super.getName();
        }

        @Override
        public String getName() {
            return "ComponentLimitEvent";
        }

        @Override
        public String getDesc() {
            return "Component limit";
        }

        @Override
        public List<EventType> getSubTypes() {
            return null;
        }
    }

    /**
     * A function's concurrency limit was exceeded.
     */
    public static class FunctionLimitEvent extends LimitEvent {

        private static final FunctionLimitEvent limitEvent = new FunctionLimitEvent();

        public static FunctionLimitEvent getInstance() {
            return limitEvent;
        }

        @Override
        public String getParentName() {
            return super.getName();
        }

        @Override
        public String getName() {
            return "FunctionLimitEvent";
        }

        @Override
        public String getDesc() {
            return "Function limit";
        }

        @Override
        public List<EventType> getSubTypes() {
            return null;
        }
    }
}
