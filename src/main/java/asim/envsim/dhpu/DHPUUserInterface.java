package asim.envsim.dhpu;

import asim.envsim.common.DataPacket;
import asim.envsim.common.TCPInterface;
import asim.envsim.dhpu.gui.DHPUGui;

import common.Event;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract base class for interfaces to the DHPU firmware.
 *
 */
public abstract class DHPUUserInterface {

	/**
	 * Each mode carries the single-character value used to look it up by getFromValue.
	 */
	public enum DHPUMode {
		Configuration("1"), Operational("2"), Patching("3"), Shutdown("4");

		/**
		 * Returns null when no mode has value v, including when v is null.
		 */
		static DHPUMode getFromValue(String v) {
			DHPUMode mode = null;
			for (DHPUMode i : DHPUMode.values()) {
				if (i.value.equals(v))
					mode = i;
			}
			return mode;
		}

		public String value;

		private DHPUMode(String v) {
			this.value = v;
		}
	};

	/**
	 * This class represents the event queues to hold non-science TM, science TM and
	 * invalid TM packets received from the DHPU firmware.
	 *
	 * @param <T> Instantiated packet type
	 */
	public static class PacketQueue<T extends DataPacket> extends ArrayDeque<T> {

		/**
		 * Default limit of 512 packets per queue.
		 */
		private int maxSize = 512;

		/**
		 * Maximum number of packets in this queue.
		 */
		public int getMaxSize() {
			return maxSize;
		}

		/**
		 * Not checked; the new limit only applies on the next add, and 0 makes every add discard
		 * the packet at once.
		 */
		public void setMaxSize(int s) {
			maxSize = s;
		}

		private final Event event;
		private final Logger logger;

		/**
		 * Constructor.
		 *
		 * @param name Queue name
		 * @param logger Logger to be used for printing
		 */
		public PacketQueue(String name, Logger logger) {
			this.logger = logger;
			event = new Event(name, logger);
		}

		/**
		 * Access to this queue's packet event.
		 *
		 * @return The event
		 */
		public Event getEvent() {
			return event;
		}

		/**
		 * Only add enforces the limit and raises the event; ArrayDeque's other insert methods such
		 * as offer or push do neither.
		 */
		@Override
		public boolean add(T e) {
			// The packet is added before trimming, so at the limit the oldest packet is dropped,
			// never the new one.
			boolean result = super.add(e);
			// If the queue limit is exceeded discard packets at the head of
			// the queue
			while (size() > maxSize) {
				remove();
			}

			// Raise the event
			try {
				// Raised after trimming, so listeners never see more than maxSize packets. A
				// failing listener is logged and does not undo the add.
				event.raise();
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Could not raise Event", ex);
			}

			return result;
		}
	}

	// Requires implementation
	public abstract void setDhpuMode(DHPUMode mode);
	public abstract DHPUMode getDhpuMode();

	// SpaceSim event queues
	protected PacketQueue<Tm> monitoredHkTm;
	protected PacketQueue<Tm> discardedTm;
	protected PacketQueue<Tm> nonscienceTm;
	protected PacketQueue<Tm> scienceTm;
	protected PacketQueue<DataPacket> invalidEdlf;
	protected PacketQueue<Tc> normalTc;
	protected boolean nonscienceBufferFull;
	protected boolean scienceBufferFull;

	protected DHPUGui gui;
	protected TCPInterface tcp;
	public Logger logger;
	private final File tmpFolder;

	// Immutable events
	private final Event emptyEDLFEvent;
	private final Event guiExitEvent;
	private final Event invalidEDLFEvent;
	private final Event validEDLFEvent;
	private final Event monitoredHkEvent;
	private final Event nonscienceTmEvent;
	private final Event scienceTmEvent;
	private final Event nonscienceRequestTcEvent;
	private final Event scienceRequestTcEvent;
	private final Event startCycleRequestTcEvent;
	private final Event sentTcEvent;
	private final Event tmEvent;

	// Simulation interface
	protected DHPUProtocolCycle protocolSimulation;
	protected Tm latestTm;

	// Length option
	protected boolean automaticTcLength;

