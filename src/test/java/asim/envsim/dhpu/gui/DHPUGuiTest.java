package asim.envsim.dhpu.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import asim.envsim.dhpu.RawDHPUUserIf;
import asim.envsim.dhpu.RawTmInterpreter;
import asim.envsim.dhpu.Tm;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

public class DHPUGuiTest {

	@Test
	public void listsAQueuedPacketOnUpdate() throws Exception {
		Tm.interpreter = new RawTmInterpreter();
		final File tmp = Files.createTempDirectory("gui").toFile();
		final RawDHPUUserIf dhpu = new RawDHPUUserIf(tmp, Logger.getLogger("test"));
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
		assertFalse(gui[0].monitoredHkTmPanel.model.contains(tm));
		gui[0].updateMonitoredHKTm();
		flush();
		assertTrue(gui[0].monitoredHkTmPanel.model.contains(tm));
		gui[0].dispose();
	}

	private static void flush() throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
}
