/*
 * Drives DHPUGui on the Swing event thread against a RawDHPUUserIf and checks that a queued
 * Monitored HK TM is listed only after an update, and that a double click on its row opens exactly
 * one RawDataDisplay window.
 */
package asim.envsim.dhpu.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import asim.envsim.dhpu.RawDHPUUserIf;
import asim.envsim.dhpu.RawTmInterpreter;
import asim.envsim.dhpu.Tm;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

import javax.swing.JList;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

public class DHPUGuiTest {

	@Test
	public void listsAQueuedPacketAndShowsItOnADoubleClick() throws Exception {
		Tm.interpreter = new RawTmInterpreter();
		final File tmp = Files.createTempDirectory("gui").toFile();
		final RawDHPUUserIf dhpu = new RawDHPUUserIf(tmp, Logger.getLogger("test"));
		// A one-element array carries the GUI out of the runnable, since the anonymous class
		// cannot assign a local variable.
		final DHPUGui[] gui = new DHPUGui[1];
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				gui[0] = new DHPUGui(dhpu, tmp);
			}
		});
		Tm tm = new Tm(new byte[]{-128, 0, 0, 17, 0, 4, 0, 1});
		dhpu.getMonitoredHkTm().add(tm);
		flush();
		// Adding to the list alone does not reach the panel's model; updateMonitoredHKTm does.
		assertFalse(gui[0].monitoredHkTmPanel.model.contains(tm));
		gui[0].updateMonitoredHKTm();
		flush();
		assertTrue(gui[0].monitoredHkTmPanel.model.contains(tm));

		// A double click on the unselected row shows its bytes
		JList found = null;
		// The list is the view of the JScrollPane among the panel's direct components.
		for (Component component : gui[0].monitoredHkTmPanel.getComponents()) {
			if (component instanceof JScrollPane) {
				found = (JList) ((JScrollPane) component).getViewport().getView();
			}
		}
		final JList list = found;
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				Rectangle row = list.getCellBounds(0, 0);
				// Two rounds of press, release and click at a point inside row 0, the second with
				// click count 2, make the double click; only the press carries the button-down
				// mask.
				for (int click = 1; click <= 2; click++) {
					for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
						list.dispatchEvent(new MouseEvent(list, id, 0, id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
							row.x + 2, row.y + 2, click, false, MouseEvent.BUTTON1));
					}
				}
			}
		});
		int shown = 0;
		for (Window window : Window.getWindows()) {
			if (window instanceof RawDataDisplay && window.isVisible()) {
				shown++;
				window.dispose();
			}
		}
		assertEquals(1, shown);
		gui[0].dispose();
	}

	/**
	 * Returns once every task queued on the event thread before it has run, as invokeAndWait waits
	 * for its own empty task.
	 */
	private static void flush() throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
}
