/*
 * Reorders a byte stream in groups of 12. Each group is buffered and then written to the wrapped
 * stream as 16 bytes: some are copied whole in a new order, and others are split at nibble
 * boundaries. write emits a group once the buffer is full, and close pads a partial group with
 * zeros before closing the wrapped stream.
 */
package asim.envsim.dhpu.tcutils;

import common.ProcessingStream;

import java.io.IOException;
import java.io.OutputStream;

public class DecrammingOutputStream extends ProcessingStream {

    private final byte[] inputBytes;
    /**
     * Count of bytes held for the current group, from 0 to 11 between calls.
     */
    private int inputIndex;

    public DecrammingOutputStream(OutputStream stream) {
        super(stream);
        this.inputBytes = new byte[12];
        this.inputIndex = 0;
    }

    @Override
    public void write(int b) throws IOException {
        inputBytes[inputIndex] = (byte) b;
        inputIndex++;
        if (inputIndex >= 12) {
            // write out the stored bits;
            stream.write(inputBytes[3]);
            // Bytes 2 and 1 are spread over three outputs; for example, 0xAB and 0xCD become 0x0B,
            // 0xDA and 0x0C.
            stream.write(inputBytes[2] & 0x0F);
            stream.write(((inputBytes[2] & 0xF0) >> 4) + ((inputBytes[1] & 0x0F) << 4));
            stream.write((inputBytes[1] & 0xF0) >> 4);
            stream.write(inputBytes[0]);
            stream.write(inputBytes[7] & 0x0F);
            stream.write(((inputBytes[7] & 0xF0) >> 4) + ((inputBytes[6] & 0x0F) << 4));
            stream.write((inputBytes[6] & 0xF0) >> 4);
            stream.write(inputBytes[5]);
            stream.write(inputBytes[4] & 0x0F);
            stream.write(((inputBytes[4] & 0xF0) >> 4) + ((inputBytes[11] & 0x0F) << 4));
            stream.write((inputBytes[11] & 0xF0) >> 4);
            stream.write(inputBytes[10]);
            stream.write(inputBytes[9] & 0x0F);
            stream.write(((inputBytes[9] & 0xF0) >> 4) + ((inputBytes[8] & 0x0F) << 4));
            stream.write((inputBytes[8] & 0xF0) >> 4);

            inputIndex = 0;
        }
    }

    @Override
    public void close() throws IOException {
        // A leftover of five bytes gets seven zeros, so the last group is still emitted as 16
        // bytes.
        while (inputIndex > 0) {
            write(0);
        }
        stream.close();
    }

    @Override
    public void flush() throws IOException {
        stream.flush();
    }

    /**
     * The label of the post-processing check box.
     */
    @Override
    public String toString() {
        return "Decram";
    }

}
