package asim.envsim.dhpu;

import asim.envsim.common.TCPInterface;
import asim.envsim.common.TimerTCP;
import asim.envsim.common.gui.TcpDisplayPanel;
import asim.envsim.dhpu.gui.ParameterMonitorPanel;
import asim.envsim.dhpu.tcutils.DecrammingOutputStream;
import asim.envsim.dhpu.tmutils.EventLogger;
import asim.envsim.dhpu.tmutils.VerificationLogger;

import common.EnvironmentVariables;
import common.Event;
import common.EventHandlerInterface;
import common.gui.UtilsPanel;
import common.logging.Logging;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.XMLFormatter;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * The DHPU environment simulator: the packet tool, the TCP, the UART, the DHPU interface and the
 * protocol cycle, built from a settings file. Test procedures use its fields.
 */
public class DHPUSimulator {

	public final Logger logger;
	/**
	 * The settings, with environment variables expanded.
	 */
	public final Properties settings;
	public final PacketToolIf pt;
	public final TCPInterface tcp;
	public final DHPUSocketUart uart;
	public final PtDHPUUserIf dhpu;
	public final DHPUProtocolCycle protocolCycle;
	public final EventLogger eventLogger;
	public final VerificationLogger verificationLogger;

	/**
	 * Builds the simulator and connects to the DHPU; the cycles start with the first TCP.
	 *
	 * @param settings The settings (see envsim.properties)
	 * @throws Exception When a part cannot be built
	 */
	public DHPUSimulator(Properties settings) throws Exception {
		logger = Logger.getLogger("envsim");
		this.settings = new Properties();
		EnvironmentVariables environment = new EnvironmentVariables();
		for (String key : settings.stringPropertyNames()) {
			this.settings.setProperty(key, environment.expand(settings.getProperty(key)));
		}
		pt = new PacketToolIf(file("pt.database"), file("pt.tm"), file("pt.tc"), file("pt.tcvalues"), logger);
		if (this.settings.getProperty("pt.calibration") != null) {
			for (String calibration : this.settings.getProperty("pt.calibration").split(",")) {
				pt.addCalibrationFile(new File(calibration.trim()));
			}
		}
		if (this.settings.getProperty("pt.tmlog") != null) {
			pt.setTmLogFile(file("pt.tmlog"));
			file("pt.tmlog").getAbsoluteFile().getParentFile().mkdirs();
		}
		Tm.interpreter = new PtTmInterpreter(pt, logger);
		tcp = new TimerTCP(Long.parseLong(this.settings.getProperty("tcp.period")), logger);
		uart = new DHPUSocketUart(this.settings.getProperty("uart.host"),
			Integer.parseInt(this.settings.getProperty("uart.port")), logger);
		File tmpFolder = file("tmp.folder");
		tmpFolder.mkdirs();
		// Built before the protocol cycle, so that its TCP handler fills the Start Cycle Request
		// TC before the cycle sends it.
		dhpu = new PtDHPUUserIf(pt, tcp, tmpFolder, logger);
		protocolCycle = new DHPUProtocolCycle(tcp, uart, dhpu, dhpu);
		eventLogger = new EventLogger(dhpu, pt, logger);
		verificationLogger = new VerificationLogger(dhpu, pt, logger);
	}

	private File file(String key) {
		return new File(settings.getProperty(key));
	}

	/**
	 * Stops the parts in reverse order, the TCP first.
	 */
	public void close() throws Throwable {
		tcp.close();
		protocolCycle.disable();
		dhpu.close();
		uart.close();
		pt.close();
	}

	/**
	 * Starts the simulator with its windows.
	 *
	 * @param args The settings file
	 */
	public static void main(String[] args) throws Exception {
		final Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			settings.load(in);
		}
		EnvironmentVariables environment = new EnvironmentVariables();
		File logFolder = new File(environment.expand(settings.getProperty("log.folder")));
		logFolder.mkdirs();
		Logging logging = new Logging(new SimpleFormatter(), new XMLFormatter(), logFolder);
		logging.setLogFile(environment.expand(settings.getProperty("log.file")));

		final DHPUSimulator simulator = new DHPUSimulator(settings);
		simulator.dhpu.getGuiExitEvent().addHandler(new EventHandlerInterface() {
			@Override
			public void callback(Event event) throws Exception {
				try {
					simulator.close();
				} catch (Throwable ex) {
					simulator.logger.log(Level.WARNING, "Could not close the simulator", ex);
				}
				System.exit(0);
			}
		});
		simulator.dhpu.startGui();
		simulator.pt.startGui();
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame("DHPU Simulator");
				frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				frame.getContentPane().setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS));
				TcpDisplayPanel tcpPanel = new TcpDisplayPanel();
				tcpPanel.setTcpInterface(simulator.tcp);
				frame.add(tcpPanel);
				UtilsPanel utilsPanel = new UtilsPanel();
				utilsPanel.initInterface(simulator.dhpu, simulator.pt, new DecrammingOutputStream(null), simulator.logger);
				frame.add(utilsPanel);
				ParameterMonitorPanel monitorPanel = new ParameterMonitorPanel();
				monitorPanel.setDhpu(simulator.dhpu, simulator.pt);
				// Rows monitor.1, monitor.2, ... as name|tmType|parameter
				for (int i = 1; simulator.settings.getProperty("monitor." + i) != null; i++) {
					String[] row = simulator.settings.getProperty("monitor." + i).split("\\|");
					monitorPanel.addParameter(row[0], row[1], row[2]);
				}
				frame.add(monitorPanel);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
