/*
 * Checks the bit strings: fields that cross byte boundaries, windows referring into other windows
 * and their bounds, assignment and parsing of bit text with their errors, the display formats, and
 * the full text of nested structures.
 */
package common.bitstring;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;

public class BitStringTest {

    @Test
    public void fieldsAcrossByteBoundaries() throws Exception {
        RealBitString real = new RealBitString(24, RealBitString.InitValue.ZERO);
        // Bits count from the most significant bit of byte 0, so bits 4 to 15 take the low half of
        // byte 0 and all of byte 1.
        real.set(4, 12, 0xABC);
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC, 0x00}, real.getData());
        assertEquals(0xABC, real.get(4, 12));
        // Bits 15 and 16 become 1: byte 1 goes from 0xBC to 0xBD and byte 2 to 0x80, which read
        // together give 0xBD80.
        real.set(15, 2, 3);
        assertEquals(0xBD80, real.get(8, 16));
        assertEquals(true, real.getBit(16));
    }

    @Test
    public void windowsOfWindows() throws Exception {
        RealBitString real = new RealBitString(24, RealBitString.InitValue.ZERO);
        ReferredBitString middle = new ReferredBitString(real, 8, 16);
        // inner covers bits 4 to 11 of middle, which are bits 12 to 19 of real, so 0xFF fills the
        // low half of byte 1 and the high half of byte 2.
        ReferredBitString inner = new ReferredBitString(middle, 4, 8);
        inner.setInt(0xFF);
        assertArrayEquals(new byte[]{0x00, 0x0F, (byte) 0xF0}, real.getData());
        assertEquals(0x0FF0, middle.getInt());
        try {
            // inner is 8 bits long, so bits 4 to 11 go past its end.
            inner.get(4, 8);
            fail("read past the window");
        } catch (BitString.ReferenceError ex) {
            // expected
        }
        try {
            // Bits 10 to 17 do not fit in the 16 bits of middle.
            new ReferredBitString(middle, 10, 8);
            fail("window past its target");
        } catch (BitString.ReferenceError ex) {
            // expected
        }
    }

    @Test
    public void assignAndParse() throws Exception {
        RealBitString real = new RealBitString("10100101");
        assertEquals(0xA5, real.getInt());
        RealBitString copy = new RealBitString(8);
        copy.assign(real);
        assertEquals(0xA5, copy.getInt());
        try {
            copy.assign(new RealBitString(16));
            fail("lengths differ");
        } catch (BitString.AssignmentError ex) {
            // expected
        }
        try {
            copy.assign("0101");
            fail("too short");
        } catch (BitString.ParseError ex) {
            // expected
        }
        try {
            copy.assign("0101010x");
            fail("not a bit");
        } catch (BitString.ParseError ex) {
            // expected
        }
        assertEquals("165", real.toString());
        real.setDisplayFormat(BitString.DisplayFormat.HEXADECIMAL);
        assertEquals("0xa5", real.toString());
        real.setDisplayFormat(BitString.DisplayFormat.BINARY);
        assertEquals("0b10100101", real.toString());
    }

    @Test
    public void toStringFullIndentsNestedStructures() throws Exception {
        RealBitString real = new RealBitString("10100101");
        StructuredBitString outer = new StructuredBitString(real, 0, 8, "outer", 2);
        outer.fields[0] = new StructuredBitString(outer, 0, 4, "inner", new int[]{2, 2});
        outer.fields[1] = new ReferredBitString(outer, 4, 4);
        // outer splits into the 2+2-bit inner, which reads 10 and 10 as 2 and 2 indented one tab,
        // and into bits 4 to 7, 0101, shown as 5.
        assertEquals("outer:\ninner:\n\t2\n\t2\n5", outer.toStringFull());
    }
}
