/*
 * Counts how many times it has been called by any event it is registered on, logging each call and
 * each reset at INFO.
 */
package common;

import java.util.logging.Logger;

public class CountingHandler implements EventHandlerInterface {

    /**
     * Plain int with no upper check; it starts at 0 and only reset lowers it.
     */
    private int count = 0;
    private final Logger logger;
    private final String name;
    
    
    /**
     * This constructor is deprecated and it is recommended to use the second one
     */
    
    @Deprecated
    public CountingHandler() {
        this.logger = Logger.getLogger(CountingHandler.class.getName());
        this.name = "CountingHandler";
    }    
    
    public CountingHandler (final Logger logger, final String name) {
        this.logger = logger;
        this.name = name;
    }

    public int getCount() {
        return this.count;
    }

    public void reset () {
        this.logger.log(java.util.logging.Level.INFO, "{0} was reset", this.name);
        this.count = 0;
    }

    @Override
    public void callback (Event source) throws Exception {
        this.count++;
        // The count is logged after incrementing, so the first call logs Count = 1; reset sets it
        // back to 0.
        this.logger.log(java.util.logging.Level.INFO, "{0} was called by {1}; Count = {2}", new String[]{this.name, source.toString(), String.valueOf(this.count)});
    }

}
