package ptbridge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the packet descriptions of the outside packet tool, which cannot be had here. It
 * reads the plain description files of stubs/pt, names packets by their match rules, encodes field
 * values into bytes and decodes bytes into field values. A value is an unsigned decimal integer,
 * or for an octet string field ("*" length) the text 0x[0aff...].
 */
public class PacketCodec {

	private static final Pattern OCTETS = Pattern.compile("0x\\[((?:\\p{XDigit}{2})*)\\]");

	/**
	 * A field of a packet: bits from offset, length bits, or to the end when length is -1.
	 */
	private static class Field {

		final int offset;
		final int length;
		final String name;

		Field(int offset, int length, String name) {
			this.offset = offset;
			this.length = length;
			this.name = name;
		}
	}

	/**
	 * A TC or TM description: its fields, the values that name it and the default values.
	 */
	private static class Description {

		final boolean tc;
		final List<Field> fields = new ArrayList<Field>();
		final Map<String, String> rules = new LinkedHashMap<String, String>();
		final Map<String, String> defaults = new LinkedHashMap<String, String>();

		Description(boolean tc) {
			this.tc = tc;
		}

		Field field(String name) {
			for (Field f : fields) {
				if (f.name.equals(name)) {
					return f;
				}
			}
			return null;
		}
	}

	private final Map<String, Description> descriptions = new LinkedHashMap<String, Description>();

