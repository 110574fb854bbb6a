/*
 * Shows a message dialog with the given JOptionPane message type, owned by the dialog that PopUp
 * creates.
 */
package common.gui;

import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class MessagePopUp extends PopUp {

    protected final Object message;
    private final int type;

    public MessagePopUp(Object message, String title, boolean blocking, int type, Logger parentLogger) {
        super(title, blocking, parentLogger);
        this.message = message;
        this.type = type;
    }

    @Override
    protected void showPopUp() {
        JOptionPane.showMessageDialog(parent, message, title, type);
    }

}
