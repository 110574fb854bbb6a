package asim.envsim.dhpu;

import common.Event;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import ptbridge.PacketTool;
import ptbridge.pt_bridge_obswif;

/**
 * Interface between ObswIF and PacketTool
 */
public class PacketToolIf extends pt_bridge_obswif {

	/**
	 * Base class for all PacketTool interfacing issues
	 */
	public static class PacketToolException extends Exception {

		public PacketToolException(final String message) {
			super(message);
		}
	}

	/**
	 * Class used to signal Unknown TM packet names
	 *
	 * @see #getUnknownPacketName
	 */
	public static class UnknownTmException extends PacketToolException {

		private final String unknownPacketName;

		/**
		 * Constructor: Construct with proper message and the unmatched name
		 * saved in order to retrieve it later.
		 */
		public UnknownTmException(final String packetName) {
			super("Unknown TM packet name " + packetName);
			unknownPacketName = packetName;
		}

		/**
		 * Returns the unknown name
		 *
		 * @return the unmatched name
		 */
		public String getUnknownPacketName() {
			return unknownPacketName;
		}
	}

	/**
	 * Class used to signal Unknown TC packet names
	 *
	 * @see #getUnknownPacketName
	 */
	public static class UnknownTcException extends PacketToolException {

		private final String unknownPacketName;

		/**
		 * Constructor: Construct with proper message and the unmatched name
		 * saved in order to retrieve it later.
		 */
		public UnknownTcException(final String packetName) {
			super("Unknown TC packet name " + packetName);
			unknownPacketName = packetName;
		}

		/**
		 * Returns the unknown name
		 *
		 * @return the unmatched name
		 */
		public String getUnknownPacketName() {
			return unknownPacketName;
		}
	}

	/**
	 * Class used to signal unknown parameters in a packet
	 *
	 * @see #getPacketName
	 * @see #getUnknownParameter
	 */
	public static class UnknownParameterException extends PacketToolException {

		private final String packetName;
		private final String unknownParameter;

		/**
		 * Constructor: Construct with proper message, the packet name and the
		 * unmatched name saved in order to retrieve them later.
		 *
		 * @param packetName The name of the packet
		 * @param parameter The unmatched parameter
		 */
		public UnknownParameterException(final String packetName, final String parameter) {
			super("Unknown parameter '" + parameter + "' in '" + packetName + "'");
			this.packetName = packetName;
			this.unknownParameter = parameter;
		}

		/**
		 * Returns the packet name
		 *
		 * @return the name of the packet
		 */
		public String getPacketName() {
			return packetName;
		}

		/**
		 * Returns the unknown parameter
		 *
		 * @return the unmatched parameter
		 */
		public String getUnknownParameter() {
			return unknownParameter;
		}
	}

	/**
	 * The default path to store TMs!
	 */
	private final static File defaultTmLogfile = new File("pt_bridge_tm.xml");
	/**
	 * Holds the bytes captured by send while getTc is running. It is cleared again before getTc
	 * leaves its lock.
	 */
	private byte[] requestedTc;
	/**
	 * True only inside getTc's synchronized block. While it is set, send captures the packet
	 * instead of forwarding it to the DHPU.
	 */
	private boolean requestingTc;
	/**
	 * The logger used by the PT interface
	 */
	public final Logger logger;
	private final File tmStructFile;
	private final File tcStructFile;
	private final File tcValueFile;
	private final Collection<File> calibrationFiles;
	private PtGui ptGui;
	private final Event guiExitEvent;
	private DHPUUserInterface dhpu;
	private final ShutdownThread shutdownThread;
	/**
	 * Set by close before PacketTool.Exit so that getTmParameter stops querying PT from then on.
	 */
	private volatile boolean closing;

	/**
	 * Class for the shutdown thread
	 */
	private class ShutdownThread extends Thread {

		private File tmLogfile;

		/**
		 * Constructor. Deletes the default TM log file if it exists
		 */
		public ShutdownThread() {
			// Removes a file left by an earlier run, so it is never renamed into the configured TM
			// log at exit.
			if (defaultTmLogfile.exists()) {
				defaultTmLogfile.delete();
			}
		}

		/**
		 * Closes PT as the emulator closes
		 */
		@Override
		public void run() {
			// PT is closed before the rename. The file is renamed only if setTmLogFile was called,
			// and the renameTo result is not checked.
			PacketToolIf.this.close();
			if ((tmLogfile != null) && (defaultTmLogfile.exists())) {
				defaultTmLogfile.renameTo(tmLogfile);
			}
		}
	}

