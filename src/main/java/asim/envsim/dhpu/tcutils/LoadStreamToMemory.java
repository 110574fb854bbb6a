package asim.envsim.dhpu.tcutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;
import asim.envsim.dhpu.PacketToolUtils;
import asim.envsim.dhpu.Tc;
import asim.envsim.dhpu.tmutils.TcVerificationEvent;

import common.Event;
import common.EventHandlerInterface;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Will load the given stream of data into the specified memory
 */
public class LoadStreamToMemory extends Event {

	private final DHPUUserInterface dhpu;
	private final PacketToolIf pt;
	/**
	 * The queue of memory load TCs to send
	 */
	private final Queue<Tc> memoryLoadTcs = new ArrayDeque<>();

	/**
	 * The event signalling the next TC can be sent
	 */
	private TcVerificationEvent nextEvent;
	/**
	 * Event handler for sending the next TC
	 */
	private final SendNext sendNext;

	/**
	 * Sends the queued TCs one at a time. Each TC's verification event calls back here, and only
	 * then is the next TC sent.
	 */
	private class SendNext implements EventHandlerInterface {

		@Override
		public void callback(Event source) throws Exception {
			if (nextEvent != null) {
				// check that the previous TC was accepted
				String result = pt.getTmParameter(
						TcVerificationEvent.latestTm,
						"Packet Data.Result");
				// A Result other than "1" empties the queue, so the branch below then raises this
				// event as well, after failedEvent.
				if (!result.equals("1")) {
					LoadStreamToMemory.this.logger.log(Level.WARNING,
							"Load Memory TC was rejected with code {0}",
							result);
					memoryLoadTcs.clear();
					failedEvent.raise();
				}
			}
			if (!memoryLoadTcs.isEmpty()) {
				Tc tc = memoryLoadTcs.remove();
				logger.log(Level.INFO,
						"Send next Load Memory TC: {0} ({1} remaining)",
						new Object[]{tc.getName(),
							String.valueOf(memoryLoadTcs.size())});
				// source is null only on the first call, made from the constructor. Later calls
				// detach from the previous verification event before a new one is created.
				if (source != null) {
					source.removeHandler(sendNext);
				}
				dhpu.sendNormalTc(tc);
				nextEvent = new TcVerificationEvent(dhpu, pt, tc, logger);
				nextEvent.addHandler(sendNext);
			} else {
				LoadStreamToMemory.this.raise();
			}
		}
	}
	/**
	 * Fires when the load fails
	 */
	public final Event failedEvent;

	public LoadStreamToMemory(
			DHPUUserInterface dhpu,
			PacketToolIf pt, String memoryId, int startAddress,
			InputStream stream, Logger logger) throws Exception
	{
		super("Load To Memory", logger);
		this.dhpu = dhpu;
		this.pt = pt;
		// split the stream into Load Memory TCs
		int nextStartAddress = startAddress;
		// Each TC carries at most 720 bytes. Command Length is 7 + length/2: 367 for a full chunk,
		// 57 for a 100-byte chunk.
		byte[] data = new byte[720];
		pt.setTcParameter(
				"LoadMemoryTC",
				"Private Header.Packet Identification.Class."
						+ "Acknowledge Successful Acceptance",
				"0");
		pt.setTcParameter(
				"LoadMemoryTC",
				"Private Header.Packet Identification.Class."
						+ "Acknowledge Successful Completion",
				"1");
		while (stream.available() != 0) {
			int length = stream.read(data);
			pt.setTcParameter(
					"LoadMemoryTC", "Command Length",
					Integer.toString(7+length/2));
			pt.setTcParameter(
					"LoadMemoryTC", "Packet Data.Memory ID",
					memoryId);
			pt.setTcParameter(
					"LoadMemoryTC", "Packet Data.Start Address",
					Long.toString(nextStartAddress));
			pt.setTcParameter(
					"LoadMemoryTC", "Packet Data.Load Data",
					PacketToolUtils.generateOctetString(
							Arrays.copyOf(data, length)));
			memoryLoadTcs.add(pt.getTc("LoadMemoryTC"));
			// The address advances by the bytes actually read, so a 720-byte chunk at 0 is
			// followed by one at 720.
			nextStartAddress += length;
		}
		// With an empty stream this event would be raised in the constructor, before any caller
		// can add a handler, so nothing would ever report the end of the load.
		if (memoryLoadTcs.isEmpty()) {
			throw new IllegalArgumentException("Nothing to load");
		}
		failedEvent = new Event("Dump Failed", logger);
		failedEvent.logger.setLevel(Level.WARNING);
		// send the first TC
		sendNext = new SendNext();
		sendNext.callback(null);
	}
}
