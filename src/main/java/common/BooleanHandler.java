/*
 * Records whether any event it is registered on has called it since the last reset; the flag stays
 * true across further calls.
 */
package common;

import java.util.logging.Logger;

public class BooleanHandler implements EventHandlerInterface {

    private boolean raised = false;
    final public Logger logger;
    private final String name;
    private final EventHandlerInterface resetter;

    
    /**
     * This constructor is deprecated and it is recommended to use the second one
     */
    
    @Deprecated
    public BooleanHandler() {
        // Without a supplied logger, falls back to the logger named after this class, and every
        // such instance uses the same fixed name in log messages.
        this.logger = Logger.getLogger(BooleanHandler.class.getName());
        this.name = "BooleanHandler";
        this.raised = false;
        this.resetter = new Resetter();
    }

    public BooleanHandler (final Logger logger, final String name) {
        this.logger = logger;
        this.name = name;
        this.raised = false;
        this.resetter = new Resetter();
    }

    public boolean wasRaised() {
        return this.raised;
    }

    public void reset () {
        this.logger.log(java.util.logging.Level.FINE, "{0} was reset", this.name);
        this.raised = false;
    }

    @Override
    public void callback (Event source) throws Exception {
        // Logs each call by name and source, so repeated calls stay visible even though the flag
        // can only go from false to true.
        this.logger.log(java.util.logging.Level.FINE, "{0} was called by {1}", new String[]{this.name, source.toString()});
        this.raised = true;
    }
    
    private class Resetter implements EventHandlerInterface {
         
        @Override
        public void callback(Event source) throws Exception {
            reset();
        }
        
    }
    
    @Override
    public String toString() {
        return name;
    }

}
