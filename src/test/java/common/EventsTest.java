/*
 * Exercises the event classes. An exception from a handler reaches the caller of raise, and an
 * input-stream event stops reading after its stream fails. The composite events raise according to
 * their members until reset.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

public class EventsTest {

    private final Logger logger = Logger.getLogger("test");
    private final Event a = new Event("a", logger);
    private final Event b = new Event("b", logger);

    private CountingHandler count(Event event) {
        CountingHandler handler = new CountingHandler(logger, event.toString());
        event.addHandler(handler);
        return handler;
    }

    @Test
    public void aFailingHandlerLeavesTheEventUsable() throws Exception {
        EventHandlerInterface failing = new EventHandlerInterface() {
            @Override
            public void callback(Event event) throws Exception {
                throw new Exception("handler failed");
            }
        };
        a.addHandler(failing);
        try {
            // The handler's exception comes out of raise unchanged; once that handler is removed,
            // the event must still deliver to the handler added after it.
            a.raise();
            fail("handler failed");
        } catch (Exception ex) {
            assertEquals("handler failed", ex.getMessage());
        }
        a.removeHandler(failing);
        CountingHandler raised = count(a);
        a.raise();
        assertEquals(1, raised.getCount());
    }

    @Test
    public void aFailingStreamEndsTheInputLoop() throws Exception {
        final AtomicInteger reads = new AtomicInteger();
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                // The single-byte read goes through the array read, so whichever one the event
                // uses is counted.
                return read(new byte[1], 0, 1);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                reads.incrementAndGet();
                throw new IOException("closed");
            }
        };
        InputStreamEvent input = new InputStreamEvent(failing, "input", logger);
        // Gives the reading thread time to start; a single read after the IOException means the
        // loop stopped rather than retried.
        Thread.sleep(100);
        input.delete();
        assertEquals(1, reads.get());
    }

    @Test
    public void allEventRaisesOnceAllHaveUntilReset() throws Exception {
        AllEvent all = new AllEvent(new Event[]{a, b}, logger);
        CountingHandler raised = count(all);
        a.raise();
        a.raise();
        assertEquals(0, raised.getCount());
        // After a twice, the first raise of b completes the set and raises all. The later raises
        // of a and b do not raise it again until reset, after which a then b raise it a second
        // time.
        b.raise();
        b.raise();
        a.raise();
        a.raise();
        b.raise();
        assertEquals(1, raised.getCount());
        all.reset();
        a.raise();
        b.raise();
        assertEquals(2, raised.getCount());
    }

    @Test
    public void eitherAndFirstOf() throws Exception {
        CountingHandler either = count(new EitherEvent(new Event[]{a, b}, logger));
        FirstOfEvent firstOf = new FirstOfEvent(new Event[]{a, b}, logger);
        CountingHandler first = count(firstOf);
        // Either raises for each member raise, so twice; first-of raises only for a, and again for
        // b once reset.
        a.raise();
        b.raise();
        assertEquals(2, either.getCount());
        assertEquals(1, first.getCount());
        firstOf.reset();
        b.raise();
        assertEquals(2, first.getCount());
    }

    @Test
    public void countingEventRaisesAtTheCountUntilReset() throws Exception {
        CountingEvent third = new CountingEvent(a, 3, logger);
        CountingHandler raised = count(third);
        // Five raises of a give one raise, at the third; after reset, three more give the second.
        for (int i = 0; i < 5; i++) {
            a.raise();
        }
        assertEquals(1, raised.getCount());
        third.reset();
        for (int i = 0; i < 3; i++) {
            a.raise();
        }
        assertEquals(2, raised.getCount());
    }
}
