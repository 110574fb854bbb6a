/*
 * Telecommand packet whose text form is built once: the name, then the fourth byte as an unsigned
 * type number, then every byte in hex.
 */
package asim.envsim.dhpu;

import asim.envsim.common.DataPacket;

public class Tc extends DataPacket {
		
	String string;
	
	public Tc( byte[] data, String name) {
		super(data, name);
		StringBuilder sb = new StringBuilder(name);
		// Adding 256 to a negative byte gives its unsigned value; for example, -2 becomes 254.
		sb.append(" (type: ").append(data[3] + (data[3] < 0 ? 256 : 0)).append(") " );
		for (byte b:data) {
			sb.append(String.format("0x%02x ", b));
		}
		string = sb.toString();
	}

	Tc (Tc that) {
		this(that.getData(), that.getName());
	}
	
	@Override
	public String toString() {
		return string;
	}
	
}
