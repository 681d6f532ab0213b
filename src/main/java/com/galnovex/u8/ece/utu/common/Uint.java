/*
 * Holds a single long, set once by the constructor and read through getValue.
 */
package com.galnovex.u8.ece.utu.common;

public class Uint {
	
	long value;

	public long getValue() {
		return value;
	}

	public Uint( long value) {
		super();
		this.value = value;
	}
}