	/**
	 * Class for the PT GUI
	 */
	private class PtGui extends Thread {

		/**
		 * Runs the PT GUI and raises the exit event when it closes
		 */
		@Override
		public synchronized void run() {
			// ptGui is non-null for the whole time Start_GUI is running. It is cleared, and the
			// exit event raised, only after Start_GUI returns.
			PacketToolIf.this.ptGui = this;
			// Every calibration file added so far is passed to the GUI as an absolute path.
			final ArrayList<String> calibrations = new ArrayList<String>();
			for (final File f : calibrationFiles) {
				calibrations.add(f.getAbsolutePath());
			}
			PacketTool.Start_GUI(
				tmStructFile.getAbsolutePath(), tcStructFile.getAbsolutePath(), tcValueFile
				.getAbsolutePath(),
				calibrations.toArray(new String[0]));
			// Under the lock that hasGui takes, and only if no later GUI has replaced this one.
			synchronized (PacketToolIf.this) {
				if (PacketToolIf.this.ptGui == this) {
					PacketToolIf.this.ptGui = null;
				}
			}
			try {
				PacketToolIf.this.guiExitEvent.raise();
			} catch (final Exception ex) {
				Logger.getLogger(PacketToolIf.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Constructor
	 *
	 * @param tmTcDbDir Packet Tool Configuration directory
	 * @param tmStruct TM structure file
	 * @param tcStruct TC structure file
	 * @param tcValues default values for TCs
	 * @param parentLogger Parent logger for PacketToolIf
	 * @throws java.io.IOException On failure of PT initialization
	 */
	public PacketToolIf(final File tmTcDbDir, final File tmStruct, final File tcStruct,
		final File tcValues,
		final Logger parentLogger) throws IOException {
		// The logger name is derived from the parent, for example "emu" gives "emu.PacketToolIf".
		logger = Logger.getLogger(parentLogger.getName() + ".PacketToolIf");
		this.ptGui = null;
		this.guiExitEvent = new Event("PtGui exit", logger);
		this.tmStructFile = tmStruct;
		this.tcStructFile = tcStruct;
		this.tcValueFile = tcValues;
		this.calibrationFiles = new HashSet<File>();
		// Init and Set_Obsw_If run before any description file is loaded.
		PacketTool.Init(tmTcDbDir.getAbsolutePath());
		PacketTool.Set_Obsw_If(this);
		// A failed load (non-zero return) is only logged, so construction still succeeds with PT
		// partly configured.
		if (PacketTool.Load_TC_Packet_Structure_Description(tcStructFile.getAbsolutePath()) != 0) {
			logger.log(Level.SEVERE, "Could not load TC Structure");
		}
		if (PacketTool.Load_TM_Packet_Structure_Description(tmStructFile.getAbsolutePath()) != 0) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Could not load TM Structure");
		}
		if (PacketTool.Load_TC_Packet_Value_Description(tcValueFile.getAbsolutePath()) != 0) {
			logger.log(Level.SEVERE, "Could not load default TC Values");
		}
		requestingTc = false;
		shutdownThread = new ShutdownThread();
		// Each instance adds its own shutdown hook, which closes PT and renames the TM log when
		// the JVM exits.
		Runtime.getRuntime().addShutdownHook(shutdownThread);
		closing = false;
	}

	/**
	 * Sets the file to save TMs in
	 *
	 * @param file The logfile
	 */
	public void setTmLogFile(final File file) {
		shutdownThread.tmLogfile = file;
	}

	/**
	 * Adds a calibration file
	 *
	 * @param file The calibration file
	 * @throws IOException On failure during calibration load
	 */
	public void addCalibrationFile(final File file) throws IOException {
		// The set keeps one entry per equal File. The calibration is loaded into PT straight away,
		// using the canonical path.
		calibrationFiles.add(file);
		PacketTool.Load_Calibration(file.getCanonicalPath());
	}

	/**
	 * Returns the GUI event
	 *
	 * @return the {@link #guiExitEvent}
	 */
	public Event getGuiExitEvent() {
		return this.guiExitEvent;
	}

	public void setDhpu(final DHPUUserInterface dhpu) {
		this.dhpu = dhpu;
	}

	/**
	 * Cleans up at shutdown
	 */
	public void close() {
		// Set before Exit so that concurrent getTmParameter calls return "Closing" instead of
		// reaching PT.
		closing = true;
		PacketTool.Exit();
	}

	/**
	 * Checks that the TC exists
	 *
	 * @param packetName The name of the TC
	 * @throws asim.envsim.dhpu.PacketToolIf.UnknownTcException On failure to
	 * find the TC
	 */
	private void verifyTcExistence(final String packetName) throws UnknownTcException {
		// An empty Command Length value is the signal that PT does not know this TC name.
		if (PacketTool.Get_TC_Value(packetName, "TC.Command Length.").equals("")) {
			throw new UnknownTcException(packetName);
		}
	}

	/**
	 * Returns a copy of the TC
	 *
	 * @param packetName The name of the TC
	 * @return A copy of the TC
	 * @throws asim.envsim.dhpu.PacketToolIf.PacketToolException On failure to
	 * find the TC
	 */
	public Tc getTc(final String packetName) throws PacketToolException {
		verifyTcExistence(packetName);
		byte[] tc;
		// Captures the TC that PT produces. This works only if PT calls send on this same thread
		// during Send_Controlled_TC, because the monitor is re-entrant. A call from another thread
		// blocks until the block ends and is then forwarded as a normal TC.
		synchronized (this) {
			byte count = Integer.valueOf(
				PacketTool.Get_TC_Value(packetName, "TC.Private Header.Packet Identification.Class.Counter.")).
				byteValue();
			// The counter wraps within 3 bits: a stored 7 becomes 8, and 8 & 0x07 stores 0. The
			// log shows the unmasked value.
			count++;
			PacketTool.Set_TC_Value(
				packetName, "TC.Private Header.Packet Identification.Class.Counter.", String.valueOf(
					count & 0x07));
			requestingTc = true;
			final long tcid = PacketTool.Send_Controlled_TC(packetName, false, false);
			tc = requestedTc;
			logger.log(Level.FINE, "tcid {0} {1} {2}", new Object[]{tcid, count, tc});
			requestedTc = null;
			requestingTc = false;
		}
		// Null means send was not called during Send_Controlled_TC.
		if (tc == null) {
			throw new PacketToolException("Could not get TC '" + packetName + "'");
		}
		final Tc result = new Tc(tc, packetName);
		logger.log(Level.INFO, "Tc {0}", result);
		return result;
	}

	/**
	 * Sets a parameter in a TC
	 *
	 * @param packetName The name of the TC
	 * @param parameter The parameter
	 * @param index The index within the parameter
	 * @param value The new value
	 * @throws asim.envsim.dhpu.PacketToolIf.UnknownTcException When the TC is
	 * unknown
	 * @throws asim.envsim.dhpu.PacketToolIf.UnknownParameterException When the
	 * parameter is unknown
	 */
	public void setTcParameter(final String packetName, final String parameter, final int index,
		final String value)
		throws UnknownTcException, UnknownParameterException {
		verifyTcExistence(packetName);
		// Checks that the parameter as a whole exists before addressing one of its elements.
		String ptParameter = "TC." + parameter + ".";
		String oldValue = PacketTool.Get_TC_Value(packetName, ptParameter);
		if (oldValue.equals("")) {
			throw new UnknownParameterException(packetName, parameter);
		} else {
			// Addresses one element, for example parameter "Packet Data.X" with index 2 becomes
			// "TC.Packet Data.X.2.".
			ptParameter = ptParameter + String.valueOf(index) + ".";
			oldValue = PacketTool.Get_TC_Value(packetName, ptParameter);
			// PT is written only when the value differs. An equal value is just logged.
			if (oldValue.equals(value)) {
				logger.log(
					Level.FINE, "Changing TC parameter {0} in packet {1} already has value {2}",
					new String[]{parameter, packetName, oldValue});
			} else {
				logger.log(
					Level.FINE, "Changing TC parameter {0} in packet {1} from {2} to {3}",
					new String[]{parameter, packetName, oldValue, value});
				PacketTool.Set_TC_Value(packetName, ptParameter, value);
			}
		}
	}

	/**
	 * Sets a parameter in a TC
	 *
	 * @param packetName The name of the TC
	 * @param parameter The parameter
	 * @param value The new value
	 * @throws asim.envsim.dhpu.PacketToolIf.UnknownTcException When the TC is
	 * unknown
	 * @throws asim.envsim.dhpu.PacketToolIf.UnknownParameterException When the
	 * parameter is unknown
	 */
	public void setTcParameter(final String packetName, final String parameter, final String value)
		throws UnknownTcException, UnknownParameterException {
		verifyTcExistence(packetName);
		final String ptParameter = "TC." + parameter + ".";
		final String oldValue = PacketTool.Get_TC_Value(packetName, ptParameter);
		if (oldValue.equals("")) {
			throw new UnknownParameterException(packetName, parameter);
		} else {
			// PT is written only when the value differs. An equal value is just logged.
			if (oldValue.equals(value)) {
				logger.log(
					Level.FINE, "Changing TC parameter {0} in packet {1} already has value {2}",
					new String[]{parameter, packetName, oldValue});
			} else {
				logger.log(
					Level.FINE, "Changing TC parameter {0} in packet {1} from {2} to {3}",
					new String[]{parameter, packetName, oldValue, value});
				PacketTool.Set_TC_Value(packetName, ptParameter, value);
			}
		}
	}

	/**
	 * Returns the value of the TM parameter
	 *
	 * @param tm The TM
	 * @param parameter The name of the parameter
	 * @return The value of the parameter
	 * @throws asim.envsim.dhpu.PacketToolIf.PacketToolException if the TM or
	 * parameter is unknown
	 */
	public String getTmParameter(final Tm tm, final String parameter) throws PacketToolException {
		// After close, returns the placeholder "Closing" rather than a PT value.
		if (closing) {
			logger.log(Level.WARNING, "Requesting {0} while closing", parameter);
			return "Closing";
		}
		// An empty Packet Length value is the signal that PT does not know this TM name.
		if (PacketTool.Get_TM_Value(tm.getName(), "TM.Packet Length.").equals("")) {
			throw new UnknownTmException(tm.getName());
		}
		final String ptParameter = "TM." + parameter + ".";
		final String value = PacketTool.Get_TM_Value(tm.getName(), ptParameter);
		// An empty string from PT is treated as an unknown parameter, so a parameter whose real
		// value is empty cannot be read.
		if (value.equals("")) {
			throw new UnknownParameterException(tm.getName(), parameter);
		}
		return value;
	}

	/**
	 * Returns the value of the TC parameter
	 *
	 * @param tc The TC
	 * @param parameter The name of the parameter
	 * @return The value of the parameter
	 * @throws asim.envsim.dhpu.PacketToolIf.PacketToolException if the TC or
	 * parameter is unknown
	 */
	public String getTcParameter(final Tc tc, final String parameter) throws PacketToolException {
		return getTcParameter(tc.getName(), parameter);
	}

	/**
	 * Returns the value of the TC parameter
	 *
	 * @param tcName The TC
	 * @param parameter The name of the parameter
	 * @return The value of the parameter
	 * @throws asim.envsim.dhpu.PacketToolIf.PacketToolException if the TC or
	 * parameter is unknown
	 */
	public String getTcParameter(final String tcName, final String parameter) throws PacketToolException {
		if (PacketTool.Get_TC_Value(tcName, "TC.Command Length.").equals("")) {
			throw new UnknownTcException(tcName);
		}
		final String ptParameter = "TC." + parameter + ".";
		final String value = PacketTool.Get_TC_Value(tcName, ptParameter);
		if (value.equals("")) {
			throw new UnknownParameterException(tcName, parameter);
		}
		return value;
	}

	/**
	 * Starts the GUI, non blocking
	 *
	 */
	public synchronized void startGui() {
		// ptGui is assigned before start, so hasGui is true immediately, even before the thread
		// runs.
		ptGui = new PtGui();
		ptGui.start();
	}

	/**
	 * @return if the PT GUI is running
	 */
	public synchronized boolean hasGui() {
		return ptGui != null;
	}

	/**
	 * Receives a packet from PT
	 *
	 * @param data The TC
	 */
	@Override
	public void send(final byte[] data) {
		synchronized (this) {
			// A packet arriving while getTc is waiting is kept for getTc and not sent to the DHPU.
			if (requestingTc) {
				requestedTc = data;
				return;
			}

		}
		// Other packets, such as those from the PT GUI, are sent to the DHPU as normal TCs, or
		// dropped with a warning if no DHPU is set.
		if (this.dhpu != null) {
			this.dhpu.sendNormalTc(new Tc(data, "From GUI"));
		} else {
			logger.log(Level.WARNING, "DHPU not connected");
		}
	}
}
