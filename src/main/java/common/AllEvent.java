/*
 * Raises itself once every listed member event has been raised at least once, then stays quiet
 * until reset. Each member gets a flag handler from the condition and then a forwarder. A member
 * raise sets its flag and forwards into an inner event, whose conditional handler checks all flags
 * and raises this event. The flag handler is registered before the forwarder, so the member that
 * completes the set is already counted when the check runs.
 */
package common;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * An event that occurs only after all events have occurred. The result is raised only once until the event is reset
 * by calling the reset method.
 */
public class AllEvent extends ConditionalEvent {

    /**
     * Built after the superclass constructor has set event, so it forwards into the inner event,
     * not into this one.
     */
    final private ForwardHandler forwardHandler = new ForwardHandler(event);
    final private Event[] events;

    private static class Condition implements ConditionalEvent.Condition {

        private final Logger logger;
        private final BooleanHandler[] handlers;
        private boolean wasRaised;

        /**
         * True only when every handler has been raised and no check since the last reset returned true.
         */
        @Override
        public boolean check() throws Exception {
            // Starts false once an earlier check succeeded, so the result latches: with members A,
            // B, C, raising A and B gives false, C gives true, and a later raise of A gives false
            // until reset.
            boolean result = !this.wasRaised;
            int count = 0;
            for (BooleanHandler b:this.handlers) {
                result = result && b.wasRaised();
                if (b.wasRaised()) count++;
            }
            this.wasRaised = this.wasRaised || result;
            logger.log(java.util.logging.Level.FINE, "All: {0} of {1}: result = {2}", new Object[]{count, this.handlers.length, result});
            return result;
        }

        public void reset() {
            for (BooleanHandler b:this.handlers) {
                b.reset();
            }
            this.wasRaised = false;
        }

        public Condition(final Event[] events, Logger logger) {
            this.logger = logger;
            this.handlers = new BooleanHandler[events.length];
            for (int i = 0; i < events.length; i++ ) {
                this.handlers[i] = new BooleanHandler(logger, events[i].logger.getName()+".handler");
                events[i].addHandler(this.handlers[i]);
            }
            this.wasRaised = false;
        }
    }


    private static class ForwardHandler implements EventHandlerInterface {

        Event event;

        @Override
        public void callback(Event source) throws Exception {
            this.event.raise();
        }

        public ForwardHandler(Event event) {
            this.event = event;
        }

    }

    public AllEvent(Event[] events, Logger logger) {
        super(new Event("All", logger), new AllEvent.Condition(events, logger), logger);
        this.events = events;
        for (Event e : events) {
            e.addHandler(this.forwardHandler);
        }
    }

    public void reset() {
        AllEvent.Condition condition = (AllEvent.Condition) this.getCondition();
        condition.reset();
    }

    @Override
    public void delete() throws Exception {
        for (Event e : this.events) {
            e.removeHandler(this.forwardHandler);
        }
        AllEvent.Condition condition = (AllEvent.Condition) this.getCondition();
        // Removes the flag handlers by index, relying on handlers having been built in the same
        // order as events.
        for (int i = 0; i < this.events.length; i++) {
            this.events[i].removeHandler(condition.handlers[i]);
        }
        super.delete();
    }

    @Override
    public String toString() {
        return "All of " + Arrays.toString(this.events);
    }

}
