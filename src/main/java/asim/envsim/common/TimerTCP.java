package asim.envsim.common;

import asim.envsim.dhpu.Utc;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TCP source that raises itself every period on its own thread.
 */
public class TimerTCP extends TCPInterface {

    private final Timer timer;

    /**
     * Constructor. The first TCP comes one period after construction.
     *
     * @param period time between two TCPs in milliseconds
     * @param parentLogger parent for logger of this event
     */
    public TimerTCP(long period, Logger parentLogger) {
        super(parentLogger);
        timer = new Timer("TCP", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A failing handler is logged; the next TCP still comes.
                try {
                    raise();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "TCP handler failed", ex);
                }
            }
        }, period, period);
    }

    /**
     * Sets the UTC time to now.
     */
    @Override
    public void setTime() {
        utcTime = new Utc();
    }

    @Override
    public void close() {
        timer.cancel();
    }
}
