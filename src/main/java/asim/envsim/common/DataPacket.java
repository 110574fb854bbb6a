package asim.envsim.common;

/**
 *
 * Holds packet data and has a descriptive name.
 */
public class DataPacket {

    /**
     * The descriptive name of the packet
     */
    private final String name;
    /**
     * This is the byte array that represents the packet
     */
    protected byte[] data;

    /**
     * Creates a DataPacket from bytes.
     *
     * @param data the packet bytes
     * @param name the packet name
     */
    public DataPacket(byte[] data, String name) {
        // Keeps the caller's array itself, not a copy, so later changes on either side show
        // through getData and hex.
        this.data = data;
        this.name = name;
    }

    /**
     * Gets the packet data
     *
     * @return the packet data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Gets the ASIM packet identification as a hex string
     *
     * @return the ASIM packet identification
     */
    public String getPacketIdentification() {
        // Needs at least 4 bytes; bytes 2 and 3 give two lower-case hex digits each, so 0x12, 0xAB
        // gives "0x12ab".
        return String.format("0x%02x%02x", data[2], data[3]);
    }

    /**
     * Gets the descriptive name of the packet
     *
     * @return the descriptive name of the packet
     */
    public String getName() {
        return name;
    }
    
    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Converts the packet (or frame) to a hex string
     *
     * @return a hex string
     */
    public String hex() {
        StringBuilder string = new StringBuilder("0x");
        for (byte b : getData()) {
            // A single leading 0x is followed by each byte and a trailing space, so {1, 0xAB}
            // gives "0x01 ab ".
            string.append(String.format("%02x ", b));
        }
        return string.toString();
    }

    /**
     * gets the size of the packet
     *
     * @return size, number of bytes
     */
    public int size() {
        return data.length;
    }
}
