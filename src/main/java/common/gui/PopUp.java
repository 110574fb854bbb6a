/*
 * Shows a dialog on the calling thread when blocking, or otherwise on a new Runner thread;
 * afterwards it disposes the dialog and raises popDownEvent. doPopUp checks isUp so it won't show
 * a popup again while it is up, calls the subclass's showPopUp, then calls popDown to reset. As an
 * event handler, it shows itself whenever an event it is attached to is raised.
 */
package common.gui;

import common.Event;
import common.EventHandlerInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * This class wraps a JDialog and handles properly the internal
 * status of the pop-up when shown more than once.
 * Extenders must implement the showPopUp method
 */

public abstract class PopUp extends Thread implements EventHandlerInterface {

    private class Runner extends Thread {

        @Override
        public void run() {
            try {
                doPopUp();
            } catch (Exception ex) {
                // Exceptions on the background thread are logged here, since no caller receives
                // them.
                java.util.logging.Logger.getLogger(PopUp.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    protected final String title;
    protected final boolean blocking;
    protected boolean isUp;
    protected final JDialog parent;
    public final Event popDownEvent;
    public Logger logger;

    public PopUp(String title, boolean blocking, Logger parentLogger) {
        this.title=title;
        this.logger = Logger.getLogger(Event.class.getName());
        if (parentLogger!=null) {
            // With a parent logger, popDownEvent logs under its name plus ".PopDown"; otherwise it
            // logs under the Event class logger.
            this.logger=Logger.getLogger(parentLogger.getName()+"."+"PopDown");
        }
        this.blocking=blocking;
        isUp=false;
        parent = new JOptionPane().createDialog(title);
        popDownEvent = new Event("PopDown", logger);
    }

    protected abstract void showPopUp();

    private void doPopUp() throws Exception {
        if (!isUp) {
            isUp=true;
            showPopUp();
            popDown();
        }
    }

    public synchronized void popDown() throws Exception {
        parent.dispose();
        isUp=false;
        popDownEvent.raise();
    }

    @Override
    public void callback(Event source) throws Exception {
        popUp();
    }

    public void popUp() throws Exception {
        if (blocking) {
            doPopUp();
        } else {
            Runner runner = new Runner();
            runner.start();
            sleep(1L);
        }
    }
}
