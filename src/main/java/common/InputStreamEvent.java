package common;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Raises from a background thread whenever the stream has unread bytes; handlers run on that
 * thread. A stream error ends the thread.
 */
public class InputStreamEvent extends Event {

    final private InputStream stream;
    private Loop loop;

    private static class Loop extends Thread {

        private static final Object synchronizer = new Object();

        Event event;
        InputStream stream;
        volatile boolean closing = false;

        public Loop(Event event, InputStream stream) {
            this.event = event;
            this.stream = stream;
        }

        @Override
        public void run() {
            while (!this.closing) {
                try {
                    synchronized (synchronizer) { //To ensure we are not raising two events at the same time
                        // By the InputStream contract, a zero-length read returns 0 without
                        // blocking, so the loop polls available().
                        this.stream.read(new byte[0]);
                        if (this.stream.available() != 0) {
                            // Raise the event once if data is available
                            try {
                                this.event.raise();
                            } catch (Exception ex) {
                                this.event.logger.log(java.util.logging.Level.SEVERE, null, ex);
                            }
                        }
                    }
                    Thread.yield();
                } catch (IOException ex) {
                    this.event.logger.log(java.util.logging.Level.SEVERE, "Stream error: " + this.event, ex);
                    // A closed or failed stream fails on every read, so the loop stops.
                    this.closing = true;
                }
            }
        }
        
        /**
         * Waits for the thread to end. Called from a handler on that thread, it never returns.
         */
        private void close() {
            this.closing = true;
            while (this.isAlive()) {
                try {
                    sleep(1);
                } catch (InterruptedException ex) {
                    this.event.logger.log(java.util.logging.Level.SEVERE, null, ex);
                }
            }            
        }
    }

    public InputStreamEvent(InputStream stream, String name, Logger logger) {
        super(name, logger);
        this.stream = stream;
        this.loop = new Loop(this, this.stream);
        this.loop.setPriority(Thread.MAX_PRIORITY);
        this.loop.start();
    }

    public InputStream getStream() {
        return this.stream;
    }

    @Override
    public void delete() throws Exception {
        // Stopping the loop first means no raise is in progress when the handlers are cleared.
        this.loop.close();
        super.delete();
    }

}