	/**
	 * Interface constructor.
	 *
	 * @param tmpFolder Location for temporary files
	 * @param parentLogger Parent logger for this interface to make it a child of
	 */
	public DHPUUserInterface(File tmpFolder, Logger parentLogger) {

		// Logging
		logger = Logger.getLogger(parentLogger.getName() + ".dhpu");

		this.tmpFolder = tmpFolder;

		// No gui to start with
		gui = null;

		// Initialise event queues and Monitored HK event
		monitoredHkTm = new PacketQueue<>("Received Monitored HK", logger);
		discardedTm = new PacketQueue<>("Discarded TM", logger);
		nonscienceTm = new PacketQueue<>("Received Non-science TM", logger);
		scienceTm = new PacketQueue<>("Received Science TM", logger);
		invalidEdlf = new PacketQueue<>("Invalid EDLF frame", logger);
		normalTc = new PacketQueue<>("Normal TC", logger);

		nonscienceBufferFull = false;
		scienceBufferFull = false;

		guiExitEvent = new Event("DHPU GUI exit", logger);
		// The deprecated event getters return the queue's own event object, so a listener on
		// either one fires for the same packets.
		monitoredHkEvent = monitoredHkTm.event;

		// Initialise a last received packet
		latestTm = null;

		//can be used to log transmissions
		sentTcEvent = new Event("Sent Normal TC", logger);

		//the TC's
		nonscienceRequestTcEvent = new Event("Sent Non-science Request TC", logger);
		scienceRequestTcEvent = new Event("Sent Science Request TC", logger);
		startCycleRequestTcEvent = new Event("Sent Start Cycle Request TC", logger);
		nonscienceTmEvent = nonscienceTm.event;
		scienceTmEvent = scienceTm.event;

		//EDLF Frame Events
		emptyEDLFEvent = new Event("Empty EDLF frame", logger);
		invalidEDLFEvent = invalidEdlf.event;
		validEDLFEvent = new Event("Valid EDLF frame", logger);
		tmEvent = new Event("Any TM Event", logger);
		automaticTcLength = true;

	}

	/**
	 * Explicitly closes this interface.
	 */
	public void close() {
		// Nothing to do
	}

	public PacketQueue<Tm> getDiscardedTm() {
		return discardedTm;
	}

	public PacketQueue<DataPacket> getInvalidEdlf() {
		return invalidEdlf;
	}

	public PacketQueue<Tm> getMonitoredHkTm() {
		return monitoredHkTm;
	}

	public Event getSentTcEvent() {
		return sentTcEvent;
	}

	public PacketQueue<Tm> getNonscienceTm() {
		return nonscienceTm;
	}

	public PacketQueue<Tm> getScienceTm() {
		return scienceTm;
	}

	public Event getTmEvent() {
		return tmEvent;
	}

	public Tm getTm() {
		return latestTm;
	}

	/**
	 * Changes the state of the NS buffer full flag. This flag determines whether we
	 * accept NS TM packets.
	 *
	 * @param nonscienceBufferFull
	 */
	public void setNonscienceBufferFull(boolean nonscienceBufferFull) {
		// The {0} placeholder becomes "" or "not ", giving "full" or "not full".
		logger.log(Level.INFO, "Setting Non-science buffer {0}full", nonscienceBufferFull ? "" : "not ");
		this.nonscienceBufferFull = nonscienceBufferFull;
	}

	/**
	 * Changes the state of the S buffer full flag. This flag determines whether we
	 * accept S TM packets.
	 *
	 * @param scienceBufferFull
	 */
	public void setScienceBufferFull(boolean scienceBufferFull) {
		logger.log(Level.INFO, "Setting Science buffer {0}full", scienceBufferFull ? "" : "not ");
		this.scienceBufferFull = scienceBufferFull;
	}

	/**
	 * Queues a copy of a TC without checking EDLF frame length.
	 *
	 * @param tc command to send
	 */
	public synchronized void sendNormalTc(Tc tc) {
		if (tc != null) {
			normalTc.add(new Tc(tc));
			if (hasGui()) {
				gui.updatePendingTcs();
			}
		}
	}

	/**
	 * Sends a TC in simulation mode. The difference with the regular sending method
	 * is that the frame can be send during any time of the cycle and that frame
	 * timing is met.
	 *
	 * @param tc command to send
	 */
	public void sendTc(Tc tc) {
		// Without a protocol simulation the TC is dropped after a warning; nothing is queued.
		if (protocolSimulation != null) {
			protocolSimulation.sendTc(tc);
		} else {
			logger.log(Level.WARNING, "TC not sent; No protocol Simulation");
		}
	}

