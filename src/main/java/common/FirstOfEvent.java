/*
 * Raises itself on the first raise of any member event, then stays quiet until reset. Each member
 * gets a forwarder that raises an inner event, whose conditional handler runs a latch check. The
 * preference chooses where among each member's handlers the forwarder sits, LATE by default.
 */
package common;

import java.util.Arrays;
import java.util.logging.Logger;

public class FirstOfEvent extends ConditionalEvent {

    /**
     * Built after the superclass constructor sets event, so members forward into the inner event
     * rather than into this one.
     */
    final private ForwardHandler forwardHandler = new ForwardHandler(event);
    final private Event[] events;

    protected static class Condition implements ConditionalEvent.Condition {

        private final Logger logger;
        private boolean wasRaised;

        @Override
        public boolean check() throws Exception {
            // Any check latches the flag: with members A and B, raising A gives true, then raising
            // B or A again gives false until reset clears it.
            boolean result = !this.wasRaised;
            this.wasRaised = true;
            return result;
        }

        public void reset() {
            this.wasRaised = false;
        }

        public Condition(final Event[] events, Logger logger) {
            this.logger = logger;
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

    public FirstOfEvent(Event[] events, EventHandlerInterface.Preference preference, Logger logger) {
        super(new Event("First Of", logger), new FirstOfEvent.Condition(events, logger), logger);
        this.events = events;
        for (Event e : events) {
            e.addHandler(this.forwardHandler, preference);
        }
    }

    public FirstOfEvent(Event[] events, Logger logger) {
        this(events, EventHandlerInterface.Preference.LATE, logger);
    }

    public void reset() {
        FirstOfEvent.Condition condition = (FirstOfEvent.Condition) this.getCondition();
        condition.reset();
    }

    @Override
    public void delete() throws Exception {
        for (Event e : this.events) {
            e.removeHandler(this.forwardHandler);
        }
        super.delete();
    }

    @Override
    public String toString() {
        return "First of " + Arrays.toString(this.events);
    }

}
