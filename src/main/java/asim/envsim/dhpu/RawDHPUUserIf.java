package asim.envsim.dhpu;

import asim.envsim.common.DataPacket;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for an Interface with DHPU. The Raw DHPU Interface does not have any
 * knowledge of the TM/TC packet formats.
 */
public class RawDHPUUserIf extends DHPUUserInterface implements DHPUServicesInterface {

	Tc startCycleRequestTc;
	/**
	 * The null defaults leave the Nonscience and Science requests inhibited and their buffers
	 * reported as unavailable.
	 */
	Tc nonscienceRequestTc = null;
	Tc scienceRequestTc = null;
	private DHPUMode dhpuMode;

	/**
	 * Constructor. Creates the default Start Cycle Request TC
	 *
	 * @param tmpFolder The temporary folder to save files
	 * @param logger The logger
	 */
	public RawDHPUUserIf(final File tmpFolder, final Logger logger) {
		super(tmpFolder, logger);
		// This is a fixed 20-byte default TC. Byte 7 is overwritten by setDhpuMode.
		startCycleRequestTc =
			new Tc(new byte[]{-95, -128, -128, 16, 0, 10, 0, 1, 0, 0, 0, 1, 7, -35, 0, 23, 1, 10, -41,
				-37}, "StartCycleRequestTC");
	}

	@Override
	public void setDhpuProtocolSimulation(final DHPUProtocolCycle sim) {
		protocolSimulation = sim;
	}

	@Override
	public boolean isStartCycleRequestTcInhibited() {
		return startCycleRequestTc == null;
	}

	@Override
	public boolean isNonscienceRequestTcInhibited() {
		return nonscienceRequestTc == null;
	}

	@Override
	public boolean isScienceRequestTcInhibited() {
		return scienceRequestTc == null;
	}

	/**
	 * Returns a Start Cycle Request TC from predefined settings
	 *
	 * @return The TC
	 */
	@Override
	public Tc getStartCycleRequestTc() {
		return startCycleRequestTc;
	}

	/**
	 * Checks if a Normal TC is pending
	 */
	@Override
	public boolean normalTcAvailable() {
		logger.log(Level.FINE, "Normal TCs available: {0}", normalTc.size());
		return !normalTc.isEmpty();
	}

	/**
	 * Returns a Normal TC from predefined settings
	 *
	 * Requires prior call to {@link #normalTcAvailable}
	 *
	 * @return The TC
	 */
	@Override
	public Tc getNextNormalTc() {
		// poll returns null on an empty queue. The GUI is refreshed only when a TC was actually
		// removed.
		final Tc result = normalTc.poll();
		if ((gui != null) && (result != null)) {
			gui.updatePendingTcs();
		}
		return result;
	}

	/**
	 * Checks if a buffer is available for NonScience TMs
	 *
	 * @return If NonScience files are expected
	 */
	@Override
	public boolean nonScienceBufferAvailable() {
		// A buffer counts as available only if it is not full and a request TC is set.
		return !nonscienceBufferFull && (nonscienceRequestTc != null);
	}

	/**
	 * Returns a Nonscience Request TC for the emulator side
	 *
	 * @return The TC or null if not available
	 */
	@Override
	public Tc getNonscienceRequestTc() {
		return nonscienceRequestTc;
	}

	/**
	 * Checks if a buffer is available for Science TMs
	 *
	 * @return If Science files are expected
	 */
	@Override
	public boolean scienceBufferAvailable() {
		return !scienceBufferFull && (scienceRequestTc != null);
	}

	/**
	 * Returns a Science Request TC for the emulator side
	 *
	 * @return The TC or null if not available
	 */
	@Override
	public Tc getScienceRequestTc() {
		return scienceRequestTc;
	}

	/**
	 * Generates an event on a TM to be logged
	 *
	 * @param tm The TM
	 */
	private void generateTmEvent(final Tm tm) {
		// latestTm is set before raising the event so that handlers can read it. Handler errors
		// are logged, not thrown.
		latestTm = tm;
		try {
			getTmEvent().raise();
		} catch (final Exception ex) {
			logger.log(Level.WARNING, "TM Event Error", ex);
		}
	}

	/**
	 * Whenever a Monitor HK TM has been received from the DHPU
	 *
	 * @param tm The TM received
	 */
	@Override
	public void receivedMonitoredHkTm(final Tm tm) {
		monitoredHkTm.add(tm);
		generateTmEvent(tm);
		if (gui != null) {
			gui.updateMonitoredHKTm();
		}
	}

	/**
	 * Whenever a TM cannot be processed any further
	 *
	 * @param tm The TM received
	 */
	@Override
	public void discardTm(final Tm tm) {
		discardedTm.add(tm);
		generateTmEvent(tm);
		if (gui != null) {
			gui.updateDiscardedTm();
		}
	}

	/**
	 * Whenever a Nonscience file have been received from the DHPU
	 *
	 * @param tm The nonscience TM
	 */
	@Override
	public void receivedNonscienceTm(final Tm tm) throws Exception {
		nonscienceTm.add(tm);
		generateTmEvent(tm);
		if (gui != null) {
			gui.updateNonscienceTm();
		}
	}

	/**
	 * Whenever a Science file have been received from the DHPU
	 *
	 * @param tm The TM
	 */
	@Override
	public void receivedScienceTm(final Tm tm) throws Exception {
		scienceTm.add(tm);
		generateTmEvent(tm);
		if (gui != null) {
			gui.updateScienceTm();
		}
	}

	/**
	 * Whenever invalid science EDLF files have been received from the DHPU
	 *
	 * @param frame The TM
	 */
	@Override
	public void receivedInvalidEDLF(final DataPacket frame) {
		// Unlike the TM receivers, this raises no TM event.
		invalidEdlf.add(frame);
		if (gui != null) {
			gui.updateInvalidEDLF();
		}
	}

	/**
	 * Sets the DHPU mode and writes it into the Start Cycle Request TC
	 *
	 * @param mode The DHPU mode
	 */
	@Override
	public void setDhpuMode(final DHPUMode mode) {
		dhpuMode = mode;
		// The mode value is parsed as a decimal and truncated to a byte, for example "3" gives 3
		// and "200" gives -56.
		startCycleRequestTc.getData()[7] = Integer.valueOf(dhpuMode.value).byteValue();
		// A Tc builds its text once, so the TC is rebuilt to show the new byte.
		startCycleRequestTc = new Tc(startCycleRequestTc);
		if (hasGui()) {
			gui.updateDhpuMode(mode);
		}
	}

	@Override
	public DHPUMode getDhpuMode() {
		// Returns null until setDhpuMode has been called.
		return dhpuMode;
	}

	@Override
	public boolean isAutomaticTcLength() {
		return automaticTcLength;
	}
}
