/*
 * Checks the decramming stream's framing: twelve written bytes come out as one sixteen-byte group,
 * and on close a partial group is padded out to a full sixteen.
 */
package asim.envsim.dhpu.tcutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

public class DecrammingOutputStreamTest {

    @Test
    public void repacksTwelveBytesIntoSixteenAndPadsTheLastGroup() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Made without a target; setStream supplies it afterwards, the way MemoryTest points one
        // at a file.
        DecrammingOutputStream decram = new DecrammingOutputStream(null);
        decram.setStream(bytes);
        decram.write(new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0, 0x11, 0x22, 0x33, 0x44});
        assertArrayEquals(new byte[]{0x78, 0x06, 0x45, 0x03, 0x12, 0x00, (byte) 0xEF, 0x0D, (byte) 0xBC, 0x0A, 0x49, 0x04,
            0x33, 0x02, 0x12, 0x01}, bytes.toByteArray());
        bytes.reset();
        decram.write(0xAB);
        decram.close();
        assertArrayEquals(new byte[]{0, 0, 0, 0, (byte) 0xAB, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, bytes.toByteArray());
    }
}
