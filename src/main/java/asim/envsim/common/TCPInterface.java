package asim.envsim.common;

import asim.envsim.dhpu.Utc;

import common.Event;
import common.EventHandlerInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Interface for the TCP signal
 * 
 * Needs to automatically increment the TCP count (and store the UTC time) when
 * the TCP signal happens.
 */
public abstract class TCPInterface extends Event {

    /**
     * handler that increments TCP count and sets the time
     */
    private class Handler implements EventHandlerInterface {

        @Override
        public void callback(Event source) {
            // Increments before setTime, so setTime and every later handler see the new count.
            count++;
            setTime();
            logger.log(Level.FINE, currentString());
        }
    }
    /**
     * Stores the current UTC time.
     */
    protected Utc utcTime;
    /**
     * The number of times the TCP event has been raised
     */
    protected int count;
    
    /**
     * Constructor.
     * 
     * @param parentLogger parent for logger of this event
     */
    public TCPInterface(Logger parentLogger) {
        super("TCP", parentLogger);
        // Registered through super.addHandler to skip the warning in the override; FIRST makes the
        // count and time update run before other handlers.
        super.addHandler(new Handler(), EventHandlerInterface.Preference.FIRST ); //default TCP count and TCP time update must be on the first handler called
        count = 0;
    }
    
    @Override
    public void addHandler(EventHandlerInterface handler, EventHandlerInterface.Preference preference) {
        // Another FIRST handler competes with the constructor's count and time update for running
        // first, hence the warning; the handler is still added.
        if(preference == EventHandlerInterface.Preference.FIRST ) {
            logger.log(Level.WARNING, "Disabling default TCP count and time update");
        }
        super.addHandler(handler, preference);
    }

    /**
     * Semantics of this method are implementation dependent.
     */
    public abstract void setTime();

    /**
     * Gets the UTC time
     *
     * @return the utcTime
     */
    public Utc getUtcTime() {
        return utcTime;
    }

    /**
     * Gets the number of times that TCP event has happened.
     *
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * Closes the TCP interface.
     *
     * This might free up resources, etc. Additionally this should stop the TCP
     * event.
     */
    public abstract void close() throws Throwable;
    
    /**
     * The name of the TCP
     * 
     * @return the name of the TCP
     */
    @Override
    public String toString() {
        return "TCP";
    }
    
    /**
     * Returns a formated string describing the current TCP state
     * 
     * @return a human-readable string representation of the current TCP state
     */
    public String currentString()
    {
        // utcTime stays null until a subclass's setTime assigns it.
        if(utcTime == null)
        {
            return "TCP no time";
        }
        return String.format("TCP #%d UTC: %d year %d s %d ms", count, utcTime.getYear(), utcTime.getSeconds(), utcTime.getMilliseconds());
    }
}
