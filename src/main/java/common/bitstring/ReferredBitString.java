/*
 * Presents a window of another bit string, where bit i here is bit offset+i of the target. Each
 * read and write is bounds-checked in the view's own coordinates, then delegated with the offset
 * added. No bits are stored here, so changes made through the view and through the target show up
 * in each other.
 */
package common.bitstring;

public class ReferredBitString extends BitString {

    final common.bitstring.BitString target;
    private final int offset;
    public ReferredBitString(common.bitstring.BitString target, int offset, int bits) throws ReferenceError {
        super(bits);
        // The window must end inside the target.
        if (offset+bits>target.length()) {
            throw new ReferenceError("Out of bounds", target, offset, bits);
        }
        this.target=target;
        this.offset=offset;
    }

    @Override
    public int get(int offset, int length) throws ReferenceError {
        if (length>32) {throw new ReferenceError("Length can be at most 32 bits", this, offset, length);}
        checkBounds(offset, length);
        return this.target.get(offset+this.offset, length);
    }

    @Override
    public boolean getBit(int offset) throws ReferenceError {
        checkBounds(offset,1);
        return this.target.getBit(offset+this.offset);
    }

    @Override
    public void setBit(int offset, boolean value) throws ReferenceError {
        checkBounds(offset, 1);
        this.target.setBit(offset+this.offset, value);
    }

    @Override
    public void set(int offset, int length, int value) throws ReferenceError {
        if (length>32) {throw new ReferenceError("Length can be at most 32 bits", this, offset, length);}
        checkBounds(offset, length);
        this.target.set(offset+this.offset, length, value);
    }

}
