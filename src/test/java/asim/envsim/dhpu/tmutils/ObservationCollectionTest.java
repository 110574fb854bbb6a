/*
 * Feeds science TMs to observation collectors, either by dropping files into the fixture's
 * observation folder or by handing raw TM bytes to the DHPU. It then checks what the collectors
 * assemble: files and in-memory copies matching the source, failure on a continuation that breaks
 * sequence, and independent completion of interleaved observations. It also checks the event
 * logger's mode and observation records.
 */
package asim.envsim.dhpu.tmutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.SimulatorFixture;
import asim.envsim.dhpu.Tm;

import common.CountingHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

public class ObservationCollectionTest extends SimulatorFixture {

	private final Logger logger = Logger.getLogger("test");

	/**
	 * Puts a file in the stand-in's observation folder at once, so that it is never read half
	 * written.
	 */
	private byte[] observe(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes each call reproducible and gives different sizes different
		// content.
		new Random(size).nextBytes(data);
		File file = new File(folder, name);
		Files.write(file.toPath(), data);
		Files.move(file.toPath(), new File(observations, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
		return data;
	}

	@Test
	public void observationsAreCollectedIntoFilesAndMemory() throws Exception {
		String prefix = new File(folder, "obs_").getPath();
		// Two collectors on the same source: one writes each finished observation to the prefix
		// plus a running number from 1, the other keeps it in memory.
		ObservationCollector toFiles = new ObservationCollector(simulator.dhpu, simulator.pt, new String[]{"20"}, prefix, logger);
		ObservationCollector toMemory = new ObservationCollector(simulator.dhpu, simulator.pt, new String[]{"20"}, logger);
		// Latches are made before any file is placed, so that no completion is raised before it
		// can be counted.
		CountDownLatch filesDone = latch(toFiles.completedEvent, 2);
		CountDownLatch memoryDone = latch(toMemory.completedEvent, 2);
		byte[] small = observe("a", 300);
		byte[] large = observe("b", 1500);
		await(filesDone);
		await(memoryDone);
		assertEquals(2, toFiles.completedObservationsCount());
		assertArrayEquals(small, Files.readAllBytes(new File(prefix + "1").toPath()));
		assertArrayEquals(large, Files.readAllBytes(new File(prefix + "2").toPath()));
		assertArrayEquals(large, toMemory.get(1).getObservation());
		assertEquals(false, toMemory.get(1).isFailed());
	}

	@Test
	public void continuationOutOfSequenceFails() throws Exception {
		ObservationCollector collector = new ObservationCollector(simulator.dhpu, simulator.pt, new String[]{"20"}, logger);
		CountDownLatch done = latch(collector.completedEvent, 1);
		simulator.dhpu.receivedScienceTm(new Tm(new byte[]{-128, 0, 0, 20, 0, 6, 0, 9, 0, 0, 1, 2}));
		// Taken only after the first TM, since observation 0 exists in the collector once that TM
		// has started it.
		CountDownLatch failed = latch(collector.get(0).failedEvent, 1);
		// Compared with the continuations in overlappingObservationsBothComplete, this one differs
		// only in the octet pair that there is 0, 0 and here 0, 1.
		simulator.dhpu.receivedScienceTm(new Tm(new byte[]{-128, 0, 0, 21, 0, 7, 0, 9, 0, 1, 0, 1, 3, 4}));
		await(failed);
		await(done);
		assertTrue(collector.get(0).isFailed());
	}

	@Test
	public void overlappingObservationsBothComplete() throws Exception {
		ObservationCollector collector = new ObservationCollector(simulator.dhpu, simulator.pt, new String[]{"20"}, logger);
		CountingHandler completed = new CountingHandler(logger, "completed");
		collector.completedEvent.addHandler(completed);
		// Two observations whose starting TMs differ in their seventh and eighth octets are
		// continued in the same order; the count is read without waiting, so completion must
		// happen within the receivedScienceTm calls.
		simulator.dhpu.receivedScienceTm(new Tm(new byte[]{-128, 0, 0, 20, 0, 6, 0, 9, 0, 0, 1, 2}));
		simulator.dhpu.receivedScienceTm(new Tm(new byte[]{-128, 0, 0, 20, 0, 6, 0, 10, 0, 0, 1, 2}));
		simulator.dhpu.receivedScienceTm(new Tm(new byte[]{-128, 0, 0, 21, 0, 7, 0, 9, 0, 0, 0, 1, 3, 4}));
		simulator.dhpu.receivedScienceTm(new Tm(new byte[]{-128, 0, 0, 21, 0, 7, 0, 10, 0, 0, 0, 1, 3, 4}));
		assertEquals(2, completed.getCount());
	}

	@Test
	public void eventLoggerLogsModeChangesAndObservations() throws Exception {
		final List<String> logged = new ArrayList<String>();
		// Lowered to FINE so that the handler added below receives the event records.
		simulator.eventLogger.setLevel(Level.FINE);
		simulator.eventLogger.logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Keeps only the first parameter of "Event Data" records, which is the text the
				// assertions look for.
				if (record.getMessage().startsWith("Event Data")) {
					logged.add(String.valueOf(record.getParameters()[0]));
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		// Waits for two TMs of the type given before the log is checked.
		CountDownLatch events = latch(new TMTypeEvent(simulator.dhpu, simulator.pt, "0", null, logger), 2);
		simulator.dhpu.setDhpuMode(DHPUUserInterface.DHPUMode.Patching);
		observe("c", 1100);
		await(events);
		// Switching to Patching is expected to log mode 3, and the 1100-byte observation is
		// expected to log three TM packets.
		assertTrue(logged.contains("Current Mode: 3"), logged.toString());
		assertTrue(logged.contains("Number of TM Packets: 3; Priority: 1"), logged.toString());
	}
}
