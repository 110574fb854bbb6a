package common;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Like a normal event and will raise whenever one of its members is raised. Since it does not track state it can be
 * triggered multiple times.
 */
public class EitherEvent extends Event {

    final private Event[] events;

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
    /**
     * Initialized after super, so this is already a constructed Event. One shared handler lets
     * delete unhook it from every member.
     */
    final private ForwardHandler forwardHandler = new ForwardHandler(this);
    
    public EitherEvent(Event[] events, EventHandlerInterface.Preference preference, Logger logger) {
        super("Either", logger);
        this.events = events;
        for (Event e : events) {
            // Each member raise re-raises this. With the default LATE, it runs after that member's
            // earlier handlers.
            e.addHandler(this.forwardHandler, preference);
        }
    }

    public EitherEvent(Event[] events, Logger logger) {
        this(events, EventHandlerInterface.Preference.LATE, logger);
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
        return "Either of " + Arrays.toString(this.events);
    }

}