	/**
	 * Reads the lines of a description file, without comments and with white space folded.
	 */
	private static List<String> lines(String path) throws IOException {
		List<String> result = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get(path))) {
			int comment = line.indexOf('#');
			if (comment >= 0) {
				line = line.substring(0, comment);
			}
			line = line.trim().replaceAll("\\s+", " ");
			if (!line.isEmpty()) {
				result.add(line);
			}
		}
		return result;
	}

	/**
	 * Loads a TC or TM structure description.
	 *
	 * @return 0, or non-zero when the file cannot be read or parsed
	 */
	public int load(String path) {
		try {
			Description current = null;
			for (String line : lines(path)) {
				String[] words = line.split(" ", 3);
				if (words.length == 2 && (words[0].equals("TC") || words[0].equals("TM"))) {
					current = new Description(words[0].equals("TC"));
					descriptions.put(words[1], current);
				} else if (current == null || words.length < 3) {
					return 2;
				} else if (words[0].equals("=")) {
					String rule = line.substring(2);
					String field = rule.substring(0, rule.lastIndexOf(' '));
					current.rules.put(field, normalize(current.field(field), rule.substring(field.length() + 1)));
				} else {
					int length = words[1].equals("*") ? -1 : Integer.parseInt(words[1]);
					current.fields.add(new Field(Integer.parseInt(words[0]), length, words[2]));
				}
			}
			return 0;
		} catch (IOException | RuntimeException ex) {
			return 1;
		}
	}

	/**
	 * Loads default TC values, lines of "TC NAME FIELD NAME = VALUE".
	 *
	 * @return 0, or non-zero when the file cannot be read or names an unknown TC or field
	 */
	public int loadValues(String path) {
		try {
			for (String line : lines(path)) {
				int is = line.indexOf(" = ");
				String[] names = line.substring(0, is).split(" ", 2);
				Description tc = descriptions.get(names[0]);
				tc.defaults.put(names[1], normalize(tc.field(names[1]), line.substring(is + 3)));
			}
			return 0;
		} catch (IOException | RuntimeException ex) {
			return 1;
		}
	}

	/**
	 * The value in the form Get_..._Value gives it.
	 *
	 * @throws IllegalArgumentException when the value does not fit the field
	 */
	private static String normalize(Field field, String value) {
		if (field.length < 0) {
			Matcher m = OCTETS.matcher(value.trim());
			if (!m.matches()) {
				throw new IllegalArgumentException("Not an octet string: " + value);
			}
			return value.trim().toLowerCase();
		}
		long v = Long.decode(value.trim());
		if (v < 0 || v >= (1L << field.length)) {
			throw new IllegalArgumentException(value + " does not fit in " + field.length + " bits");
		}
		return Long.toString(v);
	}

	/**
	 * Checks and normalizes a value for a field of a packet.
	 *
	 * @return the value as it is kept, or null for an unknown packet or field, or a value that
	 * does not fit
	 */
	public String value(String packet, String field, String value) {
		Description d = descriptions.get(packet);
		Field f = d == null ? null : d.field(field);
		try {
			return f == null ? null : normalize(f, value);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/**
	 * @return the names of the loaded TCs, in file order
	 */
	public List<String> tcNames() {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, Description> e : descriptions.entrySet()) {
			if (e.getValue().tc) {
				result.add(e.getKey());
			}
		}
		return result;
	}

	/**
	 * The values a new packet starts with: zero, then the match rules, then the default values.
	 *
	 * @return the values by field name, or null for an unknown packet
	 */
	public Map<String, String> initialValues(String packet) {
		Description d = descriptions.get(packet);
		if (d == null) {
			return null;
		}
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Field f : d.fields) {
			result.put(f.name, f.length < 0 ? "0x[]" : "0");
		}
		result.putAll(d.rules);
		result.putAll(d.defaults);
		return result;
	}

	private static byte[] octets(String value) {
		Matcher m = OCTETS.matcher(value);
		m.matches();
		String hex = m.group(1);
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	private static long get(byte[] data, int offset, int length) {
		long result = 0;
		for (int bit = offset; bit < offset + length; bit++) {
			result = (result << 1) | ((data[bit / 8] >> (7 - bit % 8)) & 1);
		}
		return result;
	}

	private static void put(byte[] data, int offset, int length, long value) {
		for (int i = 0; i < length; i++) {
			int bit = offset + i;
			if (((value >> (length - 1 - i)) & 1) != 0) {
				data[bit / 8] |= 0x80 >> (bit % 8);
			}
		}
	}

	/**
	 * Encodes a packet: its initial values overlaid with the given ones.
	 *
	 * @return the packet bytes, or null for an unknown packet
	 */
	public byte[] encode(String packet, Map<String, String> values) {
		Map<String, String> all = initialValues(packet);
		if (all == null) {
			return null;
		}
		all.putAll(values);
		Description d = descriptions.get(packet);
		int bits = 0;
		for (Field f : d.fields) {
			int length = f.length < 0 ? 8 * octets(all.get(f.name)).length : f.length;
			bits = Math.max(bits, f.offset + length);
		}
		byte[] data = new byte[(bits + 7) / 8];
		for (Field f : d.fields) {
			if (f.length < 0) {
				byte[] octets = octets(all.get(f.name));
				System.arraycopy(octets, 0, data, f.offset / 8, octets.length);
			} else {
				put(data, f.offset, f.length, Long.parseLong(all.get(f.name)));
			}
		}
		return data;
	}

	/**
	 * Names a packet: the first TC or TM description, in file order, whose fixed fields fit in the
	 * data and whose match rules all hold.
	 *
	 * @return the name, or null when no description matches
	 */
	public String name(byte[] data, boolean tc) {
		for (Map.Entry<String, Description> e : descriptions.entrySet()) {
			Description d = e.getValue();
			boolean match = d.tc == tc;
			for (Field f : d.fields) {
				match = match && f.offset + Math.max(f.length, 0) <= 8 * data.length;
			}
			for (Map.Entry<String, String> rule : d.rules.entrySet()) {
				Field f = d.field(rule.getKey());
				match = match && get(data, f.offset, f.length) == Long.parseLong(rule.getValue());
			}
			if (match) {
				return e.getKey();
			}
		}
		return null;
	}

	/**
	 * Decodes a packet named by {@link #name}.
	 *
	 * @return the values by field name
	 */
	public Map<String, String> decode(String packet, byte[] data) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Field f : descriptions.get(packet).fields) {
			if (f.length < 0) {
				StringBuilder octets = new StringBuilder("0x[");
				for (int i = f.offset / 8; i < data.length; i++) {
					octets.append(Character.forDigit((data[i] >> 4) & 0xF, 16)).append(Character.forDigit(data[i] & 0xF, 16));
				}
				result.put(f.name, octets.append("]").toString());
			} else {
				result.put(f.name, Long.toString(get(data, f.offset, f.length)));
			}
		}
		return result;
	}
}
