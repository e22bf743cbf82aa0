package com.dorvavia.statistics.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * User identifier encoding of String packing 128-bits values.
 */
public class UserIdPacked implements Serializable {

    static final long serialVersionUID = 9121467452041615399L;
    
    /**
     * This storage may be a String containing unknown user identifier, or an
     * Integer128 holding the user identifier if it is packed.
     */
    Object storage;
    
    /**
     * Creates an UserId object. 
     * A hexadecimal identifier that fits in 128 bits is packed into an Integer128,
     * any other identifier is kept as a String.
     */
    public UserIdPacked(String userId) {
        // Any hex id up to 128 bits is packed, so "ABC" and "0abc" compare equal and both print as
        // 29 zeros followed by abc.
        try {
            this.storage = new Integer128(userId, 16);
        } catch (NumberFormatException e) {
            // if not representable, store as a regular String
            this.storage = userId;
        }
    }
    
    public int hashCode() {
    	// hashCode and equals follow storage, so a packed id never equals one kept as a String.
    	return storage.hashCode();
    }
    
    public boolean equals(Object other) {
        if (other instanceof UserIdPacked) {
            UserIdPacked otherUserId = (UserIdPacked)other;
            return (this.storage.equals(otherUserId.storage));
        } else {
            return false;
        }
    }
    
    public String toString() {
        return storage.toString();
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.storage = in.readObject();
    }
}
