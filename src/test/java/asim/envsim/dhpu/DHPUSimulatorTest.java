/*
 * Runs the simulator against DhpuStandIn and checks, through its events, the TCP count carried by
 * each Start Cycle Request TC, mode changes, sending and verifying normal TCs, and request TCs
 * held back by full buffers.
 */
package asim.envsim.dhpu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import asim.envsim.dhpu.tmutils.SWModeEvent;
import asim.envsim.dhpu.tmutils.TcVerificationEvent;

import common.CountingHandler;
import common.Event;
import common.EventHandlerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

public class DHPUSimulatorTest extends SimulatorFixture {

	private final Logger logger = Logger.getLogger("test");

	@Test
	public void cyclesReportTheCommandedModeAndCarryTheTcpCount() throws Exception {
		final List<String> mismatches = new ArrayList<String>();
		// Mismatches are gathered in the handler and asserted on the test thread at the end, so
		// every wrong count shows up in one failure.
		simulator.dhpu.getStartCycleRequestTcEvent().addHandler(new EventHandlerInterface() {
			@Override
			public void callback(Event source) throws Exception {
				String sent = simulator.pt.getTcParameter("StartCycleRequestTC", "Packet Data.TCP Count");
				if (!sent.equals(String.valueOf(simulator.tcp.getCount()))) {
					mismatches.add(sent + " at TCP " + simulator.tcp.getCount());
				}
			}
		});
		// Two Monitored HK TMs must arrive before the mode is read, so at least two cycles have
		// run.
		await(latch(simulator.dhpu.getMonitoredHkTm().getEvent(), 2));
		assertEquals("1", simulator.pt.getTmParameter(simulator.dhpu.getMonitoredHkTm().getLast(), "Packet Data.SW Mode"));
		// The mode event is made before the mode is set, so its raise cannot come before anyone
		// listens.
		SWModeEvent operational = new SWModeEvent(simulator.dhpu, simulator.pt, (byte) 2, logger);
		simulator.dhpu.setDhpuMode(DHPUUserInterface.DHPUMode.Operational);
		await(latch(operational, 1));
		assertEquals(DHPUUserInterface.DHPUMode.Operational, simulator.dhpu.getDhpuMode());
		assertEquals(new ArrayList<String>(), mismatches);
	}

	private Tc sendAndVerify(String commandLength) throws Exception {
		simulator.pt.setTcParameter("ConnectionTestTC", "Command Length", commandLength);
		Tc tc = simulator.pt.getTc("ConnectionTestTC");
		// Made before the TC is sent, so a verification that arrives quickly is not missed.
		TcVerificationEvent verified = new TcVerificationEvent(simulator.dhpu, simulator.pt, tc, "1", logger);
		simulator.dhpu.sendNormalTc(tc);
		await(latch(verified, 1));
		return tc;
	}

	@Test
	public void normalTcIsSentAndVerifiedWithOrWithoutAutomaticLength() throws Exception {
		// With automatic length, bytes 4 and 5 hold 0 and 3 whatever Command Length was set to;
		// with it off they hold the given 4660, which is 0x1234.
		Tc automatic = sendAndVerify("4660");
		assertEquals(0, automatic.getData()[4]);
		assertEquals(3, automatic.getData()[5]);
		simulator.dhpu.setAutomaticTcLength(false);
		Tc given = sendAndVerify("4660");
		assertEquals(0x12, given.getData()[4]);
		assertEquals(0x34, given.getData()[5]);
		assertEquals(0, simulator.dhpu.getPendingTcs().size());
	}

	@Test
	public void fullBuffersStopTheRequestTcs() throws Exception {
		simulator.dhpu.setNonscienceBufferFull(true);
		simulator.dhpu.setScienceBufferFull(true);
		// One HK TM is awaited first so a cycle has passed with both flags set; the next three
		// cycles must then bring no request TCs.
		await(latch(simulator.dhpu.getMonitoredHkTm().getEvent(), 1));
		CountingHandler nonscience = new CountingHandler(logger, "Non-science requests");
		CountingHandler science = new CountingHandler(logger, "Science requests");
		simulator.dhpu.getNonscienceRequestTcEvent().addHandler(nonscience);
		simulator.dhpu.getScienceRequestTcEvent().addHandler(science);
		await(latch(simulator.dhpu.getMonitoredHkTm().getEvent(), 3));
		assertEquals(0, nonscience.getCount());
		assertEquals(0, science.getCount());
		simulator.dhpu.setNonscienceBufferFull(false);
		await(latch(simulator.dhpu.getNonscienceRequestTcEvent(), 2));
		assertEquals(0, science.getCount());
	}
}
