/*
 * Checks EDLF framing on its own: substitution and checksum of an encoded frame, decoding back to
 * the data, and the exceptions for a bad header, truncation, bad substitution, a short data field
 * and too much data.
 */
package asim.envsim.dhpu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;

public class EDLFFrameTest {

	@Test
	public void escapedBytesRoundTrip() throws Exception {
		byte[] data = new byte[]{0x02, 0x03, 0x10, 0x0A, 0x0D, 0x41};
		EDLFFrame frame = new EDLFFrame();
		frame.substituteData(data);
		// Each of the five control bytes becomes 0x10 and a letter, the length field 0x00 0x06
		// counts the six raw data bytes, and the checksum byte is the negated sum of 'M', 'M', the
		// length and the raw data.
		byte[] expected = new byte[]{0x02, 'M', 'M', 0x00, 0x06, 0x10, 'S', 0x10, 'E', 0x10, 'D', 0x10, 'L', 0x10, 'R',
			0x41, (byte) -('M' + 'M' + 6 + 0x02 + 0x03 + 0x10 + 0x0A + 0x0D + 0x41), 0x03};
		assertArrayEquals(expected, frame.getData());
		EDLFFrame received = new EDLFFrame(frame.getData());
		assertTrue(received.checkChecksum());
		assertEquals(6, received.getDataLength());
		assertArrayEquals(data, received.desubstitueData());
	}

	@Test
	public void badFramesAreRefused() throws Exception {
		try {
			new EDLFFrame(new byte[]{0x02, 'M', 'X', 0x00, 0x00, 0x00, 0x03});
			fail("bad header");
		} catch (EDLFFrame.InvalidFrameException ex) {
			// expected
		}
		try {
			new EDLFFrame(new byte[]{0x02, 'M'});
			fail("truncated");
		} catch (EDLFFrame.InvalidFrameException ex) {
			// expected
		}
		try {
			new EDLFFrame(new byte[]{0x02, 'M', 'M', 0x00, 0x01, 0x10, 'X', 0x00, 0x03}).desubstitueData();
			fail("bad substitution");
		} catch (EDLFFrame.InvalidSubstitutionException ex) {
			assertEquals('X', ex.getInvalidByte());
			// 'X' follows the 0x10 at index 5, so it sits at index 6 of the frame.
			assertEquals(6, ex.getInvalidIndex());
		}
		try {
			// The length field claims five data bytes, but only one is there.
			new EDLFFrame(new byte[]{0x02, 'M', 'M', 0x00, 0x05, 0x41, 0x03}).desubstitueData();
			fail("too short");
		} catch (EDLFFrame.InvalidFrameException ex) {
			// expected
		}
		try {
			new EDLFFrame(new byte[1501]);
			fail("too long");
		} catch (EDLFFrame.FrameOverrunException ex) {
			// expected
		}
		try {
			// The framing around the data takes seven bytes, so 1494 data bytes make a 1501-byte
			// frame, the length refused just above.
			new EDLFFrame().substituteData(new byte[1494]);
			fail("does not fit");
		} catch (EDLFFrame.FrameOverrunException ex) {
			// expected
		}
	}
}
