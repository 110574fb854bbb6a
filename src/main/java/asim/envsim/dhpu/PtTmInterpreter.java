package asim.envsim.dhpu;

import java.util.logging.Level;
import java.util.logging.Logger;

import ptbridge.PacketTool;

/**
 * An interpreter for TC/TM using PT
 */
public class PtTmInterpreter extends TmInterpreter {

	private final PacketToolIf ptif;

	private int undecodedTmNr;
	private boolean bypassPt;

	/**
	 * Constructor
	 *
	 * @param ptif the PT interface
	 * @param parentLogger Parent logger for the interpreter
	 */
	public PtTmInterpreter(final PacketToolIf ptif, final Logger parentLogger) {
		logger = Logger.getLogger(parentLogger.getName() + ".TmInterpreter");
		this.ptif = ptif;
		// Counts undecoded TMs over the interpreter's lifetime, so the first one is named
		// "tm_err_1".
		this.undecodedTmNr = 0;
		bypassPt = false;
	}

	/**
	 * Receives data from the DHPU and returns the PT name of the TM/packet
	 * name.
	 *
	 * @param data The packet data
	 * @return The name of the packet, "uninterpreted" if PT was bypassed, or
	 * "tm_err_" followed by a counter if PT could not decode it
	 */
	@Override
	public synchronized String receive(final byte[] data) {
		String tmid = "";
		// Byte 3 is read only when bypassPt is set, so bypass mode requires at least 4 bytes. In
		// bypass mode, types 17 and 18 skip PT entirely.
		if (!(bypassPt && ((data[3] == 17) || (data[3] == 18)))) {
			this.ptif.receive(data);
			// The method is synchronized so that another receive cannot interleave between handing
			// data to PT and waiting for its decoded name.
			tmid = PacketTool.Wait_For_TM(0.0001F);
			if (tmid.equals("")) {
				undecodedTmNr++;
				tmid = "tm_err_" + undecodedTmNr;
			}
		} else {
			tmid = "uninterpreted";
		}
		logger.log(Level.INFO, "Recieved {0}", tmid);
		return tmid;
	}

	/**
	 * If {@code bypassPt} is set to true, TMs of type 17 and 18 are not
	 * interpreted by PT.
	 *
	 * If {@code bypassPt} is set to false all DHPU TMs will go through
	 * PT interpretation step
	 *
	 * @param bypassPt Boolean on wether or not to bypass PT
	 */
	@Override
	public void setBypassPt(final boolean bypassPt) {
		this.bypassPt = bypassPt;
	}

	@Override
	public boolean isBypassPt() {
		return bypassPt;
	}

	@Override
	public boolean isMonitoredHkTm(final Tm tm) {
		// Packets shorter than 4 bytes cannot carry a TM type and are never treated as monitored.
		if (tm.getData().length < 4) {
			return false;
		}
		final byte tmType = tm.getData()[3];
		final byte source = tm.getData()[0];
		logger.log(Level.FINE, "Source {1}; TM Type {0}", new String[]{String.valueOf(tmType),
			String.valueOf(source)});
		// Byte 0 is the source and byte 3 the type. Only source 128 with type 17, or source 129
		// with type 18, is monitored.
		return ((source == (byte) 128)
			&& (tmType == 17))
			|| ((source == (byte) 129)
			&& (tmType == 18));
	}

	@Override
	public String getTmType(final Tm tm) {
		String tmType = "unknown";
		if (isNotPtInterpreted(tm)) {
			if (tm.getData().length >= 4) {
				// A raw type is byte 3 as a signed decimal. It stays "unknown" if fewer than 4
				// bytes are present.
				tmType = String.valueOf(tm.getData()[3]);
			}
		} else {
			tmType = PacketTool.Get_TM_Value(
				tm.getName(), "TM.Private Header.Packet Identification.TM Type.");
		}
		logger.log(Level.FINE, "TM Type {0}", tmType);
		return tmType;
	}

	@Override
	public boolean isNotPtInterpreted(final Tm tm) {
		return tm.isUninterpreted();
	}
}
