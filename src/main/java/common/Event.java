/*
 * Named event that calls its registered handlers in order when raised: an optional FIRST slot,
 * then a queue of handlers, then an optional LAST slot. Adds and removes requested while a raise
 * is dispatching are queued and applied once dispatch ends, adds before removes. The
 * state-changing methods are synchronized, so another thread waits for a raise to finish, while a
 * handler calling back into the same event on the dispatching thread takes the deferred path.
 */
package common;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Event {
    
    private EventHandlerInterface firstHandler;
    final private Deque<EventHandlerInterface> handlers;
    private EventHandlerInterface lastHandler;
    /**
     * Called by delete before the handlers are cleared; it is neither counted nor run by raise.
     */
    private EventHandlerInterface deleteHandler;
    final public String name;
    protected boolean enabled;
    
    /**
     * True only while raise is dispatching; it keeps the handler queue from being changed under
     * its iterator.
     */
    private boolean handling;
    final private Deque<EventHandlerInterface> pendingAddHandlers;
    final private Deque<EventHandlerInterface.Preference> pendingAddHandlersPreference;
    final private Deque<EventHandlerInterface> pendingRemoveHandlers;
    
    public Logger logger;
    
    public Event(final String name, final Logger parentLogger) {
        this.name = name;
        // Falls back to the logger named after this class when no parent logger is given;
        // otherwise the logger is a child named parent.name.
        this.logger = Logger.getLogger(Event.class.getName());
        if (parentLogger != null) {
            this.logger = Logger.getLogger(parentLogger.getName()+"."+name);
        }
        this.firstHandler = null;
        this.handlers = new ArrayDeque<>();
        this.lastHandler = null;
        this.deleteHandler = null;
        this.enabled = true;
        
        this.pendingAddHandlers = new ArrayDeque<>();
        this.pendingAddHandlersPreference = new ArrayDeque<>();
        this.pendingRemoveHandlers = new ArrayDeque<>();
    }
     
    synchronized public void delete() throws Exception {
        // Refused while handling: delete only logs SEVERE and leaves all handlers in place, so it
        // has no effect when called from inside one of this event's handlers.
        if (!this.handling) {
            if (this.deleteHandler != null) {
                this.deleteHandler.callback(this);
            }
            this.firstHandler = null;
            this.lastHandler = null;
            this.handlers.removeAll(handlers);
            this.deleteHandler = null;
        } else {
            this.logger.log(Level.SEVERE, "Can not delete while handling!");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            this.delete();
        } catch (Exception ex) {
            Logger.getLogger(Event.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            super.finalize();
        }
    }
    
    final synchronized public void addDeleteHandler(EventHandlerInterface action) {
        this.deleteHandler = action;
    }    

    /**
     * FIRST and LAST each hold one handler, so a second registration replaces the first; EARLY
     * pushes to the queue front, so the latest EARLY handler runs first among them; a null
     * preference matches no branch and registers nothing.
     */
    synchronized public void addHandler(EventHandlerInterface action, EventHandlerInterface.Preference preference){
        if (!this.handling) {
            if (preference == EventHandlerInterface.Preference.FIRST) {
                this.firstHandler = action;
            } else if (preference == EventHandlerInterface.Preference.EARLY) {
                this.handlers.addFirst(action);
            } else if (preference == EventHandlerInterface.Preference.LATE) {
                this.handlers.addLast(action);
            } else if (preference == EventHandlerInterface.Preference.LAST) {
                this.lastHandler = action;
            }
        } else {
            this.pendingAddHandlers.add(action);
            this.pendingAddHandlersPreference.add(preference);
        }
    }
    
    final public void addHandler(EventHandlerInterface action) {
        this.addHandler(action, EventHandlerInterface.Preference.LATE);
    }
        
    
    final public synchronized int numberOfHandlers() {
        // Counts the FIRST, queued and LAST handlers; the delete handler and any pending adds are
        // not included.
        int result = this.handlers.size();
        if (this.firstHandler != null) result++;
        if (this.lastHandler != null) result++;
        return result;
    }

    synchronized public void raise() throws Exception {
        if ( this.enabled) {
            this.logger.log(Level.FINER, "Raise {0} event",this.name);
            // Raise events
            this.handling = true;
            // A failing handler ends the dispatch, but not the handling state or the pending changes.
            try {
                if (this.firstHandler != null) this.firstHandler.callback(this);
                for (EventHandlerInterface handler : this.handlers) {
                    handler.callback(this);
                }
                if (this.lastHandler != null) this.lastHandler.callback(this);
            } finally {
                // Cleared before the pending queues are drained so these addHandler and
                // removeHandler calls apply at once instead of queueing again. Adds go first, so a
                // handler both added and removed during one raise ends up removed.
                this.handling = false;
                //Process pending add's and remove's
                while (!this.pendingAddHandlers.isEmpty()) {
                    this.addHandler(this.pendingAddHandlers.remove(), this.pendingAddHandlersPreference.remove());
                }
                while (!this.pendingRemoveHandlers.isEmpty()) {
                    this.removeHandler(this.pendingRemoveHandlers.remove());
                }
            }
        } else {
            this.logger.log(Level.FINE, "Event, {0}, is disabled", this.name);
        }        
    }
    
    final synchronized public void removeHandler(EventHandlerInterface action) {
        if (!this.handling) {
            if (this.firstHandler == action) this.firstHandler = null;
            // Removes only the first equal occurrence, so a handler added twice to the queue still
            // runs once more after one removal.
            this.handlers.remove(action);
            if (this.lastHandler == action) this.lastHandler = null;
            if (this.deleteHandler == action) this.deleteHandler = null;
        } else {
            this.pendingRemoveHandlers.add(action);
        }
    }
    
    @Override
    public String toString() {
        return this.name;
    }

    synchronized public void disable() {
        this.logger.log(Level.INFO, "Disabling {0}", this.name);
        this.enabled = false;
    }

    synchronized public void enable () {
        this.logger.log(Level.INFO, "Enabling {0}", this.name);
        this.enabled = true;
    }

}
