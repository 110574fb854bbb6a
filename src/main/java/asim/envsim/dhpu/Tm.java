/*
 * Telemetry packet that relies on the static interpreter for its name and type text, so
 * interpreter must be set before any Tm is built. A name of "uninterpreted", or one starting with
 * "tm_err", marks the packet uninterpreted. The text form is fixed when the packet is built.
 */
package asim.envsim.dhpu;

import asim.envsim.common.DataPacket;

public class Tm extends DataPacket {
		
	public static TmInterpreter interpreter;
	private String string;
	private boolean uninterpreted = false;
	
	public Tm(byte[] data) {
		// With RawTmInterpreter, this name is "Monitored Housekeeping" or "unknown".
		this( data, interpreter.receive(data));
	}

	public Tm( byte[] data, String name) {
		super(data, name);
		StringBuilder sb = new StringBuilder(name);
		if (name.equals("uninterpreted")) {
			uninterpreted = true;
		}
		if (name.startsWith("tm_err")) {
			uninterpreted = true;
		}
		sb.append(" (type: ").
			append(interpreter.getTmType(this)).
			append(")");
		string = sb.toString();
	}
		
	public boolean isMonitoredHkTm() {
		return interpreter.isMonitoredHkTm(this);
	}
	
	@Override
	public String toString() {
		return string;
	}
		
	public boolean isUninterpreted() {
		return uninterpreted;
	}
}
