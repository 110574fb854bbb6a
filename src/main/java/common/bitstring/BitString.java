package common.bitstring;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.math.BigInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A string of bits, most significant bit first. Subclasses hold the bits or refer to another bit
 * string; this base gives the whole-string operations and the popup that changes how the value is
 * shown.
 */
public abstract class BitString implements ActionListener {

    /**
     * Base of the checked errors of bit strings.
     */
    public static class Error extends Exception {

        public Error(String message) {
            super(message);
        }
    }

    /**
     * Access outside the bits of a bit string.
     */
    public static class ReferenceError extends Error {

        public ReferenceError(String message, BitString target, int offset, int length) {
            super(message + ": offset " + offset + ", length " + length + " in " + target.length() + " bits");
        }
    }

    /**
     * Assignment between bit strings of different lengths.
     */
    public static class AssignmentError extends Error {

        public AssignmentError(String message) {
            super(message);
        }
    }

    /**
     * Text that is not a bit string of the right length.
     */
    public static class ParseError extends Error {

        public ParseError(String message) {
            super(message);
        }
    }

    public enum DisplayFormat {DECIMAL, HEXADECIMAL, BINARY};

    private final int bits;
    private DisplayFormat displayFormat = DisplayFormat.DECIMAL;
    private JPopupMenu popup = null;
    private JMenuItem[] formatMenuItems;

    /**
     * File name offered by the next save dialog, without extension.
     */
    public String suggestedFileName = null;
    /**
     * Folder the next save dialog opens in.
     */
    public File suggestedLocation = null;

    public BitString(int bits) {
        this.bits = bits;
    }

    public int length() {
        return bits;
    }

    /**
     * The number of bits the text holds: one '0' or '1' character per bit.
     */
    public static int lengthOf(String value) {
        return value.length();
    }

    public abstract int get(int offset, int length) throws ReferenceError;

    public abstract boolean getBit(int offset) throws ReferenceError;

    public abstract void set(int offset, int length, int value) throws ReferenceError;

    public abstract void setBit(int offset, boolean value) throws ReferenceError;

    protected void checkBounds(int offset, int length) throws ReferenceError {
        if (offset < 0 || length < 0 || offset + length > bits) {
            throw new ReferenceError("Out of bounds", this, offset, length);
        }
    }

    public void assign(BitString other) throws AssignmentError {
        if (other.length() != bits) {
            throw new AssignmentError("Cannot assign " + other.length() + " bits to " + bits + " bits");
        }
        try {
            for (int offset = 0; offset < bits; offset += 32) {
                int length = Math.min(32, bits - offset);
                set(offset, length, other.get(offset, length));
            }
        } catch (ReferenceError ex) {
            throw new AssignmentError(ex.getMessage());
        }
    }

    public void assign(String value) throws ParseError {
        if (lengthOf(value) != bits) {
            throw new ParseError("'" + value + "' does not hold " + bits + " bits");
        }
        try {
            for (int i = 0; i < bits; i++) {
                char c = value.charAt(i);
                if (c != '0' && c != '1') {
                    throw new ParseError("'" + c + "' at " + i + " is not a bit");
                }
                setBit(i, c == '1');
            }
        } catch (ReferenceError ex) {
            throw new ParseError(ex.getMessage());
        }
    }

    /**
     * The whole string as an integer; an error is logged and gives 0.
     */
    public int getInt() {
        try {
            return get(0, bits);
        } catch (ReferenceError ex) {
            Logger.getLogger(BitString.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
    }

    public void setInt(int value) throws ReferenceError {
        set(0, bits, value);
    }

    public void setDisplayFormat(DisplayFormat value) {
        displayFormat = value;
    }

    /**
     * The popup offering the display formats; the same menu on every call, so that subclasses
     * add their items once.
     */
    public JPopupMenu getPopup() {
        if (popup == null) {
            popup = new JPopupMenu();
            DisplayFormat[] formats = DisplayFormat.values();
            formatMenuItems = new JMenuItem[formats.length];
            for (int i = 0; i < formats.length; i++) {
                formatMenuItems[i] = new JMenuItem("Show " + formats[i].name().toLowerCase());
                formatMenuItems[i].addActionListener(this);
                popup.add(formatMenuItems[i]);
            }
        }
        return popup;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (formatMenuItems != null) {
            for (int i = 0; i < formatMenuItems.length; i++) {
                if (e.getSource() == formatMenuItems[i]) {
                    setDisplayFormat(DisplayFormat.values()[i]);
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder digits = new StringBuilder("0");
        try {
            for (int i = 0; i < bits; i++) {
                digits.append(getBit(i) ? '1' : '0');
            }
        } catch (ReferenceError ex) {
            return ex.getMessage();
        }
        BigInteger value = new BigInteger(digits.toString(), 2);
        switch (displayFormat) {
            case HEXADECIMAL:
                return String.format("0x%0" + Math.max(1, (bits + 3) / 4) + "x", value);
            case BINARY:
                return "0b" + digits.substring(1);
            default:
                return value.toString();
        }
    }
}
