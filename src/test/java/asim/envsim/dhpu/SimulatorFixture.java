/*
 * Gives each test a fresh temporary folder, a DhpuStandIn running on its own thread, and a
 * DHPUSimulator connected to the port it reports, and closes both after the test. Helpers build
 * the settings and turn event raises into latches awaited with a time limit.
 */
package asim.envsim.dhpu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import common.Event;
import common.EventHandlerInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.DhpuStandIn;

/**
 * Runs a simulator against the DHPU stand-in on a loopback port.
 */
public abstract class SimulatorFixture {

	protected File folder;
	protected File observations;
	protected DhpuStandIn standIn;
	protected DHPUSimulator simulator;

	@BeforeEach
	public void start() throws Exception {
		folder = Files.createTempDirectory("envsim").toFile();
		observations = new File(folder, "observations");
		observations.mkdir();
		standIn = new DhpuStandIn(0, "stubs/pt/tm.txt", "stubs/pt/tc.txt", observations);
		new Thread(standIn).start();
		// Built after DhpuStandIn's thread starts, since the simulator's UART connects to that
		// port in its constructor.
		simulator = new DHPUSimulator(settings(standIn.getPort(), period()));
	}

	/**
	 * @return the TCP period in milliseconds
	 */
	protected int period() {
		return 300;
	}

	@AfterEach
	public void stop() throws Throwable {
		// A test may replace the field; whichever simulator it holds then is closed here.
		if (simulator != null) {
			simulator.close();
		}
		standIn.close();
	}

	protected Properties settings(int port, int period) {
		// No pt.calibration or pt.tmlog is set, so the simulator skips calibration files and the
		// TM log.
		Properties settings = new Properties();
		settings.setProperty("pt.database", "stubs/pt");
		settings.setProperty("pt.tm", "stubs/pt/tm.txt");
		settings.setProperty("pt.tc", "stubs/pt/tc.txt");
		settings.setProperty("pt.tcvalues", "stubs/pt/tcvalues.txt");
		settings.setProperty("uart.host", "localhost");
		settings.setProperty("uart.port", String.valueOf(port));
		settings.setProperty("tcp.period", String.valueOf(period));
		settings.setProperty("tmp.folder", new File(folder, "tmp").getPath());
		return settings;
	}

	/**
	 * @return a latch counted down by each raise of the event
	 */
	protected static CountDownLatch latch(Event event, int count) {
		// Raises that come before this handler is added are not counted.
		final CountDownLatch latch = new CountDownLatch(count);
		event.addHandler(new EventHandlerInterface() {
			@Override
			public void callback(Event source) {
				latch.countDown();
			}
		});
		return latch;
	}

	protected static void await(CountDownLatch latch) throws InterruptedException {
		// A latch not reached within 20 seconds fails the test instead of hanging it.
		assertTrue(latch.await(20, TimeUnit.SECONDS), "timed out");
	}
}
