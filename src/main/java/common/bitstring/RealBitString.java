/*
 * Stores a bit string in a byte array where bit n is the bit under mask 0x80>>(n%8) in byte n/8,
 * so bit 0 is the top bit of byte 0. The int-only constructor allocates the array and each other
 * constructor chains to it before filling it. get and set move fields of up to 32 bits by masking
 * every byte they touch, while getBit and setBit change a single byte.
 */
package common.bitstring;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RealBitString extends BitString {

    private final byte[] data;

    public RealBitString(BitString other) {
        this(other.length());
        try {
            assign(other);
        } catch (BitString.AssignmentError ex) {
            // A failed copy is logged rather than thrown, so construction still completes.
            Logger.getLogger(RealBitString.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public RealBitString(int bits, InitValue init) {
        this(bits);
        if (init==InitValue.ZERO) {
            for (int i=0; i<data.length; data[i++]=0x00);
        }
        if (init==InitValue.ONE) {
            for (int i=0; i<data.length; data[i++]=(byte)0xFF);
        }
    }

    public RealBitString(int bits) {
        super(bits);
        int nbytes=bits/8;
        // Rounds up, so 12 bits need 2 bytes; the low 4 bits of the last byte are padding.
        if (nbytes*8<bits) {nbytes++;}
        data=new byte[nbytes];
    }

    public RealBitString(byte[] data) {
        this(data.length*8);
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    public RealBitString(String value) throws ParseError {
        this(BitString.lengthOf(value));
        this.assign(value);
    }

    @Override
    public int get(int offset, int length) throws ReferenceError {
        if (length>32) {throw new ReferenceError("Length can be at most 32 bits", this, offset, length);}
        checkBounds(offset, length);
        int index = offset/8;
        int lsbits=0;
        int msbits = offset%8;

        //traverse bytes
        long result=0;
        while (length>0) {
            result<<=8;
            // Only the last byte can leave low bits unused. For offset 3 and length 7, byte 0 is
            // read under mask 0x1F and byte 1 under 0xC0 with lsbits 6, and the shift right by 6
            // leaves the 7 bits.
            lsbits=(length+msbits)>8?0:(8-(length+msbits));
            int lsbmask=0xFF<<lsbits;
            int msbmask=0xFF>>msbits;
            int mask=lsbmask&msbmask;
            
            int oldData = data[index]&mask;
            result|=oldData;
            length-=8-msbits;
            ++index;
            msbits=0; // only the first byte may have msbits>0
        }
        //shift back to right
        result>>=lsbits;

        return (int)result;
    }

    @Override
    public boolean getBit(int offset) throws ReferenceError {
        checkBounds(offset, 1);
        int byt = offset/8;
        // The mask sets every bit but the target, so the OR gives 0xFF (-1) only when the target
        // bit is 1.
        byte mask=(byte)~(0x80>>(offset%8));
        return (byte)(data[byt]|mask)==-1;
    }

    @Override
    public void setBit(int offset, boolean value) throws ReferenceError {
        checkBounds(offset, 1);
        int byt = offset/8;
        byte bit = (byte)(0x80>>(offset%8));
        byte mask=(byte)~bit;
        byte v=data[byt];
        v&=mask;
        if (value) {
            v|=bit;
        }
        data[byt]=v;
    }

    @Override
    public void set(int offset, int length, int value) throws ReferenceError {
        if (length>32) {throw new ReferenceError("Length can be at most 32 bits", this, offset, length);}
        checkBounds(offset, length);

        int l=length;
        int v=value;
        int index = (offset+length-1)/8;
        
        // write bytes from the last one backwards
        while (l>0) {
            int msbits=index==offset/8 ? offset%8 : 0;
            // The outer %8 turns 8 into 0 when the range ends on a byte boundary. For offset 3,
            // length 7 and value 0x59, this writes 0x40 into byte 1 under 0xC0, then 0x16 into
            // byte 0 under 0x1F.
            int lsbits=(l!=length)?0:(8-((length+offset)%8))%8;
            

            int lsbmask=0xFF<<lsbits;
            int msbmask=0xFF>>msbits;
            int mask=lsbmask&msbmask;

            byte oldData = (byte)(data[index]&~mask);
            byte newData = (byte)((v<<lsbits)&mask);
            data[index]=(byte)(oldData|newData);
            
            l-=8-lsbits;
            --index;
            v>>=(8-lsbits);
        }
    }

    /**
     * Returns the backing array itself, so writing to it changes this bit string.
     */
    public byte[] getData() {
        return data;
    }


    public enum InitValue {ZERO, ONE, UNDEFINED};

}
