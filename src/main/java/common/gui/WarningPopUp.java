/*
 * A message popup whose type is fixed to WARNING_MESSAGE.
 */
package common.gui;

import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class WarningPopUp extends MessagePopUp {

    public WarningPopUp(String message, String title, boolean blocking, Logger parentLogger) {
        super(message, title, blocking, JOptionPane.WARNING_MESSAGE, parentLogger);
    }

    @Deprecated
    public WarningPopUp(String message, String title, boolean blocking) {
        // A null logger makes PopUp fall back to the Event class logger.
        this (message, title, blocking, null);
    }

}
