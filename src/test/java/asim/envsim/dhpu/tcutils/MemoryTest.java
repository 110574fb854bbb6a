/*
 * Runs memory load and dump operations against the simulated DHPU. A loaded file must dump back
 * byte for byte, both plain and through the decramming stream, and a large dump spans several TCs.
 * Empty or out-of-range requests fail, and cancelled choosers change nothing. Each operation is
 * awaited through a latch on its completion or on its failedEvent.
 */
package asim.envsim.dhpu.tcutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.SimulatorFixture;
import asim.envsim.dhpu.Tc;

import common.CountingHandler;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

public class MemoryTest extends SimulatorFixture {

	private final Logger logger = Logger.getLogger("test");

	/**
	 * Records whether close was called, so a test can see that a failed dump still closes the
	 * stream it writes to.
	 */
	private static class ClosingStream extends ByteArrayOutputStream {

		boolean closed = false;

		@Override
		public void close() {
			closed = true;
		}
	}

	/**
	 * A dump TC's 128 TMs take longer than the default period to handle.
	 */
	@Override
	protected int period() {
		return 1000;
	}

	/**
	 * Waits for the dump to raise once, then requires that it did not fail, so callers get a
	 * finished dump whose TMs can be inspected.
	 */
	private DumpMemory dump(String memoryId, int address, int octets, OutputStream stream) throws Exception {
		DumpMemoryToStream dump = new DumpMemoryToStream(simulator.dhpu, simulator.pt, memoryId, address, octets, stream, logger);
		await(latch(dump, 1));
		assertFalse(dump.failed);
		return dump;
	}

	@Test
	public void loadedFileDumpsBackPlainAndDecrammed() throws Exception {
		byte[] content = new byte[3000];
		// A fixed seed gives the same 3000 bytes on each run; 3000 is 250 full groups of twelve,
		// so the decrammed dump below has no padded tail.
		new Random(1).nextBytes(content);
		File file = new File(folder, "load.bin");
		Files.write(file.toPath(), content);
		LoadFileToMemory load = new LoadFileToMemory(simulator.dhpu, simulator.pt, "1000", 0x100, file, logger);
		CountingHandler failed = new CountingHandler(logger, "failed");
		load.failedEvent.addHandler(failed);
		await(latch(load, 1));
		assertEquals(0, failed.getCount());
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		DumpMemory first = dump("1000", 0x100, 3000, plain);
		assertArrayEquals(content, plain.toByteArray());

		File decrammed = new File(folder, "dump.bin");
		DecrammingOutputStream processor = new DecrammingOutputStream(null);
		// The dump writes through the decrammer, so the file receives decrammed bytes rather than
		// the plain memory.
		processor.setStream(new FileOutputStream(decrammed));
		dump("1000", 0x100, 3000, processor);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// A second decrammer fed the original content directly gives the expected file; close
		// emits any bytes it still holds.
		DecrammingOutputStream reference = new DecrammingOutputStream(expected);
		reference.write(content);
		reference.close();
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(decrammed.toPath()));
		// A finished dump collects no TM of a later one
		assertEquals(6, first.getDumpTm().size());
	}

	@Test
	public void largeDumpSpansSeveralTcs() throws Exception {
		CountingHandler sent = new CountingHandler(logger, "sent");
		simulator.dhpu.getSentTcEvent().addHandler(sent);
		ByteArrayOutputStream dumped = new ByteArrayOutputStream();
		// Nothing was loaded into memory "2000", so the 70000 octets are expected to read back as
		// zeros.
		dump("2000", 0, 70000, dumped);
		assertArrayEquals(new byte[70000], dumped.toByteArray());
		// Two sent TCs show that 70000 octets are more than one dump TC asks for, so the dump is
		// split.
		assertEquals(2, sent.getCount());
	}

	@Test
	public void nothingToLoadOrDumpIsRefused() throws Exception {
		File file = new File(folder, "empty.bin");
		Files.write(file.toPath(), new byte[0]);
		// Both constructors reject their input at once: an empty file to load and a dump of zero
		// octets.
		try {
			new LoadFileToMemory(simulator.dhpu, simulator.pt, "1000", 0, file, logger);
			fail("empty file");
		} catch (IllegalArgumentException ex) {
			// expected
		}
		try {
			new DumpMemoryToStream(simulator.dhpu, simulator.pt, "1000", 0, 0, new ByteArrayOutputStream(), logger);
			fail("no octets");
		} catch (IllegalArgumentException ex) {
			// expected
		}
	}

	/**
	 * Finds the file chooser among the frame's direct content-pane children; returns null when
	 * there is none.
	 */
	private static JFileChooser files(JFrame chooser) {
		for (Component component : chooser.getContentPane().getComponents()) {
			if (component instanceof JFileChooser) {
				return (JFileChooser) component;
			}
		}
		return null;
	}

	@Test
	public void cancelledChoosersLoadAndDumpNothing() throws Exception {
		final File file = new File(folder, "chosen.bin");
		Files.write(file.toPath(), new byte[]{1, 2, 3});
		CountingHandler queued = new CountingHandler(logger, "queued");
		((DHPUUserInterface.PacketQueue<Tc>) simulator.dhpu.getPendingTcs()).getEvent().addHandler(queued);
		// invokeAndWait builds the Swing choosers on the event thread and returns only after run
		// ends, so the checks below see its effects.
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				DumpMemoryFileChooser dumpChooser = new DumpMemoryFileChooser();
				dumpChooser.initInterface(simulator.dhpu, simulator.pt, null, logger);
				LoadFileToMemoryFileChooser loadChooser = new LoadFileToMemoryFileChooser();
				loadChooser.initInterface(simulator.dhpu, simulator.pt, logger);
				for (JFrame chooser : new JFrame[]{dumpChooser, loadChooser}) {
					// Selecting the file and then cancelling must neither overwrite it through the
					// dump chooser nor queue a load TC.
					files(chooser).setSelectedFile(file);
					files(chooser).cancelSelection();
					chooser.dispose();
				}
			}
		});
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
		assertEquals(0, queued.getCount());
	}

	@Test
	public void loadAndDumpOutsideTheMemoryFail() throws Exception {
		File file = new File(folder, "load.bin");
		Files.write(file.toPath(), new byte[1000]);
		// 1000 bytes from 0x3FFF00 end at 0x4002E8, past 0x400000, the address the dump below
		// starts at, so the load must fail.
		LoadFileToMemory load = new LoadFileToMemory(simulator.dhpu, simulator.pt, "1000", 0x3FFF00, file, logger);
		await(latch(load.failedEvent, 1));

		ClosingStream stream = new ClosingStream();
		DumpMemoryToStream dump = new DumpMemoryToStream(simulator.dhpu, simulator.pt, "1000", 0x400000, 10, stream, logger);
		CountDownLatch failed = latch(dump.failedEvent, 1);
		await(latch(dump, 1));
		await(failed);
		assertTrue(dump.failed);
		assertTrue(stream.closed);
	}
}
