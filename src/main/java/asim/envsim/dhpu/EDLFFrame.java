package asim.envsim.dhpu;

import asim.envsim.common.DataPacket;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class implements an EDLF frame that can hold more than one packet and
 * handles the substitution of ESC characters. Instantiate this class as a
 * container or use it as a data converter.
 *
 *
 */
public class EDLFFrame extends DataPacket {

	/**
	 * The EDLF frame is malformed.
	 */
	public static class InvalidFrameException extends Exception {

		public InvalidFrameException(Throwable cause) {
			super("Invalid EDLF frame", cause);
		}

		public InvalidFrameException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static class FrameOverrunException extends InvalidFrameException {

		public FrameOverrunException(Throwable cause) {
			super("EDLF frame overrun", cause);
		}

	}

	/**
	 * No data byte substitution matched the retrieved data byte.
	 */
	public static class InvalidSubstitutionException extends InvalidFrameException {

		private final byte mInvalidByte;
		private final int mInvalidIndex;

		public InvalidSubstitutionException(byte b, int ix) {
			super("Invalid EDLF byte substitution", null);
			mInvalidByte = b;
			mInvalidIndex = ix;
		}

		public byte getInvalidByte() {
			return mInvalidByte;
		}

		public int getInvalidIndex() {
			return mInvalidIndex;
		}
	}

	/**
	 * Creates a new, empty EDLF frame. Allocates 1500 bytes.
	 *
	 * <ul>
	 * <li>Header: 0x02 'M' 'M'
	 * <li>Length MSB: 0x00
	 * <li>Length LSB: 0x00
	 * <li>Checksum of the header bytes
	 * <li>ETX Byte: 0x03
	 * </ul>
	 */
	public EDLFFrame() {
		// Empty frame checksum example: 'M' + 'M' = 77 + 77 = 154, and -154 as a byte is 0x66, so
		// 154 + 102 = 256 sums to 0 modulo 256.
		super(new byte[1500], null);
		// Header
		data[0] = 0x02;
		data[1] = 'M';
		data[2] = 'M';
		// Length
		data[3] = 0x00;
		data[4] = 0x00;
		// Checksum
		data[5] = (byte) -(data[1] + data[2]);
		// Stop
		data[6] = 0x03;
	}

	/**
	 * Constructor which copies the input byte array into EDLF frame, only correct
	 * EDLF framing is allowed.
	 *
	 * @param rawData Frame data
	 *
	 * @throws asim.envsim.dhpu.EDLFFrame.FrameOverrunException
	 * @throws InvalidFrameException
	 */
	public EDLFFrame(byte[] rawData) throws FrameOverrunException, InvalidFrameException {
		super(rawData, "");

		if (rawData.length > 1500) {
			// There cannot be more than 1500 bytes in the EDLF frame
			throw new FrameOverrunException(null);
		}

		// The header is checked on index 0 to 2, so a shorter array has no valid header.
		if (rawData.length < 3 || rawData[0] != 0x02 || rawData[1] != 'M' || rawData[2] != 'M') {
			throw new InvalidFrameException("Invalid EDLF frame header", null);
		}
	}

