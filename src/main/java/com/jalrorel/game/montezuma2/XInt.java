/*
 * Holds an int in encoded form: set reverses its 32 bits and XORs the result with a fixed mask,
 * and get undoes both steps. The arithmetic helpers decode, compute, re-encode and return the new
 * plain value. Streams, equals, hashCode and the array helpers all use the encoded field directly,
 * so stored data stays encoded and comparisons need no decoding.
 */
package com.jalrorel.game.montezuma2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class XInt {
	private int data;
	private final int XOR = 0xF75AF96E;
	
	private boolean showRaw = false;
	
	public XInt(int value) {
		set(value);
	}
	
	public int get() {
		// XOR comes first here, the reverse of set's order; both steps are self-inverse, so this
		// restores the value, e.g. bit 0 of d becomes bit 31 of r.
		int d = data ^ XOR;
		int r = 0;
		for (int i=0; i<32; i++) {
			r |= (d >>> (31-i) & 0x01) << i; // reverse bit order
		}
		return r;
	}
	
	public int set(int value) {
		int r = 0;
		for (int i=0; i<32; i++) {
			r |= (value >>> (31-i) & 0x01) << i; // reverse bit order
		}
		data = XOR ^ r;
		// Returns the plain argument so that add, sub and the others can return the new value.
		return value;
	}
	
	public void set(XInt value) {
		// Copies the encoded word without decoding it.
		data = value.data;
	}
	
    public int add(int value) {
		return set(get() + value);		
    }
   
    public int sub(int value) {
    	return set(get() - value);
    }
   
    public int mul(int value) {
    	return set(get() * value);
    }
   
    public int div(int value) {
    	// Division by zero throws before set runs, leaving the stored value unchanged.
    	return set(get() / value);
    }
   
    public int rem(int value) {
    	return set(get() % value);
    }
	
    public final void readFrom(DataInputStream is) throws IOException {
    	data = is.readInt();
    }
   
    public final void writeTo(DataOutputStream os) throws IOException {
    	os.writeInt(data);
    }
   
    public String toString() {
    	return showRaw ? "" + data : "" + get();
    }
    
    public boolean equals(Object obj) {
    	try {
    		// A null or non-XInt argument makes the cast fail, which is caught and yields false.
    		return ((XInt)obj).data == this.data;
    	} catch(Throwable t){}
    	return false;
    }
    
    public int hashCode() {
    	return data;
    }
    
    // ----------------------------------------------------------------
    // static helpers
    // ----------------------------------------------------------------
    
    public static final XInt[] createArray(int capacity, int initialValue) {
        XInt[] array = new XInt[capacity];
        fillArray(array, initialValue);
        return array;
    }
    
    public static final XInt[] createArray(int[] data) {
        XInt[] array = new XInt[data.length];
        fillArray(array, data);
        return array;
    }
    
    public static final void fillArray(XInt[] target, int initialValue) {
        for(int i=0; i<target.length; i++) {
            target[i] = new XInt(initialValue);
        }
    }
    
    public static final void fillArray(XInt[] target, int[] data) {
        for(int i=0; i<target.length; i++) {
            target[i] = new XInt(data[i]);
        }
    }
    
    /**
     * target must already hold XInt objects for every index of source.
     */
    public static final void copyArray(XInt[] source, XInt[] target) {
        for (int i=0; i<source.length; i++) {
            target[i].data = source[i].data;
        }
    }
    
    public static final boolean arraysEquals(XInt[] a1, XInt[] a2) {
            if (a1 == a2) {
                    return true;
            }
            if (a1 == null || a2 == null || a1.length != a2.length) {
                    return false;
            }
            for (int i=0; i<a1.length; i++) {
                    if (a1[i].data != a2[i].data) {
                            return false;
                    }
            }
            return true;
    }
}
