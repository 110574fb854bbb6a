package asim.envsim.dhpu;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utils for PacketTool interpretation
 */
public class PacketToolUtils {

	/**
	 * Utility method for getting the packet identification from a PACKET.
	 *
	 * @param pt The packet tool
	 * @param tc The packet
	 * @return The packet identification
	 * @deprecated Use {@link Tc#getPacketIdentification()}
	 * @throws PacketToolIf.PacketToolException When data cannot be read from PT
	 */
	@Deprecated
	public static String getPacketIdentification(final PacketToolIf pt, final Tc tc)
	throws PacketToolIf.PacketToolException {
		return tc.getPacketIdentification();
	}

	/**
	 * Utility method for getting the TC header from a TM packet.
	 *
	 * @param pt The packet tool
	 * @param tm The packet
	 * @return The TC header
	 * @throws PacketToolIf.PacketToolException When data cannot be read from PT
	 */
	public static String getTcHeader(final PacketToolIf pt, final Tm tm)
	throws PacketToolIf.PacketToolException {
		// The returned value is discarded. The call only throws if the TM or the parameter is
		// unknown to PT.
		pt.getTmParameter(tm, "Packet Data.TC Header.Class.Packet Type");
		final byte[] data = tm.getData();
		// Bytes 6 and 7 are formatted as unsigned hex, for example 0x12 and (byte) 0xab give
		// "0x12ab".
		return String.format("0x%02x%02x", data[6], data[7]);
	}

	/**
	 * Interprets the ASCII representation of an CCSDS octet string
	 *
	 * @param octetString The string representation
	 * @return The actual data
	 */
	public static byte[] interpretOctetString(final String octetString) {
		// Matches only an even-length run of hex digits directly between '[' and ']'. Only the
		// first such group is used.
		final Pattern pattern = Pattern.compile("(?<=\\[)(\\p{XDigit}{2})*(?=])");
		final Matcher matcher = pattern.matcher(octetString);
		if (matcher.find()) {
			final byte[] result = new byte[matcher.group().length() / 2];
			for (int i = 0; i < matcher.group().length(); i = i + 2) {
				// "ff" is decoded as 0x0ff = 255, and byteValue gives -1. The extra leading zero
				// does not change the value.
				result[i / 2] = Short.decode("0x0" + matcher.group().substring(i, i + 2)).byteValue();
			}
			return result;
		}
		// An empty string is returned as an empty array, as is any string without a bracketed
		// even-length hex run. "[]" also gives an empty array.
		return new byte[0];
	}

	/**
	 * Generates the ASCII representation of an CCSDS octet string
	 *
	 * @param data The byte array representation
	 * @return The ASCII representation
	 */
	public static String generateOctetString(final byte[] data) {
		final StringBuilder dataBuilder = new StringBuilder();
		// This is the inverse of interpretOctetString, for example {10, -1} gives "0x[0aff]" and
		// an empty array gives "0x[]".
		dataBuilder.append("0x[");
		for (final byte b : data) {
			dataBuilder.append(String.format("%02x", b));
		}
		dataBuilder.append("]");
		return dataBuilder.toString();
	}
}