	/**
	 * Inserts a data byte into the EDLF frame. Data substitution is done here.
	 * <code>ix</code> is incremented for every byte written.
	 *
	 * @param data Byte to insert
	 * @param ix Object containing the current index in the data array
	 *
	 * @throws asim.envsim.dhpu.EDLFFrame.FrameOverrunException
	 */
	private void substituteAndInsert(byte data, AtomicInteger ix) throws FrameOverrunException {
		try {
			// Each of the five control bytes becomes two bytes: 0x10 followed by a letter. In the
			// 1500-byte buffer this allows 745 payload bytes when every byte is escaped (3 + 4 +
			// 2*745 + 2 + 1 = 1500), and 1493 when none are.
			switch (data) {
				case 0x02:
					this.data[ix.getAndIncrement()] = 0x10;
					this.data[ix.getAndIncrement()] = 'S';
					break;
				case 0x03:
					this.data[ix.getAndIncrement()] = 0x10;
					this.data[ix.getAndIncrement()] = 'E';
					break;
				case 0x10:
					this.data[ix.getAndIncrement()] = 0x10;
					this.data[ix.getAndIncrement()] = 'D';
					break;
				case 0x0A:
					this.data[ix.getAndIncrement()] = 0x10;
					this.data[ix.getAndIncrement()] = 'L';
					break;
				case 0x0D:
					this.data[ix.getAndIncrement()] = 0x10;
					this.data[ix.getAndIncrement()] = 'R';
					break;
				default:
					this.data[ix.getAndIncrement()] = data;
					break;
			}
		} catch (IndexOutOfBoundsException ex) {
			throw new FrameOverrunException(ex);
		}
	}

	/**
	 * Inserts and substitutes data into the EDLF frame. <code>destIx</code> will
	 * increment as data is copied into the EDLF frame. The last index is used to
	 * close the byte substitution. An overtaking "last index" stops the addition.
	 * Updates the length. Updates the checksum.
	 *
	 * @param data Data to substitute
	 *
	 * @throws asim.envsim.dhpu.EDLFFrame.FrameOverrunException
	 */
	public void substituteData(byte[] data) throws FrameOverrunException {
		// Byte arithmetic wraps modulo 256, which is what the checksum relies on.
		byte sum = (byte) (this.data[1] + this.data[2]); // Header bytes
		AtomicInteger destIx = new AtomicInteger(3);

		// Add the length of the data to the checksum
		byte lengthMSB = (byte) (data.length >> 8);
		byte lengthLSB = (byte) data.length;
		sum += lengthMSB;
		sum += lengthLSB;

		// Add the length of the data to the EDLF frame
		substituteAndInsert(lengthMSB, destIx);
		substituteAndInsert(lengthLSB, destIx);

		// Copy the data into the EDLF frame
		for (byte b : data) {
			substituteAndInsert(b, destIx);
			sum += b;
		}

		// Add the checksum and the stop byte to the EDLF frame
		substituteAndInsert((byte) -sum, destIx);
		// The stop byte is written directly, outside substituteAndInsert's catch, so the bound
		// must be checked here.
		if (destIx.get() >= this.data.length) {
			throw new FrameOverrunException(null);
		}

		// Unescaped, so it is the first 0x03 after the header. Old bytes beyond it are not
		// cleared; getData ignores them.
		this.data[destIx.get()] = 0x03;
	}

