/*
 * Checks how the protocol cycle reacts when its peer answers out of turn, using a simulator
 * connected to a socket served by the test itself instead of to DhpuStandIn. The simulator's first
 * frame is read off, three frames are sent back at once, and the test waits for the error events
 * they should raise.
 */
package asim.envsim.dhpu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

public class DHPUProtocolCycleTest extends SimulatorFixture {

	/**
	 * Encodes the data as a whole EDLF frame, with substitution, header, checksum and the STX and
	 * ETX bounds.
	 */
	private static byte[] frame(byte[] data) throws Exception {
		EDLFFrame frame = new EDLFFrame();
		frame.substituteData(data);
		return frame.getData();
	}

	@Test
	public void peerAnsweringOutOfTurn() throws Throwable {
		// Not the stand-in's simulator: one connected to the test's own peer
		simulator.close();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Assigning the fixture's field lets its stop close this simulator after the test.
			simulator = new DHPUSimulator(settings(server.getLocalPort(), 1000));
			try (Socket peer = server.accept()) {
				// All latches are made before any byte is written, since a latch counts only
				// raises after its handler is added.
				CountDownLatch protocolError = latch(simulator.protocolCycle.getProtocolErrorEvent(), 1);
				CountDownLatch discarded = latch(simulator.dhpu.getDiscardedTm().getEvent(), 1);
				CountDownLatch invalid = latch(simulator.dhpu.getInvalidEdlf().getEvent(), 1);
				InputStream in = peer.getInputStream();
				while (in.read() != 0x03) {
					// the Start Cycle Request TC
				}
				byte[] hkTm = new byte[]{-128, 0, 0, 17, 0, 4, 0, 1};
				byte[] badChecksum = frame(hkTm);
				badChecksum[12] = 0x05;
				OutputStream out = peer.getOutputStream();
				// An empty frame instead of the Monitored HK TM, then a TM while synchronizing
				out.write(frame(new byte[0]));
				out.write(frame(hkTm));
				out.write(badChecksum);
				out.flush();
				await(protocolError);
				await(discarded);
				await(invalid);
				assertEquals("MonitoredHkTM", simulator.dhpu.getDiscardedTm().getLast().getName());
				assertEquals(0, simulator.dhpu.getMonitoredHkTm().size());
			}
		}
	}
}
