/*
 * Checks the packet tool interface on the stub database under stubs/pt: TC encoding with defaults
 * and the sequence counter, TC parameter access and its exceptions, naming and reading of received
 * TMs, and that a TCP raised after the DHPU interface is closed throws nothing.
 */
package asim.envsim.dhpu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import asim.envsim.common.TimerTCP;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PacketToolIfTest {

	private PacketToolIf pt;

	@BeforeEach
	public void setUp() throws Exception {
		pt = new PacketToolIf(new File("stubs/pt"), new File("stubs/pt/tm.txt"), new File("stubs/pt/tc.txt"),
			new File("stubs/pt/tcvalues.txt"), Logger.getLogger("test"));
	}

	@Test
	public void getTcEncodesTheDefaultsAndStepsTheCounter() throws Exception {
		pt.setTcParameter("StartCycleRequestTC", "Packet Data.TCP Count", "258");
		// The TCP Count 258 set above appears at indexes 10 and 11 as 1 and 2, since 258 is
		// 0x0102.
		byte[] expected = new byte[]{-95, -128, -127, 16, 0, 10, 0, 1, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0};
		assertArrayEquals(expected, pt.getTc("StartCycleRequestTC").getData());
		// Each further encoding steps the counter in the low three bits of byte 2: the first call
		// gave -127, that is -128 | 1, and the eighth gives -128 again since 8 % 8 is 0.
		for (int i = 2; i <= 8; i++) {
			assertEquals(-128 | (i % 8), pt.getTc("StartCycleRequestTC").getData()[2]);
		}
		// ScienceRequestTC still starts at -127, so the calls above did not step its counter.
		assertArrayEquals(new byte[]{-95, -128, -127, 18, 0, 3}, pt.getTc("ScienceRequestTC").getData());
	}

	@Test
	public void tcParametersAndTheirErrors() throws Exception {
		pt.setTcParameter("DumpMemoryTC", "Packet Data.Memory ID", "4000");
		assertEquals("4000", pt.getTcParameter("DumpMemoryTC", "Packet Data.Memory ID"));
		try {
			pt.setTcParameter("NoSuchTC", "Packet Data.Memory ID", "1");
			fail("unknown TC");
		} catch (PacketToolIf.UnknownTcException ex) {
			assertEquals("NoSuchTC", ex.getUnknownPacketName());
		}
		try {
			pt.getTcParameter("DumpMemoryTC", "Packet Data.No Such Field");
			fail("unknown parameter");
		} catch (PacketToolIf.UnknownParameterException ex) {
			assertEquals("Packet Data.No Such Field", ex.getUnknownParameter());
		}
	}

	@Test
	public void receivedTmIsNamedAndRead() throws Exception {
		Tm.interpreter = new PtTmInterpreter(pt, Logger.getLogger("test"));
		Tm tm = new Tm(new byte[]{-128, 0, 0, 17, 0, 4, 0, 2});
		assertEquals("MonitoredHkTM", tm.getName());
		assertEquals("2", pt.getTmParameter(tm, "Packet Data.SW Mode"));
		assertEquals(true, tm.isMonitoredHkTm());
		assertEquals("tm_err_1", new Tm(new byte[]{-128, 0, 0, 99}).getName());
		try {
			pt.getTmParameter(new Tm(new byte[4], "NeverReceivedTM"), "Packet Length");
			fail("unknown TM");
		} catch (PacketToolIf.UnknownTmException ex) {
			assertEquals("NeverReceivedTM", ex.getUnknownPacketName());
		}
	}

	@Test
	public void aTcpAfterTheDhpuIsClosedIsHarmless() throws Exception {
		// The period is so long that the timer does not fire during the test; the only TCP is the
		// one raised by hand after close.
		TimerTCP tcp = new TimerTCP(1000000, Logger.getLogger("test"));
		PtDHPUUserIf dhpu = new PtDHPUUserIf(pt, tcp, Files.createTempDirectory("dhpu").toFile(), Logger.getLogger("test"));
		dhpu.close();
		tcp.raise();
		tcp.close();
	}
}