	/**
	 * Retrieve and desubstitutes a byte of data from this object. Will increment
	 * the index.
	 *
	 * @param ix Object holding the current index in the data array
	 * @return Data byte
	 *
	 * @throws asim.envsim.dhpu.EDLFFrame.InvalidSubstitutionException Received a
	 * byte substitution that was not recognised
	 * @throws asim.envsim.dhpu.EDLFFrame.InvalidFrameException Encountered an array
	 * out of bound exception
	 */
	private byte getDataByte(AtomicInteger ix) throws EDLFFrame.InvalidSubstitutionException, InvalidFrameException {
		byte result = 0;

		try {
			// Retrieve the data
			result = data[ix.getAndIncrement()];
			// 0x10 starts a two-byte escape. The error index points at the letter that was not
			// recognised.
			if (result == 0x10) {
				// Handle substitution
				byte substitute = data[ix.getAndIncrement()];
				switch (substitute) {
					case 'S':
						result = 0x02;
						break;
					case 'E':
						result = 0x03;
						break;
					case 'D':
						result = 0x10;
						break;
					case 'L':
						result = 0xA;
						break;
					case 'R':
						result = 0xD;
						break;
					default:
						throw new InvalidSubstitutionException(substitute, ix.get() - 1);
				}
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new InvalidFrameException("Frame too short: " + ix, ex);
		}

		return result;
	}

	/**
	 * Reads the data length of this frame.
	 * 
	 * @param ix Reset to the start of the length field and left just after it.
	 * 
	 * @return Data length
	 * 
	 * @throws EDLFFrame.InvalidSubstitutionException
	 * @throws InvalidFrameException 
	 */
	private int getDataLength(AtomicInteger ix) throws EDLFFrame.InvalidSubstitutionException, InvalidFrameException {
		// The caller's start index is ignored; the length field always starts at index 3.
		ix.set(3);
		int msb = getDataByte(ix);
		int lsb = getDataByte(ix);

		// Format result
		if (msb < 0) {
			msb += 256;
		}
		if (lsb < 0) {
			lsb += 256;
		}
		return msb * 256 + lsb;
	}
	
	/**
	 * Calculates data length without altering the index. Returns packet length for
	 * the data array.
	 *
	 * @return Data length
	 *
	 * @throws asim.envsim.dhpu.EDLFFrame.InvalidSubstitutionException Received a
	 * byte substitution that was not recognised
	 * @throws asim.envsim.dhpu.EDLFFrame.InvalidFrameException Encountered an array
	 * out of bound exception
	 */
	public int getDataLength() throws EDLFFrame.InvalidSubstitutionException, InvalidFrameException {
		AtomicInteger ix = new AtomicInteger(3);
		return getDataLength(ix);
	}
	
	/**
	 * Returns data bytes without byte substitution. Returns in packet length.
	 *
	 * @return Data bytes
	 *
	 * @throws asim.envsim.dhpu.EDLFFrame.InvalidSubstitutionException Received a
	 * byte substitution that was not recognised
	 * @throws asim.envsim.dhpu.EDLFFrame.InvalidFrameException Encountered an array
	 * out of bound exception
	 */
	public byte[] desubstitueData() throws EDLFFrame.InvalidSubstitutionException, InvalidFrameException {
		AtomicInteger ix = new AtomicInteger(3);
		int dataLength = getDataLength(ix);
		// The length is read from the frame and not bounded by the buffer; reading past its end
		// raises InvalidFrameException.
		byte[] result = new byte[dataLength];
		
		// Retrieve the data
		for (int i = 0; i < dataLength; i++) {
			result[i] = getDataByte(ix);
		}

		return result;
	}

	@Override
	public byte[] getData() {
		// NB: This method does not do byte substitution, but rather returns EDLF data

		// Do a stop byte search
		int size = 0;
		// The count includes the stop byte. Without any 0x03 the whole buffer is returned.
		for (byte b : data) {
			size++;
			if (b == 0x03) {
				break;
			}
		}

		byte[] result = new byte[size];
		System.arraycopy(data, 0, result, 0, size);

		return result;
	}

	/**
	 * Checks the checksum of this EDLF frame by summing the two 'M' header bytes,
	 * length, data and checksum bytes after byte desubstitution. Checksum test is
	 * passed if the sum of these bytes is zero.
	 *
	 * @return True if the checksum of this EDLF frame is valid; false otherwise
	 *
	 * @throws asim.envsim.dhpu.EDLFFrame.InvalidSubstitutionException Received a
	 * byte substitution that was not recognised
	 * @throws asim.envsim.dhpu.EDLFFrame.InvalidFrameException Encountered an array
	 * out of bound exception
	 */
	public boolean checkChecksum() throws EDLFFrame.InvalidSubstitutionException, InvalidFrameException {
		// Index 1 skips STX only. dataLength + 5 covers two 'M' bytes, two length bytes, the data
		// and the checksum byte, each after desubstitution.
		AtomicInteger ix = new AtomicInteger(1); // Skip only the STX byte
		// Uses its own index, so ix here stays at 1.
		int dataLength = getDataLength();
		byte sum = 0;

		// Retrieve the header bytes, the length bytes, the data bytes and the checksum byte
		for (int i = 0; i < dataLength + 5; i++) {
			sum += getDataByte(ix);
		}

		return (sum == 0);
	}
}
