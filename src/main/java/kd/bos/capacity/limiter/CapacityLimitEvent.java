/*
 * Defines a three-node event-type tree for capacity-limit reports. There is one root type and two
 * leaf types, one for platform limits and one for business limits, and each type is a singleton.
 * Each leaf names the root as its parent by calling the root's getName. The root lists both leaves
 * in a subtype list, which is filled while the root is being constructed. Descriptions are
 * localised through Resources, with Chinese fallback text. CapacityLimiter picks one of the leaves
 * when it reports an exceeded limit.
 */
package kd.bos.capacity.limiter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.govern.eventdata.EventType;

public class CapacityLimitEvent implements EventType {

    private static final String    PROJECT_NAME   = "bos-limiter";

    /**
     * Building this root instance on first getInstance triggers initialisation of both subclasses,
     * whose singletons then fill the root's subtype list.
     */
    private static class InstanceHolder {
        private static final CapacityLimitEvent eventInstance = new CapacityLimitEvent();
    }
    private List<EventType>        subTypes = new ArrayList<>(1);

    /**
     * Subclass instances also run this constructor while their own classes are still initialising,
     * so only the root fills its list; the subclasses override getSubTypes.
     */
    public CapacityLimitEvent() {

        if (getClass() == CapacityLimitEvent.class) {
            // This getInstance call starts the subclass's static initialisation if it has not run
            // yet. That initialisation re-enters this constructor with a subclass as getClass, so
            // the call does not recurse.
            subTypes.add(PlatformCapacityLimitEvent.getInstance());
            subTypes.add(BizCapacityLimitEvent.getInstance());
        }
    }

    @Override
    public String getParentName() {
        // An empty parent name marks this type as the root of the tree.
        return "";
    }

    @Override
    public String getName() {
        return "CapacityLimitEvent";
    }

    @Override
    public String getDesc() {
        return Resources.get(PROJECT_NAME, "CapacityLimitEvent", "容量限制事件");
    }

    @Override
    public List<EventType> getSubTypes() {

        return subTypes;
    }

    /**
     * On a leaf instance this adds to that leaf's own list, which is never exposed because the
     * leaf's getSubTypes returns null.
     */
    public void addSubTyp(EventType eventType) {
        subTypes.add(eventType);
    }

    public static CapacityLimitEvent getInstance() {
        return InstanceHolder.eventInstance;
    }

    /**
     * 平台容量限制事件
     **/
    public static class PlatformCapacityLimitEvent extends CapacityLimitEvent {

        /**
         * This instance is created when the class is initialised, either by the root's constructor
         * or by the first direct getInstance call.
         */
        private static PlatformCapacityLimitEvent limitEvent = new PlatformCapacityLimitEvent();

        public static PlatformCapacityLimitEvent getInstance() {
            return limitEvent;
        }

        private PlatformCapacityLimitEvent() {
            super();
        }

        @Override
        public String getName() {
            return "PlatformCapacityLimitEvent";
        }

        @Override
        public String getParentName() {
            // super.getName binds to the root's implementation, so the parent name is always
            // "CapacityLimitEvent".
            return super.getName();
        }

        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "PlatformCapacityLimitEvent", "平台容量限制");
        }

        @Override
        public List<EventType> getSubTypes() {
            // Leaf types report null, not an empty list, to mark that they have no children.
            return null;
        }
    }


    /**
     * 业务容量限制事件
     **/
    public static class BizCapacityLimitEvent extends CapacityLimitEvent {

        private static BizCapacityLimitEvent limitEvent = new BizCapacityLimitEvent();

        public static BizCapacityLimitEvent getInstance() {
            return limitEvent;
        }

        private BizCapacityLimitEvent() {
            super();
        }

        @Override
        public String getName() {
            return "BizCapacityLimitEvent";
        }

        @Override
        public String getParentName() {
            // As with the platform leaf, this resolves to the root's name, "CapacityLimitEvent".
            return super.getName();
        }

        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "BizCapacityLimitEvent", "业务容量限制");
        }

        @Override
        public List<EventType> getSubTypes() {
            return null;
        }
    }
}
