/*
 * Handler callback contract plus the four slots an event dispatches through.
 */
package common;

public interface EventHandlerInterface {

    void callback(Event event) throws Exception;

    public static enum Preference {

        FIRST, EARLY, LATE, LAST
    }

}
