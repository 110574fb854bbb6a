package asim.envsim.dhpu.gui;

import javax.swing.JFrame;

/**
 * Holds the frame class that the DHPU windows are built on.
 */
public class JFrameHolder {

	/**
	 * The window of a DHPU GUI.
	 */
	public static class Frame extends JFrame {
	}
}
