/*
 * Raises itself on exactly the Nth raise of the wrapped event since the last reset. An early
 * handler on the wrapped event increments a counter, and the condition's handler, registered late,
 * then compares it with the target.
 */
package common;

import java.util.logging.Logger;

/**
 * An event that occurs when the underlying event has been raised a given number of times.
 */
public class CountingEvent extends ConditionalEvent {

    final private Counter counter;
    final private EventHandlerInterface countingHandler;

    private class CountingHandler implements EventHandlerInterface {

        @Override
        public void callback(Event event) throws Exception {
            counter.increment();
        }

    }

    private class Counter implements ConditionalEvent.Condition {
        
        private int currentCount;
        final private int expectedCount;
        
        @Override
        public boolean check() {
            // Equality, not at-least: with a target of 3 the third raise yields true, the fourth
            // makes 4 and yields false (logged at FINER), and nothing more fires until reset sets
            // the count back to 0.
            boolean result = this.currentCount == this.expectedCount;
            CountingEvent.this.logger.log(
                this.currentCount <= this.expectedCount ? java.util.logging.Level.FINE : java.util.logging.Level.FINER,
                "{3}: {0} of {1}: result = {2}",
                new Object[]{this.currentCount, this.expectedCount, result, name}
            );
            return result;
        }

        public void increment() {
            this.currentCount++;
        }

        public Counter(int expected) {
            this.expectedCount = expected;
        }

        public void reset() {
            this.currentCount = 0;
        }
        
    }

    public CountingEvent(Event event, int count, Logger logger) {
        super(event, logger);
        this.counter = new Counter(count);
        this.setCondition(this.counter);
        this.countingHandler = new CountingHandler();
        // EARLY puts the increment at the front of the wrapped event's handler queue, ahead of the
        // check added by setCondition, so each raise is counted before it is compared.
        event.addHandler(this.countingHandler, EventHandlerInterface.Preference.EARLY);
    }

    @Override
    public void delete() throws Exception {
        this.event.removeHandler(this.countingHandler);
        super.delete();
    }
    
    public void reset() {
        this.counter.reset();
    }

    @Override
    public String toString() {
        return this.event.toString()+" count "+this.counter.expectedCount;
    }
}
