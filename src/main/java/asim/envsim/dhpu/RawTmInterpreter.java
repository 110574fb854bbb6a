/*
 * Classifies raw telemetry bytes directly: receive names a packet "Monitored Housekeeping" when
 * its first and fourth bytes match one of two source/type pairs, else "unknown". getTmType shows
 * the fourth byte in hex, and the bypass methods report fixed values.
 */
package asim.envsim.dhpu;

public class RawTmInterpreter extends TmInterpreter {

	private boolean isMonitoredHkTm(byte[] data) {
		// Arrays too short to hold the type byte at index 3 never match.
		if (data.length < 4) {
			return false;
		}
		byte tmType = data[3];
		byte source = data[0];
		// Bytes are signed, so -128 is 0x80 and -127 is 0x81; source 0x80 must pair with type 17
		// and source 0x81 with type 18.
		return ((source == -128 && tmType == 17)
				|| (source == -127 && tmType ==18));
	}
	
	@Override
	public String receive(byte[] data) {
		if (isMonitoredHkTm(data)) {
			return "Monitored Housekeeping";
		}
		return "unknown";
	}

	/* (non-Javadoc)
	 * @see asim.envsim.dhpu.TmInterpreter#isMonitoredHkTm(asim.envsim.dhpu.Tm)
	 */
	@Override
	public boolean isMonitoredHkTm(Tm tm) {
		return isMonitoredHkTm(tm.getData());
	}

	/* (non-Javadoc)
	 * @see asim.envsim.dhpu.TmInterpreter#getTmType(asim.envsim.dhpu.Tm)
	 */
	@Override
	public String getTmType(Tm tm) {
		// Expects at least four bytes; a negative byte such as -1 prints as 0xff because %02x
		// formats a byte as unsigned.
		return String.format("0x%02x", tm.getData()[3]);
	}

	/* (non-Javadoc)
	 * @see asim.envsim.dhpu.TmInterpreter#setBypassPt(boolean)
	 */
	@Override
	public void setBypassPt(boolean bypassPt) {
	}

	/* (non-Javadoc)
	 * @see asim.envsim.dhpu.TmInterpreter#isBypassPt()
	 */
	@Override
	public boolean isBypassPt() {
		return true;
	}

	/* (non-Javadoc)
	 * @see asim.envsim.dhpu.TmInterpreter#isNotPtInterpreted(asim.envsim.dhpu.Tm)
	 */
	@Override
	public boolean isNotPtInterpreted(Tm tm) {
		return false;
	}
	
}
