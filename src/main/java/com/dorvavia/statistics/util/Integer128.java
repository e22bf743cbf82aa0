package com.dorvavia.statistics.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;

/**
 * Integer128 defines an fixed 128 bit integer data type.
 * The integer128.toString is guaranteed to be in 
 * hexadecimal encoding and 128 bit length.
 */
public class Integer128 implements Serializable { 

	static final long serialVersionUID = 8112379010176546839L;
	
    /** Whatever represents the 128 bit data. But not a String, and not a byte[]. */
    long[] storage;
    
    /**
     * Creates an integer128 object. 
     * Beware. If 128-bit integer cannot be represented (base etc) a NumberFormatException is thrown.
     * @param number some 128-bit value to represent.
     * @param radix the radix, i.e. 10=decimal 16=hexadecimal
     * @exception NumberFormatException Cannot represent number within 128 bit.
     */
    public Integer128(String number, int radix) throws NumberFormatException {
        this.storage = parse(number, radix);
    }
    
    public int hashCode() {
    	// XOR of the four 32-bit halves. It uses the same two longs as equals, so equal values
    	// hash alike.
    	return (int)(storage[0] & 0xFFFFFFFF) ^ (int)((storage[0]>>32) & 0xFFFFFFFF) ^
    		   (int)(storage[1] & 0xFFFFFFFF) ^ (int)((storage[1]>>32) & 0xFFFFFFFF);
    }
    
    public boolean equals(Object other) {
        if (other instanceof Integer128) {
            Integer128 otherInt = (Integer128)other;
            if (this.storage[0] != otherInt.storage[0])
                return false;
            if (this.storage[1] != otherInt.storage[1])
                return false;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * storage[0] holds the high 64 bits and storage[1] the low. The output is lowercase hex padded
     * to 32 digits; e.g. a 13-digit high part plus 16 low digits gets 3 leading zeros.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(Long.toHexString(storage[0]));
        // the low part always takes 16 hex digits
        String low = Long.toHexString(storage[1]);
        for (int i=low.length();i<16;i++)
            buf.append('0');
        buf.append(low);
        while (buf.length()<32)
            buf.insert(0,'0');
        return buf.toString();
    }
    
    /**
     * Create a long[] array of 128 bits data from a string in specified radix.
     * @param s the string to convert.
     * @param radix the radix, i.e. 10=decimal 16=hexadecimal
     * @exception NumberFormatException thrown if number cannot be represented using 16 bytes.
     */
    public static long[] parse(String s, int radix) throws NumberFormatException {
        BigInteger big = new BigInteger(s, radix);
        byte[] bytes = big.toByteArray();
        // 17 bytes are allowed only with a leading zero sign byte, which toByteArray adds when
        // bit 127 is set, as for values starting with hex digits 8 to f.
        if (bytes.length > 16+1 || (bytes.length == 16+1 && bytes[0] != 0)) 
            throw new NumberFormatException("too big: " + s);
        
        long[] res = new long[2];
        
        int li=0,realIndex=15;
        for (int i=bytes.length-1;i>=0;i--) {
            long h = bytes[i];
            // Bytes are signed, so -34 becomes 222 (0xde).
            if (h<0) h = 256+h;
            // Walks from the least significant byte: realIndex 15 lands at bit 0 of res[1], 8 at
            // bit 56 of res[1], and 7 at bit 0 of res[0].
            li = realIndex / 8;
            int bi = (56-(realIndex*8)%64);
            res[li] |= h << bi;
            realIndex--;
        }
        return res;
    }
    
    /**
     * The serialized form is only the high long, then the low; readObject must read them in the
     * same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(storage[0]);
        out.writeLong(storage[1]);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Storage must be allocated here, because no fields are restored by default serialization.
        this.storage = new long[2];
        this.storage[0] = in.readLong();
        this.storage[1] = in.readLong();
    }
    
    
    /**
     * selfTest checks the consistency of this Object
     * The return value 'true' if no error is found.
     */
    public static boolean selfTest(boolean verbose) {
        // Test values must be lowercase 32-digit hex, since the check compares against toString
        // exactly.
        String[] test = new String[] {
            "de10e09a7fb5fd20a9ca3c6c4c6c0a49",
            "2dad833765a77c88299f0e8baedd4e1a",
            "b6c414d64958178e91f8a8c57dc8e1f2",
            "000110d525bda06d3264865363078330"
        };
        for (int i=0;i<test.length;i++) {
            if (verbose)
                System.out.print(test[i]);
            Integer128 int128 = new Integer128(test[i], 16);
            Integer128 int128Copy = new Integer128(test[i], 16);
            if (verbose)
                System.out.println(" vs " + int128);
            
            if (!test[i].equals(int128.toString())) {
                System.err.println(int128.getClass().getName() + " SelfTest failed: " + test[i] + " != " + int128.toString());
                return false;
            }
            if (!int128.equals(int128Copy)) {
                System.err.println(int128.getClass().getName() + " SelfTest failed: " + int128 + " != " + int128Copy);
                return false;
            }
        }
        return true;
    }
    
}
