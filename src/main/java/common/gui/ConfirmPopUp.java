/*
 * Asks a confirmation question with the given JOptionPane option type and keeps the chosen option
 * in answer.
 */
package common.gui;

import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class ConfirmPopUp extends PopUp {

    protected final Object message;
    protected final int optionType;

    public int answer;


    public ConfirmPopUp(Object message, String title, boolean blocking, int optionType, Logger parentLogger) {
        super(title, blocking, parentLogger);
        this.message = message;
        this.optionType = optionType;
    }


    @Override
    protected void showPopUp() {
        // While the dialog is open, answer reads as CANCEL_OPTION.
        answer = JOptionPane.CANCEL_OPTION;
        answer = JOptionPane.showConfirmDialog(parent, message, title, optionType);
    }



}
