/*
 * Wraps another event and raises itself only when a pluggable condition's check returns true at
 * the moment the wrapped event is raised. The wrapper registers a handler on the wrapped event
 * that runs the check and, on success, raises the wrapper, whose own handlers then run. The
 * wrapper's name is the wrapped name with .conditional appended.
 */
package common;

import java.util.logging.Logger;

public class ConditionalEvent extends Event {

    protected final Event event;
    private ConditionalHandler handler;

    private static class ConditionalHandler implements EventHandlerInterface {

        private final Condition condition;
        private final Event event;

        @Override
        public void callback(Event source) throws Exception {
            if (this.condition.check()) {
                this.event.raise();
                this.event.logger.log(java.util.logging.Level.FINE, "Raised {0}", this.event);
            }
        }

        public ConditionalHandler(final Event event, final Condition condition) {
            this.condition = condition;
            this.event = event;
        }

    }

    public static interface Condition {

        boolean check() throws Exception;
    }

    public ConditionalEvent(final Event event, final Condition condition, Logger logger) {
        this (event, logger);
        this.setCondition(condition);
    }
    
    /**
     * Leaves no condition registered, so getCondition throws NullPointerException until
     * setCondition is called.
     */
    public ConditionalEvent(final Event event, Logger logger) {
        super(event.toString()+".conditional", logger);
        this.event = event;
    }
    
    public final void setCondition(Condition condition) {
        // Unregisters the previous checking handler first, so replacing a condition never leaves
        // two checks on the wrapped event.
        if (this.handler != null) {
            this.event.removeHandler(this.handler);
        }
        this.handler = new ConditionalHandler(this, condition);
        this.event.addHandler(this.handler);        
    }

    public final Condition getCondition() {
        return this.handler.condition;
    }

    @Override
    public void delete() throws Exception {
        this.event.removeHandler(this.handler);
        super.delete();
    }

    @Override
    public String toString() {
        if (this.handler == null) return this.event.toString()+" and a missing condition";
        return this.event.toString()+" and "+this.handler.condition.toString();
    }
    
    
}
