package asim.envsim.dhpu;

import asim.envsim.common.TCPInterface;

import common.Event;
import common.EventHandlerInterface;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for a PT Interface.
 */
public class PtDHPUUserIf extends RawDHPUUserIf {

	private String startCycleRequestTcName;
	private String nonscienceRequestTcName;
	private String scienceRequestTcName;
	private PacketToolIf ptIf;
	TCPHandler tcpHandler;

	/**
	 * Class used to create events on TCP events
	 */
	private class TCPHandler implements EventHandlerInterface {

		/**
		 * When triggered, updates the TCP count and time in the Start Cycle
		 * Request TC
		 *
		 * @param e The triggering event
		 */
		@Override
		public void callback(final Event e) {
			// A null name means the Start Cycle Request TC is inhibited, so nothing is written.
			if (startCycleRequestTcName != null) {
				try {
					// One try covers all four writes, so a failure skips the remaining fields.
					// Each later getTc of this TC carries the values written here.
					ptIf.setTcParameter(startCycleRequestTcName, "Packet Data.TCP Count", String.valueOf(
						tcp.getCount()));
					ptIf.setTcParameter(
						startCycleRequestTcName, "Packet Data.Time.Year", String.valueOf(
						tcp.getUtcTime().getYear()));
					ptIf.setTcParameter(
						startCycleRequestTcName, "Packet Data.Time.Milliseconds", String.valueOf(
						tcp.getUtcTime().getMilliseconds()));
					ptIf.setTcParameter(
						startCycleRequestTcName, "Packet Data.Time.Seconds", String.valueOf(
						tcp.getUtcTime().getSeconds()));
				} catch (final PacketToolIf.PacketToolException ex) {
					logger.log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * Constructor
	 *
	 * @param ptIf Interface with PT
	 * @param tcp The TCP interface
	 * @param tmpFolder The temporary folder to save files
	 * @param logger The logger
	 * @throws IOException Thrown when the temporary folder cannot be created
	 */
	public PtDHPUUserIf(final PacketToolIf ptIf, final TCPInterface tcp, final File tmpFolder, final Logger logger)
	throws IOException {
		super(tmpFolder, logger);
		// Registers as the DHPU of the PT interface so that TCs sent from the PT GUI arrive here
		// as normal TCs.
		gui = null;
		this.ptIf = ptIf;
		this.ptIf.setDhpu(this);
		this.startCycleRequestTcName = "StartCycleRequestTC";
		this.nonscienceRequestTcName = "NonscienceRequestTC";
		this.scienceRequestTcName = "ScienceRequestTC";
		// The handler must exist before setTcp, which registers it with the TCP source.
		this.tcpHandler = new TCPHandler();
		setTcp(tcp);
	}

	/**
	 * Disconnects from the PT interface
	 */
	@Override
	public synchronized void close() {
		// Detaches from PT, so send no longer forwards TCs here, and from the TCP, whose handler
		// writes through PT.
		if (tcp != null) {
			tcp.removeHandler(tcpHandler);
		}
		ptIf.setDhpu(null);
		ptIf = null;
	}

	/**
	 * Getter for the PT Interface
	 *
	 * @return The PT interface
	 */
	public synchronized PacketToolIf getPacketTool() {
		return ptIf;
	}

	/**
	 * Sets the TCP Interface. If a TCPInterface has already been set, it will be
	 * replaced.
	 *
	 * @param tcp The TCP interface
	 */
	@Override
	public final void setTcp(final TCPInterface tcp) {
		// Moves the handler from the old TCP source to the new one, so at most one source drives
		// it.
		if (this.tcp != null) {
			this.tcp.removeHandler(tcpHandler);
		}
		super.setTcp(tcp);
		if (this.tcp != null) {
			tcp.addHandler(tcpHandler);
		}
	}

	@Override
	public boolean isStartCycleRequestTcInhibited() {
		// A null TC name means the TC is inhibited. The setters accept null for this purpose.
		return startCycleRequestTcName == null;
	}

	@Override
	public boolean isNonscienceRequestTcInhibited() {
		return nonscienceRequestTcName == null;
	}

	@Override
	public boolean isScienceRequestTcInhibited() {
		return scienceRequestTcName == null;
	}

	/**
	 * Returns a Start Cycle Request TC from predefined settings
	 *
	 * @return The TC
	 */
	@Override
	public Tc getStartCycleRequestTc() {
		if (startCycleRequestTcName != null) {
			try {
				// Each call goes through PT, so it increments the TC counter. Returns null on
				// failure.
				return ptIf.getTc(this.startCycleRequestTcName);
			} catch (final PacketToolIf.PacketToolException ex) {
				logger.log(Level.SEVERE, "Could not send Start Cycle Request TC", ex);
			}
		}
		return null;
	}

	/**
	 * Checks if a buffer is available for NonScience TMs
	 *
	 * @return If NonScience files are expected
	 */
	@Override
	public boolean nonScienceBufferAvailable() {
		// Unlike the raw interface, this does not depend on a request TC being set.
		return !nonscienceBufferFull;
	}

	/**
	 * Returns a NonScience Request TC from predefined settings
	 *
	 * @return The TC
	 */
	@Override
	public Tc getNonscienceRequestTc() {
		if (nonscienceRequestTcName != null) {
			try {
				return ptIf.getTc(this.nonscienceRequestTcName);
			} catch (final PacketToolIf.PacketToolException ex) {
				logger.log(Level.SEVERE, "Could not send Nonscience Request TC", ex);
			}
		}
		return null;
	}

	/**
	 * Checks if a buffer is available for Science TMs
	 *
	 * @return If Science files are expected
	 */
	@Override
	public boolean scienceBufferAvailable() {
		return !scienceBufferFull;
	}

	/**
	 * Returns a Science Request TC from predefined settings
	 *
	 * @return The TC
	 */
	@Override
	public Tc getScienceRequestTc() {
		if (scienceRequestTcName != null) {
			try {
				return ptIf.getTc(this.scienceRequestTcName);
			} catch (final PacketToolIf.PacketToolException ex) {
				logger.log(Level.SEVERE, "Could not send Science Request TC", ex);
			}
		}
		return null;
	}

	/**
	 * Sets the TC name for Non Science requests
	 *
	 * @param nonscienceRequestTcName The name in PT
	 */
	public void setNonscienceRequestTcName(final String nonscienceRequestTcName) {
		this.nonscienceRequestTcName = nonscienceRequestTcName;
	}

	/**
	 * Sets the TC name for Science requests
	 *
	 * @param scienceRequestTcName The name in PT
	 */
	public void setScienceRequestTcName(final String scienceRequestTcName) {
		this.scienceRequestTcName = scienceRequestTcName;
	}

	/**
	 * Sets the TC name for Start Cycle requests
	 *
	 * @param startCycleRequestTcName The name in PT
	 */
	public void setStartCycleRequestTcName(final String startCycleRequestTcName) {
		this.startCycleRequestTcName = startCycleRequestTcName;
	}

	@Override
	public void setDhpuMode(final DHPUMode mode) {
		try {
			// Writes the mode into the PT copy of the Start Cycle Request TC. The GUI is updated
			// even if this write fails.
			ptIf.setTcParameter(startCycleRequestTcName, "Packet Data.DHPU Mode", mode.value);
		} catch (final PacketToolIf.UnknownTcException ex) {
			logger.log(Level.SEVERE, "Invalid Start Cycle Request TC name", ex);
		} catch (final PacketToolIf.UnknownParameterException ex) {
			logger.log(Level.SEVERE, "Invalid DHPU Mode name", ex);
		}
		if (hasGui()) {
			gui.updateDhpuMode(mode);
		}
	}

	@Override
	public DHPUMode getDhpuMode() {
		// Falls back to the superclass value when PT cannot supply the mode.
		DHPUMode result = super.getDhpuMode();
		try {
			result = DHPUMode.
				getFromValue(ptIf.getTcParameter(startCycleRequestTcName, "Packet Data.DHPU Mode"));
		} catch (final PacketToolIf.PacketToolException ex) {
			logger.log(Level.SEVERE, "Could not get DHPU mode", ex);
		}
		return result;
	}
}