	/**
	 * Replaces the GUI, but only when a GUI is already present.
	 *
	 * @param gui
	 */
	public void setGui(DHPUGui gui) {
		logger.log(Level.FINE, "set GUI {0}", gui);
		// A null or new GUI is ignored while no GUI exists.
		if (hasGui()) {
			this.gui = gui;
		}
	}

	public DHPUGui getGui() {
		return gui;
	}

	/**
	 * Returns the live queue, so changes by the caller affect the pending TCs.
	 */
	public Queue<Tc> getPendingTcs() {
		return normalTc;
	}

	public boolean hasGui() {
		return (gui != null);
	}

	/**
	 * Starts up the DHPU's Swing GUI. The GUI is created on the Swing EDT.
	 */
	public void startGui() {
		// lower logging to info - fine is too spammy (filenames etc.)
		Logger.getLogger("sun.awt").setLevel(Level.INFO);
		Logger.getLogger("java.awt").setLevel(Level.INFO);
		Logger.getLogger("javax.swing").setLevel(Level.INFO);

		// The GUI is assigned later on the Swing event thread, so hasGui() can still be false
		// right after startGui returns.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// put new GUI instance in DHPUUserInterface so it's accessible
				gui = new DHPUGui(DHPUUserInterface.this, tmpFolder);
				gui.setVisible(true);
				gui.updateDhpuMode(getDhpuMode());
				gui.updateAutoLength(automaticTcLength);
			}
		});
	}

	/**
	 * Returns the GUI exit event listeners can register on.
	 *
	 * @return Associated GUI exit event
	 */
	public Event getGuiExitEvent() {
		return guiExitEvent;
	}

	/**
	 * Event for receiving monitored HK data. This event's listener data packets
	 * will be of the type {@link Tm}.
	 *
	 * @return Associated monitored HK event
	 * @deprecated Replaced by {@link #getMonitoredHkTm() } and its {@link PacketQueue#getEvent()}.
	 */
	@Deprecated
	public Event getMonitoredHkEvent() {
		return monitoredHkEvent;
	}

	/**
	 * Event for receiving non-science data. This event's listener data packets will
	 * be of the type {@link Tm}.
	 *
	 * @return Associated non-science event
	 * @deprecated Replaced by {@link #getNonscienceTm() } and its {@link PacketQueue#getEvent()}.
	 */
	@Deprecated
	public Event getNonscienceTmEvent() {
		return nonscienceTmEvent;
	}

	/**
	 * Event for receiving science data. This event's listener data packets will be
	 * of the type {@link Tm}.
	 *
	 * @return Associated science event
	 * @deprecated Replaced by {@link #getScienceTm() } and its {@link PacketQueue#getEvent()}.
	 */
	@Deprecated
	public Event getScienceTmEvent() {
		return scienceTmEvent;
	}

	/**
	 * Event for the non-science request TC. This event's listener data packets will
	 * be of the type {@link Tc}.
	 *
	 * @return Associated non-science request event
	 */
	public Event getNonscienceRequestTcEvent() {
		return nonscienceRequestTcEvent;
	}

	public Event getScienceRequestTcEvent() {
		return scienceRequestTcEvent;
	}

	public Event getStartCycleRequestTcEvent() {
		return startCycleRequestTcEvent;
	}

	public Event getEmptyEDLFEvent() {
		return emptyEDLFEvent;
	}

	@Deprecated
	public Event getInvalidEDLFEvent() {
		return invalidEDLFEvent;
	}

	public Event getValidEDLFEvent() {
		return validEDLFEvent;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setTcp(TCPInterface tcp) {
		this.tcp = tcp;

		// Only an already set simulation receives the connection; setDhpuProtocolSimulation does
		// not pass on an earlier tcp.
		if (protocolSimulation != null) {
			protocolSimulation.setTcp(tcp);
		}
	}

	/**
	 * Changes the automatic length option.
	 *
	 * @param automatic If true, automatic length is enabled.
	 */
	public void setAutomaticTcLength(boolean automatic) {
		automaticTcLength = automatic;

		if (this.hasGui()) {
			gui.updateAutoLength(automatic);
		}
	}

	/**
	 * Package-private: only classes in this package can attach a simulation.
	 */
	void setDhpuProtocolSimulation(DHPUProtocolCycle simulation) {
		protocolSimulation = simulation;
	}
}
